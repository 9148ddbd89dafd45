/*
 * Runs the table-mounted tablet screen: it fetches the logged-in user, binds battery reporting to
 * that user's assigned table, and swaps between a table-status fragment and a table-menu fragment
 * inside one container. The status fragment calls back when a reservation is confirmed, which
 * opens the menu. The menu fragment calls back when the reservation completes or the language
 * changes. Whenever the activity stops, it relaunches itself, so the tablet keeps coming back to
 * this screen. The only exits are a language change, which skips one relaunch, and a held
 * volume-down key, which ends the process.
 */
package ba.euroexpress.kutak.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.fragments.BackButtonListener;
import ba.euroexpress.kutak.fragments.TableMenuFragment;
import ba.euroexpress.kutak.fragments.TableStatusFragment;
import ba.euroexpress.kutak.utils.BatteryStatusService;
import ba.euroexpress.kutak.utils.crash.CrashHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aktivnost za tablet na stolu.
 */

public class TabletActivity extends BaseActivity implements TableStatusFragment.TableStatusFragmentEventListener, TableMenuFragment.FragmentEventListener {

    // Konstante
    private static final int FRAGMENT_TABLE_STATUS = 1;
    /**
     * Identifiers that switchFragments compares against currentFragment; they are not Android
     * resource or view ids.
     */
    private static final int FRAGMENT_TABLE_MENU = 2;


    // Polja
    private ProgressBar progressBar;
    private FrameLayout container;
    /**
     * Bound to the assigned table only once the user is known, and detached on every pause.
     */
    private BatteryStatusService batteryService;
    /**
     * Null until getUserDetails resolves; onResume depends on this to skip attaching the battery
     * service before then.
     */
    private User user;
    private final AsyncService bizzareService = ServiceFactory.createAsync();
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Starts at -1, so the first switchFragments call always goes through, whichever id it asks
     * for.
     */
    private int currentFragment = -1;
    /**
     * The fragment last put into the container; onBackPressed forwards to it when it handles back
     * itself.
     */
    private Fragment currentFragmentObj;
    /**
     * Counts volume-down long presses in a row; any other key routed through onKeyDown resets it
     * to 0.
     */
    private int exitCounter = 0;
    /**
     * Set by languageChanged so the onStop that follows skips the forced relaunch once;
     * forceRestart clears it again.
     */
    private boolean changingLanguage = false;

