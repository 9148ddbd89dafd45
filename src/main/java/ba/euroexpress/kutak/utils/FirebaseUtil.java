package ba.euroexpress.kutak.utils;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseUtil {

    /**
     * Subscribes this device to the news topic; its messages arrive from "/topics/news".
     */
    public static void subscribeToNews() {
        // Returns before the subscription completes; its result is not checked.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }
}
