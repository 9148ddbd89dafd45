/*
 * Orders categories by their index, smallest first; equal indexes compare as 0, and
 * Integer.compare cannot overflow as a subtraction could.
 */
package ba.euroexpress.kutak.utils.comparators;

import ba.euroexpress.kutak.client.model.Category;

import java.util.Comparator;

/**
 * Ascending index.
 */
public class CategoryIndexComparator implements Comparator<Category> {
    @Override
    public int compare(Category lhs, Category rhs) {
        return Integer.compare(lhs.getIndex(), rhs.getIndex());
    }
}
