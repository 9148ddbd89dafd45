package ba.euroexpress.kutak.client.model.news;

import ba.euroepxress.bizarre.api.model.common.AdditionalPermission;
import ba.euroexpress.kutak.client.model.Image;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * News article model.
 */
@Data
public class NewsArticle implements Serializable {

    private String id;

    private long timestamp;

    private Image banner;

    private String text;

    private String title;

    // is this news article an event as well
    private boolean event = false;

    /**
     * Starts empty rather than null, so callers can iterate it without a null check.
     */
    private List<AdditionalPermission> visibleFor = new ArrayList<>();

    // is this news article partial
    @JsonIgnore
    private boolean partial = false;

}
