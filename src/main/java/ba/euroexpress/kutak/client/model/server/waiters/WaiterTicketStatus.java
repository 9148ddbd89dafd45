/*
 * These are the two statuses a WaiterTicket can carry in its status field.
 */
package ba.euroexpress.kutak.client.model.server.waiters;

public enum WaiterTicketStatus {

    NEW,
    RESOLVED

}
