/*
 * Robolectric tests drive the guest-facing screens against the seeded stub server: the welcome
 * screen's offer slider, news cards and map, the news list and article preview, the navigation bar
 * and tutorial, waiter redirection, push messages, and recovery when the server is down. Each test
 * starts activities through the base class and lets the main looper run with settle or waitFor. It
 * then checks views, the fragment in the screen's container, started intents, toasts,
 * notifications and logged analytics events. The private helpers at the end find the shown
 * fragment, read a TextView, and search the view tree depth-first for a view of a given type, such
 * as the tutorial showcase.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ba.euroexpress.kutak.activities.MenuBrowseActivity;
import ba.euroexpress.kutak.activities.NewsActivity;
import ba.euroexpress.kutak.activities.ReservationActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.client.model.news.NewsArticle;
import ba.euroexpress.kutak.firebase.AsyncMessagingService;
import ba.euroexpress.kutak.fragments.NewsBrowseFragment;
import ba.euroexpress.kutak.fragments.NewsPreviewFragment;
import ba.euroexpress.kutak.fragments.TicketBrowseFragment;
import ba.euroexpress.kutak.fragments.WelcomeFragment;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.TimestampUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** Welcome screen, news, navigation bar, tutorial and push messages against the seeded server. */
public class GuestScreensTest extends ServerTestCase {

    /**
     * Article titles in the order the news must appear, newest first; the welcome screen shows the
     * first three as cards and the full news list shows all four.
     */
    private static final List<String> NEWEST_FIRST = Arrays.asList("Novogodišnja noć", "Hrana za ponijeti",
            "Sevdah večer u petak", "Otvorena zimska bašta");

    /**
     * Welcome screen content, then the stack welcome, list and preview that back presses walk
     * down, then the offers container opening the menu.
     */
    @Test
    public void welcomeShowsCurrentOffersNewestNewsAndMapAndOpensArticlesAndMenu() {
        WelcomeActivity activity = start(WelcomeActivity.class).get();
        View offers = activity.findViewById(R.id.component_welcome_bizzare_today_container);
        Set<String> slides = new HashSet<>();
        // The slider shows one offer at a time, so its visible texts are sampled twelve times, one
        // second of looper time apart, collecting every slide shown in about twelve seconds.
        for (int i = 0; i < 12; i++) {
            slides.addAll(texts(offers));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(slides.toString(), slides.containsAll(Arrays.asList("Porodični ručak", "Kafa i baklava")));
        // The seeded "Ljetni meni" offer must never appear among the slides seen, while both
        // current offers must.
        assertFalse(slides.contains("Ljetni meni"));
        ViewGroup news = activity.findViewById(R.id.component_welcome_bizzare_news);
        // Exactly three cards, in NEWEST_FIRST order, so the oldest article, "Otvorena zimska
        // bašta", is left off the welcome screen.
        assertEquals(3, news.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(NEWEST_FIRST.get(i), texts(news.getChildAt(i)).get(0));
        }
        assertTrue(texts(activity.findViewById(R.id.component_welcome_bizzare_map)).get(0).contains("Kutak lounge bar"));

        // Tapping a card replaces the welcome fragment with the preview; the timestamp is compared
        // with TimestampUtils' own formatting of 1796904000 seconds rather than a fixed string.
        news.getChildAt(0).performClick();
        settle();
        assertTrue(shown(activity) instanceof NewsPreviewFragment);
        assertEquals("Novogodišnja noć", text(activity, R.id.component_news_preview_title));
        assertEquals(TimestampUtils.convertTimestamp(1796904000L), text(activity, R.id.component_news_preview_timestamp));
        assertTrue(text(activity, R.id.component_news_preview_text).startsWith("Doček Nove godine"));
        assertNotNull(((ImageView) activity.findViewById(R.id.component_news_preview_banner)).getDrawable());
        // The newest logged event must be a SELECT_CONTENT carrying the opened article's title as
        // ITEM_NAME.
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        FirebaseAnalytics.LoggedEvent event = events.get(events.size() - 1);
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, event.name);
        assertEquals("Novogodišnja noć", event.params.getString(FirebaseAnalytics.Param.ITEM_NAME));
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof WelcomeFragment);

