/*
 * Runs the table tablet screen against the StubServer that ServerTestCase starts fresh for each
 * test. Each test edits the server's seeded lists in place (reservations, users, batteries,
 * tickets) through find, booking and move, starts TabletActivity logged in as stol1, and then lets
 * waitFor run the main looper until the screen shows the change. The private helpers read the
 * status title, the activity's current fragment and the table menu's current sub-screen. Shared
 * JVM state that tests change, namely the default uncaught-exception handler and the
 * kutak.activeBefore property, is saved or cleared around every test.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import ba.euroexpress.kutak.activities.TabletActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.fragments.TableMenuFragment;
import ba.euroexpress.kutak.fragments.TableStatusFragment;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The table tablet against the server stand-in, whose data the tests change in place. */
public class TabletTest extends ServerTestCase {

    /**
     * The handler in place before the test, kept so that a test which installs its own cannot
     * leave it behind for the tests after it.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void keepHandler() {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Puts back the JVM's handler. */
    @After
    public void cleanUp() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // Cleared here as well so that a test failing before it clears the property itself does
        // not pass it on to the next test.
        System.clearProperty("kutak.activeBefore");
    }

    @Test
    public void tabletDialogOpensTabletThatReportsBatteryAndShowsStatus() {
        // A sticky battery broadcast with level 42 of scale 100, charging; the assertion further
        // down expects it on the server as percentage 42, charging true.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Logs in through the login screen with the table account instead of the login helper, so
        // the dialog that follows a table login is exercised too.
        UserActivity user = start(UserActivity.class).get();
        ((EditText) user.findViewById(R.id.component_login_username)).setText("stol1");
        ((EditText) user.findViewById(R.id.component_login_password)).setText("stol123");
        user.findViewById(R.id.component_login_login).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric records the started activity without launching it, so the intent is taken
        // here and started by hand with all its extras.
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(TabletActivity.class.getName(), next.getComponent().getClassName());

        TabletActivity tablet = start(TabletActivity.class, next).get();
        // The battery report arrives asynchronously, so the test waits until the server has a
        // batteries entry for table 1.
        assertTrue(waitFor(() -> find("batteries", "tableNumber", "1") != null));
        JsonNode battery = find("batteries", "tableNumber", "1");
        assertEquals("42 true", battery.path("percentage").asText() + " " + battery.path("charging").asText());
        // With the seeded booking untouched, the title reads "free up to" that booking's start
        // time.
        long from = booking().path("reservedFrom").asLong();
        assertEquals(tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(from)), title(tablet));
    }

    @Test
    public void statusFollowsTheServerEveryPoll() throws Exception {
        // Set before the tablet starts and cleared further down, after which the QR code is
        // expected to appear.
        System.setProperty("kutak.activeBefore", "60");
        // The booking now starts in an hour, so the title shows that time and the reserve button
        // is visible.
        long later = move(3600);
        login("stol1", "stol123");
        ActivityController<TabletActivity> controller = start(TabletActivity.class);
        TabletActivity tablet = controller.get();
        View button = tablet.findViewById(R.id.component_table_status_button);
        assertEquals(tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(later)), title(tablet));
        assertTrue(button.isShown());
        // a dialog over the screen pauses it; polling goes on once it resumes
        controller.pause().resume();

        // A canceled booking leaves the table free with no time limit; waitFor gives the poll up
        // to 20 s to notice this.
        booking().put("status", "CANCELED");
        assertTrue(waitFor(() -> tablet.getString(R.string.table_is_free).equals(title(tablet))));
        assertEquals(tablet.getString(R.string.reserve_table), texts(button).get(0));
        assertTrue(tablet.findViewById(R.id.component_table_status_slider).isShown());

        // Pending again and starting in five minutes: the title shows the new start and the
        // reserve button is hidden.
        booking().put("status", "PENDING");
        String soon = tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(move(300)));
        assertTrue(waitFor(() -> soon.equals(title(tablet))));
        assertFalse(button.isShown());

        System.clearProperty("kutak.activeBefore");
        ImageView qr = tablet.findViewById(R.id.component_table_status_qr);
        assertTrue(waitFor(qr::isShown));
        // The QR bitmap is read back pixel by pixel and decoded with ZXing; its text joins the
        // table, the booking id and its token.
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("TABLE_1?r-stol1-vecer-token", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        assertEquals(tablet.getResources().getColor(R.color.tableReserved),
                ((ColorDrawable) tablet.findViewById(R.id.component_table_status_color).getBackground()).getColor());
        assertFalse(button.isShown());
        // Paused the way the system pauses a screen hidden by the next one, before a second tablet
        // starts.
        controller.pause();

        // Assigning stol1 to table 99 makes the next tablet show the not-assigned alert, and its
        // positive button finishes the activity.
        find("users", "username", "stol1").put("assignedTableId", "99");
        TabletActivity unassigned = start(TabletActivity.class).get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(unassigned.getString(R.string.table_not_assigned), alertTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(unassigned.isFinishing());
    }

    @Test
    public void walkInOpensTheMenuUntilAnotherBookingIsCurrent() throws Exception {
        login("stol1", "stol123");
        TabletActivity tablet = start(TabletActivity.class).get();
        tablet.findViewById(R.id.component_table_status_button).performClick();
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        // The first reservation of user stol1 must be the walk-in, confirmed for table 1; no
        // dialog follows the walk-in.
        ObjectNode walkIn = find("reservations", "user", "stol1");
        assertEquals("CONFIRMED 1", walkIn.path("status").asText() + " " + walkIn.path("tableNumber").asText());
        assertNull(ShadowDialog.getLatestDialog());

        // Once the walk-in is completed and the seeded booking lies an hour away, the tablet goes
        // back to the status screen.
        walkIn.put("status", "COMPLETED");
        move(3600);
        assertTrue(waitFor(() -> screen(tablet) instanceof TableStatusFragment));
    }

    @Test
    public void unlockedBookingWelcomesTheGuestAndTakesTheirOrder() throws Exception {
        // A pending booking starting in five minutes shows the QR code; confirming it should open
        // the menu together with a welcome dialog.
        move(300);
        login("stol1", "stol123");
        TabletActivity tablet = start(TabletActivity.class).get();
        assertTrue(tablet.findViewById(R.id.component_table_status_qr).isShown());

        booking().put("status", "CONFIRMED");
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("Amra Hodžić, " + tablet.getString(R.string.welcome_to_bizarre)));
        welcome.dismiss();
        TableMenuFragment menu = (TableMenuFragment) screen(tablet);
        assertTrue(waitFor(() -> texts(menu.getView()).contains("Amra Hodžić")));
        // The expected time range is built from the server's values, formatted the same way the
        // app formats them.
        String times = TimestampUtils.convertToShortTimestamp(booking().path("reservedFrom").asLong())
                + " - " + TimestampUtils.convertToShortTimestamp(booking().path("reservedTo").asLong());
        assertTrue(texts(menu.getView()).containsAll(Arrays.asList(tablet.getString(R.string.table_number_f, "1"), times)));
        // This marker shows until an order has been placed, and is checked again after checkout.
        assertTrue(inner(menu, R.id.fragment_tablet_menu_not_ordered).isShown());

        // the tutorial is offered the first time for this booking's token only
        click(menu, R.id.fragment_tablet_menu_menu_button);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(tablet.getString(R.string.tutorial), alertTitle());
        // The tutorial is declined and back closes the sub-screen. Resetting the alert record lets
        // the assertNull below prove that the second press offers no tutorial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        tablet.onBackPressed();
        settle();
        ShadowAlertDialog.reset();
        click(menu, R.id.fragment_tablet_menu_menu_button);
        assertTrue(waitFor(() -> inner(menu, R.id.component_tab_category_preview) != null
                && ((AdapterView<?>) inner(menu, R.id.component_tab_category_preview)).getChildCount() > 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AdapterView<?> grid = (AdapterView<?>) inner(menu, R.id.component_tab_category_preview);
        // Opens the first category. The item preview's order button adds the item to the cart, and
        // the cart's checkout sends the order.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        Fragment browse = menu.getChildFragmentManager().findFragmentById(R.id.fragment_active_table_container);
        ((DialogFragment) browse.getChildFragmentManager().findFragmentByTag("ITEM_PREVIEW")).getDialog()
                .findViewById(R.id.component_dialog_item_preview_order).performClick();
        click(menu, R.id.component_category_cart_button);
        ((DialogFragment) browse.getChildFragmentManager().findFragmentByTag("TAG_CART")).getDialog()
                .findViewById(R.id.component_cart_dialog_checkout).performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Narudzba hrane uspjesana. Ocekujte konobara", ShadowToast.getTextOfLatestToast());
        // Checkout turned the booking into type DYNAMIC with one cart item.
        assertEquals("DYNAMIC 1", booking().path("type").asText() + " " + booking().path("cart").path("items").size());
        assertTrue(waitFor(() -> inner(menu, R.id.fragment_tablet_menu_not_ordered) != null
                && !inner(menu, R.id.fragment_tablet_menu_not_ordered).isShown()));

        // news: list, article, back, back
        click(menu, R.id.fragment_tablet_menu_news_button);
        // Taken before the wait, so the list view has to exist as soon as the news button's click
        // has settled.
        AdapterView<?> news = (AdapterView<?>) inner(menu, R.id.component_news_browse_list);
        assertTrue(waitFor(() -> news.getChildCount() > 0));
        news.performItemClick(news.getChildAt(0), 0, 0);
        settle();
        assertTrue(inner(menu, R.id.component_news_preview_title).isShown());
        tablet.onBackPressed();
        settle();
        assertTrue(inner(menu, R.id.component_news_browse_list).isShown());
        tablet.onBackPressed();
        settle();

        click(menu, R.id.fragment_tablet_menu_details);
        DialogFragment details = (DialogFragment) menu.getChildFragmentManager().findFragmentById(R.id.fragment_active_table_container)
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_MENU_RESPREVIEW");
        // The details dialog opened from the menu hides the cancel-reservation button.
        assertEquals(View.GONE, details.getDialog().findViewById(R.id.component_respreview_cancel_reservation).getVisibility());
        details.dismiss();
        // calling the waiter: a NEW ticket for table 1; a second press (401) shows the same notice, no ticket
        ArrayNode tickets = serverList("tickets");
        // Each press resets the alert record so the wait sees only this press's alert. Both times
        // the server holds exactly one ticket.
        for (int press = 0; press < 2; press++) {
            ShadowAlertDialog.reset();
            click(menu, R.id.fragment_tablet_menu_call_waiter_button);
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(tablet.getString(R.string.waiter_already_called), alertTitle());
            assertEquals(1, tickets.size());
            assertEquals("1 NEW", tickets.get(0).path("tableNumber").asText() + " " + tickets.get(0).path("status").asText());
        }

        // Canceling while the menu is open sends the tablet back to the status screen.
        booking().put("status", "CANCELED");
        assertTrue(waitFor(() -> screen(tablet) instanceof TableStatusFragment));
    }

    @Test
    public void kioskSwallowsBackAndVolumeAndSwitchesLanguageWithoutRestart() throws Exception {
        // The booking started a minute ago and is confirmed, so the tablet opens straight on the
        // menu.
        move(-60);
        booking().put("status", "CONFIRMED");
        login("stol1", "stol123");
        ActivityController<TabletActivity> controller = start(TabletActivity.class);
        TabletActivity tablet = controller.get();
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        // Back is swallowed: the activity keeps running and still shows the menu. The volume keys
        // are reported as consumed.
        tablet.onBackPressed();
        settle();
        assertFalse(tablet.isFinishing());
        assertTrue(screen(tablet) instanceof TableMenuFragment);
        assertTrue(tablet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(tablet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        TableMenuFragment menu = (TableMenuFragment) screen(tablet);
        click(menu, R.id.fragment_tablet_menu_menu_button);
        // The language button starts a new TabletActivity and finishes this one. Stopping it here
        // must leave no relaunch alarm scheduled.
        click(menu, R.id.component_category_language_button);
        Intent next = shadowOf(tablet).getNextStartedActivity();
        assertEquals(TabletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tablet.isFinishing());
        controller.pause().stop();
        assertNull(shadowOf((AlarmManager) tablet.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // The new screen, started from the same intent, shows the menu in English without the
        // process ending.
        TabletActivity english = start(TabletActivity.class, next).get();
        assertTrue(waitFor(() -> screen(english) instanceof TableMenuFragment && texts(screen(english).getView()).contains("Table 1")));
    }

    @Test
    public void restoredTabletKeepsItsTableAndBooking() throws Exception {
        move(-60);
        login("stol1", "stol123");
        // the status screen comes back with its table number, the menu and its tabs with the booking
        ActivityController<TabletActivity> controller = restore(start(TabletActivity.class));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        booking().put("status", "CONFIRMED");
        assertTrue(waitFor(() -> screen(controller.get()) instanceof TableMenuFragment));
        TableMenuFragment menu = (TableMenuFragment) screen(controller.get());
        click(menu, R.id.fragment_tablet_menu_menu_button);
        assertTrue(waitFor(() -> inner(menu, R.id.component_tab_category_preview) != null));
        // Cancels the static poll timers of the current screens before the menu screen is
        // restored.
        stopTimers();
        TabletActivity restored = restore(controller).get();
        // The restored menu still knows the booking, since the guest's name is shown.
        assertTrue(waitFor(() -> screen(restored) instanceof TableMenuFragment && texts(screen(restored).getView()).contains("Amra Hodžić")));
    }

    @Test
    public void crashSchedulesRelaunchAndHandsOnToThePreviousHandler() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // Installed before the tablet starts, so it stands for the handler the app must hand
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        login("stol1", "stol123");
        // paused as the system pauses it before the next one shows: its poll timer would outlive the test
        start(TabletActivity.class).pause();
        TabletActivity tablet = start(TabletActivity.class).get();

        RuntimeException crash = new RuntimeException("crash");
        // Calling the default handler directly stands in for an uncaught crash: the previous
        // handler receives that exact throwable once, and an alarm is scheduled whose intent
        // relaunches TabletActivity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handed.size());
        assertSame(crash, handed.get(0));
        AlarmManager alarms = (AlarmManager) tablet.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TabletActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    private static String title(TabletActivity tablet) {
        // The title may be split over several TextViews, so their texts are joined; the result is
        // empty when the title view is hidden.
        return String.join("", texts(tablet.findViewById(R.id.component_table_status_title)));
    }

    private static String alertTitle() {
        // Assumes an alert exists, so callers wait for one first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static Fragment screen(TabletActivity tablet) {
        // The fragment currently in the tablet's container: TableStatusFragment or
        // TableMenuFragment.
        return tablet.getSupportFragmentManager().findFragmentById(R.id.activity_tablet_fragment_container);
    }

    /** A view of the table menu's current sub-screen. */
    private static View inner(TableMenuFragment menu, int id) {
        // Looks inside the sub-screen's view only, so it returns null while that sub-screen lacks
        // the id; the waits above check for null before using the result.
        return menu.getChildFragmentManager().findFragmentById(R.id.fragment_active_table_container).getView().findViewById(id);
    }

    private static void click(TableMenuFragment menu, int id) {
        inner(menu, id).performClick();
        // The click's effects run on the looper, so it is run for half a second afterwards.
        settle();
    }

    /** The seeded booking of table 1. */
    private static ObjectNode booking() {
        // Table 1's booking from the seed, found by its id.
        return find("reservations", "id", "r-stol1-vecer");
    }

    /** Moves the booking to start this many seconds from now (two hours long); returns its start. */
    private static long move(long startsIn) {
        // In epoch seconds. For example, startsIn 300 gives from = now + 300 and reservedTo = from
        // + 7200, and from is returned so tests can build the expected title.
        long from = System.currentTimeMillis() / 1000 + startsIn;
        booking().put("reservedFrom", from).put("reservedTo", from + 7200);
        return from;
    }

    private static ObjectNode find(String list, String field, String value) {
        // Walks the list while holding the StubServer class lock, so it never runs alongside other
        // code that locks the same class.
        synchronized (StubServer.class) {
            for (JsonNode node : serverList(list)) {
                // path() on an absent field gives a node whose text is empty, so entries without
                // the field never match a non-empty value. The first match wins, and null means
                // there is none.
                if (node.path(field).asText().equals(value)) {
                    return (ObjectNode) node;
                }
            }
            return null;
        }
    }
}
