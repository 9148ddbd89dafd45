package ba.euroexpress.kutak.client.model.reservation;

import lombok.Data;

/**
 * Result of a reservation check, [for a specific time].
 */
@Data
public class ReservationCheckResult {

    /**
     * firstAvailable is presumably the earliest free time when the request overlaps.
     */
    private boolean overlapping;

    private long firstAvailable;
}
