/*
 * Account record whose getters, setters, equals and hashCode Lombok generates. It covers login and
 * contact details, role, extra permissions, reservations and order totals.
 */
package ba.euroexpress.kutak.client.model.server;

import ba.euroepxress.bizarre.api.model.common.AdditionalPermission;

import java.util.List;

import lombok.Data;

@Data
public class User {

    private String id;
    private String realName;
    private String username;
    private String password;
    private String phoneNumber;
    private String firebaseToken;
    private List<String> reservations;
    /**
     * New instances start with the USER role and with active false.
     */
    private UserRole role = UserRole.USER;
    private String address;
    private String confirmationToken;
    private boolean active = false;
    private String email;
    private double totalSpent;
    private long ordersMade;

    private List<AdditionalPermission> additionalPermissions;

    @Deprecated
    private String assignedTableId;

}
