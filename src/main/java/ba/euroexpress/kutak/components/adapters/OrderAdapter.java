/*
 * Presents Order entries in a list view and declares two callback interfaces, one for deleting an
 * order and one for clicking it, which the owning code registers through setters.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ba.euroexpress.kutak.client.model.reservation.Order;
import ba.euroexpress.kutak.components.factories.OrderViewFactory;

import java.util.List;

/**
 * Leaves view building to OrderViewFactory together with the delete and click listeners and the
 * read-only flag.
 */
public class OrderAdapter extends ArrayAdapter<Order> {

    /**
     * Fixed at construction, since no setter changes it afterwards.
     */
    private boolean readOnly = false;
    @NonNull
    private final Context context;

    /**
     * Both listeners stay null until their setters run, and each getView call passes them on as
     * they stand at that moment.
     */
    private OnOrderDeleteListener onOrderDeleteListener;
    private OnOrderClickListener onOrderClickListener;

    public OrderAdapter(@NonNull Context context, int resource, @NonNull List<Order> objects, boolean readOnly) {
        super(context, resource, objects);
        this.context = context;
        this.readOnly = readOnly;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return OrderViewFactory.create(context, convertView, getItem(position), onOrderDeleteListener, onOrderClickListener, readOnly);
    }

    public void setOnOrderDeleteListener(OnOrderDeleteListener onOrderDeleteListener) {
        this.onOrderDeleteListener = onOrderDeleteListener;
    }

    public void setOnOrderClickListener(OnOrderClickListener onOrderClickListener) {
        this.onOrderClickListener = onOrderClickListener;
    }

    /**
     * Adds nothing to the ArrayAdapter behavior beyond calling it.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Callback that receives the Order to be deleted.
     */
    public interface OnOrderDeleteListener {
        void onOrderDelete(Order order);
    }

    /**
     * Callback that receives the Order that was clicked.
     */
    public interface OnOrderClickListener {
        void onOrderClick(Order order);
    }
}
