/*
 * Shows a summary of a completed reservation and offers a button that asks the listener to open
 * the user's orders. The reservation is stored in the arguments by create and read back in
 * onCreateView. One switch on the reservation type then decides which views and text appear, and a
 * second switch picks the payment icon.
 */
package ba.euroexpress.kutak.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.util.Locale;

public class ReservationResultFragment extends Fragment implements View.OnClickListener {

    private Reservation reservation;
    private ReservationResultEventListener reservationResultEventListener;

    /**
     * The reservation goes in the arguments, so a fragment recreated by the system has it too.
     */
    public static ReservationResultFragment create(Reservation reservation) {
        ReservationResultFragment f = new ReservationResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("reservation", reservation);
        f.setArguments(args);
        return f;
    }

    /**
     * Lint is suppressed because the time range is built by concatenating strings.
     */
    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_reservation_result, container, false);
        reservation = (Reservation) getArguments().getSerializable("reservation");

        TextView description = root.findViewById(R.id.component_fragment_user_order_desc);
        TextView startTime = root.findViewById(R.id.component_fragment_user_start_time);
        ImageView icon = root.findViewById(R.id.component_fragment_user_icon);
        ImageView paymentType = root.findViewById(R.id.component_fragment_user_payment_type);
        Button myOrdersButton = root.findViewById(R.id.component_fragment_user_order_my_orders_button);

        myOrdersButton.setOnClickListener(this);

        TextView price = root.findViewById(R.id.component_fragment_user_order_price);
        // English locale keeps a dot as the decimal separator with two decimals: a total of 12.5
        // shows as "12.50 KM".
        price.setText(String.format(Locale.ENGLISH, "%.2f KM", reservation.getGrandTotal()));
        switch (reservation.getType())
        {
            // Dynamic reservations show the from–to range, the price and the payment icon.
            case DYNAMIC:
                startTime.setText(TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()) + " - " + TimestampUtils.convertToShortTimestamp(reservation.getReservedTo()));
                paymentType.setVisibility(View.VISIBLE);
                break;
            // Static reservations show the time range but hide both the payment icon and the
            // price.
            case STATIC:
                startTime.setText(TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()) + " - " + TimestampUtils.convertToShortTimestamp(reservation.getReservedTo()));
                paymentType.setVisibility(View.GONE);
                price.setVisibility(View.GONE);
                break;
            // Takeout shows just the pickup time, swaps in a running icon and hides the
            // description, while the price stays visible.
            case TAKEOUT:
                startTime.setText(TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()));
                icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_directions_run_24px));
                paymentType.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                break;
        }

        // The payment icon is set for every type, even when the switch above has hidden its view.
        switch (reservation.getPaymentType())
        {
            case CASH:
                paymentType.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_attach_money_24px));
                break;
            case CREDIT:
                paymentType.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_baseline_credit_card_24px));
                break;
        }

        return root;
    }

    @Override
    public void onClick(View view)
    {
        // Without a listener the button does nothing.
        if (reservationResultEventListener != null)
            reservationResultEventListener.openMyOrders();
    }

    public void setReservationResultEventListener(ReservationResultEventListener reservationResultEventListener)
    {
        this.reservationResultEventListener = reservationResultEventListener;
    }

    public interface ReservationResultEventListener {
        void openMyOrders();
    }
}
