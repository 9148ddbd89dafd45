/*
 * Annotation with an optional string value that is empty unless given.
 */
package ba.euroexpress.kutak.annotations;

public @interface Duplicate {
    String value() default "";
}