        // The slider's progress bar is kept before leaving the welcome fragment, so its value can
        // be compared once the news list is shown.
        ProgressBar slide = activity.findViewById(R.id.component_slider_progress);
        activity.findViewById(R.id.component_welcome_bizzare_old_news).performClick();
        settle();
        assertNewestFirst(activity);
        // the welcome screen's offer slider stops with it
        int progress = slide.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(progress, slide.getProgress());
        ListView list = activity.findViewById(R.id.component_news_browse_list);
        // Position 1 opens the second-newest article; back returns to the list and a second back
        // to the welcome fragment, so list and preview are stacked on top of it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        assertEquals("Hrana za ponijeti", text(activity, R.id.component_news_preview_title));
        activity.onBackPressed();
        settle();
        assertNewestFirst(activity);
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof WelcomeFragment);

        // The offers container starts MenuBrowseActivity; the captured intent is then used to
        // create that activity and check it stays open.
        activity.findViewById(R.id.component_welcome_bizzare_today_container).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuBrowseActivity.class.getName(), menu.getComponent().getClassName());
        assertFalse(start(MenuBrowseActivity.class, menu).get().isFinishing());
    }

    /**
     * Tutorial order and one-time display, where each navigation button leads, and the waiter
     * account's redirect to the user screen.
     */
    @Test
    public void navigationBarOpensItsScreensTutorialShowsOnceAndWaitersGoToUserScreen() throws Exception {
        WelcomeActivity activity = start(WelcomeActivity.class).get();
        // Six showcase steps in this order: each round waits for a showcase, checks its first text
        // against the step's string and presses its button to move on; after the last step none
        // remains.
        for (int step : new int[] {R.string.tut_home, R.string.tut_news, R.string.tut_reserve, R.string.tut_menu,
                R.string.tut_user, R.string.tut_qr_button}) {
            assertTrue(waitFor(() -> showcase(activity) != null));
            assertEquals(activity.getString(step), texts(showcase(activity)).get(0));
            find(showcase(activity), Button.class).performClick();
        }
        settle();
        assertNull(showcase(activity));

        // Each row pairs a navigation button id with the activity class it must start.
        Object[][] buttons = {{R.id.navigation_button_home, WelcomeActivity.class},
                {R.id.navigation_button_specialoffers, NewsActivity.class},
                {R.id.navigation_button_menu, MenuBrowseActivity.class},
                {R.id.navigation_button_startreserve, ReservationActivity.class},
                {R.id.navigation_button_settings, UserActivity.class}};
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            // Only the menu button marks its intent with "takeout" true; every other button's
            // intent must lack it or have it false.
            assertEquals(button[1] == MenuBrowseActivity.class, intent.getBooleanExtra("takeout", false));
            // Every target is really created from its intent; a second WelcomeActivity must show
            // no showcase, which proves the tutorial appears only once.
            Activity opened = start(((Class<?>) button[1]).asSubclass(Activity.class), intent).get();
            assertFalse(opened.isFinishing());
            if (opened instanceof WelcomeActivity) {
                assertNull(showcase(opened));
            }
        }

        // For the waiter, the welcome screen hides its navigation bar and at once starts
        // UserActivity; that screen hides its own bar and starts nothing, so the redirect does not
        // repeat.
        login("konobar", "konobar123");
        WelcomeActivity waiter = start(WelcomeActivity.class).get();
        assertEquals(View.GONE, waiter.findViewById(R.id.component_navigation_bar_welcome).getVisibility());
        Intent user = shadowOf(waiter).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        UserActivity userActivity = start(UserActivity.class, user).get();
        assertEquals(View.GONE, userActivity.findViewById(R.id.component_user_navigation_bar).getVisibility());
        assertNull(shadowOf(userActivity).getNextStartedActivity());
    }

    /**
     * On the news screen the list comes first, and back from the list finishes the activity
     * instead of leaving an empty container.
     */
    @Test
    public void newsScreenListsAllArticlesNewestFirstAndBackFromListCloses() {
        NewsActivity activity = start(NewsActivity.class).get();
        assertNewestFirst(activity);
        ListView list = activity.findViewById(R.id.component_news_browse_list);
        // Position 3 is the oldest article, "Otvorena zimska bašta".
        list.performItemClick(list.getChildAt(3), 3, 3);
        settle();
        assertEquals("Otvorena zimska bašta", text(activity, R.id.component_news_preview_title));
        activity.onBackPressed();
        settle();
        assertNewestFirst(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessagesReachServerAndOpenArticleOrTickets() throws Exception {
        // The singleton's subscribedTopics set is emptied through reflection, so the check below
        // only passes if this login subscribes to "news" again.
        Field topics = FirebaseMessaging.class.getDeclaredField("subscribedTopics");
        topics.setAccessible(true);
        ((Set<?>) topics.get(FirebaseMessaging.getInstance())).clear();
        // Login goes through the screen's own fields and button rather than the login helper, so
        // the subscription made on login is exercised.
        UserActivity login = start(UserActivity.class).get();
        ((TextView) login.findViewById(R.id.component_login_username)).setText("gost");
        ((TextView) login.findViewById(R.id.component_login_password)).setText("gost123");
        login.findViewById(R.id.component_login_login).performClick();
        assertTrue(waitFor(() -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("news")));

        // A new push token must reach the stub server and show up in its "newsSubscribers" data.
        AsyncMessagingService service = Robolectric.buildService(AsyncMessagingService.class).create().get();
        service.onNewToken("push-token-1");
        assertTrue(waitFor(() -> StubServer.data("newsSubscribers").toString().contains("push-token-1")));

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A news-topic message whose data names an article posts one notification; its content
        // intent opens WelcomeActivity, which shows that article's preview.
        service.onMessageReceived(new RemoteMessage("/topics/news", Collections.singletonMap("data", "sevdah"),
                new RemoteMessage.Notification("Novost", "Sevdah večer")));
        assertEquals(1, shadowOf(notifications).size());
        Intent article = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), article.getComponent().getClassName());
        WelcomeActivity welcome = start(WelcomeActivity.class, article).get();
        assertEquals("Sevdah večer u petak", text(welcome, R.id.component_news_preview_title));
        assertTrue(text(welcome, R.id.component_news_preview_text).startsWith("U petak od 20 sati"));

        // Notifications are cleared so the next count covers only the waiter call, whose
        // "call_waiter 4" data leads to UserActivity with the ticket list shown.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage("123456", Collections.singletonMap("data", "call_waiter 4"),
                new RemoteMessage.Notification("Konobar", "Stol 4 zove")));
        assertEquals(1, shadowOf(notifications).size());
        Intent tickets = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(UserActivity.class.getName(), tickets.getComponent().getClassName());
        assertTrue(shown(start(UserActivity.class, tickets).get()) instanceof TicketBrowseFragment);

        // A message without a notification part posts nothing: the count stays at the one from the
        // waiter call.
        service.onMessageReceived(new RemoteMessage("/topics/news", Collections.singletonMap("data", "dostava"), null));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void unknownArticleShowsErrorToastAndScreenStaysUsable() {
        // "nema-je" names no article: the server's 404 surfaces in a toast, and after a back press
        // the welcome screen still has its three news cards.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("data", "nema-je");
        WelcomeActivity activity = start(WelcomeActivity.class, intent).get();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        activity.onBackPressed();
        settle();
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.component_welcome_bizzare_news)).getChildCount());
    }

    @Test
    public void serverDownLeavesWelcomeEmptyAndPullToRefreshLoadsOnceItIsBack() throws Exception {
        // With the server stopped before the activity starts, the welcome screen loads nothing,
        // yet the activity must stay open with empty offers and news.
        StubServer.stop();
        WelcomeActivity activity = start(WelcomeActivity.class).get();
        ViewGroup offers = activity.findViewById(R.id.component_welcome_bizzare_today_container);
        ViewGroup news = activity.findViewById(R.id.component_welcome_bizzare_news);
        assertEquals(0, offers.getChildCount());
        assertEquals(0, news.getChildCount());
        assertFalse(activity.isFinishing());

        // Restarts the server on the endpoint's port: the greedy pattern drops everything up to
        // the last colon, so a value ending in ":8089" gives 8089.
        StubServer.start(Integer.parseInt(System.getProperty("kutak.endpoint").replaceAll(".*:", "")));
        View refresh = activity.findViewById(R.id.component_welcome_bizzare_refresh);
        long time = SystemClock.uptimeMillis();
        // A synthetic drag, down at y 10, moves in 40-pixel steps to y 1000, then up, pulls the
        // refresh layout far enough to start refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(((SwipeRefreshLayout) refresh).isRefreshing());
        // The spinner calls its listener when its animation ends, which Robolectric doesn't signal.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Once reloaded the screen must show three news cards and one child in the offers
        // container.
        assertTrue(waitFor(() -> news.getChildCount() == 3 && offers.getChildCount() == 1));
    }

    /**
     * Checks that the news list fragment is shown and its adapter holds exactly the four
     * NEWEST_FIRST titles in order; reading the adapter counts every article, whether or not its
     * row is laid out.
     */
    private static void assertNewestFirst(AppCompatActivity activity) {
        assertTrue(shown(activity) instanceof NewsBrowseFragment);
        ListView list = activity.findViewById(R.id.component_news_browse_list);
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(NEWEST_FIRST.get(i), ((NewsArticle) list.getAdapter().getItem(i)).getTitle());
        }
    }

    /**
     * UserActivity keeps its fragments in its own container; every other activity is read through
     * the welcome container id, giving null when that id holds no fragment.
     */
    private static Fragment shown(AppCompatActivity activity) {
        int container = activity instanceof UserActivity ? R.id.component_user_fragment_container
                : R.id.component_welcome_fragment_container;
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the content root, so it returns null whenever no tutorial step is on screen.
     */
    private static MaterialShowcaseView showcase(Activity activity) {
        return find(activity.findViewById(android.R.id.content), MaterialShowcaseView.class);
    }

    /**
     * Pre-order depth-first search: the view itself, then each child from first to last; the first
     * match wins, and a non-ViewGroup with no match gives null because the loop condition fails at
     * once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
