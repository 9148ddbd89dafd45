package ba.euroexpress.kutak.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Holds the app's language: "hr" (the default, the app's own texts) or "en".
 */
public class LocaleManager {

    private static final LocaleManager instance = new LocaleManager();

    /**
     * Volatile because the HTTP interceptor reads it on network threads.
     */
    private volatile String locale = "hr";

    public static LocaleManager getInstance() {
        return instance;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Takes effect for activities created afterwards (see wrap) and for the next server requests.
     */
    public void setLocale(String locale) {
        // Activities already created keep the old language until they are recreated.
        this.locale = locale;
    }

    /**
     * Returns a context whose resources are in the current language; for attachBaseContext.
     */
    public Context wrap(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // A language only, with no country part.
        configuration.setLocale(new Locale(locale));
        // Returns a new context; base keeps its configuration.
        return base.createConfigurationContext(configuration);
    }
}
