/*
 * Lombok @Data generates accessors, equality and toString for one id.
 */
package ba.euroepxress.bizarre.api.model.common;

import lombok.Data;

@Data
public class AdditionalPermission {

    private String id;
}
