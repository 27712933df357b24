/*
 * Checks which SD cards can be written to, as queued background work, and records each one that
 * fails the write test as read-only in the shared StorageManager singleton. Callers queue work
 * through enqueueWork. A work intent may ask for the job to run in the foreground, in which case
 * an ongoing notification is shown while the scan runs. onCreate first turns Firebase Analytics
 * collection on or off from the stored opt-out preference. Below Lollipop the scan is skipped.
 */
package fm.cleao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

public class SDCardService extends JobIntentService {

    /**
     * Boolean extra on the work intent; when true the scan runs as a foreground service with a
     * notification.
     */
    public static final String KEY_FOREGROUND = "KEY_FOREGROUND";
    /**
     * JobIntentService needs the same job ID for every piece of work queued for this class.
     */
    static final int JOB_ID = 100;
    private FirebaseAnalytics mFirebaseAnalytics;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SDCardService.class, JOB_ID, work);
    }

    private void showNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(
                "com.marothiatechs.customnotification.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification opens MainActivity in a fresh task, because of the NEW_TASK and
        // CLEAR_TASK flags set above.
        final PendingIntent action = PendingIntent
                .getActivity(this, 0, notificationIntent, 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);


        // From Oreo on, a notification must belong to a channel, so the channel is created before
        // the builder refers to its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, "CHANEL_ID")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(action).setOngoing(true);
            // Both branches post under ID 101, so stopForeground in onHandleWork removes the same
            // notification either way.
            startForeground(101, builder.build());

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(action).setOngoing(true);
            startForeground(101, builder.build());
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        boolean optOut = Prefs.isOptOut(this);
        // Any exception from the analytics toggle is swallowed, so service creation never fails
        // because of it.
        try {
            if (optOut) {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            } else {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);


            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Stays false when the extra is absent, so work queued without it runs without a
        // notification.
        boolean isForeground = false;
        if (intent != null) {
            isForeground = intent.getBooleanExtra(KEY_FOREGROUND, false);
        }
        if (isForeground) {
            showNotification();
        }

        Tools.log("Starting SDCardService...");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // The card list is read before clearSDcards runs, and the loop then marks read-only cards
        // from this list.
        ArrayList<String> sdCards = StorageManager.getInstance().getSDCardsFromContextCompat(this);
        StorageManager.getInstance().clearSDcards();

        // One exception ends the whole loop, so cards after the failing one are not checked in
        // that run.
        try {
            // Mark every SD card that cannot be written to as read only
            for (String sdCard : sdCards) {
                if (!StorageManager.getInstance().isWritable(this, sdCard)) {
                    Tools.log("SDCardService: Read only SD Card: " + sdCard);
                    StorageManager.getInstance().setReadOnlySDCard(sdCard);
                } else {
                    Tools.log("SDCardService: Writable SD Card: " + sdCard);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Tools.log("Finished SDCardService.");
        if (isForeground) {
            // Passing true also removes the notification shown by showNotification.
            stopForeground(true);
        }
    }

}
