/*
 * Enum with exactly two constants, FOOD and DRINKS.
 */
package ba.euroexpress.kutak.client.model;

public enum CategoryType {
    FOOD, DRINKS
}
