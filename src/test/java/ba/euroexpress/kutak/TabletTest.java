package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.media.AudioManager;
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
import ba.euroexpress.kutak.fragments.NewsBrowseFragment;
import ba.euroexpress.kutak.fragments.NewsPreviewFragment;
import ba.euroexpress.kutak.fragments.TableMainMenuFragment;
import ba.euroexpress.kutak.fragments.TableMenuFragment;
import ba.euroexpress.kutak.fragments.TableStatusFragment;
import ba.euroexpress.kutak.fragments.v2.CategoryBrowseFragmentV2;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The table tablet: status polling, walk-in, unlock, the table menu, kiosk keys and the crash handler. */
public class TabletTest extends ServerTestCase {

    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void keepHandler() {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Puts back the JVM's handler and ends the screens' static poll timers. */
    @After
    public void cleanUp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        System.clearProperty("kutak.activeBefore");
        for (Class<?> type : new Class<?>[]{TableStatusFragment.class, TableMenuFragment.class}) {
            Field timer = type.getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(null) != null) {
                ((java.util.Timer) timer.get(null)).cancel();
            }
            timer.set(null, null);
        }
    }

    @Test
    public void tabletDialogOpensTabletThatReportsBatteryAndShowsStatus() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        UserActivity user = start(UserActivity.class).get();
        ((EditText) user.findViewById(R.id.component_login_username)).setText("stol1");
        ((EditText) user.findViewById(R.id.component_login_password)).setText("stol123");
        user.findViewById(R.id.component_login_login).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(TabletActivity.class.getName(), next.getComponent().getClassName());

        TabletActivity tablet = start(TabletActivity.class, next).get();
        assertTrue(waitFor(() -> battery() != null));
        assertEquals(42, battery().path("percentage").asInt());
        assertTrue(battery().path("charging").asBoolean());
        long from = reservation("r-stol1-vecer").path("reservedFrom").asLong();
        assertEquals(tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(from)),
                texts(tablet.findViewById(R.id.component_table_status_title)).get(0));
    }

    @Test
    public void statusFollowsTheServerEveryPoll() throws Exception {
        System.setProperty("kutak.activeBefore", "60");
        long later = move("r-stol1-vecer", 3600);
        login("stol1", "stol123");
        ActivityController<TabletActivity> controller = start(TabletActivity.class);
        TabletActivity tablet = controller.get();
        View button = tablet.findViewById(R.id.component_table_status_button);
        assertEquals(tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(later)), title(tablet));
        assertTrue(button.isShown());
        assertTrue(tablet.findViewById(R.id.component_table_status_slider).isShown());

        server(data -> reservation("r-stol1-vecer").put("status", "CANCELED"));
        assertTrue(waitFor(() -> tablet.getString(R.string.table_is_free).equals(title(tablet))));
        assertEquals(tablet.getString(R.string.reserve_table), texts(button).get(0));
        assertTrue(tablet.findViewById(R.id.component_table_status_slider).isShown());

        server(data -> reservation("r-stol1-vecer").put("status", "PENDING"));
        long soon = move("r-stol1-vecer", 300);
        String soonTitle = tablet.getString(R.string.table_is_free_upto, TimestampUtils.convertToShortTimestamp(soon));
        assertTrue(waitFor(() -> soonTitle.equals(title(tablet))));
        assertFalse(button.isShown());

        System.clearProperty("kutak.activeBefore");
        ImageView qr = tablet.findViewById(R.id.component_table_status_qr);
        assertTrue(waitFor(qr::isShown));
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("TABLE_1?r-stol1-vecer-token", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        assertEquals(tablet.getResources().getColor(R.color.tableReserved),
                ((ColorDrawable) tablet.findViewById(R.id.component_table_status_color).getBackground()).getColor());
        assertFalse(button.isShown());
        controller.pause();

        // a tablet whose table the server doesn't know
        server(data -> find("users", "username", "stol1").put("assignedTableId", "99"));
        TabletActivity unassigned = start(TabletActivity.class).get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(unassigned.getString(R.string.table_not_assigned), shadowOf(dialog).getTitle().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(unassigned.isFinishing());
    }

    @Test
    public void walkInOpensTheMenuUntilAnotherBookingIsCurrent() throws Exception {
        login("stol1", "stol123");
        TabletActivity tablet = start(TabletActivity.class).get();
        tablet.findViewById(R.id.component_table_status_button).performClick();
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        ObjectNode walkIn = find("reservations", "user", "stol1");
        assertEquals("CONFIRMED", walkIn.path("status").asText());
        assertEquals("1", walkIn.path("tableNumber").asText());
        assertNull(ShadowDialog.getLatestDialog());

        server(data -> walkIn.put("status", "COMPLETED"));
        move("r-stol1-vecer", 3600);
        assertTrue(waitFor(() -> screen(tablet) instanceof TableStatusFragment));
    }

    @Test
    public void unlockedBookingWelcomesTheGuestAndTakesTheirOrder() throws Exception {
        move("r-stol1-vecer", 300);
        login("stol1", "stol123");
        TabletActivity tablet = start(TabletActivity.class).get();
        assertTrue(tablet.findViewById(R.id.component_table_status_qr).isShown());

        server(data -> reservation("r-stol1-vecer").put("status", "CONFIRMED"));
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        android.support.v7.app.AlertDialog welcome = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("Amra Hodžić, " + tablet.getString(R.string.welcome_to_bizarre)));
        welcome.dismiss();
        TableMenuFragment menu = (TableMenuFragment) screen(tablet);
        View root = menu.getView();
        assertTrue(waitFor(() -> texts(root).contains("Amra Hodžić")));
        assertTrue(texts(root).contains(tablet.getString(R.string.table_number_f, "1")));
        ObjectNode booking = reservation("r-stol1-vecer");
        assertTrue(texts(root).contains(TimestampUtils.convertToShortTimestamp(booking.path("reservedFrom").asLong())
                + " - " + TimestampUtils.convertToShortTimestamp(booking.path("reservedTo").asLong())));
        assertTrue(root.findViewById(R.id.fragment_tablet_menu_not_ordered).isShown());

        // the tutorial is offered once for this booking's token
        root.findViewById(R.id.fragment_tablet_menu_menu_button).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(tablet.getString(R.string.tutorial), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        tablet.onBackPressed();
        settle();
        assertTrue(inner(menu) instanceof TableMainMenuFragment);
        ShadowAlertDialog.reset();
        inner(menu).getView().findViewById(R.id.fragment_tablet_menu_menu_button).performClick();
        settle();
        CategoryBrowseFragmentV2 browse = (CategoryBrowseFragmentV2) inner(menu);
        assertTrue(waitFor(() -> browse.getView().findViewById(R.id.component_tab_category_preview) != null
                && ((AdapterView<?>) browse.getView().findViewById(R.id.component_tab_category_preview)).getChildCount() > 0));
        AdapterView<?> grid = browse.getView().findViewById(R.id.component_tab_category_preview);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        DialogFragment preview = (DialogFragment) browse.getChildFragmentManager().findFragmentByTag("ITEM_PREVIEW");
        preview.getDialog().findViewById(R.id.component_dialog_item_preview_order).performClick();
        browse.getView().findViewById(R.id.component_category_cart_button).performClick();
        settle();
        DialogFragment cart = (DialogFragment) browse.getChildFragmentManager().findFragmentByTag("TAG_CART");
        cart.getDialog().findViewById(R.id.component_cart_dialog_checkout).performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Narudzba hrane uspjesana. Ocekujte konobara", ShadowToast.getTextOfLatestToast());
        assertEquals("DYNAMIC", reservation("r-stol1-vecer").path("type").asText());
        assertTrue(waitFor(() -> inner(menu) instanceof TableMainMenuFragment
                && !inner(menu).getView().findViewById(R.id.fragment_tablet_menu_not_ordered).isShown()));

        // news: list, article, back, back
        inner(menu).getView().findViewById(R.id.fragment_tablet_menu_news_button).performClick();
        settle();
        AdapterView<?> news = inner(menu).getView().findViewById(R.id.component_news_browse_list);
        assertTrue(waitFor(() -> news.getChildCount() > 0));
        news.performItemClick(news.getChildAt(0), 0, 0);
        settle();
        assertTrue(inner(menu) instanceof NewsPreviewFragment);
        tablet.onBackPressed();
        settle();
        assertTrue(inner(menu) instanceof NewsBrowseFragment);
        tablet.onBackPressed();
        settle();
        assertTrue(inner(menu) instanceof TableMainMenuFragment);

        // details without cancel; the waiter is unavailable (meant)
        inner(menu).getView().findViewById(R.id.fragment_tablet_menu_details).performClick();
        settle();
        DialogFragment details = (DialogFragment) inner(menu).getChildFragmentManager().findFragmentByTag("FRAGMENT_MENU_RESPREVIEW");
        assertEquals(View.GONE, details.getDialog().findViewById(R.id.component_respreview_cancel_reservation).getVisibility());
        details.dismiss();
        inner(menu).getView().findViewById(R.id.fragment_tablet_menu_call_waiter_button).performClick();
        assertEquals(tablet.getString(R.string.waiter_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the server has no current booking any more (423)
        server(data -> reservation("r-stol1-vecer").put("status", "CANCELED"));
        assertTrue(waitFor(() -> screen(tablet) instanceof TableStatusFragment));
    }

    @Test
    public void kioskSwallowsBackAndVolumeAndSwitchesLanguageWithoutRestart() throws Exception {
        move("r-stol1-vecer", -60);
        server(data -> reservation("r-stol1-vecer").put("status", "CONFIRMED"));
        login("stol1", "stol123");
        ActivityController<TabletActivity> controller = start(TabletActivity.class);
        TabletActivity tablet = controller.get();
        assertTrue(waitFor(() -> screen(tablet) instanceof TableMenuFragment));
        tablet.onBackPressed();
        settle();
        assertFalse(tablet.isFinishing());
        assertTrue(screen(tablet) instanceof TableMenuFragment);
        AudioManager audio = (AudioManager) tablet.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            assertTrue(tablet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TableMenuFragment menu = (TableMenuFragment) screen(tablet);
        inner(menu).getView().findViewById(R.id.fragment_tablet_menu_menu_button).performClick();
        settle();
        inner(menu).getView().findViewById(R.id.component_category_language_button).performClick();
        Intent next = shadowOf(tablet).getNextStartedActivity();
        assertEquals(TabletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tablet.isFinishing());
        controller.pause().stop();
        assertNull(shadowOf((AlarmManager) tablet.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        TabletActivity english = start(TabletActivity.class, next).get();
        assertTrue(waitFor(() -> screen(english) instanceof TableMenuFragment));
        assertTrue(waitFor(() -> texts(screen(english).getView()).contains("Table 1")));
    }

    @Test
    public void crashSchedulesRelaunchAndHandsOnToThePreviousHandler() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        login("stol1", "stol123");
        start(TabletActivity.class);
        TabletActivity tablet = start(TabletActivity.class).get();

        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, handed.size());
        assertSame(crash, handed.get(0));
        AlarmManager alarms = (AlarmManager) tablet.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        Intent relaunch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TabletActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    private static String title(TabletActivity tablet) {
        return texts(tablet.findViewById(R.id.component_table_status_title)).toString().replaceAll("^\\[|]$", "");
    }

    private static Fragment screen(TabletActivity tablet) {
        return tablet.getSupportFragmentManager().findFragmentById(R.id.activity_tablet_fragment_container);
    }

    private static Fragment inner(TableMenuFragment menu) {
        return menu.getChildFragmentManager().findFragmentById(R.id.fragment_active_table_container);
    }

    /** Changes the server's data as its own requests do, under its lock. */
    private static void server(Consumer<ObjectNode> change) {
        synchronized (StubServer.class) {
            change.accept(data());
        }
    }

    /** Moves a booking to start this many seconds from now (two hours long); returns its start. */
    private static long move(String id, long startsIn) {
        long from = System.currentTimeMillis() / 1000 + startsIn;
        server(data -> reservation(id).put("reservedFrom", from).put("reservedTo", from + 7200));
        return from;
    }

    private static ObjectNode reservation(String id) {
        return find("reservations", "id", id);
    }

    private static JsonNode battery() {
        return find("batteries", "tableNumber", "1");
    }

    private static ObjectNode find(String list, String field, String value) {
        synchronized (StubServer.class) {
            for (JsonNode node : data().withArray(list)) {
                if (node.path(field).asText().equals(value)) {
                    return (ObjectNode) node;
                }
            }
            return null;
        }
    }

    private static ObjectNode data() {
        try {
            Field data = StubServer.class.getDeclaredField("data");
            data.setAccessible(true);
            return (ObjectNode) data.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
