/*
 * Pairs two ints, id and resid; Lombok generates accessors, equality and both constructors.
 */
package ba.euroexpress.kutak.components.menu;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MenuItem {
    private int id;
    private int resid;
}
