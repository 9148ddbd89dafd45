/*
 * Kinds of reservation, stored in Reservation's type field.
 */
package ba.euroexpress.kutak.client.model.reservation;

public enum ReservationType {

    STATIC,
    TAKEOUT,
    DYNAMIC

}
