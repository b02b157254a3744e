/*
 * Stand-in for the crypto exchange's REST and stream servers (the exchange can't be had here),
 * built with the tests on OkHttp's MockWebServer. Its state (symbols with their 24 h figures,
 * accounts with keys, balances and orders) is read from exchange.json beside it; every answer is
 * computed from that state. Signed calls are checked against the accounts' API keys and HMAC-SHA256
 * secrets. Streams send one 24 h ticker a second per requested symbol, each moving its price.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ExchangeServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One symbol's 24 h figures. */
    private static final class Market {
        double price, open, high, low, volume;
    }

    private final Map<String, Market> markets = new LinkedHashMap<>();
    private final ArrayNode accounts;
    private final Random random = new Random();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final MockWebServer server = new MockWebServer();

    public ExchangeServer() throws IOException {
        try (InputStream in = ExchangeServer.class.getResourceAsStream("exchange.json")) {
            JsonNode state = JSON.readTree(in);
            for (JsonNode s : state.get("symbols")) {
                Market m = new Market();
                m.price = s.get("price").asDouble();
                m.open = s.get("open").asDouble();
                m.high = s.get("high").asDouble();
                m.low = s.get("low").asDouble();
                m.volume = s.get("volume").asDouble();
                markets.put(s.get("symbol").asText(), m);
            }
            accounts = (ArrayNode) state.get("accounts");
        }
    }

    /** Starts on a free loopback port. */
    public void start() throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return error(500, -1000, String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        ticker.shutdownNow();
        server.shutdown();
    }

    /** The REST base URL, for the system property exchange.api.url. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The stream base URL, for the system property exchange.stream.url. */
    public String streamUrl() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    public String apiKey(int account) {
        return accounts.get(account).get("apiKey").asText();
    }

    public String secret(int account) {
        return accounts.get(account).get("secret").asText();
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.startsWith("/ws/")) return stream(path.substring(4));
        switch (path) {
            case "/api/v3/ping":
                return json(JSON.createObjectNode());
            case "/api/v3/time":
                return json(JSON.createObjectNode().put("serverTime", System.currentTimeMillis()));
            case "/api/v3/exchangeInfo": {
                // Each symbol carries only its name and status, while the real answer also lists
                // filters, assets and rate limits.
                ObjectNode info = JSON.createObjectNode().put("timezone", "UTC").put("serverTime", System.currentTimeMillis());
                ArrayNode symbols = info.putArray("symbols");
                for (String symbol : markets.keySet()) symbols.addObject().put("symbol", symbol).put("status", "TRADING");
                return json(info);
            }
            case "/api/v3/ticker/price": {
                // A missing symbol parameter gives error -1121 here, whereas the real endpoint
                // then returns the price of every symbol.
                String symbol = url.queryParameter("symbol");
                Market m = markets.get(symbol);
                if (m == null) return error(400, -1121, "Invalid symbol.");
                synchronized (markets) {
                    return json(JSON.createObjectNode().put("symbol", symbol).put("price", number(m.price)));
                }
            }
            case "/api/v3/account":
            case "/api/v3/allOrders":
                break;
            default:
                return error(404, -1000, "Unknown path " + path);
        }
        JsonNode account = null;
        for (JsonNode a : accounts) {
            if (a.get("apiKey").asText().equals(request.getHeader("X-MBX-APIKEY"))) account = a;
        }
        if (account == null) return error(401, -2015, "Invalid API-key, IP, or permissions for action.");
        String query = url.encodedQuery() == null ? "" : url.encodedQuery();
        int at = query.lastIndexOf("signature=");
        String payload = at <= 0 ? "" : query.substring(0, at - 1);
        // Only the query string is signed, and the signature must be its last parameter; the
        // timestamp is never compared with the server clock, which the real exchange does,
        // rejecting stale requests with -1021.
        if (at < 0 || !hmacSha256(payload, account.get("secret").asText()).equals(query.substring(at + 10))) {
            return error(401, -1022, "Signature for this request is not valid.");
        }
        if (path.equals("/api/v3/account")) {
            // Only canTrade and balances are sent, while the real account answer also carries
            // commission rates, other permission flags and an update time.
            ObjectNode answer = JSON.createObjectNode().put("canTrade", true);
            answer.set("balances", account.get("balances"));
            return json(answer);
        }
        String symbol = url.queryParameter("symbol");
        if (!markets.containsKey(symbol)) return error(400, -1121, "Invalid symbol.");
        ArrayNode orders = JSON.createArrayNode();
        int id = 0;
        for (JsonNode o : account.get("orders")) {
            id++;
            if (!o.get("symbol").asText().equals(symbol)) continue;
            // The order id is the order's 1-based position among all the account's orders, and
            // every order is given type LIMIT, whereas the real exchange returns each order's own
            // id and type.
            ObjectNode order = ((ObjectNode) o.deepCopy()).put("orderId", id).put("type", "LIMIT");
            orders.add(order);
        }
        return json(orders);
    }

    private MockResponse stream(String path) {
        List<String> symbols = new ArrayList<>();
        for (String part : path.split("/")) {
            String symbol = part.replace("@ticker", "").toUpperCase(Locale.ROOT);
            if (markets.containsKey(symbol)) symbols.add(symbol);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private ScheduledFuture<?> task;

            @Override
            public void onOpen(WebSocket socket, Response response) {
                task = ticker.scheduleAtFixedRate(() -> {
                    for (String symbol : symbols) socket.send(tick(symbol));
                }, 1, 1, TimeUnit.SECONDS);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                task.cancel(false);
                socket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                if (task != null) task.cancel(false);
            }
        });
    }

    /** Moves the symbol's price by a small random step and describes its 24 h figures. */
    private String tick(String symbol) {
        synchronized (markets) {
            Market m = markets.get(symbol);
            m.price = m.price * (1 + (random.nextDouble() - 0.5) / 100);
            m.high = Math.max(m.high, m.price);
            m.low = Math.min(m.low, m.price);
            m.volume += m.volume * random.nextDouble() / 1000;
            double change = m.price - m.open;
            // Prices here drift by a random step of up to 0.5% a tick instead of following trades,
            // and x repeats the open price, where the real stream gives the last price before the
            // 24 h window.
            return JSON.createObjectNode().put("e", "24hrTicker").put("E", System.currentTimeMillis()).put("s", symbol)
                    .put("p", number(change)).put("P", String.format(Locale.US, "%.3f", change * 100 / m.open))
                    .put("x", number(m.open)).put("c", number(m.price)).put("o", number(m.open))
                    .put("h", number(m.high)).put("l", number(m.low)).put("v", number(m.volume)).toString();
        }
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.8f", value);
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int status, int code, String msg) {
        return json(JSON.createObjectNode().put("code", code).put("msg", msg)).setResponseCode(status);
    }

    private static String hmacSha256(String message, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
