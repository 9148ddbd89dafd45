/*
 * Keeps an ordered list of orders under an index that is zero unless given; orders are only
 * appended, and getOrders returns the list itself.
 */
package ba.euroexpress.kutak.client.model.reservation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A container for multiple orders.
 */
public class OrderGroup implements Serializable {

    private int index = 0;
    private List<Order> orders;

    public OrderGroup() {
        orders = new ArrayList<>();
    }

    public OrderGroup(int index) {
        this.index = index;
        orders = new ArrayList<>();
    }

    public int getIndex() {
        return index;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void addOrder(Order order) {
        this.orders.add(order);
    }
}
