/*
 * Binds an order item to a list row, reusing a recycled row or inflating a new one. After clearing
 * the old picture, it loads the item's image through the shared Picasso instance and wires the
 * delete button to the caller's listener. It then fills the title, price and decorator text.
 * Read-only rows hide the delete button and the price.
 */
package ba.euroexpress.kutak.components.factories;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.utils.CredentialManager;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class ItemViewFactory
{
    private final static AsyncService asyncBizzareService = ServiceFactory.createAsync();

    public static View create(@NonNull Context context, @Nullable View convertView, final Item item, boolean readOnly, final OnItemDeleteListener listener)
    {
        View view;

        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.component_order_display_item, null);
        } else
            view = convertView;

        ImageView background = view.findViewById(R.id.component_order_background);
        TextView title = view.findViewById(R.id.component_order_title);
        TextView price = view.findViewById(R.id.component_order_price_text);
        LinearLayout shade = view.findViewById(R.id.component_order_background_shade);
        ImageButton delete = view.findViewById(R.id.component_order_delete_button);
        TextView decorators = view.findViewById(R.id.component_order_decorators);

        // Cancels the previous item's load and clears the image first so a recycled row does not
        // show the previous item's picture while loading or when this item has none.
        CredentialManager.getCredentialManager().getPicasso().cancelRequest(background);
        background.setImageResource(0);
        // A null item returns right after the image is cleared. The row's text and click listener
        // then keep whatever the recycled row last held.
        if (item == null)
            return view;

        if (item.getImage() != null)
        {
            // The item's image reference is turned into a full URL before the asynchronous load
            // into the background.
            String url = ServiceFactory.getImageLocation(item.getImage());

            CredentialManager.getCredentialManager().getPicasso().load(url).into(background);
            shade.setBackgroundColor(Color.BLACK);
        }

        // The listener is set again on every bind, so a recycled row deletes the item it now shows
        // rather than an earlier one. A null listener makes the click do nothing.
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onItemDelete(item);
            }
        });

        title.setText(item.getTitle());
        // Locale.ENGLISH keeps a dot as the decimal separator, so 4.5 becomes "4.50 KM".
        price.setText(String.format(Locale.ENGLISH, "%.2f KM", item.getPrice()));

        String decoratorDescription = item.getDecoratorDescription();
        // Both branches set the decorator line's visibility, because a recycled row may have
        // hidden it for an earlier item.
        if (decoratorDescription.isEmpty())
            decorators.setVisibility(View.GONE);
        else
        {
            decorators.setVisibility(View.VISIBLE);
            decorators.setText(decoratorDescription);
        }

        // Read-only rows hide both the delete button and the price.
        if (readOnly)
        {
            delete.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Callback that the delete button invokes with the item its row was bound to.
     */
    public interface OnItemDeleteListener
    {
        void onItemDelete(Item item);
    }
}
