package ba.euroexpress.kutak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.euroexpress.kutak.client.model.server.TokenResponse;
import ba.euroexpress.kutak.client.model.server.UsernamePasswordCredentials;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.fragments.TableMenuFragment;
import ba.euroexpress.kutak.fragments.TableStatusFragment;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.CredentialManager;
import ba.euroexpress.kutak.utils.LocaleManager;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run the app's screens against the booking-server stand-in: the server
 * gets one loopback port for the whole JVM (ServiceFactory reads kutak.endpoint once) and is
 * started afresh from its seed before each test; the app starts logged out, in Bosnian.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    @Before
    public void startServer() throws IOException {
        // Only the first test in the JVM picks a port. Later tests reuse it, because
        // ServiceFactory reads kutak.endpoint only once. The probe socket is closed before the
        // server binds the port it found.
        if (System.getProperty("kutak.endpoint") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("kutak.endpoint", "http://127.0.0.1:" + socket.getLocalPort());
            }
        }
        StubServer.start(Integer.parseInt(System.getProperty("kutak.endpoint").replaceAll(".*:", "")));
        CredentialManager.getCredentialManager().logout();
        LocaleManager.getInstance().setLocale("hr");
        // Reloaded after the logout and the locale change, so the services made afterwards carry
        // no token from an earlier test.
        ServiceFactory.reload();
    }

    /**
     * Ends the table screens' static poll timers: a tablet screen is never stopped in a test (its
     * stop ends the process), so its timer would poll on into the next test. Stops the server too,
     * freeing its port for a test in another sandbox (another graphics mode loads its own copy).
     */
    @After
    public void stopPolling() throws Exception {
        // The server stops first. Any poll that fires before the timers are cancelled then finds
        // no server, not stale data.
        StubServer.stop();
        stopTimers();
    }

    /** Cancels the table screens' static poll timers. */
    protected static void stopTimers() throws Exception {
        // Both fields are static, so a timer left by one test would keep polling in the next.
        for (Class<?> type : new Class<?>[]{TableStatusFragment.class, TableMenuFragment.class}) {
            Field timer = type.getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(null) != null) {
                ((Timer) timer.get(null)).cancel();
            }
            // Cleared after cancelling: a cancelled java.util.Timer throws on any later schedule,
            // so it must not stay in the field.
            timer.set(null, null);
        }
    }

    /** Logs in through the app's own service, as LoginFragment does, and keeps the login. */
    protected static void login(String username, String password) throws Exception {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        AtomicReference<String> token = new AtomicReference<>();
        // token.get() is read as soon as login returns, with no looper run in between. A login
        // that answers later, or fails, leaves the token null.
        ServiceFactory.create().login(credentials, new AsyncServiceCallbackAdapter<TokenResponse>() {
            @Override
            public void onResolve(TokenResponse response) {
                token.set(response.getToken());
            }
        });
        CredentialManager.getCredentialManager().login(token.get());
        // Backed up with the application as well as kept in memory, so a screen started afterwards
        // starts logged in.
        CredentialManager.getCredentialManager().backup(RuntimeEnvironment.getApplication());
        ServiceFactory.reload();
    }

    /**
     * Starts an activity as the system would; the server holds its answers until the window is
     * shown (the app drops earlier ones), then the main looper runs until they have arrived.
     */
    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return start(type, intent, null);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, Bundle state) {
        // Set before setup, so the server holds answers that come before the window is shown.
        System.setProperty("kutak.hold", "true");
        try {
            ActivityController<T> build = Robolectric.buildActivity(type, intent);
            ActivityController<T> controller = state == null ? build.setup() : build.setup(state);
            // Cleared before settle so the held answers are released while the looper runs. The
            // finally clause clears it again if setup throws.
            System.clearProperty("kutak.hold");
            settle();
            return controller;
        } finally {
            System.clearProperty("kutak.hold");
        }
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The activity as the system brings it back after a rotation or the end of its process: a new
     * one of the same intent, from the saved state parcelled as the system keeps it. The old one is
     * paused and saves; its stop is left out (a tablet screen's stop would end the process).
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> restore(ActivityController<T> old) {
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state);
        // Round-tripping the state through a Parcel fails here on anything the system could not
        // keep. The activity's class loader lets the app's own parcelable classes load on the way
        // back.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewound so the read starts at the bundle just written.
        parcel.setDataPosition(0);
        Bundle kept = parcel.readBundle(old.get().getClassLoader());
        parcel.recycle();
        return start((Class<T>) old.get().getClass(), old.getIntent(), kept);
    }

    /** Runs the main looper until the condition holds (or 20 s pass); returns the condition. */
    protected static boolean waitFor(BooleanSupplier condition) {
        // 400 rounds of 50 ms give the 20 s limit. The condition is checked before each round and
        // once more at the end.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper for about half a second, long enough for the server's answers. */
    protected static void settle() {
        // 10 × 50 ms = 500 ms.
        for (int i = 0; i < 10; i++) {
            idle(50);
        }
    }

    private static void idle(long millis) {
        try {
            // The real sleep gives the server's threads time to answer. idleFor then moves the
            // paused main looper's clock by the same amount, so delayed posts and timers are due.
            // An interrupt is restored, not swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One of the server stand-in's lists (e.g. "tickets"), read and changed in process. */
    protected static ArrayNode serverList(String name) {
        try {
            Field data = StubServer.class.getDeclaredField("data");
            data.setAccessible(true);
            // This is the server's live node, so changes made here are what it serves next.
            // withArray adds an empty list under a name it does not have.
            return ((ObjectNode) data.get(null)).withArray(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews (buttons too) under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree. Empty texts are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
