/*
 * Registers the app's one notification channel under CHANNEL_ID with default importance;
 * notifications on Android 8.0 and later must name a registered channel.
 */
package fm.cleao.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {

    public static final String CHANNEL_ID = "CHANEL_ID";

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26 (O), so earlier versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SD_card_channel", importance);
            channel.setDescription("SD_card_notifications");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
