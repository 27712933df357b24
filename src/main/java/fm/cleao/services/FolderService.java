/*
 * Creates one named subfolder inside a destination folder taken from an intent, and reports the
 * outcome as notifications. onHandleIntent resets the cancel flag and calls createFolder, which
 * waits a fixed delay, posts an update, lists the folder's children and, if the name is free and
 * no cancel has arrived, calls mkdir. Each outcome is posted on the default EventBus as one of
 * this class's event types. The service is registered between onCreate and onDestroy and handles
 * them itself: an ongoing indeterminate notification while it works, then a success or failure
 * notice that opens the folder.
 */
package fm.cleao.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;

public class FolderService extends AbstractSimpleIntentService implements IIntentService {
    public FolderService() {
        super("NewFolderService");
    }

    /**
     * Posting this sets the cancel flag; it takes effect only if it arrives before the mkdir check
     * in createFolder.
     */
    public static class EventCanceledByUser {}
    public class EventFinished {
        public String id;
        public String dest;
        public String name;
        public EventFinished(String id, String dest, String name) {
            this.id = id;
            this.dest = dest;
            this.name = name;
        }
    }
    /**
     * canceledByUser copies the cancel flag when the event is posted; when it is true the handler
     * only removes the ongoing notification.
     */
    public class EventError {
        public boolean canceledByUser = false;
        public String id;
        public String dest;
        public EventError(String id, String dest, boolean canceledByUser) {
            this.id = id;
            this.dest = dest;
            this.canceledByUser = canceledByUser;
        }
    }
    /**
     * Carries no progress value; the handler shows an indeterminate bar titled with the new
     * folder's name.
     */
    public class EventUpdate {
        public String id;
        public String name;
        public String dest;

        public EventUpdate(String id, String name, String dest) {
            this.id = id;
            this.name = name;
            this.dest = dest;
        }
    }

    /**
     * Used only for the ongoing notification; each final notice is built with a fresh builder.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * volatile because onEvent(EventCanceledByUser) writes it on the posting thread while
     * createFolder reads it on the worker thread.
     */
    private volatile boolean canceled = false;

    /**
     * After the EventUpdate, every path posts exactly one EventError or EventFinished: a duplicate
     * name, a cancel, a null mkdir result or any exception all end in EventError.
     */
    private void createFolder(String id, String folder, String name) {
        try {
            // The fixed 600 ms pause happens before anything is shown.
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }

        EventBus.getDefault().post(new EventUpdate(id, name, folder));
        try {
            // The folder is refreshed before listing, so the duplicate check sees its current
            // children.
            IFile f = IFile.getFile(folder);
            f.update(this);
            IFile[] fs = null;
            if(f instanceof AmazonFile) {
                // wait needs the monitor of f, hence the synchronized block; wait releases the
                // monitor and returns after 3500 ms or when another thread notifies f.
                synchronized (f) {
                    // Amazon folders are listed only after a short wait
                    f.wait(3500);
                    fs = f.getFiles(this);
                }
            }
            else {
                fs = f.getFiles(this);
            }
            // A name that is already present is refused before mkdir, and canceled is passed along
            // so that a cancelled request shows no failure notice.
            if (IFile.containsName(fs, name)) {
                EventBus.getDefault().post(new EventError(id, folder, canceled));
                return;
            }

            // The flag is checked once, just before mkdir, so a cancel that arrives later does not
            // undo a folder already created.
            if(canceled == false && f.mkdir(name, this) != null) {
                EventBus.getDefault().post(new EventFinished(id, folder, name));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new EventError(id, folder, canceled));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(this);
            mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(workIntent != null) {
            // Reset so that a cancel from an earlier request does not block this one.
            canceled = false;
            String id = workIntent.getStringExtra(Intent.EXTRA_UID);
            String folder = workIntent.getStringExtra(IIntentService.EXTRA_DESTINATION_FOLDER);
            // The folder name comes from EXTRA_FILE and the parent path from
            // EXTRA_DESTINATION_FOLDER.
            createFolder(id, folder, workIntent.getStringExtra(IIntentService.EXTRA_FILE));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onEvent(EventCanceledByUser event) {
        Tools.log("EventCanceledByUser");
        canceled = true;
    }
    /**
     * Removes the ongoing notification by its fixed id, then, unless the user cancelled, posts a
     * failure notice that opens the parent folder.
     */
    public void onEvent(EventError event) {
        Tools.log("EventError");
        mNotificationManager.cancel(R.string.notifications_new_folder);
        if(event.canceledByUser == false) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                builder = new NotificationCompat.Builder(this, "CHANEL_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_cannot_create_folder))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // use an unique ID for the notification so you can have more notifications, and for
            // its pending intent, so that a later one does not replace its folder
            String unique = System.currentTimeMillis()+"";
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, unique.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            mNotificationManager.notify(unique.hashCode(), builder.build());
        }
    }
    /**
     * Shows success whatever the cancel flag says; the title takes the new folder's name, and
     * tapping the notice opens the parent folder.
     */
    public void onEvent(EventFinished event) {
        Tools.log("EventFinished");
        mNotificationManager.cancel(R.string.notifications_new_folder);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(this);
            builder = new NotificationCompat.Builder(this, "CHANEL_ID");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.message_folder_created_ok, event.name))
                .setContentText(getString(R.string.message_click_to_open_folder))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // use an unique ID for the notification so you can have more notifications, and for its
        // pending intent, so that a later one does not replace its folder
        String unique = System.currentTimeMillis()+"";
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, unique.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(unique.hashCode(), builder.build());
    }
    /**
     * setProgress(100, 100, true) makes the bar indeterminate, and the tap intent carries the
     * new-folder dialog flag and the job id.
     */
    public void onEvent(EventUpdate event) {
        Tools.log("EventUpdate");
        mBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(event.name)
                .setContentText(getText(R.string.message_creating_folder))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, 100, true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_NEW_FOLDER", true);
        resultIntent.putExtra(Intent.EXTRA_UID, event.id);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code equals the notification id, so each update overwrites the extras of the
        // same PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, R.string.notifications_new_folder, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(R.string.notifications_new_folder, mBuilder.build());
    }
}
