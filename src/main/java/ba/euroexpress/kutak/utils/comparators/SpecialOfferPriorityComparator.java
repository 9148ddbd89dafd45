/*
 * Orders special offers from highest to lowest priority by comparing rhs before lhs, so equal
 * priorities compare as 0.
 */
package ba.euroexpress.kutak.utils.comparators;

import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;

import java.util.Comparator;

/**
 * Higher priority first.
 */
public class SpecialOfferPriorityComparator implements Comparator<SpecialOffer> {
    @Override
    public int compare(SpecialOffer lhs, SpecialOffer rhs) {
        return Integer.compare(rhs.getPriority(), lhs.getPriority());
    }
}
