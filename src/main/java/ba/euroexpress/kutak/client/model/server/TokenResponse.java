/*
 * Lombok data holder for the single token string a server response carries.
 */
package ba.euroexpress.kutak.client.model.server;

import lombok.Data;

@Data
public class TokenResponse {
    private String token;
}
