/*
 * Building with an id and a background image; isValid, hidden from JSON, accepts it only when the
 * background has a non-null, non-empty URL.
 */
package ba.euroexpress.kutak.client.model.reservation;

import ba.euroexpress.kutak.client.model.Image;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Building {

    private String id;
    private Image background;

    public String getId() {
        return id;
    }

    public Image getBackground() {
        return background;
    }

    @JsonIgnore
    public boolean isValid() {
        return (getBackground() != null && getBackground().getUrl() != null && !getBackground().getUrl().equals(""));
    }
}
