/*
 * Tablet table menu with buttons for the food menu, news, calling a waiter and reservation
 * details. The reservation passed to create is kept in a field and used by the click handlers.
 * Header text is filled separately through populateUserInterface, which receives its own
 * reservation. Clicks go to a parent listener, except that the waiter button falls back to an
 * "unavailable" dialog and the details button opens a child dialog.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.components.SquareConstraintLayout;
import ba.euroexpress.kutak.components.dialogs.v2.ReservationPreviewDialog;
import ba.euroexpress.kutak.utils.TimestampUtils;

public class TableMainMenuFragment
        extends Fragment
        implements View.OnClickListener
{
    private SquareConstraintLayout menuButton;
    private SquareConstraintLayout newsButton;
    private Button details;
    private ConstraintLayout callWaiter;
    /**
     * Assigned only by create and not saved in the arguments. The click handlers read it.
     */
    private Reservation reservation;

    private TableMenuEventListener tableMenuEventListener;
    private View didNotOrderText;
    private View didNotOrder;
    private TextView realName;
    private TextView tableNumber;
    private Reservation latestReservation;
    private TextView reservationTime;

    public static TableMainMenuFragment create(Reservation reservation)
    {
        TableMainMenuFragment f = new TableMainMenuFragment();
        f.reservation = reservation;

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_tablet_table_menu, container, false);
        menuButton = root.findViewById(R.id.fragment_tablet_menu_menu_button);
        newsButton = root.findViewById(R.id.fragment_tablet_menu_news_button);
        callWaiter = root.findViewById(R.id.fragment_tablet_menu_call_waiter_button);
        details = root.findViewById(R.id.fragment_tablet_menu_details);

        menuButton.setOnClickListener(this);
        newsButton.setOnClickListener(this);
        callWaiter.setOnClickListener(this);
        details.setOnClickListener(this);

        didNotOrder = root.findViewById(R.id.fragment_tablet_menu_not_ordered);
        // The "not ordered" notice starts visible until populateUserInterface hides it for dynamic
        // reservations.
        didNotOrder.setVisibility(View.VISIBLE);
        didNotOrderText = root.findViewById(R.id.fragment_tablet_menu_not_ordered_text);
        didNotOrderText.setVisibility(View.VISIBLE);
        tableNumber = root.findViewById(R.id.fragment_tablet_menu_table_number);
        realName = root.findViewById(R.id.fragment_tablet_menu_name);
        reservationTime = root.findViewById(R.id.fragment_tablet_menu_time);

        return root;
    }

    /**
     * Does nothing if the fragment is not attached or has no view yet, so callers may call it
     * before the view exists without crashing.
     */
    public void populateUserInterface(Reservation reservation)
    {
        // Does nothing when the fragment is not attached or has no view, so it can be called
        // before the view exists.
        if (!isAdded() || getView() == null) return;
        // Only dynamic reservations hide the notice, and every other type keeps it shown.
        didNotOrder.setVisibility(reservation.getType() == ReservationType.DYNAMIC ? View.GONE : View.VISIBLE);
        didNotOrderText.setVisibility(reservation.getType() == ReservationType.DYNAMIC ? View.GONE : View.VISIBLE);
        // Fills the table_number_f format string with the reservation's table number.
        tableNumber.setText(String.format(getString(R.string.table_number_f), reservation.getTableNumber()));
        realName.setText(reservation.getRealName());
        // Shows the reservation span as "from - to" in short timestamp form.
        reservationTime.setText(String.format("%s - %s", TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()), TimestampUtils.convertToShortTimestamp(reservation.getReservedTo())));
    }

    @Override
    public void onClick(View view)
    {
        // Calling the waiter goes to the listener, which asks the server for this table's waiter;
        // without a listener it only shows an "unavailable" dialog.
        if (view == callWaiter) {
            // Uses the table number of the reservation given to create, not the one passed to
            // populateUserInterface.
            if (tableMenuEventListener != null)
                tableMenuEventListener.requestWaiter(reservation.getTableNumber());
            else
                doCallWaiter();
        }

        // The remaining buttons need a listener. Because this return comes first, the details
        // dialog also opens only when a listener is set.
        if (tableMenuEventListener == null) return;

        if (view == menuButton)
            tableMenuEventListener.orderFoodRequested(reservation);

        if (view == newsButton)
            tableMenuEventListener.openNewsMenu();

        if (view == details)
            showDetailsDialog(reservation);

    }

    private void showDetailsDialog(Reservation reservation)
    {
        // Opened through the child fragment manager, so the dialog belongs to this fragment.
        ReservationPreviewDialog.create(reservation, true).show(getChildFragmentManager(), "FRAGMENT_MENU_RESPREVIEW");
    }

    private void doCallWaiter()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog has a title and message but no buttons.
        builder.setTitle(R.string.waiter_unavailable);
        builder.setMessage(R.string.waiter_unavailable_desc);
        builder.create().show();
    }

    public void setTableMenuEventListener(TableMenuEventListener tableMenuEventListener)
    {
        this.tableMenuEventListener = tableMenuEventListener;
    }

    /**
     * Implemented by the host to handle waiter requests, ordering and opening news.
     */
    public interface TableMenuEventListener
    {
        void requestWaiter(String tableNumber);
        void orderFoodRequested(Reservation reservation);
        void openNewsMenu();
    }
}
