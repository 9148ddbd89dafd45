/*
 * Stages of a reservation; Reservation starts at NEW, and EXPIRED is deprecated.
 */
package ba.euroexpress.kutak.client.model.reservation;

public enum ReservationStatus {

    NEW, PENDING, CONFIRMED, PREPARING, EATING, COMPLETED, CANCELED,

    @Deprecated EXPIRED
}
