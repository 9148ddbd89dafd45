/*
 * Binds Item objects to rows that show a title, price, badges, a photo and a strip of small icons,
 * reusing recycled rows. getView fills each row from its item and loads images through the shared
 * Picasso instance from CredentialManager, using addresses built by ServiceFactory. Inactive items
 * get a grayscale photo and a warning-colored status text in place of the price.
 */
package ba.euroexpress.kutak.components.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.CredentialManager;

import java.util.List;
import java.util.Locale;

public class CachedImageBrowseAdapterV2 extends ArrayAdapter<Item> {

    private Context context;

    public CachedImageBrowseAdapterV2(@NonNull Context context, int resource, @NonNull List<Item> objects) {
        // The resource argument is ignored, and rows always use this adapter's own layout.
        super(context, R.layout.component_browse_image_viewv2, objects);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.component_browse_image_viewv2, null, false);
        }

        TextView textView = convertView.findViewById(R.id.component_browse_image_text);
        TextView textViewPrice = convertView.findViewById(R.id.component_browse_image_text_price);
        ImageView imageView = convertView.findViewById(R.id.component_browse_image_view_image);
        ImageView takeout = convertView.findViewById(R.id.component_browse_image_takout);
        ImageView newItem = convertView.findViewById(R.id.component_browse_image_new_item);
        LinearLayout iconsView = convertView.findViewById(R.id.component_browse_image_icons);

        Item item = getItem(position);
        // A null item returns the row unchanged, so a recycled row keeps the values it last
        // showed.
        if (item == null) {
            return convertView;
        }

        String title = item.getTitle();
        // Active items show two decimals with a dot separator, so 3.5 becomes "3.50 KM"; inactive
        // ones show a status string instead.
        String priceText = item.isActive() ? String.format(Locale.ENGLISH, "%.2f KM", item.getPrice()) : context.getString(R.string.item_inactive);

        String imageUrl = ServiceFactory.getImageLocation(item.getImage());

        textView.setText(title);
        textViewPrice.setText(priceText);

        textViewPrice.setTextColor(item.isActive() ? ContextCompat.getColor(getContext(), R.color.colorAccent) : ContextCompat.getColor(getContext(), R.color.warning_text));

        takeout.setVisibility(item.isTakeoutAvailable() ? View.VISIBLE : View.GONE);

        Drawable placeHolder = AppCompatResources.getDrawable(context, R.drawable.ic_placeholder);

        newItem.setVisibility(item.isNewItem() ? View.VISIBLE : View.GONE);

        // Without the placeholder drawable, the method returns before the photo, gray filter and
        // icons are set, so a recycled row keeps whatever it held.
        if(placeHolder == null) {
            return convertView;
        }

        CredentialManager.getCredentialManager().getPicasso().load(imageUrl).fit().centerCrop().placeholder(placeHolder).into(imageView);
        // Set on every bind, with a null filter for active items, so a recycled row drops an
        // earlier gray filter.
        setGrayscale(imageView, !item.isActive());

        // Emptying the strip first keeps a previous item's icons out of a recycled row.
        iconsView.removeAllViews();
        if(item.getIcons() != null && !item.getIcons().isEmpty()) {
            System.out.println("icons: " + item.getIcons());
            for(Image image : item.getIcons()) {
                ImageView iconImageView = new ImageView(context);
                // Each icon is given a fixed 28 dp square, converted to pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(convertDpToPixel(28), convertDpToPixel(28));
                iconImageView.setLayoutParams(params);

                CredentialManager.getCredentialManager().getPicasso()
                        .load(ServiceFactory.getImageLocation(image))
                        .fit()
                        .centerCrop()
                        .into(iconImageView);


                iconsView.addView(iconImageView);
            }
        }

        return convertView;
    }

    /**
     * A zero-saturation matrix renders the image in gray; passing false sets a null filter, which
     * restores the original colors.
     */
    private void setGrayscale(ImageView imageView, boolean grayscale) {
        ColorMatrix grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0);
        ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(grayscaleMatrix);

        imageView.setColorFilter(grayscale ? grayscaleFilter : null);
    }

    /**
     * Scales dp by the system display density relative to the 160 dpi baseline, then rounds; 28 dp
     * at 480 dpi gives 28 × 3 = 84 pixels. It reads system resources, not the adapter's context.
     */
    public static int convertDpToPixel(float dp){
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
