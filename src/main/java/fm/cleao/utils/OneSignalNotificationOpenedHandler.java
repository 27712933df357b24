/*
 * Handles a tap on a OneSignal notification by starting MainActivity, plus a view intent for the
 * payload's launch URL when one is set. The sales_dialog flag from the payload's extra data is
 * forwarded to MainActivity under the same key.
 */
package fm.cleao.utils;

import android.content.Intent;
import android.net.Uri;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import fm.cleao.CleanApp;
import fm.cleao.MainActivity;

import org.json.JSONObject;

public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    public static final String NEED_SHOW_DIALOG_FROM_ONE_SIGNAL = "sales_dialog";

    @Override
    public void notificationOpened(OSNotificationOpenResult openResult) {
        JSONObject data = openResult.notification.payload.additionalData;
        String launchURL = openResult.notification.payload.launchURL;

        // Slot 0 is always MainActivity and slot 1, when present, is the URL; startActivities puts
        // the last intent in front, so going back from the URL returns to MainActivity.
        Intent[] intents;
        if (!Strings.isEmpty(launchURL)) {
            intents = new Intent[2];
            intents[1] = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));
        } else {
            intents = new Intent[1];
        }
        Intent intent = new Intent(CleanApp.context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            // A missing key gives false; with no extra data at all, the extra is not set.
            boolean showSalesDialog = data.optBoolean(NEED_SHOW_DIALOG_FROM_ONE_SIGNAL, false);
            intent.putExtra(NEED_SHOW_DIALOG_FROM_ONE_SIGNAL, showSalesDialog);
        }
        intents[0] = intent;
        CleanApp.context.startActivities(intents);
    }
}
