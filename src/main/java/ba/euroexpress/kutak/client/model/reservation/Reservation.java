package ba.euroexpress.kutak.client.model.reservation;

import android.support.annotation.RestrictTo;

import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Reservation implements Serializable {

    private String id;

    private long timePlaced = 0;

    private long timeConfirmed = 0;

    private double totalPrice = 0.0;

    private Integer numberOfPeople;

    private PaymentType paymentType;

    private String tableNumber;

    private String user;

    private ReservationType type;

    private boolean expired;

    private String assignedWaiter;

    private String assignedCook;

    private long reservedFrom = 0;

    private long reservedTo = 0;

    private boolean active;

    private ReservationStatus status = ReservationStatus.NEW;

    private List<OrderGroup> orders;

    private Cart cart;

    private String address;

    private String realName;

    private String reservationToken;

    private String phoneNumber;

    @Override
    public String toString() {
        return "Reservation(realName=" + getRealName() + ", phoneNumber=" + getPhoneNumber() + ", reservationToken=" + getReservationToken() + ", numberOfPeople=" + getNumberOfPeople() + ", id=" + getId() + ", tableNumber=" + getTableNumber() + ", orders=" + getOrders() + ", paymentType=" + getPaymentType() + ", timePlaced=" + getTimePlaced() + ", timeConfirmed=" + getTimeConfirmed() + ", totalPrice=" + getTotalPrice() + ", user=" + getUser() + ", type=" + getType() + ", assignedWaiter=" + getAssignedWaiter() + ", assignedCook=" + getAssignedCook() + ", reservedFrom=" + getReservedFrom() + ", reservedTo=" + getReservedTo() + ", active=" + isActive() + ", expired=" + isExpired() + ", cart=" + getCart() + ", address=" + getAddress() + ", status=" + getStatus() + ")";
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getReservationToken() {
        return reservationToken;
    }

    public Integer getNumberOfPeople() {
        return numberOfPeople;
    }

    public void setNumberOfPeople(Integer numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
    }

    public String getId() {
        return id;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public List<OrderGroup> getOrders() {
        return orders;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Creates a new reservation with the default values.
     *
     * The default values are:
     * - new list for the orders, holding one empty order group
     * - numberOfPeople = 0
     */
    protected Reservation() {
        // Starts with one empty group at index 0, so addOrder and the first-group checks always
        // find a group.
        this.orders = new ArrayList<>();
        this.orders.add(new OrderGroup(0));
        this.numberOfPeople = 0;
    }

    public long getTimePlaced() {
        return timePlaced;
    }

    public void setTimePlaced(long timePlaced) {
        this.timePlaced = timePlaced;
    }

    public long getTimeConfirmed() {
        return timeConfirmed;
    }

    public void setTimeConfirmed(long timeConfirmed) {
        this.timeConfirmed = timeConfirmed;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public String getUser() {
        return user;
    }

    public ReservationType getType() {
        return type;
    }

    public void setType(ReservationType type) {
        this.type = type;
    }

    public String getAssignedWaiter() {
        return assignedWaiter;
    }

    public String getAssignedCook() {
        return assignedCook;
    }

    public long getReservedFrom() {
        return reservedFrom;
    }

    public void setReservedFrom(long reservedFrom) {
        this.reservedFrom = reservedFrom;
    }

    public long getReservedTo() {
        return reservedTo;
    }

    public void setReservedTo(long reservedTo) {
        this.reservedTo = reservedTo;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isExpired() {
        return expired;
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ReservationStatus getStatus() {
        return status;
    }

    /**
     * This method returns the total number of items in the reservation,
     * both from orders and special orders.
     */
    public int itemCount() {
        int count = 0;

        for (OrderGroup orderGroup : orders) {
            for (Order order : orderGroup.getOrders()) {
                // An order with a special offer counts once, matching Cart.itemCount, whatever the
                // offer holds.
                if (order.getSpecialOffer() != null) {
                    count++;
                } else {
                    // Each plain item counts on its own, e.g. two plain items plus one offer make
                    // 3.
                    for (Item item : order.getItems()) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Based on the current orders added to the reservation
     * this method creates a cart.
     *
     * @return generated cart based on the current orders
     */
    @JsonIgnore
    public Cart generateCart() {
        Cart cart = new Cart();

        // The result flattens every group; group boundaries and indexes are lost.
        for (OrderGroup orderGroup : orders) {
            for (Order order : orderGroup.getOrders()) {
                if (order.getSpecialOffer() != null) {
                    cart.add(order.getSpecialOffer());
                } else {
                    for (Item item : order.getItems()) {
                        cart.add(item);
                    }
                }
            }
        }

        return cart;
    }

    /**
     * Generates a set of orders from the passed cart and replaces all
     * current orders in the reservation.
     *
     * @param cart cart to generate orders from
     */
    @JsonIgnore
    public void applyCart(Cart cart) {
        // Drops all existing groups, including ones with higher indexes, before rebuilding.
        orders.clear();

        // Each offer gets its own order; all plain items share one order added after them.
        OrderGroup orderGroup = new OrderGroup(0);

        for (SpecialOffer specialOffer : cart.getSpecialOffers()) {
            Order specialOrder = new Order();
            specialOrder.applySpecialOffer(specialOffer);
            orderGroup.addOrder(specialOrder);
        }

        Order itemsOrder = new Order();
        for (Item item : cart.getItems()) {
            itemsOrder.addItem(item);
        }

        // An empty cart leaves the reservation with no groups at all, not with one empty group.
        if (itemsOrder.getItems().size() != 0) {
            orderGroup.addOrder(itemsOrder);
        }

        if (orderGroup.getOrders().size() != 0) {
            orders.add(orderGroup);
        }
    }

    @JsonIgnore
    public void setTable(Table table) {
        // Only the number is copied; no link to the table object is kept.
        this.tableNumber = table.getTableNumber();
    }

    @JsonIgnore
    @RestrictTo({RestrictTo.Scope.SUBCLASSES})
    public void addOrder(Order order) {
        // Creates a group again if applyCart left the list empty.
        if (this.orders.size() == 0) {
            OrderGroup orderGroup = new OrderGroup(0);
            this.orders.add(orderGroup);
        }

        // New orders always go into the last group.
        OrderGroup orderGroup = this.orders.get(this.orders.size() - 1);
        orderGroup.addOrder(order);
    }

    @JsonIgnore()
    public boolean isReservationFull() {
        // No groups counts as full whenever people are expected.
        if (orders.size() == 0 && numberOfPeople != 0)
            return true;

        // Only the first group is compared, and the count must match exactly; more orders than
        // people reads as not full. No groups and no people counts as zero orders for zero people.
        return (orders.size() == 0 ? 0 : orders.get(0).getOrders().size()) == numberOfPeople;
    }

    /**
     * Just to be consistent, this method checks if the first available
     * position for an order is empty, also, if there is no order, the reservation
     * is considered to be empty.
     *
     * @return true if the first available order is empty, false otherwise
     */
    @JsonIgnore
    public boolean isReservationEmpty() {
        // Only the first group decides emptiness; later groups are ignored.
        if (orders.size() == 0) return true;

        return orders.get(0).getOrders().size() == 0;
    }

    @JsonIgnore
    @RestrictTo({RestrictTo.Scope.SUBCLASSES})
    public List<Order> getLastOrderGroup() {
        // Same lazy creation as addOrder, so this never returns an empty list of groups.
        if (this.orders.size() == 0) {
            OrderGroup orderGroup = new OrderGroup(0);
            this.orders.add(orderGroup);
        }

        return this.orders.get(this.orders.size() - 1).getOrders();
    }

    /**
     * Method that calculates and returns the grand total for the current reservation.
     *
     * @return grand total
     */
    @JsonIgnore
    public float getGrandTotal() {
        // Totals are summed as float from doubles, so precision is lower than the stored prices.
        // An order whose total is null throws here.
        float grandTotal = 0.0f;

        for (OrderGroup orderGroup : orders) {
            for (Order order : orderGroup.getOrders()) {
                // This sums order totals and ignores the stored totalPrice field.
                grandTotal += order.getTotalPrice();
            }
        }

        return grandTotal;
    }

    /**
     * The method checks if two reservations are equal by only
     * comparing the reservation tokens between them.
     *
     * @param other the other reservation
     * @return true if they are equal, false otherwise
     */
    @JsonIgnore
    public boolean weakEquals(Reservation other) {
        // A missing token on either side never matches, even when both are null.
        if (other.getReservationToken() == null)
            return false;
        if (getReservationToken() == null)
            return false;

        return other.getReservationToken().equals(reservationToken);
    }
}
