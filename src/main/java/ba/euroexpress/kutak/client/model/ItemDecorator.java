/*
 * Priced extra for an item that counts only while active, which starts false; Lombok @Data
 * supplies accessors, equals and hashCode.
 */
package ba.euroexpress.kutak.client.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ItemDecorator implements Serializable {
    private double price;
    private String title;
    private boolean active = false;
}
