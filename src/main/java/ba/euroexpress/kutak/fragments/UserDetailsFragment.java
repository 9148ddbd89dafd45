package ba.euroexpress.kutak.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ba.euroexpress.kutak.R;
import ba.euroexpress.kutak.activities.EventPlannerActivity;
import ba.euroexpress.kutak.client.model.server.User;
import ba.euroexpress.kutak.client.model.server.UserRole;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.client.service.UIAsyncServiceAdapter;
import ba.euroexpress.kutak.client.service.impl.AsyncService;
import ba.euroexpress.kutak.utils.CredentialManager;

/**
 * user details fragment displayed when logged in
 */
public class UserDetailsFragment extends Fragment implements
        View.OnClickListener {

    /**
     * async service that fetches user details
     */
    private final AsyncService service;

    /**
     * Filled in onCreateView; the async callbacks in onStart write to these views, so they must
     * exist before onStart runs.
     */
    private TextView realName;
    private TextView phone;

    private Button myOrders;
    private Button tickets;

    private Button logout;
    private Button resend;
    private Button tabletMode;
    private Button settings;
    private Button unlock;
    private Button planner;

    private LinearLayout master;
    private ProgressBar progress;

    private ViewGroup inactive;

    /**
     * the user whose details we're showing
     */
    private User user;

    /**
     * event listener to notify activity
     */
    private OnUserDetailsEventListener onUserDetailsEventListener;

    /**
     * constructs a new user details fragment
     */
    public UserDetailsFragment() {
        // Each fragment instance owns its own async service, created when the fragment is
        // constructed.
        this.service = ServiceFactory.createAsync();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View v =
                inflater.inflate(R.layout.fragment_user_details, container,
                        false);

        realName = v.findViewById(R.id.component_user_details_name);
        phone = v.findViewById(R.id.component_user_details_phone);
        myOrders = v.findViewById(R.id.component_user_details_my_orders);
        logout = v.findViewById(R.id.component_user_details_logout);
        tickets = v.findViewById(R.id.component_user_details_tickets);
        resend = v.findViewById(R.id.component_user_details_resend);
        tabletMode = v.findViewById(R.id.component_user_details_tablet_mode);
        settings = v.findViewById(R.id.component_user_details_settings);
        unlock = v.findViewById(R.id.component_user_details_unlock_table);
        planner = v.findViewById(R.id.component_user_details_planner);

        // The resend button also goes through onClick, which handles it before the listener null
        // check, so resending works without a listener.
        myOrders.setOnClickListener(this);
        logout.setOnClickListener(this);
        tabletMode.setOnClickListener(this);
        tickets.setOnClickListener(this);
        resend.setOnClickListener(this);
        settings.setOnClickListener(this);
        unlock.setOnClickListener(this);
        // The planner opens its activity directly rather than through the listener, so it works
        // even when no listener is set.
        planner
                .setOnClickListener(t -> startActivity(new Intent(
                        getActivity(), EventPlannerActivity.class)));

        master = v.findViewById(R.id.component_user_details_master);
        progress = v.findViewById(R.id.component_user_details_progress);
        inactive = v.findViewById(R.id.component_user_details_inactive);

        // The planner stays hidden unless the stored permissions contain "EVENTS"; this is checked
        // once per view creation, not when the user details arrive.
        planner
                .setVisibility(
                        CredentialManager.getCredentialManager()
                                .getUserPermissions()
                                .contains("EVENTS") ? View.VISIBLE
                                : View.GONE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The content is hidden and the progress bar shown until onRequestComplete runs, whether
        // the request resolves or not.
        setLoading(true);

        // The request is sent on every onStart, so returning to the fragment reloads the user
        // details.
        service.getUserDetails(new UIAsyncServiceAdapter<User>(getActivity()) {
            @Override
            public void onResolveUI(User data) {
                user = data;

                // set real name and phone number
                realName.setText(user.getRealName());
                phone.setText(user.getPhoneNumber());

                // based on role, display various buttons
                UserRole role = user.getRole();

                // A null role leaves every role-specific button at its layout visibility;
                // switching on a null enum would throw.
                if (role != null) {
                    // Each case only ever sets a button to visible and never hides it, so a button
                    // shown for one role stays shown.
                    switch (role) {
                        case TABLET:
                            tabletMode.setVisibility(View.VISIBLE);
                            break;

                        case WAITER:
                            tickets.setVisibility(View.VISIBLE);
                            break;

                        // Roles other than TABLET and WAITER show no extra buttons.
                        default:
                    }
                }

                // if user is inactive, display resend confirmation code form
                inactive
                        .setVisibility(user.isActive() ? View.GONE
                                : user.getRole() == UserRole.USER ? View.VISIBLE
                                        : View.GONE);
            }

            @Override
            public void onRequestComplete() {
                setLoading(false);
            }
        });
    }

    /**
     * sets the loading state of this fragment
     * 
     * @param loading state of checking user details
     */
    private void setLoading(boolean loading) {
        // Content and progress are always shown in opposite states.
        master.setVisibility(loading ? View.GONE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // There is no return here, so a click on resend still falls through to the other checks,
        // none of which match it.
        if (v == resend) {
            resendConfirmationCode();
        }

        // Every action below needs a listener, and without one those clicks do nothing.
        if (onUserDetailsEventListener == null) {
            return;
        }

        if (v == tabletMode) {
            // tablet role - open tablet mode
            onUserDetailsEventListener.openTabletModeRequested();
        }

        if (v == logout) {
            // request logout via listener
            onUserDetailsEventListener.requestLogout();
        }

        if (v == myOrders) {
            // request open my orders
            onUserDetailsEventListener.openMyOrders();
        }

        if (v == tickets) {
            // request tickets
            onUserDetailsEventListener.openMyTickets();
        }

        if (v == settings) {
            // request settings
            onUserDetailsEventListener.openSettings();
        }

        if (v == unlock) {
            // request unlock
            onUserDetailsEventListener.requestQrScan();
        }
    }

    /**
     * requests a resend of confirmation code
     */
    private void resendConfirmationCode() {
        setLoading(true);

        // The request is sent without any check that user was loaded, and success reports
        // user.getUsername().
        service.resendConfirmation(new UIAsyncServiceAdapter<Void>(
                getActivity()) {
            @Override
            public void onResolveUI(Void data) {
                // The listener may have been cleared while the request was in flight, so it is
                // checked again here.
                if (onUserDetailsEventListener != null) {
                    onUserDetailsEventListener
                            .resendSuccessful(user.getUsername());
                }
            }

            @Override
            public void onRequestComplete() {
                setLoading(false);
            }
        });
    }

    /**
     * sets the listener that handles user details click events
     * 
     * @param onUserDetailsEventListener event listeners
     */
    public void setOnUserDetailsEventListener(
            OnUserDetailsEventListener onUserDetailsEventListener) {
        // The listener may be null, and onClick and resendConfirmationCode both check for that.
        this.onUserDetailsEventListener = onUserDetailsEventListener;
    }

    /**
     * event listener interface to notify activity of events
     */
    public interface OnUserDetailsEventListener {
        /**
         * requests a logout
         */
        void requestLogout();

        /**
         * requests opening tablet mode since this is a tablet
         */
        void openTabletModeRequested();

        /**
         * the confirmation code was resent to the user
         * 
         * @param username of the user the code was resent to
         */
        void resendSuccessful(String username);

        /**
         * open user orders
         */
        void openMyOrders();

        /**
         * open settings request
         */
        void openSettings();

        /**
         * open my tickets (waiter role)
         */
        void openMyTickets();

        /**
         * requests a QR code scan to unlock a table
         */
        void requestQrScan();
    }
}
