/*
 * Binds a waiter-call ticket to a list row, inflating the ticket layout when no row is given. It
 * shows the table number through a format string resource, the short timestamp and the ticket id.
 * It then styles the row by status: new tickets are enabled with a tinted "new" icon, and resolved
 * ones are disabled with a check icon.
 */
package ba.euroexpress.kutak.components.factories;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.server.waiters.WaiterTicket;
import ba.euroexpress.kutak.utils.TimestampUtils;

public class TicketViewFactory
{
    public static View create(@NonNull Context context, @Nullable View view, WaiterTicket waiterTicket)
    {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.component_ticket_view, null, false);

        TextView title = view.findViewById(R.id.component_ticket_view_title);
        TextView timestamp = view.findViewById(R.id.component_ticket_view_timestamp);
        TextView ticketId = view.findViewById(R.id.component_ticket_view_ticket);
        ImageView icon = view.findViewById(R.id.component_ticket_view_icon);

        // The table number is put into the string resource with the default locale.
        title.setText(String.format(context.getString(R.string.waiter_needed_table_f), waiterTicket.getTableNumber()));
        timestamp.setText(TimestampUtils.convertToShortTimestamp(waiterTicket.getTimestamp()));
        // An id of 42 shows as "#42".
        ticketId.setText("#" + waiterTicket.getId());

        // Both icons are loaded on every bind, though only the one that matches the status is
        // used.
        Drawable newIcon = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_fiber_new_24px);
        Drawable checkIcon = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_check_24px);

        // Each case sets the enabled state of all three texts plus the icon and its tint, so a
        // recycled row that changes status is fully restyled.
        switch (waiterTicket.getStatus())
        {
            case NEW:
                // New tickets keep their texts enabled and tint the "new" icon with the
                // reserved-table color.
                title.setEnabled(true);
                timestamp.setEnabled(true);
                ticketId.setEnabled(true);

                icon.setImageDrawable(newIcon);
                icon.setColorFilter(ContextCompat.getColor(context, R.color.tableReserved));

                break;
            case RESOLVED:
                // Resolved tickets disable all three texts and show the check icon in the accent
                // color.
                title.setEnabled(false);
                timestamp.setEnabled(false);
                ticketId.setEnabled(false);

                icon.setImageDrawable(checkIcon);
                icon.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

                break;
        }


        return view;
    }
}
