package ba.euroepxress.bizarre.api.model.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Carries a list as one Serializable value, e.g. as an Intent extra.
 */
@Data
public class ListWrapper<T> implements Serializable {

    private ArrayList<T> list;

    public ListWrapper(List<T> list) {
        // Copies into an ArrayList, which is Serializable; a null list throws here.
        this.list = new ArrayList<>(list);
    }
}
