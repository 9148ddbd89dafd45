/*
 * Supplies Event entries to a list view, leaving the building and recycling of each row to
 * EventViewFactory, which gets the event at that position.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroexpress.kutak.components.factories.EventViewFactory;

import java.util.List;

public class EventAdapter extends ArrayAdapter<Event> {

    @NonNull
    private final Context context;

    public EventAdapter(@NonNull Context context, int resource, @NonNull List<Event> objects) {
        // The resource argument is not used; 0 goes to ArrayAdapter because rows come from the
        // factory.
        super(context, 0, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return EventViewFactory.create(context, convertView, getItem(position));
    }
}
