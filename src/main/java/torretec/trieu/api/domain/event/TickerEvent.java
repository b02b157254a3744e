/*
 * Holds one ticker stream message, which Jackson fills through the single-letter key annotated on
 * each field; every value stays a string as sent.
 */
package torretec.trieu.api.domain.event;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One 24 h ticker message of a stream, read from the exchange's short keys.
 */
public class TickerEvent {
    @JsonProperty("s")
    private String symbol;
    /**
     * Keys are case-sensitive: p is the absolute change and P is the percentage.
     */
    @JsonProperty("p")
    private String priceChange;
    @JsonProperty("P")
    private String priceChangePercent;
    /**
     * x is the previous day's close and c is the current day's; keys not mapped here are ignored
     * by the shared mapper.
     */
    @JsonProperty("x")
    private String previousDaysClosePrice;
    @JsonProperty("c")
    private String currentDaysClosePrice;
    @JsonProperty("o")
    private String openPrice;
    @JsonProperty("h")
    private String highPrice;
    @JsonProperty("l")
    private String lowPrice;
    @JsonProperty("v")
    private String totalTradedBaseAssetVolume;

    public String getSymbol() {
        return symbol;
    }

    public String getPriceChange() {
        return priceChange;
    }

    public String getPriceChangePercent() {
        return priceChangePercent;
    }

    public String getPreviousDaysClosePrice() {
        return previousDaysClosePrice;
    }

    public String getCurrentDaysClosePrice() {
        return currentDaysClosePrice;
    }

    public String getOpenPrice() {
        return openPrice;
    }

    public String getHighPrice() {
        return highPrice;
    }

    public String getLowPrice() {
        return lowPrice;
    }

    public String getTotalTradedBaseAssetVolume() {
        return totalTradedBaseAssetVolume;
    }
}
