package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ba.euroexpress.kutak.activities.TabletActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.firebase.AsyncMessagingService;
import ba.euroexpress.kutak.fragments.TableMenuFragment;
import ba.euroexpress.kutak.fragments.TicketBrowseFragment;
import ba.euroexpress.kutak.fragments.WelcomeFragment;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WaiterTicketsTest extends ServerTestCase {


    /**
     * Uses the blocking service, whose callback runs before the call returns (as ServiceTest
     * checks), so the ticket is already on the server when this returns; the answer itself is
     * ignored.
     */
    private static void callWaiter(String table) throws Exception {
        ServiceFactory.create().callWaiter(table, new AsyncServiceCallbackAdapter<Void>() {
            @Override
            public void onResolve(Void response) {
            }
        });
    }

    /**
     * Reads titles from the rows the ListView has laid out as children, not from its adapter, so
     * only rows on screen count; the tall screen qualifier on the first test keeps every row on
     * screen.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.component_ticket_view_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The h1000dp qualifier gives a screen tall enough for all five rows to be laid out. Native
     * graphics mode renders real pixels, so the icon colours and the pull-to-refresh drawing can
     * be checked.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waiterResolvesNewTicketAndListReloads() throws Exception {
        login("stol1", "stol123");
        // Server timestamps are in seconds.
        long now = System.currentTimeMillis() / 1000;
        for (String table : new String[]{"1", "2", "3", "4"}) {
            callWaiter(table);
        }
        // Gives table n's ticket the time now - 1000 + 100n, so table 1 is 900 seconds old and
        // table 4 is 600; table 2's ticket, at now - 800, is the one whose short timestamp is
        // checked below. The first record, table 1's, is then marked resolved.
        for (JsonNode ticket : serverList("tickets")) {
            ((ObjectNode) ticket).put("timestamp", now - 1000 + 100 * ticket.path("tableNumber").asInt());
        }
        ((ObjectNode) serverList("tickets").get(0)).put("status", "RESOLVED");

        login("konobar", "konobar123");
        UserActivity activity = start(UserActivity.class).get();
        // settle lets the list load and lay out before its rows are read.
        activity.findViewById(R.id.component_user_details_tickets).performClick();
        settle();
        ListView list = activity.findViewById(R.id.component_ticket_browse_listview);
        assertEquals("Pozivi konobara", ((Toolbar) activity.findViewById(R.id.component_user_fragment_toolbar)).getTitle());
        // Open calls come first, oldest first (tables 2, 3, 4), and the resolved table 1 call
        // comes last even though it is the oldest.
        assertEquals(Arrays.asList("Stol 2 treba konobara", "Stol 3 treba konobara", "Stol 4 treba konobara", "Stol 1 treba konobara"), titles(list));
        // A row shows its title, its short timestamp and the ticket id after a hash; server record
        // 1 is table 2's ticket, created second.
        assertEquals(Arrays.asList("Stol 2 treba konobara", TimestampUtils.convertToShortTimestamp(now - 800), "#" + serverList("tickets").get(1).path("id").asText()),
                texts(list.getChildAt(0)));

        // a NEW ticket: its dialog's button resolves it on the server, the list reloads
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.component_dialog_mark_as_solved).performClick();
        // waitFor polls until the reload lands: table 3's call has moved behind the open ones and
        // sits after table 1's among the resolved calls.
        assertTrue(waitFor(() -> titles(list).equals(Arrays.asList("Stol 2 treba konobara", "Stol 4 treba konobara", "Stol 1 treba konobara", "Stol 3 treba konobara"))));
        // List position 1 was table 3's call, which is server record 2.
        assertEquals("RESOLVED", serverList("tickets").get(2).path("status").asText());
        assertFalse(dialog.isShowing());
        // Rows 0 and 1 are the two open calls. The resolved rows have a disabled title and
        // timestamp and a differently coloured icon, sampled at its horizontal middle a quarter of
        // the way down.
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            boolean open = i < 2;
            assertEquals(open, row.findViewById(R.id.component_ticket_view_title).isEnabled());
            assertEquals(open, row.findViewById(R.id.component_ticket_view_timestamp).isEnabled());
            Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.component_ticket_view_icon)).getDrawable()).getBitmap();
            assertEquals(open ? 0xFF1E88E5 : 0xFF00897B, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 4));
        }

        // a resolved ticket: nothing happens
        ShadowAlertDialog.reset();
        // The dialog record was reset just before, so the null below cannot come from the earlier
        // dialog.
        list.performItemClick(list.getChildAt(2), 2, 2);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // pull to refresh brings a new call
        callWaiter("5");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.component_ticket_browse_refresh);
        long time = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The drag starts 10 px from the top at mid-width and moves down in 20 px steps to 1200
        // px, each event timed at y milliseconds, then lifts at 1300 ms; this long drag and
        // release is what starts the refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // the spinner's animation, which ends in the refresh, runs as frames are drawn
        View decor = activity.getWindow().getDecorView();
        // Frames are drawn into an offscreen bitmap the size of the decor view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> {
            // View.getDrawingTime reads this attach-info field, and the spinner's view animation
            // advances by it, so it is set to the current uptime before each frame is drawn.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            // Table 5's call was not backdated, so it shows up as the newest open call.
            return titles(list).equals(Arrays.asList("Stol 2 treba konobara", "Stol 4 treba konobara", "Stol 5 treba konobara", "Stol 1 treba konobara", "Stol 3 treba konobara"));
        }));
    }

    /**
     * Both calls from table 1 must leave exactly one NEW ticket on the server, assigned to the
     * waiter, and each round must show the same already-called dialog title.
     */
    @Test
    public void tableCallsItsWaiterAndSecondCallReadsAsAlreadyCalled() throws Exception {
        login("stol1", "stol123");
        TabletActivity activity = start(TabletActivity.class).get();
        activity.findViewById(R.id.component_table_status_button).performClick();
        // The menu fragment appears after the click rather than within it, hence the wait.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_tablet_fragment_container) instanceof TableMenuFragment));
        TableMenuFragment menu = (TableMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_tablet_fragment_container);

        for (int call = 1; call <= 2; call++) {
            // Resetting each round makes the wait below see only this round's dialog.
            ShadowAlertDialog.reset();
            menu.requestWaiter("1");
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals("Konobar je već pozvan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // There is still one record after the second round: a repeat call for the same table
            // adds no ticket.
            assertEquals(1, serverList("tickets").size());
            assertEquals("NEW", serverList("tickets").get(0).path("status").asText());
            assertEquals("1", serverList("tickets").get(0).path("tableNumber").asText());
            assertEquals("u-konobar", serverList("tickets").get(0).path("waiterId").asText());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_active_table_container).getVisibility());
        }
        // Neither round showed a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * One call-waiter push arrives on each of two topics; either way, the notification's tap
     * target ends on the user screen with the waiter call list.
     */
    @Test
    public void callWaiterNotificationOpensTickets() throws Exception {
        login("konobar", "konobar123");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AsyncMessagingService messaging = Robolectric.setupService(AsyncMessagingService.class);
        for (String from : new String[]{"/topics/news", "/topics/waiters"}) {
            // Clearing first makes get(0) below this round's notification.
            manager.cancelAll();
            messaging.onMessageReceived(new RemoteMessage(from, Collections.singletonMap("data", "call_waiter:1"),
                    new RemoteMessage.Notification("Stol 1", "Stol 1 treba konobara")));
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (from.equals("/topics/news")) {
                WelcomeActivity welcome = start(WelcomeActivity.class, intent).get();
                // the welcome screen waits underneath for the way back
                assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.component_welcome_fragment_container) instanceof WelcomeFragment);
                // Drains the activities the welcome screen started until one carries the data
                // extra, then continues with that intent.
                Intent started;
                do {
                    started = shadowOf(welcome).getNextStartedActivity();
                } while (started.getStringExtra("data") == null);
                intent = started;
            }
            // Both topics end up targeting the user screen.
            assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
            UserActivity activity = start(UserActivity.class, intent).get();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.component_user_fragment_container) instanceof TicketBrowseFragment);
            assertEquals("Pozivi konobara", ((Toolbar) activity.findViewById(R.id.component_user_fragment_toolbar)).getTitle());
        }
    }
}
