/*
 * Fills one shopping-cart row for either a SpecialOffer or an Item and wires its delete button
 * back to a CartAdapter.AdapterEventListener. create reuses the row the list hands back when there
 * is one and otherwise inflates a fresh one. It then sets the title, price, star marker and banner
 * from whichever type the data is. Banner images go through loadImage, which asks the shared
 * Picasso instance from CredentialManager to load the URL that ServiceFactory builds for the
 * image.
 */
package ba.euroexpress.kutak.components.factories.v2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.adapters.v2.CartAdapter;
import ba.euroexpress.kutak.utils.CredentialManager;

public class CartItemViewFactory {

    /**
     * Returns convertView itself when it is not null, so every field on a reused row must be set
     * again here; data of any other type leaves the row showing what it held before.
     */
    public static View create(@NonNull Context ctx, @Nullable View convertView, Object data, CartAdapter.AdapterEventListener eventListener) {
        View view = convertView;

        if(view == null){
            view = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.component_cart_item, null, false);
        }

        TextView title = view.findViewById(R.id.component_cart_item_title);
        TextView price = view.findViewById(R.id.component_cart_item_price);
        ImageView banner = view.findViewById(R.id.component_cart_item_banner);
        ImageView star = view.findViewById(R.id.component_cart_item_star);
        ImageButton deleteButton = view.findViewById(R.id.component_cart_item_delete);

        if(data instanceof SpecialOffer){
            final SpecialOffer offer = ((SpecialOffer)data);

            title.setText(offer.getTitle());
            // String.format uses the default locale for the decimal mark, so a total of 12.5 shows
            // as 12.50 KM, or as 12,50 KM where the comma is the mark.
            price.setText(String.format("%.2f KM", offer.getTotalPrice())); //TODO: Refactor to @string/format-price

            star.setVisibility(View.VISIBLE);

            loadImage(ctx, offer.getImage(), banner);

            // A new listener replaces the old one on each bind, so a reused row deletes the offer
            // it now shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(eventListener != null){
                        eventListener.onSpecialOfferDelete(offer);
                    }
                }
            });
        }
        if(data instanceof Item){
            final Item item = (Item)data;

            title.setText(item.getTitle());
            price.setText(String.format("%.2f KM", item.getPrice())); //TODO: Refactor to @string/format-price

            // The star is set in both branches because a reused row keeps the visibility from its
            // last binding.
            star.setVisibility(View.GONE);

            loadImage(ctx, item.getImage(),  banner);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(eventListener != null){
                        eventListener.onItemDelete(item);
                    }
                }
            });
        }

        return view;
    }

    private static void loadImage(@NonNull Context ctx, Image image, ImageView view) {
        Drawable placeHolder = AppCompatResources.getDrawable(ctx, R.drawable.ic_placeholder);
        // Without the placeholder drawable no load is started, and the banner keeps whatever image
        // it already had.
        if(placeHolder == null) return;

        String imageUrl = ServiceFactory.getImageLocation(image);

        CredentialManager.getCredentialManager().getPicasso()
                .load(imageUrl)
                .fit()
                .centerCrop()
                .placeholder(placeHolder)
                .into(view);
    }
}
