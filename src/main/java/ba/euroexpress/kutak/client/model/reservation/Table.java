/*
 * Holds a table's floor, image, position, capacity, status and assigned waiter, read through
 * getters only. Reservation.setTable copies tableNumber from it into a reservation. Status starts
 * as FREE, while id, tableId and the reservation queue are deprecated.
 */
package ba.euroexpress.kutak.client.model.reservation;

import ba.euroexpress.kutak.client.model.Image;

import java.io.Serializable;
import java.util.LinkedList;

public class Table implements Serializable {

    private int floorNumber;
    @Deprecated private String id;
    private Image image;
    /**
     * The coordinates, like capacity, are boxed and may be null, so callers must check them before
     * unboxing.
     */
    private Double xposition;
    private Double yposition;
    private TableStatus status = TableStatus.FREE;
    private Integer capacity;
    @Deprecated private LinkedList<String> reservationQueue;
    @Deprecated private String tableId;
    private String tableNumber;
    private String assignedWaiter;

    @Override
    public String toString() {
        // Builds the text through the getters, deprecated ones included, so every field appears; a
        // null field prints as "null".
        return "Table(floorNumber=" + getFloorNumber() + ", id=" + getId() + ", image=" + getImage() + ", xposition=" + getXposition() + ", yposition=" + getYposition() + ", status=" + getStatus() + ", capacity=" + getCapacity() + ", reservationQueue=" + getReservationQueue() + ", tableId=" + getTableId() + ", tableNumber=" + getTableNumber() + ", assignedWaiter=" + getAssignedWaiter() + ")";
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    @Deprecated
    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public Double getXposition() {
        return xposition;
    }

    public Double getYposition() {
        return yposition;
    }

    public TableStatus getStatus() {
        return status;
    }

    public Integer getCapacity() {
        return capacity;
    }

    @Deprecated
    public LinkedList<String> getReservationQueue() {
        return reservationQueue;
    }

    @Deprecated
    public String getTableId() {
        return tableId;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getAssignedWaiter() {
        return assignedWaiter;
    }
}
