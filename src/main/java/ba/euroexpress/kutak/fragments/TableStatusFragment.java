/*
 * Shows the live status of one table on a tablet and reacts when its reservation is confirmed. A
 * Timer started in onResume calls loadTableData every 3000 ms. Each reply goes through
 * displayTableInformation, which either paints the free or awaiting layout or, once the status is
 * CONFIRMED or PREPARING, stops polling and hands the reservation to the registered listener.
 * Error code 423 is shown as a free table, and 404 stops polling behind a blocking dialog.
 * previousResponse carries the last unconfirmed reply between polls so the listener can be told
 * whether to welcome the guest, and special offers are fetched once per created view and rotated
 * in a slider while the table is free.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationStatus;
import ba.euroexpress.kutak.client.model.reservation.specials.SpecialOffer;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.ViewTimeoutSlider;
import ba.euroexpress.kutak.components.factories.SpecialOfferViewFactory;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableStatusFragment extends Fragment implements View.OnClickListener {

    private final Logger logger;
    private final AsyncService bizzareService;

    private TextView title;
    private TextView desc;
    private ImageView finger;
    private Button reserveButton;
    private View footer;
    private Button walkinButton;
    private ImageView qrCode;
    private ProgressBar progress;
    private ViewGroup tableColor;
    private String tableNumber;
    private ViewTimeoutSlider offerSlider;

    /**
     * Static, so one field holds the timer for every instance of the class; startTimer overwrites
     * it and stopTimer nulls it, and the running task checks for that null to cancel itself.
     */
    private static Timer timer;

    /**
     * The last reply that was neither CONFIRMED nor PREPARING; shouldDisplayWelcome compares it
     * with the first confirmed reply.
     */
    private Reservation previousResponse;

    /**
     * Non-null once the not-assigned dialog has been created and never reset, so that dialog is
     * built at most once per fragment instance.
     */
    private AlertDialog notAssignedDialog;

    private TableStatusFragmentEventListener tableStatusFragmentEventListener;

    /**
     * The table number goes in the arguments bundle, so a fragment rebuilt by the system has it too.
     */
    public static TableStatusFragment create(String tableNumber) {
        TableStatusFragment fragment = new TableStatusFragment();
        Bundle args = new Bundle();
        args.putString("tableNumber", tableNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each instance gets its own logger and async service client; service replies come back
     * through UIAsyncServiceAdapter callbacks bound to the current activity.
     */
    public TableStatusFragment() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.bizzareService = ServiceFactory.createAsync();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tablet_table_status, container, false);
        // The same table number is used in every poll, in the walk-in request and in the QR
        // content.
        tableNumber = getArguments().getString("tableNumber");

        title = rootView.findViewById(R.id.component_table_status_title);
        desc = rootView.findViewById(R.id.component_table_status_desc);
        reserveButton = rootView.findViewById(R.id.component_table_status_button);
        tableColor = rootView.findViewById(R.id.component_table_status_color);
        qrCode = rootView.findViewById(R.id.component_table_status_qr);
        finger = rootView.findViewById(R.id.component_table_status_finger);
        footer = rootView.findViewById(R.id.component_table_status_footer);
        progress = rootView.findViewById(R.id.component_table_status_progress);
        offerSlider = rootView.findViewById(R.id.component_table_status_slider);

        // Offers are fetched once per view creation; an empty list leaves the slider unconfigured,
        // and a reply arriving after detach (null context) is ignored.
        UIAsyncServiceAdapter<List<SpecialOffer>> offersCallback = new UIAsyncServiceAdapter<List<SpecialOffer>>(getActivity()) {
            @Override
            public void onResolveUI(List<SpecialOffer> offers) {
                if (offers.size() == 0) {
                    return;
                }

                Context context = TableStatusFragment.this.getContext();

                if (context == null) {
                    return;
                }

                List<View> offerViews = new ArrayList<>();

                for (SpecialOffer offer : offers) {
                    // Expired offers get no view; if all of them are expired, the slider is set up
                    // with an empty list.
                    if (offer.isExpired()) {
                        continue;
                    }

                    offerViews.add(SpecialOfferViewFactory.create(context, null, offer));
                }

                // assign views and start the slider
                offerSlider.setupViews(offerViews);
                // The slider rotates the offers every 8000 ms, the same interval onResume uses.
                offerSlider.start(8000);
            }
        };

        bizzareService.getSpecialOffers(offersCallback);

        reserveButton.setOnClickListener(this);

        // This is the initial load; the timer started in onResume also fires immediately, so two
        // requests for the table can be in flight at start.
        loadTableData(tableNumber);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling and offer rotation run only while the fragment is resumed.
        stopTimer();
        offerSlider.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer fires at once with delay 0, so each resume reloads the table before the first
        // three-second tick.
        startTimer();
        offerSlider.start(8000);
    }

    private void loadTableData(String tableNumber) {
        // Success and error code 423 both feed displayTableInformation, with null meaning no
        // reservation; 404 means the table is not assigned; any other error falls back to the
        // adapter's default handling.
        bizzareService.getActiveReservation(tableNumber, new UIAsyncServiceAdapter<Reservation>(getActivity()) {
            @Override
            public void onResolveUI(Reservation response) {
                displayTableInformation(response);
            }

            @Override
            public void onRejectUI(Throwable throwable) {
                if (throwable instanceof BizzareException) {
                    int code = ((BizzareException) throwable).getCode();

                    switch (code) {
                        case 423:
                            displayTableInformation(null);
                            break;

                        case HttpURLConnection.HTTP_NOT_FOUND:
                            warnTableNotAssigned();
                            break;

                        default:
                            super.onRejectUI(throwable);
                    }
                } else {
                    super.onRejectUI(throwable);
                }
            }

            @Override
            public void onRequestComplete() {
                // Hides the spinner when any request finishes, whether it succeeded or failed;
                // later polls repeat this with no visible change.
                progress.setVisibility(View.GONE);
            }
        });
    }

    private void warnTableNotAssigned() {
        // Polling stops before the duplicate check, so a repeated 404 still leaves the timer
        // stopped.
        stopTimer();

        // The first load and the timer's first tick can both end here; one dialog is shown.
        if (notAssignedDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.table_not_assigned);
        builder.setMessage(R.string.table_not_assigned_desc);
        builder.setCancelable(false);

        // The dialog cannot be cancelled, so finishing the activity is the only way out of it.
        builder.setPositiveButton(R.string.restart, (dialog, which) -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        notAssignedDialog = builder.create();
        notAssignedDialog.show();
    }

    private void displayTableInformation(@Nullable Reservation response) {
        // The listener hears about every loaded reply, including a free table, before any state is
        // handled.
        if (tableStatusFragmentEventListener != null) {
            tableStatusFragmentEventListener.onTableDataLoaded();
        }

        // Null comes from the 423 path; 0 makes switchToFreeUI show the plain free title with no
        // time limit.
        if (response == null) {
            switchToFreeUI(0);
            return;
        }

        if (isConfirmed(response)) {
            // confirmed table status is handed over to the listener
            boolean shouldWelcome = shouldDisplayWelcome(response, previousResponse);
            tableConfirmed(response, shouldWelcome);
            return;
        } else {
            // still the table waits for confirmation
            previousResponse = response;
        }

        // An active but unconfirmed reservation shows the QR code for the guest; an inactive one
        // means the table is free until getReservedFrom.
        if (response.isActive()) {
            switchToAwaitingUI(response);
        } else {
            switchToFreeUI(response.getReservedFrom());
        }
    }

    /**
     * A welcome is shown only for a transition seen from PENDING. For example, if polls return
     * PENDING and then CONFIRMED, previousResponse is PENDING, the statuses differ and the result
     * is true. If the first reply seen is already CONFIRMED, previousResponse is null and the
     * result is false.
     */
    private boolean shouldDisplayWelcome(@NonNull Reservation response, @Nullable Reservation previousResponse) {
        if (previousResponse == null) {
            return false;
        }

        if (previousResponse.getStatus() == null) {
            return false;
        }

        if (response.getStatus() != previousResponse.getStatus()) {
            if (previousResponse.getStatus() == ReservationStatus.PENDING) {
                return true;
            }
        }

        return false;
    }

    private void tableConfirmed(@NonNull Reservation response, boolean shouldDisplayWelcome) {
        // Confirmation ends polling, and the listener takes over from here.
        stopTimer();

        if (tableStatusFragmentEventListener != null) {
            tableStatusFragmentEventListener.onTableConfirmed(response, shouldDisplayWelcome);
        }
    }

    @SuppressWarnings({"RedundantIfStatement"})
    private boolean isConfirmed(Reservation response) {
        if (response.getStatus() == ReservationStatus.CONFIRMED) {
            return true;
        }

        if (response.getStatus() == ReservationStatus.PREPARING) {
            return true;
        }

        return false;
    }

    private void switchToAwaitingUI(Reservation response) {
        // Replies can arrive after the fragment is detached, and getResources needs an attached
        // fragment.
        if (!isAdded()) {
            return;
        }

        title.setVisibility(View.VISIBLE);
        reserveButton.setVisibility(View.VISIBLE);
        tableColor.setVisibility(View.VISIBLE);
        qrCode.setVisibility(View.VISIBLE);
        offerSlider.setVisibility(View.GONE);
        finger.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);

        title.setText(R.string.table_is_reserved_tablet);
        // The reserve button is made visible and then hidden again; in the awaiting state
        // it always ends up GONE.
        reserveButton.setVisibility(View.GONE);
        tableColor.setBackgroundColor(getResources().getColor(R.color.tableReserved));
        desc.setVisibility(View.VISIBLE);

        // QR code content: table number as prefix, followed by the reservation token
        String qrContent = String.format(Locale.ENGLISH, "TABLE_%s?%s", tableNumber, response.getReservationToken());
        qrCode.setImageBitmap(generateQR(qrContent));
    }

    /**
     * awaitingTime is the next reservation's start in epoch seconds, or 0 when no reservation
     * follows.
     */
    private void switchToFreeUI(long awaitingTime) {
        if (!isAdded()) {
            return;
        }

        title.setVisibility(View.VISIBLE);
        reserveButton.setVisibility(View.VISIBLE);
        tableColor.setVisibility(View.VISIBLE);
        desc.setVisibility(View.GONE);
        qrCode.setVisibility(View.GONE);
        offerSlider.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);

        if (awaitingTime == 0) {
            title.setText(R.string.table_is_free);
        } else {
            // The short timestamp fills the placeholder in the table_is_free_upto string.
            String time = TimestampUtils.convertToShortTimestamp(awaitingTime);
            title.setText(String.format(Locale.ENGLISH, getString(R.string.table_is_free_upto), time));
        }

        // Within ten minutes of the next reservation the table cannot be reserved, so both the
        // button and the pointing finger are hidden.
        if (isTooShort(awaitingTime)) {
            reserveButton.setVisibility(View.GONE);
            finger.setVisibility(View.GONE);
        } else {
            reserveButton.setVisibility(View.VISIBLE);
        }

        reserveButton.setText(R.string.reserve_table);
        tableColor.setBackgroundColor(getResources().getColor(R.color.colorAccent));

        repositionFinger(awaitingTime);
        pulseFinger(awaitingTime);
    }

    /**
     * True when the next reservation starts less than 600 s from now, with both sides in seconds.
     * For example, reservedFrom = now + 300 gives 300 < 600, so true; now + 900 gives false. A
     * start already in the past gives a negative difference and also counts as too short, while 0
     * never does.
     */
    private boolean isTooShort(long awaitingTime) {
        return awaitingTime != 0 && awaitingTime - (System.currentTimeMillis() / 1000) < 600;
    }

    private void pulseFinger(final long awaitingTime) {
        if (isTooShort(awaitingTime)) {
            finger.clearAnimation();
            finger.setVisibility(View.GONE);
            return;
        }

        // One pulse grows and then shrinks the finger; fillAfter keeps the scaled size between the
        // two halves.
        final Animation scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
        final Animation scaleDown = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);

        scaleUp.setFillAfter(true);
        scaleDown.setFillAfter(true);

        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The time check is repeated when the grow half ends, because the limit may have
                // passed during the animation. scaleDown has no listener, so each call gives a
                // single pulse and the next poll starts another.
                if (!isTooShort(awaitingTime)) {
                    finger.startAnimation(scaleDown);
                } else {
                    finger.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        finger.startAnimation(scaleUp);
    }

    private void repositionFinger(long awaitingTime) {
        // Height is 0 before the first layout pass, so an early load skips positioning and a later
        // poll retries it.
        int margin = tableColor.getHeight();

        if (margin == 0) {
            return;
        }

        if (isTooShort(awaitingTime)) {
            finger.setVisibility(View.GONE);
            return;
        } else if (finger.getVisibility() == View.GONE) {
            // When the finger comes back from GONE, it fades in over 300 ms.
            finger.setVisibility(View.VISIBLE);
            finger.setAlpha(0);
            finger.animate().alpha(1f).setDuration(300).start();
        }

        RelativeLayout.LayoutParams fingerParams = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // Places the finger 100 px above the bottom of the colour block; for example, a 400 px
        // block gives a top margin of 300.
        margin -= 100;
        fingerParams.setMargins(0, margin, 0, 0);
        finger.setLayoutParams(fingerParams);
    }

    private void timerTick() {
        // Ticks run on the Timer's thread and can outlive the fragment's attachment, so a null
        // activity skips the request.
        if (getActivity() == null) {
            logger.info("Fragment detached, not firing event");
            return;
        }

        loadTableData(tableNumber);
    }

    private void startTimer() {
        logger.info("Starting update timer");

        // Replaces the static timer; the first run has no delay and later runs come every 3000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stopTimer nulls the field, so a task that is still scheduled ends itself on its
                // next run.
                if (timer == null) {
                    cancel();
                    return;
                }

                timerTick();
            }
        }, 0, 3000);
    }

    private void stopTimer() {
        logger.info("Stopping update timer");

        // When no timer is running the field is null and cancel throws, and the catch makes
        // repeated stops harmless. purge drops cancelled tasks from the queue.
        try {
            timer.cancel();
            timer.purge();
            timer = null;
        } catch (Exception e) {
            // silent
        }
    }

    @Override
    public void onClick(View v) {
        // A successful walk-in is treated as a confirmation without a welcome, which also stops
        // polling.
        UIAsyncServiceAdapter<Reservation> callback = new UIAsyncServiceAdapter<Reservation>(getActivity()) {
            @Override
            public void onResolveUI(Reservation response) {
                tableConfirmed(response, false);
            }
        };

        bizzareService.walkin(tableNumber, callback);
    }

    private Bitmap generateQR(String content) {
        try {
            // getBytes uses the platform default charset; rebuilding the string as ISO_8859_1 maps
            // each byte to one char, so the encoder's ISO_8859_1 hint writes out that same byte
            // sequence.
            String isoContent = new String(content.getBytes(), "ISO_8859_1");

            EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class) {{
                put(EncodeHintType.CHARACTER_SET, "ISO_8859_1");
            }};

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Requests a 600 by 600 matrix; the loop below reads width and height from the result
            // instead of assuming them.
            BitMatrix bitMatrix = multiFormatWriter.encode(isoContent, BarcodeFormat.QR_CODE, 600, 600, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            // Fills pixels row by row: module (x, y) lands at index y * width + x, black when set
            // and white otherwise.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (UnsupportedEncodingException e) {
            logger.info("Encoder does not support ISO_8859_1: {}", e.getMessage());
            return null;
        } catch (WriterException e) {
            logger.info("Writer failed to generate QR code: {}", e.getMessage());
            return null;
        }
    }

    public void setTableStatusFragmentEventListener(TableStatusFragmentEventListener tableStatusFragmentEventListener) {
        this.tableStatusFragmentEventListener = tableStatusFragmentEventListener;
    }

    /**
     * Implemented by the host. onTableDataLoaded fires on every loaded reply, and onTableConfirmed
     * fires when a poll or a walk-in yields a confirmed reservation.
     */
    public interface TableStatusFragmentEventListener {
        void onTableConfirmed(Reservation reservation, boolean shouldDisplayWelcome);
        void onTableDataLoaded();
    }
}
