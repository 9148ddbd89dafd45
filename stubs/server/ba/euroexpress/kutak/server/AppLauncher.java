package ba.euroexpress.kutak.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.CredentialManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app on this machine, where Robolectric is the Android host (not a test: surefire
 * skips it by its name). Starts the booking-server stand-in on a free loopback port, points the
 * app at it (kutak.endpoint, set before ServiceFactory is loaded), starts the activity named by the
 * first argument (default WelcomeActivity, package ba.euroexpress.kutak.activities) with the
 * further "key=value" arguments as intent extras (true/false as booleans, else strings), lets the
 * main looper run until the server's answers arrive, saves target/screenshot-<activity>.png and
 * prints the texts on screen.
 * Options: -Dkutak.login=user:password (logged in first), -Dkutak.wait=seconds (default 5),
 * -Dkutak.qualifiers=... (Robolectric device qualifiers, e.g. w1280dp-h800dp-land).
 */
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        int port = StubServer.start(0);
        String endpoint = "http://127.0.0.1:" + port;
        System.setProperty("kutak.endpoint", endpoint);
        System.setProperty("kutak.launch", String.join("\n", args));
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        String login = System.getProperty("kutak.login");
        if (login != null) {
            System.setProperty("kutak.token", login(endpoint, login.split(":", 2)));
        }
        // the app drops answers that arrive before its window is shown; the server waits till then
        System.setProperty("kutak.hold", "true");
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String login(String endpoint, String[] credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/auth/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        ObjectMapper json = new ObjectMapper();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.createObjectNode().put("username", credentials[0]).put("password", credentials[1])
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        return json.readTree(connection.getInputStream()).path("token").asText();
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Screen {

        @Test
        public void show() throws Exception {
            String[] args = System.getProperty("kutak.launch", "").split("\n");
            String name = args[0].isEmpty() ? "WelcomeActivity" : args[0];
            Class<? extends Activity> type = Class.forName(name.contains(".") ? name
                    : "ba.euroexpress.kutak.activities." + name).asSubclass(Activity.class);
            if (System.getProperty("kutak.qualifiers") != null) {
                RuntimeEnvironment.setQualifiers(System.getProperty("kutak.qualifiers"));
            }
            if (System.getProperty("kutak.token") != null) {
                CredentialManager.getCredentialManager().login(System.getProperty("kutak.token"));
                CredentialManager.getCredentialManager().backup(RuntimeEnvironment.getApplication());
                ServiceFactory.reload();
            }

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            for (int i = 1; i < args.length; i++) {
                String[] extra = args[i].split("=", 2);
                if (extra[1].equals("true") || extra[1].equals("false")) {
                    intent.putExtra(extra[0], Boolean.parseBoolean(extra[1]));
                } else {
                    intent.putExtra(extra[0], extra[1]);
                }
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.clearProperty("kutak.hold");

            // the answers come on other threads and are posted to the main looper
            for (long step = 0; step < Long.getLong("kutak.wait", 5) * 10; step++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target", "screenshot-" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());

            System.out.println("Texts on screen:");
            printTexts(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