    /**
     * Instantiates new instance of this activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.attachCrashListener(this);
        setContentView(R.layout.activity_tablet);
        progressBar = findViewById(R.id.activity_tablet_progress);
        batteryService = new BatteryStatusService(this);
        container = findViewById(R.id.activity_tablet_fragment_container);

        // The spinner covers the container until the user request ends, whether it succeeds or
        // fails.
        showProgress(true);
        bizzareService.getUserDetails(new UIAsyncServiceAdapter<User>(this) {
            @Override
            public void onResolveUI(User result) {
                // The assigned table id drives both battery reporting and the first fragment; it
                // is passed on as a String, which the status fragment's create expects.
                batteryService.attach(result.getAssignedTableId());
                user = result;
                switchFragments(FRAGMENT_TABLE_STATUS, result.getAssignedTableId());
            }

            @Override
            public void onRequestComplete() {
                // Runs after the request, whatever its outcome, so the spinner is never left
                // showing.
                showProgress(false);
            }
        });


    }

    private void showProgress(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        container.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (user == null) {
            return;
        }
        // Attaches again after onPause detached; on the first resume this is skipped because user
        // is still null and onCreate's callback attaches instead.
        batteryService.attach(user.getAssignedTableId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        batteryService.detach();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info("Activity stopped, restarting and forcing to home");
        // Every stop relaunches the activity, for example when the screen is left with the home
        // key. The one exception is a stop caused by languageChanged.
        forceRestart();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses arrive only because onKeyDown calls startTracking for this key. The sixth
        // long press in a row (counter 6 > 5) ends the process.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            exitCounter++;
            if (exitCounter > 5) {
                System.exit(1);
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // startTracking is what lets the system later deliver onKeyLongPress. Returning true
            // also stops the volume from changing.
            event.startTracking();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up is consumed so the volume cannot be changed from the tablet.
            return true;
        }
        exitCounter = 0;
        return super.onKeyDown(keyCode, event);
    }

    private void forceRestart() {
        // A language change has already started a fresh instance, so relaunching here would start
        // a second one.
        if (changingLanguage) {
            changingLanguage = false;
            return;
        }

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (manager == null) {
            // With no alarm service, the activity relaunches directly instead of through a delayed
            // alarm.
            startActivity(new Intent(getBaseContext(), getClass()));
            finish();
            return;
        }
        // Schedules a relaunch 500 ms ahead with an RTC alarm. The task is then finished and the
        // process exited, and the alarm brings the screen back in a new process.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getActivity(this, 0, new Intent(this, TabletActivity.class), 0));
        finishAffinity();
        Runtime.getRuntime().exit(0);
    }

    private void switchFragments(int fragment, Object params) {
        switchFragments(fragment, params, null);
    }

    /**
     * Dinamicno mijenja fragmente
     *
     * @param fragment fragment za mijenjanje
     * @param params   addiconalni parametar za prenijeti
     * @param extra    dodatni nedefinisani parametar za nedefinisanu početnu destinaciju :)
     */
    private void switchFragments(int fragment, Object params, Object extra) {
        // Asking for the fragment already shown does nothing. This stops repeated callbacks from
        // rebuilding the same screen.
        if (fragment == currentFragment) {
            return;
        }
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
        switch (fragment) {
            case FRAGMENT_TABLE_STATUS:
                // params must be the table id String here. For the menu case, params must be a
                // Reservation and extra the User, or the casts throw.
                TableStatusFragment tableStatusFragment = TableStatusFragment.create((String) params);
                tableStatusFragment.setTableStatusFragmentEventListener(this);
                currentFragmentObj = tableStatusFragment;

                transaction.replace(R.id.activity_tablet_fragment_container, tableStatusFragment);
                break;
            case FRAGMENT_TABLE_MENU:
                TableMenuFragment tableMenuFragment = TableMenuFragment.create((Reservation) params, (User) extra);
                tableMenuFragment.setFragmentEventListener(this);
                currentFragmentObj = tableMenuFragment;
                transaction.replace(R.id.activity_tablet_fragment_container, tableMenuFragment);
                break;
        }
        // Allows the commit even after the state is saved, because switches can come from async
        // callbacks; such a transaction may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the activity; only a fragment that handles
        // back reacts to it.
        if (currentFragmentObj instanceof BackButtonListener) {
            ((BackButtonListener) currentFragmentObj).onBackPressed();
        }
    }

    @Override
    public void onTableDataLoaded() {
        // Hides only the spinner; the container's visibility is left as it is.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTableConfirmed(Reservation reservation, boolean shouldDisplayWelcome) {
        if (shouldDisplayWelcome) {
            displayWelcomeNotification(reservation);
        }
        // The dialog is shown before the switch, so the welcome appears over the new menu
        // fragment.
        switchFragments(FRAGMENT_TABLE_MENU, reservation, user);
    }

    private void displayWelcomeNotification(Reservation reservation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.welcome_to_bizarre);
        // For example, the name Ana and the welcome text give "Ana, " followed by that same text,
        // which is also the dialog title.
        builder.setMessage(String.format("%s, %s", reservation.getRealName(), getString(R.string.welcome_to_bizarre)));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onReservationComplete() {
        // user is always set here, because the status fragment that leads to this callback is only
        // created after getUserDetails resolves.
        switchFragments(FRAGMENT_TABLE_STATUS, user.getAssignedTableId());
    }

    @Override
    public void languageChanged() {
        // Must be set before finish triggers onStop, so forceRestart does not also relaunch.
        changingLanguage = true;
        startActivity(new Intent(this, TabletActivity.class));
        finish();
        // Turns off the transition animation so the recreate looks seamless; it only takes effect
        // after startActivity or finish.
        overridePendingTransition(0, 0);
    }
}
