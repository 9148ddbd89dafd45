/*
 * Orders reservations by reservedFrom, latest first, by comparing rhs before lhs; Long.compare
 * avoids the overflow a subtraction of longs could give.
 */
package ba.euroexpress.kutak.utils.comparators;

import ba.euroexpress.kutak.client.model.reservation.Reservation;

import java.util.Comparator;

/**
 * Newest reservedFrom first.
 */
public class ReservationTimeComparatorDesc implements Comparator<Reservation> {
    @Override
    public int compare(Reservation lhs, Reservation rhs) {
        return Long.compare(rhs.getReservedFrom(), lhs.getReservedFrom());
    }
}
