/*
 * Holds a pickup time plus separate lists of special offers and loose items, which callers fill
 * through add and remove. The lists are read back as a count, a takeout flag and a price total.
 */
package ba.euroexpress.kutak.client.model.reservation;

import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A cart is basically a reservation with only the ordered
 * items in it nothing else.
 */
public class Cart implements Serializable {

    private long pickupTime;

    private List<SpecialOffer> specialOffers;

    private List<Item> items;

    public Cart() {
        specialOffers = new ArrayList<>();
        items = new ArrayList<>();
    }

    public long getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(long pickupTime) {
        this.pickupTime = pickupTime;
    }

    public List<SpecialOffer> getSpecialOffers() {
        return specialOffers;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * An empty cart counts as takeout only; a single item without takeout makes the result false.
     */
    public boolean isTakeoutOnly() {
        for (Item item : items) {
            if (!item.isTakeoutAvailable()) {
                return false;
            }
        }
        return true;
    }

    public void add(SpecialOffer specialOffer) {
        this.specialOffers.add(specialOffer);
    }

    public void add(Item item) {
        this.items.add(item);
    }

    /**
     * Returns false when no list element equals the offer; if several match, only the first is
     * dropped.
     */
    public boolean remove(SpecialOffer specialOffer) {
        return this.specialOffers.remove(specialOffer);
    }

    public boolean remove(Item item) {
        return this.items.remove(item);
    }

    /**
     * Each special offer counts as one entry, whatever it contains; two items and one offer give
     * 3.
     */
    public int itemCount() {
        return items.size() + specialOffers.size();
    }

    /**
     * Offers add their own total rather than their items' prices: an offer at 10.0 plus items at
     * 2.5 and 3.0 give 15.5.
     */
    public double getTotalPrice() {
        double total = 0.0;

        for (SpecialOffer specialOffer : specialOffers) {
            total += specialOffer.getTotalPrice();
        }

        for (Item item : items) {
            total += item.getPrice();
        }

        return total;
    }
}
