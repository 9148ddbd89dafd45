/*
 * Roles a User can hold. User defaults to USER.
 */
package ba.euroexpress.kutak.client.model.server;

public enum UserRole {
    USER, ADMIN, TABLET, WAITER, COOK
}
