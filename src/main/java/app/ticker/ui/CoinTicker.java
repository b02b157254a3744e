/*
 * Mutable holder for one symbol's ticker values, kept as the strings received rather than as
 * numbers. It is filled from a TickerEvent at construction or later through update, or built from
 * a symbol alone as a lookup key. Equality uses only the symbol and ignores case, while ordering
 * compares symbols with case.
 */
package app.ticker.ui;

import androidx.annotation.Nullable;

import torretec.trieu.api.domain.event.TickerEvent;

public class CoinTicker implements Comparable<CoinTicker> {
    private String symbol;
    private String priceChange;
    private String priceChangePercent;
    private String previousClose;
    private String currentClose;
    private String openPrice;
    private String highPrice;
    private String lowPrice;
    private String volume;

    /**
     * Takes the symbol from the event, then copies every price field through update.
     */
    public CoinTicker(TickerEvent event) {
        this.symbol = event.getSymbol();
        update(event);
    }

    /**
     * Used as a lookup key: equals reads only the symbol, so the empty price fields don't affect
     * matching.
     */
    public CoinTicker(String symbol) {
        this.symbol = symbol;
        this.priceChange = "";
        this.priceChangePercent = "";
        this.previousClose = "";
        this.currentClose = "";
        this.openPrice = "";
        this.highPrice = "";
        this.lowPrice = "";
        this.volume = "";
    }

    /**
     * Compares with case, so "btc" and "BTC" sort apart even though equals treats them as the same
     * ticker.
     */
    @Override
    public int compareTo(CoinTicker c) {
        return getSymbol().compareTo(c.getSymbol());
    }

    public String getCurrentClose() {
        return this.currentClose;
    }

    public String getHighPrice() {
        return this.highPrice;
    }

    public String getLowPrice() {
        return this.lowPrice;
    }

    public String getOpenPrice() {
        return openPrice;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Any object that is not a CoinTicker makes the cast throw, which returns false. Otherwise
        // only the symbols are compared, ignoring case.
        if (obj == null) return false;
        CoinTicker ticker;
        try {
            ticker = (CoinTicker) obj;
        } catch (Exception ex) {
            return false;
        }
        return this.symbol.equalsIgnoreCase(ticker.getSymbol());
    }

    public String getPreviousClose() {
        return previousClose;
    }

    public String getPriceChange() {
        return priceChange;
    }

    public String getPriceChangePercent() {
        return priceChangePercent;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getVolume() {
        return volume;
    }

    public void setCurrentClose(String currentClose) {
        this.currentClose = currentClose;
    }

    public void setHighPrice(String highPrice) {
        this.highPrice = highPrice;
    }

    public void setLowPrice(String lowPrice) {
        this.lowPrice = lowPrice;
    }

    /**
     * Overwrites all eight value fields from the event, while the symbol stays as it was.
     */
    public void update(TickerEvent info) {
        this.priceChange = info.getPriceChange();
        this.priceChangePercent = info.getPriceChangePercent();
        this.previousClose = info.getPreviousDaysClosePrice();
        this.currentClose = info.getCurrentDaysClosePrice();
        this.openPrice = info.getOpenPrice();
        this.highPrice = info.getHighPrice();
        this.lowPrice = info.getLowPrice();
        this.volume = info.getTotalTradedBaseAssetVolume();
    }

    public void setOpenPrice(String openPrice) {
        this.openPrice = openPrice;
    }

    public void setPreviousClose(String previousClose) {
        this.previousClose = previousClose;
    }

    public void setPriceChange(String priceChange) {
        this.priceChange = priceChange;
    }

    public void setPriceChangePercent(String priceChangePercent) {
        this.priceChangePercent = priceChangePercent;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
