/*
 * Shows the contents of a cart in a dialog with a list of its entries, a summary line and a
 * checkout button. onCreateView reads the cart from the fragment arguments, builds the list around
 * a CartAdapter that reports deletes back to this fragment, and refreshData redraws everything
 * from the cart. Deleting an entry removes it from the cart, redraws, then tells the
 * FragmentEventListener; checkout hands the whole cart to that listener and closes the dialog.
 */
package ba.euroexpress.kutak.components.dialogs.v2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.components.adapters.v2.CartAdapter;
import ba.euroexpress.kutak.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartBrowseDialogFragment extends DialogFragment implements CartAdapter.AdapterEventListener {
    private Cart cart;

    private ListView itemsList;
    private TextView itemsText;
    private TextView emptyText;
    private TextView takeout;
    private Button orderButton;
    private CartAdapter cartAdapter;
    private FragmentEventListener fragmentEventListener;

    /**
     * The cart goes in the arguments, so a fragment recreated by the system has it too.
     */
    public static CartBrowseDialogFragment create(Cart cart) {
        CartBrowseDialogFragment fragment = new CartBrowseDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("cart", cart);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cart_preview, container, false);
        // The fragment must come from create; otherwise getArguments returns null here and this
        // line throws.
        cart = (Cart) getArguments().getSerializable("cart");
        Window window = getDialog().getWindow();

        if (window != null) {
            // Clears the window background so only the inflated layout's own background shows
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        itemsList = view.findViewById(R.id.component_cart_dialog_items_list);
        itemsText = view.findViewById(R.id.component_cart_dialog_items_text);
        emptyText = view.findViewById(R.id.component_cart_dialog_items_empty);
        takeout = view.findViewById(R.id.component_cart_dialog_takeout_available);

        LinearLayout layout = view.findViewById(R.id.component_cart_dialog_limter);

        // The cast needs the limiter layout to sit inside a RelativeLayout; its height is fixed to
        // the value DialogUtils computes for the hosting activity.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        layoutParams.height = DialogUtils.getPreferredDialogHeight(getActivity());

        layout.setLayoutParams(layoutParams);

        // Resource 0 is never inflated, since CartAdapter builds rows through its factory;
        // registering this fragment makes it the listener handed to every row.
        cartAdapter = new CartAdapter(getContext(), 0, new ArrayList<Object>());
        cartAdapter.setAdapterEventListener(this);

        orderButton = view.findViewById(R.id.component_cart_dialog_checkout);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentEventListener != null) {
                    fragmentEventListener.exportCart(cart);
                }

                dismiss();
            }
        });

        itemsList.setAdapter(cartAdapter);

        // Runs after orderButton is found, because refreshData enables or disables it.
        refreshData();

        return view;
    }

    private void refreshData() {
        // Both branches set the visibility of the list, the empty text and the takeout notice, so
        // calling this again after a delete fully switches between the empty and filled layouts.
        if (cart.itemCount() == 0) {
            itemsText.setText(R.string.cart_is_empty);
            itemsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            orderButton.setEnabled(false);
            takeout.setVisibility(View.GONE);
        } else {
            itemsList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            // Locale.ENGLISH fixes the decimal point: 3 entries worth 12.5 give "Korpa (3 stavki,
            // 12.50 KM)".
            itemsText.setText(String.format(Locale.ENGLISH, "Korpa (%d stavki, %.2f KM)", cart.itemCount(), cart.getTotalPrice()));
            orderButton.setEnabled(true);
            takeout.setVisibility(cart.isTakeoutOnly() ? View.VISIBLE : View.GONE);
        }

        // The adapter is refilled even for an empty cart, so removed entries disappear from the
        // list.
        cartAdapter.clear();
        cartAdapter.addAll(getObjects(cart));
        cartAdapter.notifyDataSetChanged();
    }

    private List<Object> getObjects(Cart cart) {
        List<Object> objects = new ArrayList<>();

        // Special offers come before items, which is the row order in the list.
        objects.addAll(cart.getSpecialOffers());
        objects.addAll(cart.getItems());

        return objects;
    }

    @Override
    public void onSpecialOfferDelete(SpecialOffer specialOffer) {
        // The cart is changed and redrawn before the listener hears of the removed object, so the
        // dialog already shows the new state when the listener runs.
        cart.remove(specialOffer);
        refreshData();

        if(fragmentEventListener != null) {
            fragmentEventListener.onItemDelete(specialOffer);
        }
    }

    @Override
    public void onItemDelete(Item item) {
        cart.remove(item);
        refreshData();

        if(fragmentEventListener != null) {
            fragmentEventListener.onItemDelete(item);
        }
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    public interface FragmentEventListener {
        void onItemDelete(Object object);

        void exportCart(Cart cart);
    }
}
