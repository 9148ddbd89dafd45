/*
 * A serializable Lombok data class for an event, whose key is the field marked with JPA @Id. The
 * from field starts at zero and confirmed starts as false until set.
 */
package ba.euroepxress.bizarre.api.model.common;

import java.io.Serializable;

import javax.persistence.Id;

import lombok.Data;

@Data
public class Event implements Serializable {

    @Id
    private String  id;
    private long    from = 0L;
    private String note;
    private String tableNumber;
    private long guestsMale;
    private long guestsFemale;
    private String phone;
    private String name;
    private boolean confirmed = false;

}
