/*
 * Shows one menu item in a dialog and lets the user pick decorators and a quantity before adding
 * it to the cart. create stores the item in the arguments, and onCreateView reads it back, sizes
 * the container and banner, loads the images and builds one checkbox per decorator and one icon
 * view per item icon. Checkbox changes write straight into the item's decorators and refresh the
 * price text. The add, increment and decrement buttons all route through onClick and share
 * cartCount; on add, the listener, if set, gets the same item once per counted unit before the
 * dialog closes.
 */
package ba.euroexpress.kutak.components.dialogs.v2;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Image;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.ItemDecorator;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.DialogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog showing one menu item with decorator checkboxes, a quantity counter and an add-to-cart
 * button. The item is set only through create, which puts it in the arguments, so a fragment
 * rebuilt by the system has it too.
 */
public class ItemPreviewDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreateView; the decorator checkboxes change its decorators'
     * active flags, and this same object is passed to the listener on add.
     */
    private Item item;
    private Button addToCart;

    private Logger logger;

    private TextView cartCountView;
    private ImageButton decrement, increment;

    /**
     * Quantity chosen in the dialog; it starts at 1 and decrement never takes it below 1.
     */
    private int cartCount = 1;

    /**
     * Set from outside and not kept in the arguments, so a fragment rebuilt by the system has none
     * until it is set again; without one the add button only closes the dialog.
     */
    private FragmentEventListener fragmentEventListener;

    public ItemPreviewDialogFragment() {
        // Logger named after the runtime class; it is used when a decorator is flipped.
        logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * The "item" key used here must match the key read back in onCreateView.
     */
    public static ItemPreviewDialogFragment create(Item item) {
        ItemPreviewDialogFragment fragment = new ItemPreviewDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_item_preview, container, false);
        // getArguments is null unless arguments were set, so this line relies on the fragment
        // having been made through create.
        item = (Item) getArguments().getSerializable("item");

        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent window background replaces the default dialog background, so only the
            // layout's own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView banner = rootView.findViewById(R.id.component_dialog_item_preview_banner);

        TextView title = rootView.findViewById(R.id.component_dialog_item_preview_title);
        TextView price = rootView.findViewById(R.id.component_dialog_item_preview_price);
        TextView prepTime = rootView.findViewById(R.id.component_dialog_item_preview_prep_time);
        TextView desc = rootView.findViewById(R.id.component_dialog_item_preview_desc);
        TextView takeout = rootView.findViewById(R.id.component_dialog_item_preview_takeout);

        View containerRoot = rootView.findViewById(R.id.component_dialog_item_preview_container);
        LinearLayout icons = rootView.findViewById(R.id.component_dialog_item_preview_icons);

        decrement = rootView.findViewById(R.id.component_dialog_item_preview_takeout_ctr_decr);
        increment = rootView.findViewById(R.id.component_dialog_item_preview_takeout_ctr_incr);

        addToCart = rootView.findViewById(R.id.component_dialog_item_preview_order);
        cartCountView = rootView.findViewById(R.id.component_dialog_item_preview_takeout_ctr);

        // These heights from DialogUtils override the layout's heights for the container and
        // banner; both casts below require a RelativeLayout parent, or they throw
        // ClassCastException.
        int preferredDialogHeight = DialogUtils.getPreferredDialogHeight(getActivity());
        int preferredBannerHeight = DialogUtils.getPreferredBannerHeight(getActivity());

        RelativeLayout.LayoutParams containerRootParams = (RelativeLayout.LayoutParams) containerRoot.getLayoutParams();
        containerRootParams.height = preferredDialogHeight;
        containerRoot.setLayoutParams(containerRootParams);

        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        bannerParams.height = preferredBannerHeight;
        banner.setLayoutParams(bannerParams);

        String imageUrl = ServiceFactory.getImageLocation(item.getImage());
        Drawable placeholder = AppCompatResources.getDrawable(getContext(), R.drawable.ic_placeholder);
        // Without a placeholder drawable the method returns the passed container instead of
        // rootView, so none of the text, decorators, icons or listeners below are set up.
        if (placeholder == null) {
            return container;
        }

        // Picasso scales the image to the banner's measured size, crops the excess and shows the
        // placeholder until the image arrives.
        CredentialManager.getCredentialManager()
                .getPicasso()
                .load(imageUrl)
                .fit().centerCrop()
                .placeholder(placeholder)
                .into(banner);

        title.setText(item.getTitle());
        // Two decimals and a KM suffix, e.g. 4.5 becomes "4.50 KM"; the decimal separator follows
        // the default locale.
        price.setText(String.format("%.2f KM", item.getPrice()));
        prepTime.setText(String.format("%dmin", item.getPreparationTime()));
        desc.setText(item.getAbout());

        takeout.setVisibility(item.isTakeoutAvailable() ? View.VISIBLE : View.GONE);

        LinearLayout decorators = rootView.findViewById(R.id.component_dialog_item_preview_decorators);
        // Cleared before adding so only this item's decorator checkboxes remain.
        decorators.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if (item.getDecorators() != null && item.getDecorators().size() != 0) {
            // Each decorator gets a checkbox that starts in its active state and is labelled with
            // its title and extra price, e.g. "Cheese (+ 1.00 KM)"; the same params object is
            // shared by every box.
            for (final ItemDecorator decorator : item.getDecorators()) {
                CheckBox decoratorBox = new CheckBox(getContext());
                decoratorBox.setLayoutParams(params);
                decoratorBox.setChecked(decorator.isActive());
                decoratorBox.setText(String.format("%s (+ %.2f KM)", decorator.getTitle(), decorator.getPrice()));
                decoratorBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        logger.info("Flipping decorator: {}", decorator);
                        // The flag is written into the decorator object held by item, then the
                        // price label re-reads item.getPrice(), so whatever that method derives
                        // from the new state shows at once.
                        decorator.setActive(isChecked);
                        price.setText(String.format("%.2f KM", item.getPrice()));
                    }
                });
                decorators.addView(decoratorBox);
            }
        }

        icons.removeAllViews();
        if (item.getIcons() != null && !item.getIcons().isEmpty()) {
            for (Image image : item.getIcons()) {
                ImageView icon = new ImageView(getContext());
                // Icons are 28 dp squares converted to pixels, e.g. 28 × 3 = 84 px at 480 dpi.
                icon.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(28f), convertDpToPixel(28f)));

                CredentialManager.getCredentialManager()
                        .getPicasso()
                        .load(ServiceFactory.getImageLocation(image))
                        .fit().centerCrop()
                        .into(icon);

                icons.addView(icon);
            }
        }

        // All three buttons share this fragment as listener and are told apart in onClick by
        // comparing view references.
        addToCart.setOnClickListener(this);
        increment.setOnClickListener(this);
        decrement.setOnClickListener(this);

        // Shows the starting count of 1.
        updateCartText();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The add button fires onItemAddToCart cartCount times with the same item, e.g. a count of
        // 3 gives three calls, then closes the dialog even when no listener is set.
        if (v == addToCart) {
            if (fragmentEventListener != null) {
                for (int i = 0; i < cartCount; i++) {
                    fragmentEventListener.onItemAddToCart(item);
                }
            }
            this.dismiss();
        }

        if (v == increment) {
            incrementCartCount();
        }

        if (v == decrement) {
            decrementCartCount();
        }
    }

    private void updateCartText() {
        cartCountView.setText(Integer.toString(cartCount));
    }

    /**
     * Subtracts one and turns 0 back into 1, so from 1 the count stays at 1 and the text is
     * refreshed unchanged.
     */
    private void decrementCartCount() {
        --cartCount;

        if (cartCount == 0) {
            cartCount = 1;
        }

        updateCartText();
    }

    /**
     * No upper bound is applied before the text is refreshed.
     */
    private void incrementCartCount() {
        ++cartCount;
        updateCartText();
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    /**
     * Scales dp by the system's densityDpi divided by 160 and rounds to the nearest int, e.g. 28
     * dp at 240 dpi gives 28 × 1.5 = 42 px.
     */
    public static int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Implemented by the host to receive added items; it is called once per unit of the chosen
     * quantity.
     */
    public interface FragmentEventListener {
        void onItemAddToCart(Item item);
    }

}
