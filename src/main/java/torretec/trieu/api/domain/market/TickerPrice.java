/*
 * A single-symbol price answer; the price stays the exchange's decimal string.
 */
package torretec.trieu.api.domain.market;

public class TickerPrice {
    private String symbol;
    private String price;

    public String getSymbol() {
        return symbol;
    }

    public String getPrice() {
        return price;
    }
}
