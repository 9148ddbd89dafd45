package ba.euroexpress.kutak.client.model.menu;

import ba.euroexpress.kutak.client.model.Category;

import java.util.List;

/**
 * A menu contains a list of categories.
 */
public class Menu {

    private List<Category> categories;

    /**
     * Returns the live list, so callers share and can mutate it; it stays null unless
     * deserialization fills it.
     */
    public List<Category> getCategories() {
        return categories;
    }
}
