/*
 * Holds one special offer: its id, bundled items, original and total price, title, description,
 * expiry time, image and priority, exposed through getters only. isExpired derives expiry from
 * validTill against the system clock. Equality and hashing compare the same seven fields and leave
 * out image and priority.
 */
package ba.euroexpress.kutak.client.model.reservation.specials;

import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.Item;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SpecialOffer implements Serializable {

    private String id;
    private List<Item> items = new ArrayList<>();
    private Double originalPrice;
    private Double totalPrice;
    private String title;
    private String description;
    /**
     * Seconds since the epoch, because isExpired multiplies it by 1000 before comparing with
     * milliseconds. Zero means the offer never expires.
     */
    private long validTill = 0;
    private Image image;
    private int priority = 0;

    public String getId() {
        return id;
    }

    /**
     * Returns the list field itself, so changes a caller makes to it change this offer.
     */
    public List<Item> getItems() {
        return items;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getValidTill() {
        return validTill;
    }

    public Image getImage() {
        return image;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * JsonIgnore keeps this derived flag out of the JSON. For example, validTill 1000 becomes
     * 1,000,000 ms, and the offer counts as expired only once the clock is strictly past that.
     */
    @JsonIgnore
    public boolean isExpired(){
        if(validTill == 0){
            return false;
        }
        return (((validTill) * 1000) - System.currentTimeMillis()) < 0;
    }

    /**
     * Image and priority are not compared, so offers differing only there are equal. hashCode uses
     * the same fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpecialOffer offer = (SpecialOffer) o;
        return new EqualsBuilder()
                .append(getValidTill(), offer.getValidTill())
                .append(getId(), offer.getId())
                .append(getItems(), offer.getItems())
                .append(getOriginalPrice(), offer.getOriginalPrice())
                .append(getTotalPrice(), offer.getTotalPrice())
                .append(getTitle(), offer.getTitle())
                .append(getDescription(), offer.getDescription())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getId())
                .append(getItems())
                .append(getOriginalPrice())
                .append(getTotalPrice())
                .append(getTitle())
                .append(getDescription())
                .append(getValidTill())
                .toHashCode();
    }
}
