// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not available here:
// the base of a service that is handed push messages and refreshed push tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base service for push messages. Subclasses override the two callbacks; a test (or a message
 * source) calls them directly with a {@link RemoteMessage} or a token.
 */
public class FirebaseMessagingService extends Service {

    /**
     * A push message arrived.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * The push token of this install was created or refreshed.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
