/*
 * Posts one notification per call. On Android O and later it first registers the channel, and it
 * builds a tap intent that carries the given data to the given activity.
 */
package ba.euroexpress.kutak.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ba.euroexpress.kutak.R;

public class NotificationUtils {

    /**
     * The same id names the channel and is given to the builder, so every notification lands in
     * this channel.
     */
    private static final String CHANNEL_ID = "kutak_messages";

    /**
     * Shows a notification whose tap opens activityClass with data in its "data" extra.
     */
    public static void showNotification(Context context, String title, String body, Class<?> activityClass, String data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, nothing is shown.
        if (manager == null) {
            return;
        }

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = new Intent(context, activityClass);
        open.putExtra("data", data);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP brings a running
        // instance forward and removes the activities above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each notification gets its own id and request code, so one tap does not open another's data.
        int id = (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with this data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_baseline_fiber_new_24px)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        manager.notify(id, builder.build());
    }
}
