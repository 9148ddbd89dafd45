/*
 * Carries name, phone and text, with Lombok-generated accessors, equality and toString.
 */
package ba.euroepxress.bizarre.api.model.common;

import lombok.Data;

@Data
public class ContactForm {

    private String name;
    private String phone;
    private String text;
}
