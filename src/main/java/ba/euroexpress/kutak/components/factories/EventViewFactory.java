/*
 * Fills one row of the event list. It reuses the recycled row if one is given and otherwise
 * inflates the event layout, then writes the event's start time, table, phone, name, guest counts
 * and note into that row. Every value passes through setOrBust, so a missing value shows as a dash
 * instead of staying blank.
 */
package ba.euroexpress.kutak.components.factories;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.utils.TimestampUtils;

/**
 * Event list view factory for event management
 *
 */
public class EventViewFactory
{
    /**
     * The guest-count format uses the device's default locale, and the lint suppression covers
     * that.
     */
    @SuppressLint("DefaultLocale")
    public static View create(@NonNull Context context, @Nullable View convertView, Event event)
    {
        View view;
        if (convertView == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.event_list_view, null);
        } else
            view = convertView;

        TextView date = view.findViewById(R.id.event_view_date);
        TextView table = view.findViewById(R.id.event_view_table);
        TextView phone = view.findViewById(R.id.event_view_phone);
        TextView name = view.findViewById(R.id.event_view_name);
        TextView guestCount = view.findViewById(R.id.event_view_body_count);
        TextView note = view.findViewById(R.id.event_view_note);

        setOrBust(date, TimestampUtils.convertToShortTimestamp(event.getFrom()));
        // A confirmed event gets " (P)" after its table number. For example, table 5 confirmed
        // shows "Stol 5 (P)", and unconfirmed shows "Stol 5".
        setOrBust(table, String.format("Stol %s", event.isConfirmed() ? event.getTableNumber() + " (P)": event.getTableNumber()));
        setOrBust(phone, event.getPhone());
        setOrBust(name, event.getName());
        // Male and female counts are printed as integers, so 3 and 2 give "3 M / 2 Ž".
        setOrBust(guestCount, String.format("%d M / %d Ž", event.getGuestsMale(), event.getGuestsFemale()));
        setOrBust(note, event.getNote());

        return view;
    }

    /**
     * A null or empty value becomes "-". Any other value is shown unchanged.
     */
    private static void setOrBust(TextView view, String value)
    {
        if (value == null || value.isEmpty())
            view.setText("-");
        else
            view.setText(value);
    }
}
