/*
 * Holds either loose items with a running total, or a special offer whose items and total replace
 * the contents. The no-arg constructor starts with an empty list and a zero total, which addItem
 * builds on. The four-argument constructor stores its values as given. getSummary turns the
 * contents into display text, and equals with hashCode compare items, total and id.
 */
package ba.euroexpress.kutak.client.model.reservation;

import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Order contains an id, of the displayed item, a list of items,
 * and a total price.
 */
public class Order implements Serializable {

    private String id;

    private List<Item> items;
    /**
     * Boxed, so the four-argument constructor may leave it null; addItem needs it non-null, as the
     * no-arg constructor sets it.
     */
    private Double totalPrice;
    private SpecialOffer specialOffer;

    public Order(String id, List<Item> items, Double totalPrice, SpecialOffer specialOffer) {
        this.id = id;
        this.items = items;
        this.totalPrice = totalPrice;
        this.specialOffer = specialOffer;
    }

    public String getId() {
        return id;
    }

    public List<Item> getItems() {
        return items;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public SpecialOffer getSpecialOffer() {
        return specialOffer;
    }

    public Order() {
        this.items = new ArrayList<>();
        this.totalPrice = 0.0;
    }

    @JsonIgnore
    public void addItem(Item item) {
        items.add(item);
        totalPrice += item.getPrice();
    }

    @JsonIgnore
    public void applySpecialOffer(SpecialOffer specialOffer) {
        this.specialOffer = specialOffer;
        // Clearing first leaves the offer's items as the only contents, and the total is
        // overwritten rather than added to.
        items.clear();
        items.addAll(specialOffer.getItems());
        this.totalPrice = specialOffer.getTotalPrice();
    }

    @JsonIgnore
    public String getSummary() {
        // Null when there are no items, even if an offer is set; otherwise the offer's title, or
        // item titles joined by commas, so Soup and Bread give "Soup, Bread".
        if (items.size() == 0) {
            return null;
        }

        if (specialOffer != null) {
            return specialOffer.getTitle();
        } else {
            StringBuilder output = new StringBuilder();

            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (i == items.size() - 1) {
                    output.append(item.getTitle());
                } else {
                    output.append(item.getTitle() + ", ");
                }
            }

            return output.toString();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Order order = (Order) obj;
        // Two orders without ids are compared by items and total price only; a null total equals
        // only a null total.
        if (id == null && order.id == null) {
            return getItems().equals(order.getItems()) &&
                Objects.equals(getTotalPrice(), order.getTotalPrice());
        }

        // If only one side has an id, or the ids differ, the orders are unequal even when their
        // items and totals match.
        return getItems().equals(order.getItems()) &&
            Objects.equals(getTotalPrice(), order.getTotalPrice()) &&
            getId() != null && getId().equals(order.getId());
    }

    /**
     * Built from the fields that equals compares, so equal orders hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getItems(), getTotalPrice(), getId());
    }
}
