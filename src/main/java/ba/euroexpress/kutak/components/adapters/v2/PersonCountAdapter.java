/*
 * Offers the numbers 1 to count as spinner entries, each drawn as plain text in the platform
 * dropdown item layout.
 */
package ba.euroexpress.kutak.components.adapters.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class PersonCountAdapter extends ArrayAdapter<Integer> {
    private final Context context;

    public PersonCountAdapter(@NonNull Context context, int count) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;

        // The list is rebuilt from scratch: count 4 gives 1, 2, 3, 4, and a count of zero or less
        // leaves the adapter empty.
        clear();
        for (int i = 1; i <= count; i++) {
            add(i);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        // Position p holds p + 1, so position 0 shows "1"; a root that is not a TextView is
        // returned without text.
        if (convertView instanceof TextView) {
            ((TextView) convertView).setText(Integer.toString(getItem(position)));
        }

        return convertView;
    }
}
