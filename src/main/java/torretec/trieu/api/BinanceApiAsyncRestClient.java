/*
 * Wraps each exchange REST call in a Retrofit enqueue, so every public method returns at once and
 * its answer arrives later through a BinanceApiCallback. The adapt method is the single bridge
 * between the two callback types: a 2xx answer hands the parsed body to onResponse, while both an
 * HTTP error status and a transport failure end in onFailure. The signed calls rely on the
 * interceptor that the factory installs to add the key and signature.
 */
package torretec.trieu.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import torretec.trieu.api.domain.account.Account;
import torretec.trieu.api.domain.account.Order;
import torretec.trieu.api.domain.account.request.AllOrdersRequest;
import torretec.trieu.api.domain.general.ExchangeInfo;
import torretec.trieu.api.domain.general.ServerTime;
import torretec.trieu.api.domain.market.TickerPrice;

/**
 * REST calls whose answers reach the callback on the main thread. An error answer reaches
 * onFailure with the exchange's message.
 */
public class BinanceApiAsyncRestClient {
    private final BinanceApiService service;

    /**
     * Package-private, so clients come only from BinanceApiClientFactory, which supplies a service
     * already bound to a base URL, a signer and a main-thread callback executor.
     */
    BinanceApiAsyncRestClient(BinanceApiService service) {
        this.service = service;
    }

    public void ping(BinanceApiCallback<Void> callback) {
        service.ping().enqueue(adapt(callback));
    }

    public void getServerTime(BinanceApiCallback<ServerTime> callback) {
        service.getServerTime().enqueue(adapt(callback));
    }

    public void getExchangeInfo(BinanceApiCallback<ExchangeInfo> callback) {
        service.getExchangeInfo().enqueue(adapt(callback));
    }

    public void getPrice(String symbol, BinanceApiCallback<TickerPrice> callback) {
        service.getPrice(symbol).enqueue(adapt(callback));
    }

    public void getAccount(Long recvWindow, Long timestamp, BinanceApiCallback<Account> callback) {
        service.getAccount(recvWindow, timestamp).enqueue(adapt(callback));
    }

    public void getAllOrders(AllOrdersRequest request, BinanceApiCallback<List<Order>> callback) {
        // recvWindow is always 60000 here; only the symbol and the timestamp come from the
        // request.
        service.getAllOrders(request.getSymbol(), 60000L, request.getTimestamp())
                .enqueue(adapt(callback));
    }

    private static <T> Callback<T> adapt(BinanceApiCallback<T> callback) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onResponse(response.body());
                    return;
                }
                // On an error status, the msg of a JSON body replaces this default text. For
                // example, a 400 with {"msg":"x"} fails with IOException "x". A body that is
                // missing, unreadable or not JSON keeps "HTTP 400", because the exception it
                // raises is caught below.
                String message = "HTTP " + response.code();
                try {
                    JsonNode error = BinanceApiClientFactory.MAPPER.readTree(response.errorBody().string());
                    if (error.has("msg")) message = error.get("msg").asText();
                } catch (IOException | RuntimeException ignored) {
                }
                callback.onFailure(new IOException(message));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(t);
            }
        };
    }
}
