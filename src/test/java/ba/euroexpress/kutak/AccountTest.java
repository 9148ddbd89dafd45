/*
 * Drives UserActivity and WelcomeActivity through registration, login, tablet mode, role buttons,
 * password reset, settings, logout, reservations and table unlock, checking each step both on
 * screen and in the server's JSON data. Activities are started, logged in and polled with waitFor
 * through the inherited helpers, while the private helpers here wrap clicks, typing, dialogs and
 * toasts, each click followed by settle(). data() reaches the server's static data object by
 * reflection, so a test can read what a request stored or change records before the app loads them
 * again. Expected texts are read through the same locale wrapper as the app, so they match its
 * language.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ba.euroexpress.kutak.activities.TabletActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.client.model.reservation.Reservation;
import ba.euroexpress.kutak.fragments.ConfirmationFragment;
import ba.euroexpress.kutak.fragments.LoginFragment;
import ba.euroexpress.kutak.fragments.MyReservationsFragment;
import ba.euroexpress.kutak.fragments.UserDetailsFragment;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.LocaleManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account jobs of UserActivity and the welcome QR button, against the server stand-in. */
public class AccountTest extends ServerTestCase {

    @Test
    public void registrationShowsOneErrorPerBadFieldThenTheServerCodeConfirms() {
        UserActivity activity = start(UserActivity.class).get();
        int register = R.id.component_registration_register_button;
        // Opens the registration form whose fields the loop below fills.
        click(activity, R.id.component_login_register);
        // The arrays follow the order the form validates in: each click, with the later fields
        // still empty, must show the error for field i, which is then filled so the next click
        // reaches field i+1.
        int[] fields = {R.id.component_registration_real_name, R.id.component_registration_phone_number,
                R.id.component_registration_address, R.id.component_registration_password, R.id.component_registration_username};
        int[] errors = {R.string.name_not_valid, R.string.phone_not_valid, R.string.address_is_invalid,
                R.string.pass_not_valid, R.string.username_not_valid};
        String[] values = {"Novi Gost", "+38761234567", "Titova 3", "novi123", "gost"};
        for (int i = 0; i < fields.length; i++) {
            click(activity, register);
            assertEquals(text(errors[i]), message());
            type(activity, fields[i], values[i]);
        }
        // Both a too short number and one without the leading plus are refused even when every
        // other field is valid.
        for (String phone : new String[]{"+3871", "38761234567"}) {
            type(activity, R.id.component_registration_phone_number, phone);
            click(activity, register);
            assertEquals(text(R.string.phone_not_valid), message());
        }
        // A refused phone also turns its field red.
        assertEquals(Color.RED, field(activity, R.id.component_registration_phone_number).getCurrentTextColor());
        type(activity, R.id.component_registration_phone_number, "+38761234567");
        click(activity, register);
        // With a valid form the request reaches the server, which refuses gost because the users
        // data already holds that name, and its message is shown in a dialog.
        await(() -> "Korisnik vec postoji".equals(message()));

        type(activity, R.id.component_registration_username, "novi");
        click(activity, register);
        // A new username is accepted: the confirmation form opens, and the account stays inactive
        // until its code is entered.
        await(() -> shown(activity) instanceof ConfirmationFragment);
        assertFalse(user("novi").path("active").asBoolean());
        // A wrong code only toasts; the right code is the stored confirmationToken from its third
        // character on.
        type(activity, R.id.component_verification_text, "0000");
        click(activity, R.id.component_verification_confirm_button);
        awaitToast(R.string.confirmation_failed);
        type(activity, R.id.component_verification_text, user("novi").path("confirmationToken").asText().substring(2));
        click(activity, R.id.component_verification_confirm_button);
        // Success activates the account on the server, returns to the login form and toasts.
        await(() -> user("novi").path("active").asBoolean());
        assertTrue(shown(activity) instanceof LoginFragment);
        awaitToast(R.string.confirmation_succesful);
    }

