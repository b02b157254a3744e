/*
 * One order from the all-orders answer. Prices and quantities stay decimal strings as sent, and
 * time stays 0 when the field is absent.
 */
package torretec.trieu.api.domain.account;

import torretec.trieu.api.domain.OrderSide;
import torretec.trieu.api.domain.OrderStatus;

public class Order {
    private long time;
    private String price;
    private String origQty;
    private String executedQty;
    private OrderSide side;
    private OrderStatus status;

    public long getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }

    public String getOrigQty() {
        return origQty;
    }

    public String getExecutedQty() {
        return executedQty;
    }

    /**
     * The only setter: callers can overwrite the executed quantity after parsing, which changes
     * what later reads of this order see.
     */
    public void setExecutedQty(String executedQty) {
        this.executedQty = executedQty;
    }

    public OrderSide getSide() {
        return side;
    }

    public OrderStatus getStatus() {
        return status;
    }
}
