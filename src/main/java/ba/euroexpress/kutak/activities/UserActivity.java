/*
 * Drives the account side of the app in one activity: login, registration, account confirmation,
 * user details, settings, reservations and tickets, each shown as a fragment in a single
 * container. switchFragments is the only place that replaces the fragment, sets the toolbar title
 * and wires the fragment back to this activity as its listener. The fragment id it records in
 * currentFragment decides where onBackPressed goes. Requests that touch the network go through the
 * shared AsyncService, with showProgress hiding the container while they run. After a successful
 * login the user role decides the next screen, and a tablet account can hand over to
 * TabletActivity.
 */
package ba.euroexpress.kutak.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.client.model.server.TokenResponse;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.model.server.UserRole;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.components.NavigationBar;
import ba.euroexpress.kutak.components.dialogs.v2.ReservationPreviewDialog;
import ba.euroexpress.kutak.fragments.ConfirmationFragment;
import ba.euroexpress.kutak.fragments.LoginFragment;
import ba.euroexpress.kutak.fragments.MyReservationsFragment;
import ba.euroexpress.kutak.fragments.RegistrationFragment;
import ba.euroexpress.kutak.fragments.ReservationResultFragment;
import ba.euroexpress.kutak.fragments.TicketBrowseFragment;
import ba.euroexpress.kutak.fragments.UserDetailsFragment;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.FirebaseUtil;
import ba.euroexpress.kutak.utils.TableUnlockHelper;

import java.net.HttpURLConnection;

import lombok.NonNull;

/**
 * type Login aktivnost.
 */

