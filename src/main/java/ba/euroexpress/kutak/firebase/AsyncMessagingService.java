/*
 * Connects the app to Firebase Cloud Messaging. Each new registration token is sent to the
 * server's news subscription. Each incoming message that carries a notification payload is shown
 * as a system notification, which opens an activity chosen by the message's sender.
 */
package ba.euroexpress.kutak.firebase;

import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.activities.WelcomeActivity;
import ba.euroexpress.kutak.client.service.AsyncServiceCallback;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.utils.NotificationUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncMessagingService extends FirebaseMessagingService {
    private static final String TOPIC_NEWS = "/topics/news";

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The callback only logs the outcome; a failed push is not retried here.
        ServiceFactory.createAsync().subscribeToNews(token, new AsyncServiceCallback<Void>() {
            @Override
            public void onResolve(Void result) {
                logger.info("Successfuly pushed token to server");
            }

            @Override
            public void onReject(Throwable error) {
                logger.error("Failed to push token to server: " + error.getMessage());
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Data-only messages have no notification part and are dropped without being shown.
        if (notification == null) {
            return;
        }

        logger.info("Received notification from {}", remoteMessage.getFrom());

        // Only a sender equal to /topics/news, ignoring case, opens WelcomeActivity; a null sender
        // or any other sender opens UserActivity.
        Class activityClass = remoteMessage.getFrom() == null
                ? UserActivity.class
                : (remoteMessage.getFrom().equalsIgnoreCase(TOPIC_NEWS)
                ? WelcomeActivity.class
                : UserActivity.class);



        // The value under the data key is passed as it is, which is null when the message has no
        // such key.
        NotificationUtils.showNotification(
                getApplicationContext(),
                notification.getTitle(),
                notification.getBody(),
                activityClass,
                remoteMessage.getData().get("data")
        );
    }
}
