/*
 * Plain data holder for a waiter ticket; Lombok's @Data generates its getters, setters, equals,
 * hashCode and toString.
 */
package ba.euroexpress.kutak.client.model.server.waiters;

import lombok.Data;

@Data
public class WaiterTicket {

    private String id;
    private WaiterTicketStatus status;
    private String waiterId;
    private String tableNumber;
    private long timestamp;

}
