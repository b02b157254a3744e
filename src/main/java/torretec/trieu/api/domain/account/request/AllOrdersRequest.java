/*
 * Immutable inputs for getAllOrders; Retrofit drops a null timestamp from the query rather than
 * sending it.
 */
package torretec.trieu.api.domain.account.request;

public class AllOrdersRequest {
    private final String symbol;
    private final Long timestamp;

    public AllOrdersRequest(String symbol, Long timestamp) {
        this.symbol = symbol;
        this.timestamp = timestamp;
    }

    public String getSymbol() {
        return symbol;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
