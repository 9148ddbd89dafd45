/*
 * Holds a username with a confirmation code; Lombok generates accessors.
 */
package ba.euroepxress.bizarre.api.model.requests;

import lombok.Data;

@Data
public class ConfirmationRequest {

    private String username;
    private String confirmationCode;
}
