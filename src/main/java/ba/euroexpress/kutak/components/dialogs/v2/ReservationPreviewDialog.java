/*
 * Shows a read-only summary of a reservation in a dialog and lets the user cancel it in some
 * cases. create puts the reservation and a headless flag into the arguments; onCreateView restores
 * them, fills the title, time range and price, then lists the order groups in reverse of their
 * stored order, each headed by a divider. The cancel button, shown only for pending reservations
 * when headless is false, is the only view wired to onClick, which closes the dialog and then
 * hands the reservation to the listener if one is set.
 */
package ba.euroexpress.kutak.components.dialogs.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.Item;
import ba.euroexpress.kutak.client.model.reservation.Order;
import ba.euroexpress.kutak.client.model.reservation.OrderGroup;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationStatus;
import ba.euroexpress.kutak.components.factories.ItemViewFactory;
import ba.euroexpress.kutak.components.factories.OrderViewFactory;
import ba.euroexpress.kutak.utils.DialogUtils;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReservationPreviewDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Restored from the arguments in onCreateView and passed to the listener when cancel is
     * pressed.
     */
    private Reservation reservation;
    /**
     * When true, the cancel button stays hidden whatever the reservation status.
     */
    private boolean headless;
    /**
     * Set from outside and not kept in the arguments, so a recreated dialog has none until it is
     * set again.
     */
    private DialogFragmentEventListener dialogFragmentEventListener;

    /**
     * The reservation and the headless flag go in the fragment arguments, so a dialog recreated by
     * the system has them too.
     */
    public static ReservationPreviewDialog create(@NonNull Reservation reservation, boolean headless) {
        ReservationPreviewDialog dialog = new ReservationPreviewDialog();
        Bundle args = new Bundle();
        args.putSerializable("reservation", reservation);
        args.putBoolean("headless", headless);
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_preview_dialog, container, false);
        reservation = (Reservation) getArguments().getSerializable("reservation");
        headless = getArguments().getBoolean("headless");

        TextView title = rootView.findViewById(R.id.component_respreview_title);
        TextView timestamp = rootView.findViewById(R.id.component_respreview_time);
        TextView price = rootView.findViewById(R.id.component_respreview_price);
        LinearLayout content = rootView.findViewById(R.id.component_respreview_content);
        NestedScrollView scrollContainer = rootView.findViewById(R.id.fragment_respreview_container);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Without a context the method returns the passed container instead of rootView, and none
        // of the views below are filled in.
        if (getContext() == null) {
            return container;
        }

        Button cancelButton = rootView.findViewById(R.id.component_respreview_cancel_reservation);
        cancelButton.setOnClickListener(this);

        // The title is the reservation_for text plus the number of people, or plus the
        // unknown_number_ppl text when that number is null.
        title.setText(getString(R.string.reservation_for) + " " + (reservation.getNumberOfPeople() == null ? getString(R.string.unknown_number_ppl) : reservation.getNumberOfPeople()));
        // Start and end are each shortened by TimestampUtils and joined as "from - to".
        timestamp.setText(String.format("%s - %s", TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()), TimestampUtils.convertToShortTimestamp(reservation.getReservedTo())));

        // The price shows only for DYNAMIC and TAKEOUT; a null type or STATIC hides it, and any
        // other value leaves the view as the layout set it.
        if (reservation.getType() == null) {
            price.setVisibility(View.GONE);
        } else {
            switch (reservation.getType()) {
                case STATIC:
                    price.setVisibility(View.GONE);
                    break;
                case DYNAMIC:
                case TAKEOUT:
                    price.setVisibility(View.VISIBLE);
                    // Grand total with two decimals and a KM suffix, e.g. 12 becomes "12.00 KM".
                    price.setText((String.format("%.2f KM", reservation.getGrandTotal())));
                    break;
            }
        }

        // getOrders must not be null here; an empty list hides the content area entirely.
        if (reservation.getOrders().size() != 0) {
            content.setVisibility(View.VISIBLE);
            content.removeAllViews();

            // Reversing a new list leaves the reservation's own list untouched; e.g. groups A, B,
            // C are shown as C, B, A.
            List<OrderGroup> groups = new ArrayList<>(reservation.getOrders());

            Collections.reverse(groups);
            for (OrderGroup group : groups) {
                content.addView(getDivider(getContext()));
                for (Order order : group.getOrders()) {
                    // An order without a special offer expands into one item view per item; an
                    // order with one becomes a single order view.
                    if (order.getSpecialOffer() == null) {
                        for (Item item : order.getItems()) {
                            content.addView(ItemViewFactory.create(getContext(), null, item, true, null));
                        }
                    } else {
                        content.addView(OrderViewFactory.create(getContext(), null, order, null, null, true));
                    }
                }
            }
        } else {
            content.setVisibility(View.GONE);
        }

        // Cancel is visible only when headless is false and the status is PENDING, e.g. a pending
        // reservation opened headless shows no button.
        cancelButton.setVisibility(headless || reservation.getStatus() != ReservationStatus.PENDING ? View.GONE : View.VISIBLE);

        // Without an activity the preferred height cannot be computed, so the scroll area keeps
        // its layout height.
        if (getActivity() == null) {
            return rootView;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollContainer.getLayoutParams();
        params.height = DialogUtils.getPreferredDialogHeight(getActivity());
        scrollContainer.setLayoutParams(params);

        return rootView;
    }

    /**
     * Builds a text label with the order_group string to head each group; setMargins takes pixels,
     * so the 20 px margins look smaller on denser screens.
     */
    private View getDivider(@NonNull Context context) {
        TextView divider = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20,20, 20, 20);
        divider.setText(R.string.order_group);
        divider.setLayoutParams(params);
        return divider;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button registers this listener, so every click here means cancel; the
        // dialog is dismissed before the listener is told.
        this.dismiss();

        if (dialogFragmentEventListener == null) {
            return;
        }

        dialogFragmentEventListener.onCancelReservationPressed(reservation);
    }

    public void setDialogFragmentEventListener(DialogFragmentEventListener dialogFragmentEventListener) {
        this.dialogFragmentEventListener = dialogFragmentEventListener;
    }

    public interface DialogFragmentEventListener {
        void onCancelReservationPressed(Reservation reservation);
    }
}
