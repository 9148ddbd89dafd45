/*
 * Binds an order to a reservation list row, reusing a recycled row or inflating a new one. Click
 * listeners for the delete button and the whole row are set before the null check. An order with
 * items gets a dark style with its first item's picture as the backdrop, and an empty order gets a
 * light style with a food icon. Special offers add a star icon and supply the row's summary
 * through getOrderSummary. Read-only rows hide the delete button and the price.
 */
package ba.euroexpress.kutak.components.factories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.Order;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.adapters.OrderAdapter;
import ba.euroexpress.kutak.utils.CredentialManager;

import java.util.Locale;

public class OrderViewFactory
{
    public static View create(@NonNull final Context context, @Nullable View convertView, final Order order, @Nullable final OrderAdapter.OnOrderDeleteListener onOrderDeleteListener, @Nullable final OrderAdapter.OnOrderClickListener onOrderClickListener, boolean readOnly)
    {
        final View view;

        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.component_reservation_order_item, null);
        } else
            view = convertView;

        TextView orderDescription = view.findViewById(R.id.component_reservation_order_food_desc);
        TextView price = view.findViewById(R.id.component_reservation_order_food_price);
        ImageView icon = view.findViewById(R.id.component_reservation_order_food_icon);
        final ViewGroup parent = view.findViewById(R.id.component_reservation_order_parent);
        ImageView backdrop = view.findViewById(R.id.component_reservation_order_backdrop);
        AppCompatImageButton deleteButton = view.findViewById(R.id.component_reservation_order_food_delete);

        // An image button inside a list row can otherwise take focus and keep the row itself from
        // receiving clicks.
        deleteButton.setFocusable(false);
        deleteButton.setFocusableInTouchMode(false);

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onOrderDeleteListener != null)
                    onOrderDeleteListener.onOrderDelete(order);
            }
        });

        // The whole row forwards clicks with the bound order. A null listener makes the click do
        // nothing.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onOrderClickListener != null)
                    onOrderClickListener.onOrderClick(order);
            }
        });

        // With a null order, the listeners are already attached but nothing else is set, so the
        // row keeps its previous text and styling.
        if (order == null)
            return view;

        orderDescription.setText(getOrderSummary(context, order));
        // Locale.ENGLISH keeps a dot as the decimal separator, so a total of 12.5 shows as "12.50
        // KM".
        price.setText(String.format(Locale.ENGLISH, "%.2f KM", order.getTotalPrice()));

        // Each branch sets the delete icon, text colors, icon visibility, background and backdrop.
        // This lets a recycled row switch cleanly between filled and empty orders.
        if (order.getItems().size() != 0)
        {
            // Only the first item's image is used for the backdrop.
            Item firstItem = order.getItems().get(0);

            // Shows a white delete icon and white text on black, drawn over the item picture.
            deleteButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_delete_24px_white));
            price.setTextColor(Color.WHITE);
            orderDescription.setTextColor(Color.WHITE);
            icon.setVisibility(View.GONE);
            parent.setBackgroundColor(Color.BLACK);
            backdrop.setVisibility(View.VISIBLE);

            String itemImageUrl = ServiceFactory.getImageLocation(firstItem.getImage());

            Drawable placeHolder = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder);
            // If the placeholder drawable cannot be loaded, the method returns before the image
            // load, the special-offer star and the read-only hiding below.
            if (placeHolder == null)
                return view;

            CredentialManager
                    .getCredentialManager()
                    .getPicasso()
                    .load(itemImageUrl)
                    .placeholder(placeHolder)
                    .into(backdrop);
        } else
        {
            // The light style uses a dark delete icon, black price, grey description and a visible
            // food icon, with the backdrop hidden.
            deleteButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_delete_24px));

            price.setTextColor(Color.BLACK);
            orderDescription.setTextColor(Color.GRAY);
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_fastfood_24px_light));
            parent.setBackgroundColor(Color.TRANSPARENT);
            backdrop.setVisibility(View.GONE);
        }

        // This runs after both styles. A special offer therefore shows the star icon even in the
        // dark style, where the icon was just hidden.
        if (order.getSpecialOffer() != null)
        {
            // It's a special offer
            icon.setVisibility(View.VISIBLE);

            icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_star_24px));
        }

        // This is the last step, so read-only hiding applies to either style.
        if (readOnly)
        {
            deleteButton.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Picks the row's description: a fixed string for an empty order, the special offer's title
     * when there is one, otherwise the order's own summary. The empty check comes first, so an
     * empty order with a special offer still shows the empty text.
     */
    private static String getOrderSummary(Context context, Order order)
    {
        if (order.getItems().size() == 0)
        {
            return context.getString(R.string.no_elements_order);
        }

        if (order.getSpecialOffer() != null)
            return order.getSpecialOffer().getTitle();

        return order.getSummary();
    }
}
