package ba.euroepxress.bizarre.api.model.utils;

/**
 * Builds a one-line text of "label: value" pairs; each pair ends with a space.
 */
public class PropertyStringBuilder {

    private final StringBuilder builder = new StringBuilder();

    public PropertyStringBuilder addProperty(String label, Object value) {
        // A null value is written as "null"; the text ends with a space, e.g. "a: 1 b: 2 ".
        builder.append(label).append(": ").append(value).append(' ');
        return this;
    }

    /**
     * Appends the text as is, with no separator.
     */
    public PropertyStringBuilder append(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
