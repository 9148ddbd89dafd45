/*
 * Hosts one child screen at a time inside a container view: the table menu, category browsing, the
 * news list or a news preview. It acts as the listener for each of those children and swaps them
 * by screen id in switchFragments. While the fragment is started, a timer polls the server for the
 * table's active reservation every three seconds. When the server answers with a different
 * reservation or error code 423, it reports completion to the FragmentEventListener set by the
 * host. Call order matters: create stores the reservation, onCreateView reads it back, onStart
 * shows the table menu and starts polling, and onStop stops polling.
 */
package ba.euroexpress.kutak.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.client.model.reservation.Cart;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.reservation.ReservationType;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.fragments.v2.CategoryBrowseFragmentV2;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each child screen calls back through one of the implemented listener interfaces, so all
 * navigation and server calls start here.
 */
public class TableMenuFragment extends Fragment implements TableMainMenuFragment.TableMenuEventListener, CategoryBrowseFragmentV2.FragmentEventListener, NewsBrowseFragment.OnNewsArticleClickListener, BackButtonListener {
    /**
     * These ids are compared in switchFragments and onBackPressed; only their distinctness
     * matters.
     */
    private static final int FRAGMENT_TABLE_MENU = 2;
    private static final int FRAGMENT_CATEGORY_BROWSE_v2 = 5;
    private static final int FRAGMENT_NEWS_BROWSE = 6;
    private static final int FRAGMENT_NEWS_PREVIEW = 7;
    /**
     * One async service serves the waiter call, the food order and the status polling.
     */
    private final AsyncService bizzareService = ServiceFactory.createAsync();
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private FragmentEventListener fragmentEventListener;
    private View container;
    private View progressBar, beat;
    private FloatingActionButton backFab;

    private Reservation reservation;
    private User user;
    /**
     * Holds the shown child instance so that polled data can be pushed into it; see
     * populateUserInterface.
     */
    private Fragment currentFragmentObj;

    /**
     * Starts at -1 so the first switchFragments call from onStart never hits the same-screen early
     * return.
     */
    private int currentFragment = -1;

    public TableMenuFragment() {
    }

    /**
     * The reservation goes in the arguments, so a fragment recreated by the system has it too; the
     * user is set on a field only and is not restored.
     */
    public static TableMenuFragment create(Reservation reservation, User user) {
        TableMenuFragment tableMenuFragment = new TableMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable("reservation", reservation);
        tableMenuFragment.setArguments(args);
        tableMenuFragment.user = user;
        return tableMenuFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_table, container, false);
        // Reads the reservation on every view creation, which replaces whatever the field held
        // before.
        this.reservation = (Reservation) getArguments().getSerializable("reservation");

        this.progressBar = view.findViewById(R.id.fragment_active_table_progress);
        this.progressBar.setVisibility(View.GONE);
        this.container = view.findViewById(R.id.fragment_active_table_container);
        this.beat = view.findViewById(R.id.fragment_active_table_beat);

        backFab = view.findViewById(R.id.fragment_active_table_back);
        // The on-screen back button uses the same navigation rules as the system back key.
        backFab.setOnClickListener(v -> onBackPressed());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On each restart the table menu is shown again, unless it is already the current screen.
        switchFragments(FRAGMENT_TABLE_MENU, reservation);

