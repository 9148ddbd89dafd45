/*
 * Holds one message; Lombok adds accessors plus no-argument and one-argument constructors.
 */
package ba.euroepxress.bizarre.api.model.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BugReport {

    private String message;
}
