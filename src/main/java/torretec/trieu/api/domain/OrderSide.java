/*
 * Order direction, matched by Jackson to the exchange's side string.
 */
package torretec.trieu.api.domain;

public enum OrderSide {
    BUY,
    SELL
}
