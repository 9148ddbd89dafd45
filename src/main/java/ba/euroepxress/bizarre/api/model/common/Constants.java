/*
 * Holds one shared public prefix constant used for confirmation codes.
 */
package ba.euroepxress.bizarre.api.model.common;

public class Constants {

    public static final String CONFIRMATION_CODE_PREFIX = "B-";

}
