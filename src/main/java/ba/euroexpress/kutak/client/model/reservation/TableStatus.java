/*
 * States a table can be in; each new Table starts as FREE.
 */
package ba.euroexpress.kutak.client.model.reservation;

public enum TableStatus {

    RESERVED,
    FREE,
    AWAITING_CUSTOMER

}
