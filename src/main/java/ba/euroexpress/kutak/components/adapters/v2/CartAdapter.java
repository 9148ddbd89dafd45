/*
 * Turns a list of cart entries of any type into list rows by handing each entry, the recycled view
 * and the current listener to CartItemViewFactory, which builds the row. The listener set through
 * setAdapterEventListener is read on every getView call, so rows built before it is set receive
 * null.
 */
package ba.euroexpress.kutak.components.adapters.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.components.factories.v2.CartItemViewFactory;

import java.util.List;

public class CartAdapter extends ArrayAdapter<Object> {
    private AdapterEventListener adapterEventListener;

    private Context context;

    /**
     * resource only reaches ArrayAdapter; rows are never inflated from it, because getView builds
     * them through the factory.
     */
    public CartAdapter(@NonNull Context context, int resource, @NonNull List<Object> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return CartItemViewFactory.create(context, convertView, getItem(position), adapterEventListener);
    }

    public void setAdapterEventListener(AdapterEventListener adapterEventListener) {
        this.adapterEventListener = adapterEventListener;
    }

    public interface AdapterEventListener {
        void onSpecialOfferDelete(SpecialOffer specialOffer);

        void onItemDelete(Item item);
    }
}