public class UserActivity extends BaseActivity implements RegistrationFragment.RegistrationRequestListener,
        LoginFragment.LoginEventListener, UserDetailsFragment.OnUserDetailsEventListener,
        MyReservationsFragment.MyReservationFragmentEventListener, ReservationResultFragment.ReservationResultEventListener,
        ReservationPreviewDialog.DialogFragmentEventListener, ConfirmationFragment.FragmentEventListener {

    // Konstante
    private static final int FRAGMENT_ORDER_STATUS = 1;
    /**
     * Screen identifiers known only to switchFragments and onBackPressed; each has one case in the
     * switchFragments switch.
     */
    private static final int FRAGMENT_REGISTRATION = 2;
    private static final int FRAGMENT_LOGIN = 3;
    private static final int FRAGMENT_USER_DETAILS = 4;
    private static final int FRAGMENT_MY_ORDERS = 5;
    private static final int FRAGMENT_MY_TICKETS = 6;
    private static final int FRAGMENT_REGISTRATION_CONFIRM = 7;
    private static final int FRAGMENT_SETTINGS = 8;

    /**
     * -1 matches no screen constant, so the first switch always runs, and onBackPressed ignores
     * back until a screen is set.
     */
    private int currentFragment = -1;
    //Polja
    AsyncService service = ServiceFactory.createAsync();
    private Fragment currentFragmentObj = null;
    private FrameLayout fragmentContainer;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private NavigationBar navigationBar;
    private TableUnlockHelper unlockHelper;

    /**
     * Instantiates new instance of this activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        unlockHelper = new TableUnlockHelper(this);
        progressBar = findViewById(R.id.component_user_progress_bar);
        fragmentContainer = findViewById(R.id.component_user_fragment_container);
        navigationBar = findViewById(R.id.component_user_navigation_bar);
        toolbar = findViewById(R.id.component_user_fragment_toolbar);
        toolbar.setTitle(R.string.user_info);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_keyboard_backspace_24px));
        // The toolbar arrow goes through the same role-aware back logic as the hardware back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());


        Intent intent = getIntent();
        // Launch extras are checked in order: a "data" string opens tickets and a "result" extra
        // opens order status, each returning at once. Only without either does login state decide
        // between details and login.
        if (intent.getStringExtra("data") != null) {
            switchFragments(FRAGMENT_MY_TICKETS, null);
            return;
        }

        if (intent.getSerializableExtra("result") != null) {
            // The "result" extra must be a Reservation; the order status case casts it to one.
            switchFragments(FRAGMENT_ORDER_STATUS, intent.getSerializableExtra("result"));
            return;
        }

        if (CredentialManager.getCredentialManager().isLoggedIn()) {
            switchFragments(FRAGMENT_USER_DETAILS, null);
        } else {
            switchFragments(FRAGMENT_LOGIN, null);
        }


    }


    /**
     * Dinamicno mijenja fragmente
     *
     * @param fragment fragment za mijenjanje
     * @param params   addiconalni parametar za prenijeti
     */
    private void switchFragments(int fragment, Object params) {
        // Asking for the current screen is a no-op. onAccountConfirm and requestLogout both rely
        // on this, since each asks for the login screen.
        if (currentFragment == fragment) {
            return;
        }
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
        switch (fragment) {
            case FRAGMENT_ORDER_STATUS:
                toolbar.setTitle(R.string.order_status);
                ReservationResultFragment reservationResultFragment = ReservationResultFragment.create((Reservation) params);
                currentFragmentObj = reservationResultFragment;
                reservationResultFragment.setReservationResultEventListener(this);
                transaction.replace(R.id.component_user_fragment_container, reservationResultFragment);
                break;
            case FRAGMENT_REGISTRATION:
                toolbar.setTitle(R.string.user_registration);
                RegistrationFragment registrationFragment = new RegistrationFragment();
                currentFragmentObj = registrationFragment;
                registrationFragment.setRegistrationRequestListener(this);
                transaction.replace(R.id.component_user_fragment_container, registrationFragment);
                break;
            case FRAGMENT_LOGIN:
                toolbar.setTitle(R.string.login);
                LoginFragment loginFragment = new LoginFragment();
                currentFragmentObj = loginFragment;
                loginFragment.setLoginEventListener(this);
                transaction.replace(R.id.component_user_fragment_container, loginFragment);
                break;
            case FRAGMENT_USER_DETAILS:
                toolbar.setTitle(R.string.user_info);
                UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
                currentFragmentObj = userDetailsFragment;
                userDetailsFragment.setOnUserDetailsEventListener(this);
                transaction.replace(R.id.component_user_fragment_container, userDetailsFragment);
                break;

            case FRAGMENT_MY_ORDERS:
                toolbar.setTitle(R.string.my_orders);
                MyReservationsFragment myReservationsFragment = new MyReservationsFragment();
                currentFragmentObj = myReservationsFragment;
                myReservationsFragment.setMyReservationFragmentEventListener(this);
                transaction.replace(R.id.component_user_fragment_container, myReservationsFragment);
                break;
            case FRAGMENT_MY_TICKETS:
                toolbar.setTitle(R.string.my_tickets);
                // Tickets is the only screen given no listener; it never calls back into this
                // activity.
                TicketBrowseFragment ticketBrowseFragment = new TicketBrowseFragment();
                currentFragmentObj = ticketBrowseFragment;
                transaction.replace(R.id.component_user_fragment_container, ticketBrowseFragment);
                break;
            case FRAGMENT_REGISTRATION_CONFIRM:
                toolbar.setTitle(R.string.confirm_account);
                ConfirmationFragment confirmationFragment = ConfirmationFragment.create((String) params);
                confirmationFragment.setFragmentEventListener(this);
                currentFragmentObj = confirmationFragment;
                transaction.replace(R.id.component_user_fragment_container, confirmationFragment);
                break;
            case FRAGMENT_SETTINGS:
                toolbar.setTitle(R.string.settings);
                // Settings reuses the registration form in its settings mode. Its submit saves the
                // current user's configuration instead of registering a new account.
                RegistrationFragment settingsFragment = RegistrationFragment.create(true);
                currentFragmentObj = settingsFragment;
                settingsFragment.setRegistrationRequestListener(user -> saveUserConfiguration(user));
                transaction.replace(R.id.component_user_fragment_container, settingsFragment);
                break;
        }
        // Commits even after state is saved, because async results can call switchFragments while
        // the activity is stopped.
        transaction.commitAllowingStateLoss();
    }

    private void saveUserConfiguration(User user) {
        showProgress(true);
        service.saveUser(user, new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void response) {
                Toast.makeText(UserActivity.this, R.string.user_save_completed, Toast.LENGTH_SHORT).show();
                // A successful save logs the user out at once, so the changed settings take effect
                // only after a new login.
                requestLogout();
            }

            @Override
            public void onRequestComplete() {
                // Called whatever the outcome, so a failed save also clears the spinner.
                showProgress(false);
            }
        });
    }

    @Override
    public void onRegistrationRequest(User user) {
        showProgress(true);
        service.registerUser(user, new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void result) {
                showProgress(false);
                Toast.makeText(UserActivity.this, R.string.registration_successful, Toast.LENGTH_SHORT).show();
                // The new username is handed to the confirmation screen for the account check
                // step.
                switchFragments(FRAGMENT_REGISTRATION_CONFIRM, user.getUsername());
            }

            @Override
            public void onRejectUI(Throwable error) {
                showProgress(false);
                if (error instanceof BizzareException) {
                    // A 409 Conflict from the server means the account already exists; that case
                    // shows a fixed message instead of the error text.
                    if (((BizzareException) error).getCode() == HttpURLConnection.HTTP_CONFLICT) {
                        showErrorDialog("Korisnik vec postoji");
                        return;
                    }
                }
                // The server message is appended straight after the generic error string, with no
                // separator added here.
                showErrorDialog(UserActivity.this.getString(R.string.error_occured) + error.getMessage());
            }
        });
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_occured)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // Registration screens return to login. The account sub-screens return to user details.
        // Login, details and order status leave the activity, except for waiters.
        switch (currentFragment) {
            case FRAGMENT_REGISTRATION:
            case FRAGMENT_REGISTRATION_CONFIRM:
                switchFragments(FRAGMENT_LOGIN, null);
                break;
            case FRAGMENT_LOGIN:
            case FRAGMENT_USER_DETAILS:
            case FRAGMENT_ORDER_STATUS:
                // Waiters are kept inside the activity. On the details screen itself this switch
                // is a no-op, so back does nothing for them there.
                if (CredentialManager.getCredentialManager().getUserRole() == UserRole.WAITER) {
                    switchFragments(FRAGMENT_USER_DETAILS, null);
                    return;
                }
                super.onBackPressed();
                break;
            case FRAGMENT_MY_ORDERS:
            case FRAGMENT_SETTINGS:
            case FRAGMENT_MY_TICKETS:
                switchFragments(FRAGMENT_USER_DETAILS, null);
                break;
        }
    }

    @Override
    public void requestRegister() {
        switchFragments(FRAGMENT_REGISTRATION, null);
    }

    @Override
    public void requestLogin(UsernamePasswordCredentials credentials) {
        showProgress(true);
        service.login(credentials, new UIAsyncServiceAdapter<TokenResponse>(this) {
            @Override
            public void onResolveUI(TokenResponse result) {
                showProgress(false);
                Toast.makeText(UserActivity.this, R.string.welcome_to_bizarre, Toast.LENGTH_SHORT).show();
                CredentialManager manager = CredentialManager.getCredentialManager();
                // The token is stored and backed up, and services are reloaded, before the role is
                // read, because the role is taken from the manager's new state.
                manager.login(result.getToken());
                manager.backup(UserActivity.this);
                ServiceFactory.reload();
                FirebaseUtil.subscribeToNews();
                navigationBar.reloadInterface();
                // A missing role falls back to user details rather than reaching the switch below.
                if (manager.getUserRole() == null) {
                    switchFragments(FRAGMENT_USER_DETAILS, null);
                    return;
                }
                switch (manager.getUserRole()) {
                    case TABLET:
                        // Tablet accounts are asked for confirmation before the whole activity is
                        // swapped for TabletActivity.
                        switchToTabletUI(manager);
                        break;
                    case WAITER:
                    case COOK:
                    case USER:
                    case ADMIN:
                        switchFragments(FRAGMENT_USER_DETAILS, null);
                        break;
                }
            }

            @Override
            public void onRejectUI(Throwable error) {
                Toast.makeText(UserActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });

    }

    private void switchToTabletUI(CredentialManager manager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.this_is_a_tablet);
        builder.setMessage(R.string.this_is_a_tablet_desc);
        // Not cancelable, so the user must choose; outside taps and back cannot leave login
        // without a next screen.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(UserActivity.this, TabletActivity.class));
                dialog.dismiss();
                // TabletActivity is started before finish, so this screen is closed only after the
                // handover has begun.
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switchFragments(FRAGMENT_USER_DETAILS, null);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void requestLogout() {
        service.logout(new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void result) {
                CredentialManager manager = CredentialManager.getCredentialManager();
                // The local session is cleared only after the server confirms logout. On failure
                // the user stays logged in locally and sees a toast.
                manager.logout();
                manager.backup(UserActivity.this);
                ServiceFactory.reload();
                // The switch comes before reloadInterface, so the navigation bar refreshes while
                // the login screen is being shown.
                switchFragments(FRAGMENT_LOGIN, null);
                navigationBar.reloadInterface();
            }

            @Override
            public void onRejectUI(Throwable error) {
                Toast.makeText(UserActivity.this, R.string.logout_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgress(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void openMyOrders() {
        switchFragments(FRAGMENT_MY_ORDERS, null);
    }

    @Override
    public void openTabletModeRequested() {
        switchToTabletUI(CredentialManager.getCredentialManager());
    }

    @Override
    public void openMyTickets() {
        switchFragments(FRAGMENT_MY_TICKETS, null);

    }

    @Override
    public void resendSuccessful(String username) {
        switchFragments(FRAGMENT_REGISTRATION_CONFIRM, username);
    }

    @Override
    public void openSettings() {
        switchFragments(FRAGMENT_SETTINGS, null);
    }

    @Override
    public void requestQrScan() {
        // The scan result comes back through onActivityResult, which passes it to the same helper.
        unlockHelper.startScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded; the helper is expected to ignore request codes that
        // are not its own.
        unlockHelper.onScanResult(requestCode, resultCode, data);
    }

    @Override
    public void onReservationOpen(Reservation reservation) {
        ReservationPreviewDialog dialog = ReservationPreviewDialog.create(reservation, false);
        dialog.setDialogFragmentEventListener(this);
        // false is passed as create's second argument. This activity becomes the listener for the
        // dialog's cancel action.
        dialog.show(getSupportFragmentManager(), "DIALOG_RESERVATION_PREVIEW");
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        switchFragments(FRAGMENT_MY_ORDERS, null);
    }

    @Override
    public void onCancelReservationPressed(@NonNull Reservation reservation) {
        // Null is rejected at once, so the confirmation dialog never opens for a missing
        // reservation.
        if (reservation == null) {
            throw new NullPointerException("reservation");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.cancel_reservation_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is cancelled until the user confirms with yes; no simply closes
                        // the dialog.
                        performReservationCancel(reservation);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void performReservationCancel(Reservation reservation) {
        service.cancelReservation(reservation, new UIAsyncServiceAdapter<Void>(this) {
            @Override
            public void onResolveUI(Void result) {
                Toast.makeText(UserActivity.this, R.string.reservation_canceled, Toast.LENGTH_SHORT).show();
                // Only the reservations list is refreshed after a cancel; any other screen shown
                // at that moment is left unchanged.
                if (currentFragmentObj instanceof MyReservationsFragment) {
                    ((MyReservationsFragment) currentFragmentObj).loadReservations();
                }
            }
        });
    }

    @Override
    public void onAccountConfirm() {
        // Logout runs async while the login screen is shown right away. When logout resolves, its
        // own switch to login is a no-op, because the screen is already current.
        requestLogout();
        Toast.makeText(this, R.string.confirmation_succesful, Toast.LENGTH_SHORT).show();
        switchFragments(FRAGMENT_LOGIN, null);
    }
}