    @Test
    public void loginChecksFieldsAndPasswordAndIsKeptAcrossStarts() {
        UserActivity activity = start(UserActivity.class).get();
        // An empty username, then an empty password, are refused at once, so the toast is read
        // without waiting.
        logIn(activity, "", "x");
        assertEquals(text(R.string.username_not_valid), toast());
        logIn(activity, "gost", "");
        assertEquals(text(R.string.pass_not_valid), toast());
        // A wrong password fails on the server and leaves no login.
        logIn(activity, "gost", "krivo");
        awaitToast(R.string.login_failed);
        assertFalse(loggedIn());
        logIn(activity, "gost", "gost123");
        // The details screen fills in the account's name and phone from the server data.
        await(() -> texts(activity.getWindow().getDecorView()).contains("Amra Hodžić"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("+38761123456"));

        CredentialManager.getCredentialManager().logout();
        // After logout() on the shared credential manager, a fresh UserActivity is still expected
        // to open on details and report a login.
        assertTrue(shown(start(UserActivity.class).get()) instanceof UserDetailsFragment);
        assertTrue(loggedIn());
    }

    @Test
    public void tabletAccountChoosesBetweenTabletModeAndDetails() {
        UserActivity activity = start(UserActivity.class).get();
        // The tablet account is asked in a dialog about tablet mode; the negative answer keeps the
        // plain details screen.
        logIn(activity, "stol1", "stol123");
        await(() -> ShadowDialog.getLatestDialog() != null);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof UserDetailsFragment);
        // The details button asks again, and the positive answer starts TabletActivity and
        // finishes this activity.
        click(activity, R.id.component_user_details_tablet_mode);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TabletActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsShowTheButtonsOfTheRoleAndResendTheCode() throws Exception {
        // Account i must show button i and none of the others; gost is made inactive in the data
        // first, so its button is the inactive notice.
        String[] accounts = {"konobar", "stol1", "admin", "gost"}, passwords = {"konobar123", "stol123", "admin123", "gost123"};
        int[] buttons = {R.id.component_user_details_tickets, R.id.component_user_details_tablet_mode,
                R.id.component_user_details_planner, R.id.component_user_details_inactive};
        ((ObjectNode) user("gost")).put("active", false);
        UserActivity activity = null;
        for (int i = 0; i < accounts.length; i++) {
            login(accounts[i], passwords[i]);
            activity = details();
            for (int j = 0; j < buttons.length; j++) {
                // The account name is the assertion message, so a failure names the role that
                // showed the wrong buttons.
                assertEquals(accounts[i], i == j, activity.findViewById(buttons[j]).isShown());
            }
        }
        // activity is gost's screen from the last pass; resend puts a confirmationToken on gost's
        // record and opens the confirmation form.
        click(activity, R.id.component_user_details_resend);
        await(() -> user("gost").has("confirmationToken"));
        // A final copy lets the lambda capture the screen, since activity is reassigned in the
        // loop.
        UserActivity last = activity;
        await(() -> shown(last) instanceof ConfirmationFragment);
    }

    @Test
    public void passwordResetByPhone() {
        UserActivity activity = start(UserActivity.class).get();
        // An unknown phone gets a failure message, the registered one the sent notice.
        resetPassword(activity, "+38769999999");
        await(() -> message().startsWith("Reset sifre nije uspio"));
        resetPassword(activity, "+38761123456");
        await(() -> "Vasa nova sifra je poslana pute SMS poruke".equals(message()));
        // The reset stores a new password on the server record, and logging in with it must reach
        // the details screen.
        logIn(activity, "gost", user("gost").path("password").asText());
        await(() -> shown(activity) instanceof UserDetailsFragment);
    }

    @Test
    public void settingsComeFilledInAndSaveToTheServer() throws Exception {
        login("gost", "gost123");
        UserActivity activity = details();
        click(activity, R.id.component_user_details_settings);
        // The form comes back filled from the server, with the password blank and the username
        // locked.
        await(() -> field(activity, R.id.component_registration_address).getText().toString().equals("Ferhadija 12, Sarajevo"));
        assertEquals("", field(activity, R.id.component_registration_password).getText().toString());
        assertFalse(field(activity, R.id.component_registration_username).isEnabled());
        type(activity, R.id.component_registration_address, "Titova 3");
        type(activity, R.id.component_registration_password, "nova123");
        // Saving sends the new address and password and returns to login; the new password must
        // then work.
        click(activity, R.id.component_registration_register_button);
        await(() -> shown(activity) instanceof LoginFragment);
        assertEquals("Titova 3", user("gost").path("address").asText());
        logIn(activity, "gost", "nova123");
        await(() -> shown(activity) instanceof UserDetailsFragment);
    }

    @Test
    public void logoutDropsTheTokenUnlessTheServerRefuses() throws Exception {
        login("gost", "gost123");
        UserActivity activity = details();
        // With the server down the logout request fails, so the login is kept and the details
        // stay.
        StubServer.stop();
        click(activity, R.id.component_user_details_logout);
        awaitToast(R.string.logout_failed);
        assertTrue(loggedIn());
        assertTrue(shown(activity) instanceof UserDetailsFragment);
        // Once the server is back and a new login is made, logout empties the server's token map
        // and the local login.
        startServer();
        login("gost", "gost123");
        click(activity, R.id.component_user_details_logout);
        await(() -> shown(activity) instanceof LoginFragment);
        assertTrue(ReflectionHelpers.<Map<?, ?>>getStaticField(StubServer.class, "tokens").isEmpty());
        assertFalse(loggedIn());
    }

    @Test
    public void myReservationsNewestFirstAndOnlyAPendingOneCancels() throws Exception {
        login("gost", "gost123");
        UserActivity activity = details();
        click(activity, R.id.component_user_details_my_orders);
        ListView list = activity.findViewById(R.id.component_my_reservations_list);
        // The list is ordered by reservedFrom, latest first.
        await(() -> ids(list).equals("[r-sutra, r-stol1-vecer, r-prosla]"));
        // A copy of r-sutra moved 3600 later on reservedFrom becomes r-nova, which must come first
        // after onRefresh.
        ObjectNode later = ((ObjectNode) reservation("r-sutra")).deepCopy().put("id", "r-nova").put("type", "TAKEOUT");
        data().withArray("reservations").add(later.put("reservedFrom", later.path("reservedFrom").asLong() + 3600));
        ((MyReservationsFragment) shown(activity)).onRefresh();
        await(() -> ids(list).equals("[r-nova, r-sutra, r-stol1-vecer, r-prosla]"));

        // The first row shows a price; the last, r-prosla, hides both price and cancel.
        assertTrue(open(activity, list, 0).findViewById(R.id.component_respreview_price).isShown());
        View past = open(activity, list, 3);
        assertFalse(past.findViewById(R.id.component_respreview_price).isShown());
        assertFalse(past.findViewById(R.id.component_respreview_cancel_reservation).isShown());
        // Cancelling r-sutra, now second, marks it CANCELED on the server, and its row title fades
        // to alpha 0.5 while r-nova stays at 1.
        open(activity, list, 1).findViewById(R.id.component_respreview_cancel_reservation).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitToast(R.string.reservation_canceled);
        assertEquals("CANCELED", reservation("r-sutra").path("status").asText());
        await(() -> alpha(list, 1) == 0.5F && alpha(list, 0) == 1F);

        // an open preview is rebuilt from its arguments when the system recreates the screen
        ActivityController<UserActivity> again = start(UserActivity.class);
        await(() -> again.get().findViewById(R.id.component_user_details_master).isShown());
        click(again.get(), R.id.component_user_details_my_orders);
        ListView reservations = again.get().findViewById(R.id.component_my_reservations_list);
        await(() -> reservations.getCount() == 4);
        // The time text of the last row's preview is read before restore(again) recreates the
        // activity, then compared with the rebuilt dialog's.
        String time = ((TextView) open(again.get(), reservations, 3).findViewById(R.id.component_respreview_time)).getText() + "";
        View preview = ((DialogFragment) restore(again).get().getSupportFragmentManager().findFragmentByTag("DIALOG_RESERVATION_PREVIEW")).getView();
        assertEquals(time, ((TextView) preview.findViewById(R.id.component_respreview_time)).getText() + "");
    }

    @Test
    public void unlockConfirmsThePendingBookingOfTheScannedTable() throws Exception {
        login("gost", "gost123");
        UserActivity activity = details();
        click(activity, R.id.component_user_details_unlock_table);
        // Unlock starts a scan for result, and its answer carries a table and a token split by a
        // question mark.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A token that matches no booking gives the failure toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TABLE_1?krivi-token"));
        awaitToast(R.string.table_unlock_failed);
        // Clearing the toasts makes the later null check mean that this result showed none.
        ShadowToast.reset();
        Intent right = new Intent().putExtra("SCAN_RESULT", "TABLE_1?r-stol1-vecer-token");
        // Delivered straight to onActivityResult with request code 1, the right token leaves no
        // toast and the booking stays PENDING.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, right);
        settle();
        assertNull(toast());
        assertEquals("PENDING", reservation("r-stol1-vecer").path("status").asText());

        // The welcome screen's QR button with the same token confirms the booking.
        WelcomeActivity welcome = start(WelcomeActivity.class).get();
        click(welcome, R.id.component_welcome_bizzare_qr_button);
        scan = shadowOf(welcome).getNextStartedActivityForResult().intent;
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, right);
        awaitToast(R.string.table_unlocked);
        assertEquals("CONFIRMED", reservation("r-stol1-vecer").path("status").asText());
    }

