/*
 * Order states; a status name not listed here makes the whole answer fail to parse.
 */
package torretec.trieu.api.domain;

public enum OrderStatus {
    NEW,
    PARTIALLY_FILLED,
    FILLED,
    CANCELED,
    PENDING_CANCEL,
    REJECTED,
    EXPIRED
}
