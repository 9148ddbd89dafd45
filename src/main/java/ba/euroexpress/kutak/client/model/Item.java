/*
 * Menu item model that Jackson reads and writes. getPrice returns the base price plus each active
 * decorator's price; JsonIgnore keeps that sum out of JSON, so the price field alone is sent.
 * getDecoratorDescription builds a suffix naming the active decorators. equals and hashCode use
 * the decorated price, so toggling a decorator changes both.
 */
package ba.euroexpress.kutak.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Item implements Serializable {

    private String id;

    private String title;

    private String about;

    // JSON carries the base price both ways; getPrice() adds the active decorators on top of it.
    @JsonProperty("price")
    private Double price;

    private int priority;

    private String category;

    private Image image;

    private long preparationTime;

    private boolean takeoutAvailable;

    /**
     * Defaults to true when the JSON leaves the field out.
     */
    private boolean active = true;

    private boolean newItem = false;

    private List<ItemDecorator> decorators = new ArrayList<>();
    private List<Image> icons = new ArrayList<>();

    @Override
    public String toString() {
        // The price shown is the decorated one from getPrice, not the stored base.
        return "Item(id=" + this.getId() + ", image=" + this.getImage() + ", title=" + this.getTitle() + ", about=" + this.getAbout() + ", price=" + this.getPrice() + ", priority=" + this.getPriority() + ", category=" + this.getCategory() + ", preparationTime=" + this.getPreparationTime() + ", takeoutAvailable=" + this.isTakeoutAvailable() + ", active=" + this.isActive() + ", newItem=" + this.isNewItem() + ", decorators=" + this.getDecorators() + ", icons=" + this.getIcons() + ")";
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getAbout() {
        return about;
    }

    public int getPriority() {
        return priority;
    }

    @JsonIgnore
    public double getPrice() {
        // The base price is required, since the result is unboxed on return. Example: base 5.0
        // with active 1.5 and inactive 2.0 decorators gives 6.5.
        Double decoratedPrice = price;
        if (decorators != null && decorators.size() != 0) {
            for (ItemDecorator d : decorators) {
                if (d.isActive()) {
                    decoratedPrice += d.getPrice();
                }
            }
        }

        return decoratedPrice;
    }

    public String getCategory() {
        return category;
    }

    public long getPreparationTime() {
        return preparationTime;
    }

    public boolean isTakeoutAvailable() {
        return takeoutAvailable;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public List<ItemDecorator> getDecorators() {
        return decorators;
    }

    public List<Image> getIcons() {
        return icons;
    }

    @JsonIgnore
    public String getDecoratorDescription() {
        ArrayList<String> fragments = new ArrayList<>();
        for (ItemDecorator decorator : decorators) {
            if (decorator.isActive()) {
                fragments.add(decorator.getTitle());
            }
        }

        // With no active decorator the result is empty, so callers can append it to a title
        // unconditionally; with two active decorators it reads " + " followed by their titles
        // joined by ", ".
        if (fragments.size() == 0) {
            return "";
        }

        return " + " + StringUtils.join(fragments, ", ");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        // The comparison includes the decorated price and the decorator list, so toggling a
        // decorator's active flag changes equality and the hash. Such an item must not be changed
        // while it sits in a hash-based collection.
        return new EqualsBuilder()
                .append(getId(), item.getId())
                .append(getTitle(), item.getTitle())
                .append(getAbout(), item.getAbout())
                .append(getPrice(), item.getPrice())
                .append(getCategory(), item.getCategory())
                .append(getDecorators(), item.getDecorators())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getId())
                .append(getTitle())
                .append(getAbout())
                .append(getPrice())
                .append(getCategory())
                .append(getDecorators())
                .toHashCode();
    }
}
