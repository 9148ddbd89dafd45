/*
 * Screen that builds a reservation step by step and submits it. It can start from a ready
 * reservation and table, or from only a cart. Picking a table goes through a child activity result
 * and then asks the service to create a fresh reservation, which receives the launch cart once.
 * Every change to the shared reservation and table fields is followed by notifyDataSetChanged,
 * which re-renders all controls from them. Continue validates the entries, checks the slot for
 * overlap (offering to shift it if taken), and places the reservation, after which it hands off to
 * the user screen and finishes the host activity.
 */
package ba.euroexpress.kutak.fragments.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.TablePickerActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.PaymentType;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationCheckResult;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.client.model.reservation.Table;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.adapters.v2.PersonCountAdapter;
import ba.euroexpress.kutak.fragments.DatePickerFragment;
import ba.euroexpress.kutak.fragments.TimePickerFragment;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

public class ReservationPreviewFragmentV2 extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Request code that onActivityResult compares against to recognise the table picker's result.
     */
    private static final int TABLE_PICK_REQUEST = 1;

    /**
     * One service instance serves table-based creation, the overlap check and placement. Each call
     * takes a UIAsyncServiceAdapter bound to the activity, whose onResolveUI/onRejectUI callbacks
     * are where results are handled.
     */
    private final AsyncService service = ServiceFactory.createAsync();

    private TextView tableHint;
    private Button  tablePick;
    private EditText fromTime;
    private EditText toTime;
    private Spinner countSpinner;
    private Button foodPick;
    private TextView foodText;
    private Button continueButton;

    /**
     * Stays null until a table is picked when the screen was launched with only a cart. Every
     * enabled/disabled state in notifyDataSetChanged is derived from it.
     */
    private Reservation reservation;
    private Table table;

    @Nullable
    private FragmentEventListener fragmentEventListener;

    /**
     * Cart carried in from launch. It is held until a reservation exists, then applied once and
     * cleared in onReservationLoad.
     */
    private Cart launchCart;

    //region Factory methods
    public static ReservationPreviewFragmentV2 create(Reservation reservation, Table table) {
        ReservationPreviewFragmentV2 fragment = new ReservationPreviewFragmentV2();

        fragment.reservation = reservation;
        fragment.table = table;

        return fragment;
    }

    /**
     * Opens with no reservation. Only the cart summary is shown until a table is picked.
     */
    public static ReservationPreviewFragmentV2 create(Cart cart) {
        ReservationPreviewFragmentV2 fragment = new ReservationPreviewFragmentV2();

        fragment.launchCart = cart;

        return fragment;
    }
    //endregion


    //region Lifecycle
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_reservation_previewv2, container, false);

        tableHint = view.findViewById(R.id.component_preview_table_warn);
        tablePick = view.findViewById(R.id.component_preview_table_pick);
        fromTime = view.findViewById(R.id.component_preview_from);
        toTime = view.findViewById(R.id.component_preview_to);
        countSpinner = view.findViewById(R.id.component_preview_people_pick);
        foodPick = view.findViewById(R.id.component_preview_food_pick);
        foodText = view.findViewById(R.id.component_preview_food_pick_text);
        continueButton = view.findViewById(R.id.component_preview_continue_button);

        tablePick.setOnClickListener(this);
        fromTime.setOnClickListener(this);
        toTime.setOnClickListener(this);
        foodPick.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        countSpinner.setOnItemSelectedListener(this);

        // Rendering must come after every view field is bound, since notifyDataSetChanged
        // dereferences all of them.
        notifyDataSetChanged();

        return view;
    }




    /**
     * Rebuilds the whole UI from reservation and table instead of patching single views, so
     * callers simply invoke it after any change. With no reservation, only table picking is
     * possible.
     */
    private void notifyDataSetChanged() {
        if (reservation == null) {
            tableHint.setVisibility(View.VISIBLE);
            tablePick.setVisibility(View.VISIBLE);
            fromTime.setEnabled(false);
            toTime.setEnabled(false);
            foodPick.setEnabled(false);
            countSpinner.setEnabled(false);
            continueButton.setEnabled(false);

            // Shows the launch cart's count and total in the no-reservation state, so food chosen
            // before the table stays visible.
            if (launchCart != null) {
                foodText.setText(String.format(getString(R.string.food_items_f), launchCart.itemCount(), launchCart.getTotalPrice()));
            }
        } else {

            //Pick spinner count
            if (reservation.getTableNumber() == null || table == null) {
                countSpinner.setEnabled(false);
                tablePick.setText(R.string.pick_table);
            } else {
                tablePick.setText(String.format("Odabrani sto: %s", reservation.getTableNumber()));
                // The adapter's size comes from the picked table's capacity, so the selectable
                // counts are bounded by the table.
                PersonCountAdapter adapter = new PersonCountAdapter(getContext(), table.getCapacity());
                countSpinner.setEnabled(true);
                countSpinner.setAdapter(adapter);

                if (reservation.getNumberOfPeople() != null && reservation.getNumberOfPeople() != 0) {
                    // Positions are zero-based while counts start at one, so 4 people selects
                    // position 3. A null or 0 count leaves the adapter's default selection.
                    countSpinner.setSelection(reservation.getNumberOfPeople() - 1);
                }

            }

            //Show the picked food, if any
            if (!reservation.isReservationEmpty()) {
                // A non-empty reservation shows its own item count and grand total, replacing the
                // launch cart summary.
                foodText.setText(String.format(getString(R.string.food_items_f), reservation.itemCount(), reservation.getGrandTotal()));
            } else {
                foodText.setText(R.string.pick_food);
            }

            //Set from
            if (reservation.getReservedFrom() != 0) {
                // A zero timestamp means unset, so the hint text is shown instead of a formatted
                // time. The same applies to the to-time below.
                fromTime.setText(TimestampUtils.convertToShortTimestamp(reservation.getReservedFrom()));
            } else {
                fromTime.setText(R.string.reserve_from);
            }

            if (reservation.getReservedTo() != 0) {
                toTime.setText(TimestampUtils.convertToShortTimestamp(reservation.getReservedTo()));
            } else {
                toTime.setText(R.string.reserve_to);
            }



            // Once a reservation exists, the time, food, count and continue controls are all
            // enabled.
            tableHint.setVisibility(View.GONE);
            tablePick.setVisibility(View.VISIBLE);
            fromTime.setEnabled(true);
            toTime.setEnabled(true);
            foodPick.setEnabled(true);
            countSpinner.setEnabled(true);
            continueButton.setEnabled(true);
        }
    }
    //endregion

    //region View controls
    @Override
    public void onClick(View v) {
        // Each check compares the clicked view by identity, and each view matches at most one of
        // them.
        if (v == tablePick) {
            startActivityForResult(new Intent(getContext(), TablePickerActivity.class), TABLE_PICK_REQUEST);
        }

        if (v == fromTime) {
            // The tag travels through both pickers and back into datePicked, which dispatches on
            // "FROM" or "TO".
            pickDate("FROM");
        }

        if (v == toTime) {
            pickDate("TO");
        }

        if (v == foodPick) {
            if (fragmentEventListener != null) {
                // Navigation to the cart is delegated to the host. With no listener set, the tap
                // does nothing.
                fragmentEventListener.onCartRequested(reservation, table);
            }
        }

        if (v == continueButton) {
            validateAndConfirm(reservation);
        }
    }

    /**
     * Checks the from-time, to-time and people count in that order, toasting only the first
     * missing value. Only a complete reservation reaches the overlap check.
     */
    private void validateAndConfirm(final Reservation reservation) {
        //Check the times and the number of people
        if (reservation.getReservedFrom() == 0) {
            errorOut(R.string.from_time_not_selected);
            return;
        }

        if (reservation.getReservedTo() == 0) {
            errorOut(R.string.to_time_not_selected);
            return;
        }

        if (reservation.getNumberOfPeople() == null || reservation.getNumberOfPeople() == 0) {
            errorOut(R.string.number_not_selected);
            return;
        }

        // STATIC when no food is picked, DYNAMIC otherwise. The type is set before the overlap
        // request so the service sees it.
        reservation.setType(reservation.isReservationEmpty() ? ReservationType.STATIC : ReservationType.DYNAMIC);

        // A free slot goes straight to placement with cash. A taken slot shows the dialog offering
        // the first available time.
        service.checkReservationOverlap(reservation, new UIAsyncServiceAdapter<ReservationCheckResult>(getActivity()) {
            @Override
            public void onResolveUI(ReservationCheckResult checkResult) {
                if (!checkResult.isOverlapping()) {
                    payCashAndConfirm(reservation);
                } else {
                    showReservationOverlapDialog(checkResult);
                }
            }
        });
    }

    /**
     * Payment type is forced to CASH on every path through this screen before the reservation is
     * placed.
     */
    private void payCashAndConfirm(final Reservation reservation) {
        reservation.setPaymentType(PaymentType.CASH);
        proceedToConfirm(reservation);
    }

    //Throw a dialog notifying you that occupied
    private void showReservationOverlapDialog(final ReservationCheckResult result) {
        // Non-cancelable, so the user has to answer OK or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        builder.setTitle(R.string.reservation_occupied);

        // Locale.ENGLISH keeps the format call independent of the device locale. Only the first
        // available time is inserted into the message.
        builder.setMessage(String.format(Locale.ENGLISH, getString(R.string.first_reservation_available_in), TimestampUtils.convertToShortTimestamp(result.getFirstAvailable())));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Handle overlap: keep the duration, move to the first available slot
                long duration = reservation.getReservedTo() - reservation.getReservedFrom();

                // Keeps the original length and moves the start. For example, a slot 1000..4600
                // (duration 3600) with first available 5000 becomes 5000..8600.
                reservation.setReservedFrom(result.getFirstAvailable());
                reservation.setReservedTo(result.getFirstAvailable() + duration);

                dialog.dismiss();
                // Re-renders the shifted times, then places the reservation directly without a
                // second overlap check.
                notifyDataSetChanged();
                payCashAndConfirm(reservation);
            }
        });
        // Declining just closes the dialog, leaving the reservation and its times unchanged.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void proceedToConfirm(final Reservation reservation) {
        // On success, the reservation is passed to the user screen as the "result" extra, and the
        // host activity is finished so Back does not return to this screen.
        service.placeReservation(reservation, new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void aVoid) {
                Intent intent = new Intent(ReservationPreviewFragmentV2.this.getContext(), UserActivity.class);
                intent.putExtra("result", reservation);

                ReservationPreviewFragmentV2.this.startActivity(intent);
                ReservationPreviewFragmentV2.this.getActivity().finish();
            }

            @Override
            public void onRejectUI(Throwable throwable) {
                // Only CONFLICT (slot taken meanwhile) and GONE (time already past) get their own
                // dialog; other codes and any other throwable go to the default handler.
                if (throwable instanceof BizzareException) {
                    switch (((BizzareException) throwable).getCode()) {
                        case HttpURLConnection.HTTP_CONFLICT: {
                            //Notify the user that the reservation failed
                            showReservationOverlappedDialog();
                            break;
                        }
                        case HttpURLConnection.HTTP_GONE: {
                            showReservationInPastDialog();
                            break;
                        }
                        default:
                            super.onRejectUI(throwable);
                    }
                    // Returning here keeps the default handler from also running after a specific
                    // dialog has been shown.
                    return;
                }

                super.onRejectUI(throwable);
            }
        });
    }

    /**
     * Informational dialog whose OK button only dismisses it.
     */
    private void warnRestaurantNotReady() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.soon);

        builder.setMessage(R.string.soon_reservations);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.create().show();
    }

    private void showReservationInPastDialog() {
        // Has no buttons, so it closes through the builder's default cancelable behaviour (Back or
        // an outside tap).
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.reservation_failed_2);
        builder.setMessage(R.string.reservation_failed_hint_past);
        builder.create().show();
    }

    private void showReservationOverlappedDialog() {
        // Same buttonless form as the past-time dialog, with the overlap hint text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.reservation_failed_2);
        builder.setMessage(R.string.reservation_failed_hint);
        builder.create().show();
    }

    private void errorOut(final int resId) {
        // Short toast used for each validation failure in validateAndConfirm.
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }
//endregion

     //region Interactions
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes go to super. A missing "table" extra is
        // ignored, leaving the screen as it was.
        if (requestCode == TABLE_PICK_REQUEST && resultCode == Activity.RESULT_OK) {
            Table table = (Table) data.getSerializableExtra("table");

            if (table == null) return;

            onTablePick(table);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onTablePick(final Table table) {
        // The table is stored at once, but the reservation is only replaced when the service
        // resolves. Each pick creates a new reservation, so earlier times, count and food on the
        // old one are dropped.
        this.table = table;
        service.createReservation(table, new UIAsyncServiceAdapter<Reservation>(getActivity()) {
            @Override
            public void onResolveUI(Reservation value) {
                onReservationLoad(value);
            }
        });
    }

    private void onReservationLoad(Reservation loaded) {
        this.reservation = loaded;
        // Links the picked table to the freshly created reservation before rendering reads its
        // table number.
        this.reservation.setTable(table);

        if (launchCart != null) {
            // Applied only to the first loaded reservation. Clearing it stops later table picks
            // from re-adding the same items.
            this.reservation.applyCart(launchCart);
            launchCart = null;
        }

        notifyDataSetChanged();
    }

    private void pickDate(final String tag) {

        DatePickerFragment picker = new DatePickerFragment();
        // The listener is attached after show, and the callback fires only on a later user choice.
        picker.show(getChildFragmentManager(), "datePicker");

        picker.setOnDatePickListener(new DatePickerFragment.OnDatePickListener() {
            @Override
            public void onDatePick(final long date) {

                TimePickerFragment fragment = new TimePickerFragment();
                fragment.show(getChildFragmentManager(), "timePicker");

                fragment.setOnTimePickListener(new TimePickerFragment.OnTimePickListener() {
                    @Override
                    public void onTimePick(long secondsOfDay) {
                        // The final time is the picked date value plus seconds into the day. For
                        // example, 18:30 adds 66600.
                        datePicked(tag, date + secondsOfDay, false);
                    }
                });
            }
        });
    }

    private void datePicked(final String type, final long time, boolean reject) {
        // An unknown tag falls through both cases, leaving the reservation untouched.
        switch(type) {
            case "FROM":
                handleFromTimePick(time, reject);
                break;
            case "TO":
                handleToTimePick(time, reject);
                break;
        }
    }


    private void handleToTimePick(long time, boolean reject) {
        // A to-time before the set from-time is rejected, while an equal time is accepted. An
        // unset from-time (0) skips the check.
        if (reservation.getReservedFrom() != 0 && time < reservation.getReservedFrom()) {
            Toast.makeText(getContext(), R.string.picked_time_is_before_from, Toast.LENGTH_SHORT).show();
            return;
        }

        reservation.setReservedTo(time);
        notifyDataSetChanged();
    }

    private void handleFromTimePick(long time, boolean reject) {
        // Mirror of the to-time rule: a from-time after the set to-time is rejected, and an unset
        // to-time (0) skips the check.
        if (reservation.getReservedTo() != 0 && time > reservation.getReservedTo()) {
            Toast.makeText(getContext(), R.string.picked_time_is_after_to, Toast.LENGTH_SHORT).show();
            return;
        }


        reservation.setReservedFrom(time);
        notifyDataSetChanged();
    }
    //endregion

    //region Adapter interaction
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // The adapter's items are Integer people counts. Any other item type throws instead of
        // storing a wrong count.
        if (!(item instanceof Integer))
            throw new RuntimeException("WTF did we pick?");

        // Stored directly without re-rendering, because the spinner already shows the chosen
        // value.
        reservation.setNumberOfPeople((Integer) item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
    //endregion

    public void setFragmentEventListener(@Nullable FragmentEventListener fragmentEventListener) {
        // The host registers this to handle cart navigation. Null disables the food button's
        // effect.
        this.fragmentEventListener = fragmentEventListener;
    }


//Delegated navigation
    public interface FragmentEventListener {
        /**
         * Called with the current reservation and table when the food button is tapped.
         */
        void onCartRequested(Reservation reservation, Table table);
    }
}
