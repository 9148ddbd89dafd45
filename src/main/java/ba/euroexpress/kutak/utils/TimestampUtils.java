package ba.euroexpress.kutak.utils;

import ba.euroepxress.bizarre.api.model.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts for the epoch-second timestamps of the models.
 */
public class TimestampUtils {

    /**
     * Date and time, e.g. "24.12.2026 18:30"; the same text as TimeUtils gives.
     */
    public static String convertTimestamp(long seconds) {
        return TimeUtils.convertTimestamp(seconds);
    }

    /**
     * Day, month and time, e.g. "24.12. 18:30".
     */
    public static String convertToShortTimestamp(long seconds) {
        // Seconds times 1000 give the milliseconds Date expects. The text is in the device's
        // default time zone.
        return new SimpleDateFormat("dd.MM. HH:mm", Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    /**
     * Time left until the instant (in milliseconds), e.g. "02:05:09" or "3d 02:05:09"; a past
     * instant gives "00:00:00".
     */
    public static String getRemainingTimestamp(long instantMillis) {
        // Clamping before dividing makes a past instant count as 0 seconds left.
        long left = Math.max(0, instantMillis - System.currentTimeMillis()) / 1000;

        long days = left / 86400;
        // Example: 93909 seconds left is 1 day and 7509 seconds, so "1d 02:05:09". Hours stay
        // below 24.
        String time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", (left % 86400) / 3600, (left % 3600) / 60, left % 60);

        return days > 0 ? String.format(Locale.ENGLISH, "%dd %s", days, time) : time;
    }
}
