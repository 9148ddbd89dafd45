package ba.euroepxress.bizarre.api.model.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Epoch seconds to date and time in the device's time zone, e.g. "24.12.2026 18:30".
     */
    public static String convertTimestamp(long seconds) {
        // Seconds times 1000 as a long; a new formatter per call, since SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(new Date(seconds * 1000));
    }
}
