/*
 * Pairs a username with a password, with accessors and equality generated by Lombok.
 */
package ba.euroexpress.kutak.client.model.server;

import lombok.Data;

@Data
public class UsernamePasswordCredentials {
    private String username;
    private String password;
}