        this.startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        this.stopTimer();
    }

    /**
     * The progress bar and the child container are never visible together.
     */
    private void showProgress(boolean show) {
        this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.container.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void switchFragments(int fragment, Object params, Object extra) {
        // Re-selecting the current screen is ignored, so repeated clicks don't stack transactions.
        // An unknown id still updates currentFragment and commits an empty transaction.
        if (currentFragment == fragment) return;
        currentFragment = fragment;

        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);

        switch (fragment) {
            case FRAGMENT_CATEGORY_BROWSE_v2: {
                // extra must be a Boolean here; it is the tutorial flag from shouldShowTutorial.
                CategoryBrowseFragmentV2 categoryBrowseFragmentV2 = CategoryBrowseFragmentV2.create(null, (Boolean) extra);
                categoryBrowseFragmentV2.setFragmentEventListener(this);
                this.currentFragmentObj = categoryBrowseFragmentV2;
                fragmentTransaction.replace(R.id.fragment_active_table_container, categoryBrowseFragmentV2);
                // The back button is shown on every screen except the table menu, which is the
                // root and has no back target.
                backFab.show();
                break;
            }

            case FRAGMENT_TABLE_MENU: {
                TableMainMenuFragment tableMainMenuFragment = TableMainMenuFragment.create((Reservation) params);
                tableMainMenuFragment.setTableMenuEventListener(this);
                this.currentFragmentObj = tableMainMenuFragment;
                fragmentTransaction.replace(R.id.fragment_active_table_container, tableMainMenuFragment);
                backFab.hide();
                break;
            }

            case FRAGMENT_NEWS_BROWSE: {
                NewsBrowseFragment newsBrowseFragment = new NewsBrowseFragment();
                newsBrowseFragment.setOnNewsArticleClickListener(this);
                this.currentFragmentObj = newsBrowseFragment;
                fragmentTransaction.replace(R.id.fragment_active_table_container, newsBrowseFragment);
                backFab.show();
                break;
            }

            case FRAGMENT_NEWS_PREVIEW: {
                NewsPreviewFragment newsPreviewFragment = NewsPreviewFragment.create((NewsArticle) params);
                this.currentFragmentObj = newsPreviewFragment;
                fragmentTransaction.replace(R.id.fragment_active_table_container, newsPreviewFragment);
                backFab.show();
                break;
            }
        }

        // commitAllowingStateLoss lets the switch go through even after the host's state has been
        // saved, for example from an async callback; that state change may then be lost on
        // restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void switchFragments(int fragment, Object params) {
        switchFragments(fragment, params, null);
    }


    public void completeReservation() {
        // Does nothing when no host listener has been set.
        if (fragmentEventListener != null) {
            fragmentEventListener.onReservationComplete();
        }
    }

    @Override
    public void openNewsMenu() {
        switchFragments(FRAGMENT_NEWS_BROWSE, null);
    }

    @Override
    public void orderFoodRequested(Reservation reservation) {
        // The food order is rebuilt from scratch: the reservation becomes DYNAMIC and its earlier
        // orders are cleared before browsing starts.
        this.reservation = reservation;
        this.reservation.setType(ReservationType.DYNAMIC);
        this.reservation.getOrders().clear();

        switchFragments(FRAGMENT_CATEGORY_BROWSE_v2, null, shouldShowTutorial(reservation));
    }

    @Override
    public void requestWaiter(String tableNumber) {
        // Progress stays visible until onRequestComplete hides it, whatever the outcome.
        this.showProgress(true);

        bizzareService.callWaiter(tableNumber, new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void result) {
                showWaiterCallWarning();
            }

            @Override
            public void onRejectUI(Throwable error) {
                if (error instanceof BizzareException) {
                    BizzareException be = (BizzareException) error;

                    // An HTTP 401 from this call is shown as the already-called warning. Other
                    // BizzareException codes are dropped without a message, and other errors go to
                    // the adapter's default handling.
                    if (be.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        showWaiterCallWarning();
                    }
                } else {
                    super.onRejectUI(error);
                }
            }

            @Override
            public void onRequestComplete() {
                showProgress(false);
            }
        });
    }

    private void showWaiterCallWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.waiter_already_called);
        builder.setMessage(R.string.waiter_already_called_desc);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private boolean shouldShowTutorial(Reservation reservation) {
        // The reservation token is used as both key and value. For example, the first call for
        // token "t1" finds no entry, writes t1=t1 and returns true; every later call for "t1"
        // returns false.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The tutorial is shown only once per reservation token
        if (sharedPreferences.getString(reservation.getReservationToken(), null) == null) {
            sharedPreferences
                    .edit()
                    .putString(reservation.getReservationToken(), reservation.getReservationToken())
                    .apply();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void exportCart(Cart cart) {
        // Merges the cart exported by category browsing into the current reservation before
        // sending it.
        this.reservation.applyCart(cart);
        this.placeSuccessiveReservation(this.reservation);
    }

    @Override
    public void languageChanged() {
        if (fragmentEventListener != null) {
            fragmentEventListener.languageChanged();
        }
    }

    private void placeSuccessiveReservation(Reservation reservation) {
        // The progress view hides the category screen while the order is in flight.
        this.showProgress(true);

        bizzareService.placeReservation(reservation, new UIAsyncServiceAdapter<Void>(getActivity()) {
            @Override
            public void onResolveUI(Void result) {
                Toast.makeText(getContext(), "Narudzba hrane uspjesana. Ocekujte konobara", Toast.LENGTH_SHORT).show();
                // Passes the field rather than the method argument, so the menu shows the
                // reservation this fragment tracks.
                switchFragments(FRAGMENT_TABLE_MENU, TableMenuFragment.this.reservation);
            }

            @Override
            public void onRequestComplete() {
                // Keeps the adapter's own completion handling before this fragment's.
                super.onRequestComplete();

                showProgress(false);
                // Polls right away, success or not, instead of waiting for the next timer tick.
                updateMenuStatus();
            }
        });
    }

    @Override
    public void onNewsItemClick(NewsArticle item) {
        switchFragments(FRAGMENT_NEWS_PREVIEW, item);
    }

    @Override
    public void onBackPressed() {
        // The table menu has no case, so back on the root screen does nothing here.
        switch (this.currentFragment) {
            case FRAGMENT_CATEGORY_BROWSE_v2:
            case FRAGMENT_NEWS_BROWSE: {
                switchFragments(FRAGMENT_TABLE_MENU, reservation);
                break;
            }

            case FRAGMENT_NEWS_PREVIEW: {
                switchFragments(FRAGMENT_NEWS_BROWSE, null);
                break;
            }
        }
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    /**
     * Implemented by the host to learn that the table session ended or that the language changed.
     */
    public interface FragmentEventListener {
        void onReservationComplete();
        void languageChanged();
    }

    /**
     * Static, so every instance of this fragment shares one timer: startTimer replaces it and
     * stopTimer cancels whichever is current.
     */
    private static Timer timer;

    private void startTimer() {
        logger.info("Starting update timer");

        timer = new Timer();
        // A delay of 0 and a period of 3000 ms run the task at once on the timer's thread and then
        // every three seconds. With the direct call below, two status requests go out at start.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A run that was already queued when stopTimer cleared the field cancels its own
                // task instead of polling.
                if (timer == null) {
                    this.cancel();
                    return;
                }

                updateMenuStatus();
            }
        }, 0, 3000);

        updateMenuStatus();
    }

    private void stopTimer() {
        logger.info("Stopping update timer");
        // Any exception, such as the timer being null when stop comes before start, is swallowed
        // so onStop always completes.
        try {
            timer.cancel();
            timer.purge();
            timer = null;
        } catch (Exception e) {

        }
    }

    /**
     * Called from both the timer thread and the main thread. It returns early once the fragment
     * has no activity, or when the reservation has no table number.
     */
    private void updateMenuStatus() {
        if (getActivity() == null) {
            logger.info("Fragment detached, not firing event");
            return;
        }

        if (reservation.getTableNumber() == null) return;

        // Posted to the UI thread because this may run on the timer thread. The indicator is
        // hidden again in onRequestComplete.
        getActivity().runOnUiThread(() -> beat.setVisibility(View.VISIBLE));

        this.bizzareService.getActiveReservation(reservation.getTableNumber(), new UIAsyncServiceAdapter<Reservation>(this.getActivity()) {
            @Override
            public void onRejectUI(Throwable error) {
                if (error instanceof BizzareException) {
                    BizzareException be = (BizzareException) error;

                    // Error code 423 ends the table session. Other BizzareException codes are
                    // ignored, and other errors go to the adapter's default handling.
                    if (be.getCode() == 423) {
                        completeReservation();
                    }
                } else {
                    super.onRejectUI(error);
                }
            }

            @Override
            public void onResolveUI(Reservation reservation) {
                // If the server's active reservation no longer matches this one by weakEquals, the
                // session is treated as complete and the UI is not refreshed.
                if (!TableMenuFragment.this.reservation.weakEquals(reservation)) {
                    completeReservation();
                    return;
                }

                populateUserInterface(reservation);
            }

            @Override
            public void onRequestComplete() {
                beat.setVisibility(View.GONE);
            }
        });
    }

    private void populateUserInterface(Reservation reservation) {
        // Polled data is used only while the table menu is shown; the other screens ignore it.
        if (this.currentFragmentObj instanceof TableMainMenuFragment) {
            TableMainMenuFragment tableMainMenuFragment = (TableMainMenuFragment) this.currentFragmentObj;
            tableMainMenuFragment.populateUserInterface(reservation);
        }
    }
}
