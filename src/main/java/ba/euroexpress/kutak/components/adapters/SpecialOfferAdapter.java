/*
 * Lists SpecialOffer entries, passing the layout resource on to ArrayAdapter and leaving the
 * building and recycling of each row to SpecialOfferViewFactory, which gets the offer at that
 * position.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.components.factories.SpecialOfferViewFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecialOfferAdapter extends ArrayAdapter<SpecialOffer> {

    /**
     * Logger named after this adapter's runtime class.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Context context;

    public SpecialOfferAdapter(@NonNull Context context, int resource, @NonNull List<SpecialOffer> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return SpecialOfferViewFactory.create(context, convertView, getItem(position));
    }
}
