package ba.euroepxress.bizarre.api.model.common;

import java.io.Serializable;

import lombok.Data;

/**
 * Guests booked at one table on a day against the seats it has.
 */
@Data
public class TableStatistic implements Serializable {

    private String tableNumber;
    private int capacity;
    /**
     * Guests booked at this table on the day, compared with capacity.
     */
    private long used;
}
