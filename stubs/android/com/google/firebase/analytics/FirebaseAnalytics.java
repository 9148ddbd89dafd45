// Stand-in for Firebase Analytics' FirebaseAnalytics, which is not available here: logs named
// events with their parameters, keeping the most recent ones.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Records logged events (name and a copy of the parameters), keeping the last
 * {@link #KEPT_EVENTS}, and writes each to the log.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final int KEPT_EVENTS = 100;

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * One instance for the whole process, whatever context asks.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Events are kept in memory and written to the log only; Firebase Analytics uploads them.
     */
    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
        if (loggedEvents.size() > KEPT_EVENTS) {
            loggedEvents.remove(0);
        }
        Log.i(TAG, name + " " + params);
    }

    /**
     * The kept events, oldest first.
     */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /**
     * A logged event: its name and parameters.
     */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /**
     * Event parameter names.
     */
    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    /**
     * Event names.
     */
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
    }
}
