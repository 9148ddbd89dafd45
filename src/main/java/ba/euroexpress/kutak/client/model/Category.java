package ba.euroexpress.kutak.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A menu category; a null type shows the category under both food and drinks, and index orders
 * the categories.
 */
@Data
public class Category implements Serializable {
    private String id;
    private String title;
    private CategoryType type;
    private int index;
    /**
     * Starts as an empty list, so items is not null unless set to null.
     */
    private List<Item> items = new ArrayList<>();
}
