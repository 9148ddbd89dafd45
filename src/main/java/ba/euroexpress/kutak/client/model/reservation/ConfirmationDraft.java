package ba.euroexpress.kutak.client.model.reservation;

import lombok.Data;

/**
 * A draft to send alongside with the confirmation request.
 */
@Data
public class ConfirmationDraft {

    /**
     * Both tokens are plain strings; nothing here checks that either is set before sending.
     */
    private String reservationToken;

    private String tableToken;
}
