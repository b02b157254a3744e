/*
 * Declares the exchange endpoints for Retrofit, with paths relative to the factory's base URL. The
 * two account calls carry the SIGNED marker header, so SigningInterceptor signs them.
 */
package torretec.trieu.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import torretec.trieu.api.domain.account.Account;
import torretec.trieu.api.domain.account.Order;
import torretec.trieu.api.domain.general.ExchangeInfo;
import torretec.trieu.api.domain.general.ServerTime;
import torretec.trieu.api.domain.market.TickerPrice;

/**
 * The exchange's REST endpoints, as Retrofit calls.
 */
interface BinanceApiService {
    @GET("api/v3/ping")
    Call<Void> ping();

    @GET("api/v3/time")
    Call<ServerTime> getServerTime();

    @GET("api/v3/exchangeInfo")
    Call<ExchangeInfo> getExchangeInfo();

    @GET("api/v3/ticker/price")
    Call<TickerPrice> getPrice(@Query("symbol") String symbol);

    /**
     * Retrofit adds query parameters in parameter order, so the signed text reads recvWindow and
     * then timestamp; a null value is left out of the query.
     */
    @Headers(SigningInterceptor.SIGNED)
    @GET("api/v3/account")
    Call<Account> getAccount(@Query("recvWindow") Long recvWindow, @Query("timestamp") Long timestamp);

    @Headers(SigningInterceptor.SIGNED)
    @GET("api/v3/allOrders")
    Call<List<Order>> getAllOrders(@Query("symbol") String symbol, @Query("recvWindow") Long recvWindow,
                                   @Query("timestamp") Long timestamp);
}
