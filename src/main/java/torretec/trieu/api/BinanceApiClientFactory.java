/*
 * Builds the exchange clients, which all share one Jackson mapper and one OkHttp client. The keys
 * given to newInstance are used only to configure the signing interceptor of each async REST
 * client. The base URLs are read every time a client is built, so system properties set before
 * that point take effect.
 */
package torretec.trieu.api;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit2.converter.jackson.JsonConverterFactory;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Makes the exchange clients for one account (or none, for public calls). The REST and stream
 * base URLs are read from the system properties exchange.api.url and exchange.stream.url, and
 * default to the exchange's public hosts.
 */
public class BinanceApiClientFactory {
    /**
     * Unknown JSON fields are ignored, so the domain classes can declare only the fields they
     * read.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Clients derived with newBuilder share this client's connection pool and dispatcher.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String apiKey;
    private final String secret;

    private BinanceApiClientFactory(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static BinanceApiClientFactory newInstance() {
        return new BinanceApiClientFactory(null, null);
    }

    public static BinanceApiClientFactory newInstance(String apiKey, String secret) {
        return new BinanceApiClientFactory(apiKey, secret);
    }

    public BinanceApiAsyncRestClient newAsyncRestClient() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The trailing slash lets Retrofit resolve the service's relative paths, such as
        // api/v3/ping, under the base URL. Posting callbacks through the main-looper Handler is
        // what delivers answers on the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("exchange.api.url", "https://api.binance.com") + "/")
                .client(HTTP.newBuilder().addInterceptor(new SigningInterceptor(apiKey, secret)).build())
                .addConverterFactory(JsonConverterFactory.create(MAPPER))
                .callbackExecutor(mainHandler::post)
                .build();
        return new BinanceApiAsyncRestClient(retrofit.create(BinanceApiService.class));
    }

    public BinanceApiRestClient newRestClient() {
        return new BinanceApiRestClient();
    }

    public BinanceApiWebSocketClient newWebSocketClient() {
        return new BinanceApiWebSocketClient(HTTP,
                System.getProperty("exchange.stream.url", "wss://stream.binance.com:9443"));
    }
}