    /**
     * The caller must have logged in first, or the details panel never shows and the wait fails.
     */
    private static UserActivity details() {
        UserActivity activity = start(UserActivity.class).get();
        await(() -> activity.findViewById(R.id.component_user_details_master).isShown());
        return activity;
    }

    private static void logIn(UserActivity activity, String username, String password) {
        type(activity, R.id.component_login_username, username);
        type(activity, R.id.component_login_password, password);
        click(activity, R.id.component_login_login);
    }

    private static void resetPassword(UserActivity activity, String phone) {
        click(activity, R.id.component_login_reset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View open(UserActivity activity, ListView list, int position) {
        // The row's view is built from the adapter to pass to performItemClick; the returned view
        // is the preview dialog's, found by its tag.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_RESERVATION_PREVIEW")).getView();
    }

    private static float alpha(ListView list, int position) {
        // Reads the title alpha from a newly built row view, so it reflects the adapter's current
        // state.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.component_reservation_list_title).getAlpha();
    }

    private static String ids(ListView list) {
        // Joins the ids in list order in List.toString form, e.g. [r-sutra, r-prosla], for a
        // single string compare.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Reservation) list.getItemAtPosition(i)).getId());
        }
        return ids.toString();
    }

    private static void click(Activity activity, int id) {
        // Each click is followed by settle() before the caller checks anything.
        activity.findViewById(id).performClick();
        settle();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    private static Fragment shown(UserActivity activity) {
        // The fragment now in the container tells which screen of UserActivity is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.component_user_fragment_container);
    }

    private static boolean loggedIn() {
        return CredentialManager.getCredentialManager().isLoggedIn();
    }

    private static void await(BooleanSupplier condition) {
        // Fails the test when waitFor returns false.
        assertTrue(waitFor(condition));
    }

    private static void awaitToast(int id) {
        await(() -> text(id).equals(toast()));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        // Reads the string through the LocaleManager-wrapped app context, so it is in the language
        // the app shows.
        return LocaleManager.getInstance().wrap(RuntimeEnvironment.getApplication()).getString(id);
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" before any dialog, so callers can compare with equals or startsWith without a
        // null check.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private static ObjectNode data() {
        // The server's JSON root, read by reflection; tests change it in place so the server
        // serves the change next.
        return ReflectionHelpers.getStaticField(StubServer.class, "data");
    }

    private static JsonNode find(String list, String key, String value) {
        // Returns the first entry of the named array whose key matches value as text, or null when
        // none does.
        for (JsonNode node : data().withArray(list)) {
            if (node.path(key).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }

    private static JsonNode user(String username) {
        return find("users", "username", username);
    }

    private static JsonNode reservation(String id) {
        return find("reservations", "id", id);
    }
}
