/*
 * Shows WaiterTicket entries in a list view, with each row built or reused by TicketViewFactory
 * from the ticket at its position.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;
import ba.euroexpress.kutak.components.factories.TicketViewFactory;

import java.util.List;

public class TicketAdapter extends ArrayAdapter<WaiterTicket> {

    private Context context;

    public TicketAdapter(@NonNull Context context, int resource, @NonNull List<WaiterTicket> objects) {
        // The resource argument is ignored, and component_ticket_view is given to ArrayAdapter
        // instead.
        super(context, R.layout.component_ticket_view, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return TicketViewFactory.create(context, convertView, getItem(position));
    }
}
