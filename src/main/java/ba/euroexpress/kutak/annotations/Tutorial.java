/*
 * Marker annotation with no members.
 */
package ba.euroexpress.kutak.annotations;

public @interface Tutorial {
}
