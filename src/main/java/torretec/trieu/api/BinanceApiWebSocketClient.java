/*
 * Opens one combined ticker WebSocket per call, turns each text frame into a TickerEvent with the
 * shared mapper, and hands it to the callback. The returned Closeable is the only handle on the
 * socket, so the caller must keep it and close it to stop the stream.
 */
package torretec.trieu.api;

import java.io.Closeable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import torretec.trieu.api.domain.event.TickerEvent;

/**
 * Opens the exchange's ticker streams. Each message reaches the callback on the socket's thread.
 */
public class BinanceApiWebSocketClient {
    private final OkHttpClient client;
    private final String streamUrl;

    BinanceApiWebSocketClient(OkHttpClient client, String streamUrl) {
        this.client = client;
        this.streamUrl = streamUrl;
    }

    /**
     * symbols are lowercase names joined by commas; empty names, such as after a trailing comma,
     * are skipped. Closing the result closes the socket.
     */
    public Closeable onTickerEvent(String symbols, BinanceApiCallback<TickerEvent> callback) {
        // For "btcusdt,ethusdt," this builds streamUrl + "/ws/btcusdt@ticker/ethusdt@ticker"; an
        // empty symbols string yields just "/ws".
        StringBuilder path = new StringBuilder(streamUrl).append("/ws");
        for (String symbol : symbols.split(",")) {
            if (!symbol.isEmpty()) path.append('/').append(symbol).append("@ticker");
        }
        WebSocket socket = client.newWebSocket(new Request.Builder().url(path.toString()).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        TickerEvent event;
                        try {
                            event = BinanceApiClientFactory.MAPPER.readValue(text, TickerEvent.class);
                        } catch (Exception e) {
                            // A frame that does not parse goes to onFailure, and the socket stays
                            // open for the next frame.
                            callback.onFailure(e);
                            return;
                        }
                        // onResponse runs outside the try, so an exception thrown by the callback
                        // is not reported as a parse failure.
                        callback.onResponse(event);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        callback.onFailure(t);
                    }
                });
        // 1000 is the WebSocket normal-closure code.
        return () -> socket.close(1000, null);
    }
}
