/*
 * Renders Reservation entries as rows with the customer name, a short start time, an optional cart
 * total and a banner image. createView recycles or inflates the row, binds the text, shows the
 * price according to the reservation type and dims finished reservations. It then picks the
 * banner: a bundled placeholder for a zero total, or else the first cart item that has an image
 * address. Images load through the shared Picasso instance from CredentialManager.
 */
package ba.euroexpress.kutak.components.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ReservationAdapter extends ArrayAdapter<Reservation> {

    private Context context;

    public ReservationAdapter(Context context, int resource, List<Reservation> objects) {
        // The resource argument is ignored, and createView inflates rows from its own layout
        // rather than the one given to ArrayAdapter here.
        super(context, R.layout.component_reservation_order_item, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale", "RestrictedApi"})
    private View createView(int position, View convertView) {

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.component_order_listview_item, null, false);
        }

        TextView title = convertView.findViewById(R.id.component_reservation_list_title);
        TextView timestamp = convertView.findViewById(R.id.component_reservation_list_timestamp);
        TextView price = convertView.findViewById(R.id.component_reservation_list_price);
        ImageView image = convertView.findViewById(R.id.component_reservation_list_banner);


        Reservation reservation = getItem(position);

        // A null reservation returns the row without rebinding, so a recycled row keeps the values it
        // showed before.
        if (reservation == null) {
            return convertView;
        }

        // Joins the localized prefix and the reservation's real name with a space.
        title.setText(context.getString(R.string.order_for) + " " + reservation.getRealName());
        // Shows the reservedFrom time in the short form from TimestampUtils, followed by a
        // trailing space.
        timestamp.setText(String.format("%s ", TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom())));

        // A missing or STATIC type hides the price. DYNAMIC and TAKEOUT show the cart total with
        // two decimals, so 12.5 gives "12.50 KM", using the default locale's decimal separator.
        if(reservation.getType() == null) {
            price.setVisibility(View.GONE);
        } else {
            switch (reservation.getType()) {
                case STATIC:
                    price.setVisibility(View.GONE);
                    break;
                case DYNAMIC:
                case TAKEOUT:
                    price.setVisibility(View.VISIBLE);
                    price.setText(String.format("%.2f KM", reservation.getCart().getTotalPrice()));
                    break;
            }
        }

        // Finished reservations are grayed and set to half opacity. The active statuses reset
        // both, which a recycled row needs after it has shown a finished reservation.
        switch (reservation.getStatus()) {
            case CANCELED:
            case COMPLETED:

                // grayscale image
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                image.setColorFilter(filter);

                // set transparent
                title.setAlpha(0.5F);
                timestamp.setAlpha(0.5F);
                price.setAlpha(0.5F);
                break;
            case CONFIRMED:
            case PREPARING:
            case PENDING:

                // remove filter and set alpha to 1
                title.setAlpha(1F);
                timestamp.setAlpha(1F);
                price.setAlpha(1F);
                image.setColorFilter(null);
                image.clearColorFilter();
                break;
        }

        Picasso picasso = CredentialManager.getCredentialManager().getPicasso();

        // Without the placeholder drawable, the row returns with its banner untouched and keeps
        // any image a recycled row held.
        Drawable placeHolder = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder);
        if(placeHolder == null) {
            return convertView;
        }

        // A recycled row drops its earlier load and image, so a row that loads none shows the
        // placeholder.
        picasso.cancelRequest(image);
        image.setImageDrawable(placeHolder);

        // A zero total loads the bundled placeholder image instead of a product photo.
        if(reservation.getCart().getTotalPrice() == 0) {
            picasso.load(R.drawable.placeholder).fit().centerCrop().into(image);
        } else {
            Cart cart = reservation.getCart();
            // An empty cart returns early, showing the placeholder.
            if(cart.getItems().size() == 0) {
                return convertView;
            }

            // Uses the first item whose image and URL are both present, then stops; if no item has
            // one, the placeholder stays.
            for(Item cartItem : cart.getItems()) {
                if(cartItem.getImage() != null) {
                    if(cartItem.getImage().getUrl() != null) {

                        picasso.load(ServiceFactory.getImageLocation(cartItem.getImage())).fit().centerCrop().placeholder(placeHolder).into(image);
                        break;
                    }
                }
            }
        }

        return convertView;
    }
}
