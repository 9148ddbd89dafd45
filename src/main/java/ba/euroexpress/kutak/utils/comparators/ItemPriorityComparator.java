/*
 * Orders items from highest to lowest priority by comparing rhs before lhs; equal priorities
 * compare as 0.
 */
package ba.euroexpress.kutak.utils.comparators;

import ba.euroexpress.kutak.client.model.Item;

import java.util.Comparator;

/**
 * Higher priority first.
 */
public class ItemPriorityComparator implements Comparator<Item> {
    @Override
    public int compare(Item lhs, Item rhs) {
        return Integer.compare(rhs.getPriority(), lhs.getPriority());
    }
}
