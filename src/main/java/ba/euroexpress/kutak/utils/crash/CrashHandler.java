package ba.euroexpress.kutak.utils.crash;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On an uncaught exception: logs it, schedules the activity to be started again, and hands the
 * exception on to the handler that was set before (which on a device ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final long RELAUNCH_DELAY_MS = 1000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Context context;

    private final Class<? extends Activity> activityClass;

    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Activity activity, Thread.UncaughtExceptionHandler previous) {
        // Keeps the application context, not the activity, so a destroyed activity is not held by
        // the handler.
        this.context = activity.getApplicationContext();
        this.activityClass = activity.getClass();
        this.previous = previous;
    }

    /**
     * Attaching again (e.g. from a recreated activity) replaces the earlier crash handler rather
     * than chaining a second one.
     */
    public static void attachCrashListener(Activity activity) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) {
            // Unwraps an earlier CrashHandler so the chain holds only one, and a crash schedules
            // one relaunch.
            previous = ((CrashHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(activity, previous));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // With the throwable last and no placeholder left for it, SLF4J logs its stack trace.
        logger.error("Uncaught exception in thread {}, relaunching {}", thread.getName(),
                activityClass.getSimpleName(), throwable);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            Intent relaunch = new Intent(context, activityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // RTC does not wake a sleeping device. The one-shot alarm fires a second after the
            // crash.
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + RELAUNCH_DELAY_MS,
                    PendingIntent.getActivity(context, 0, relaunch, PendingIntent.FLAG_ONE_SHOT));
        }

        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            thread.getThreadGroup().uncaughtException(thread, throwable);
        }
    }
}
