/*
 * Deletes a batch of files and folders as a foreground service and reports progress and the result
 * through notifications. onHandleIntent takes the path list stored under the intent's id in the
 * shared static map and hands it to deleteFiles. deleteFiles posts EventUpdate, EventFinished or
 * EventError on the default EventBus. The service's own onEvent handlers, registered in onCreate,
 * turn those events into notifications. An EventCanceledByUser sets the canceled flag, which the
 * deletion loops check before each file.
 */
package fm.cleao.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteService extends AbstractSimpleIntentService implements IIntentService {


    /**
     * Posted for each existing top-level path just before it is deleted. The name becomes the
     * progress notification's text, and id and dest go into its tap intent.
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
     * Posted when deleteFiles throws. canceledByUser carries the canceled flag at that moment, so
     * a failure caused by a user cancel shows no error notification.
     */
    public class EventError {
        public String id;
        public String dest;
        public boolean canceledByUser = false;

        public EventError(String id, String dest, boolean canceledByUser) {
            this.id = id;
            this.dest = dest;
            this.canceledByUser = canceledByUser;
        }
    }

    /**
     * Posted once the loop ends, also after a cancel. num is the size of the requested list, not
     * the count actually deleted.
     */
    public class EventFinished {
        public String id;
        public String dest;
        public ArrayList<String> foldersDeleted;
        public int num;

        public EventFinished(String id, String dest, ArrayList<String> foldersDeleted, int num) {
            this.id = id;
            this.dest = dest;
            this.foldersDeleted = foldersDeleted;
            this.num = num;
        }
    }

    /**
     * Carries no data and only sets the flag, so the file being deleted at that moment still
     * finishes.
     */
    public static class EventCanceledByUser {
    }

    /**
     * One builder is reused for every progress notification, so each EventUpdate rewrites it and
     * reposts under the same notification id.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Volatile so that a write made on the thread that posts the cancel event is seen by the
     * deletion loop.
     */
    private volatile boolean canceled = false;
    /**
     * Shared by all callers and keyed by job id. Each handled entry is removed, so a list is
     * consumed once.
     */
    private static HashMap<String, ArrayList<String>> mFilesToDelete;

    public DeleteService() {
        super("DeleteService");
    }

    /**
     * Creates the map lazily on first access, without synchronization.
     */
    public static HashMap<String, ArrayList<String>> getFilesToDeleteList() {
        if (mFilesToDelete == null) {
            mFilesToDelete = new HashMap<>();
        }
        return mFilesToDelete;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed so the onEvent methods receive the events this service posts itself; onDestroy
        // undoes it.
        EventBus.getDefault().register(this, 0);
        // From Android 8.0 a notification needs a channel, so one is created before its id is
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(this);
            mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the ongoing progress notification; because indeterminate is true, the 100/100 values
     * are ignored. Tapping it opens MainActivity at dest with a flag asking it to show the delete
     * dialog for this job id.
     */
    private Notification getUpdateNotifiation(String id, String dest, String name) {

        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.message_deleting))
                .setContentText(name)
                .setOngoing(true).setOnlyAlertOnce(true).setProgress(100, 100, true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", dest);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_DELETE", true);
        resultIntent.putExtra(Intent.EXTRA_UID, id);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the progress notification's id: every delete shares one PendingIntent
        // and the latest extras replace earlier ones, and no other service's replace them.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, R.string.notifications_delete, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    public void onEvent(EventUpdate pEventUpdate) {
        Tools.log("EventUpdate");
        // Uses the same id as startForeground, so each update replaces the foreground notification
        // in place.
        mNotificationManager.notify(R.string.notifications_delete, getUpdateNotifiation(pEventUpdate.id, pEventUpdate.dest, pEventUpdate.name));
    }

    public void onEvent(EventError pEvent) {
        Tools.log("EventError");
        // Removes the progress notification before any error notification is shown.
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_delete);
        if (!pEvent.canceledByUser) {
            NotificationCompat.Builder errorBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                errorBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
            } else {
                errorBuilder = new NotificationCompat.Builder(this);
            }
            errorBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_deleted_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", pEvent.dest);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The current time in milliseconds, hashed, gives each result notification its own id
            // and request code. Earlier results therefore stay visible, each with its own tap
            // intent.
            String uid = System.currentTimeMillis() + "";
            errorBuilder.setContentIntent(PendingIntent.getActivity(this, uid.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            mNotificationManager.notify(uid.hashCode(), errorBuilder.build());
        }

    }

    @SuppressLint("StringFormatInvalid")
    public void onEvent(EventFinished pEvent) {
        Tools.log("EventFinished");

        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_delete);
        // After a user cancel only the progress notification is removed and no success
        // notification follows.
        if (!canceled) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                builder = new NotificationCompat.Builder(this, "CHANEL_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            // The first placeholder of message_deleted_ok receives pEvent.num, the number of
            // requested paths.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_deleted_ok, pEvent.num))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", pEvent.dest);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String uid = System.currentTimeMillis() + "";
            builder.setContentIntent(PendingIntent.getActivity(this, uid.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            mNotificationManager.notify(uid.hashCode(), builder.build());
        }

    }

    /**
     * Deletes the top-level paths in order and returns how many entries were really removed,
     * including the contents of local folders. Example: one local folder holding two files returns
     * 3 if every delete succeeds, while EventFinished reports 1.
     */
    public int deleteFiles(String id, String dest, ArrayList<String> files) {
        try {
            // Short pause before the deletion starts
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }
        int num = 0;
        ArrayList<String> foldersDeleted = new ArrayList<>();
        try {
            for (String file : files) {
                // Checked before each top-level path; a cancel skips the remaining paths, but
                // EventFinished is still posted.
                if (canceled) {
                    break;
                }
                IFile mFile = IFile.getFile(file);
                mFile.update(this);

                Tools.log("Deleting: " + mFile.getAbsolutePath());

                // Paths that no longer exist are skipped and counted nowhere.
                if (mFile.exists()) {
                    EventBus.getDefault().post(new EventUpdate(id, mFile.getName(), dest));
                    if (mFile.isLocal()) {
                        // The contents go first, so the folder is already emptied when its own
                        // delete runs below.
                        if (mFile.isDirectory()) {
                            // Adding the path of the folder deleted
                            foldersDeleted.add(mFile.getAbsolutePath());
                            // Delete the folder's contents
                            num += deleteFiles(mFile.getFiles(this));

                            // The folder's media entries are removed only for local folders.
                            Tools.removeFolderFromMedia(mFile.getAbsolutePath(), this);
                        }
                        if (mFile.delete(this)) {
                            num++;
                            Tools.removeFromMedia(new String[]{mFile.getAbsolutePath()}, this, false);
                        }

                    } else {
                        // Non-local entries are deleted in a single call without recursion and are
                        // added to foldersDeleted whether they are files or folders.
                        foldersDeleted.add(mFile.getAbsolutePath());
                        if (mFile.delete(this)) {
                            num++;
                        }
                    }
                }
            }
            // Reached after a normal end or a cancel; the rescan of external storage follows.
            EventBus.getDefault().post(new EventFinished(id, dest, foldersDeleted, files.size()));
            // Also rescan the directory
            Tools.triggerMediaScanner(getApplicationContext(), Environment.getExternalStorageDirectory());
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new EventError(id, dest, canceled));
        }

        return num;
    }

    /**
     * Recursive, depth-first helper for a folder's contents. Unlike the top-level loop it posts no
     * events and removes nothing from the media store. On cancel it returns the count reached so
     * far.
     */
    private int deleteFiles(IFile[] files) {
        int num = 0;
        for (IFile file : files) {
            if (canceled) {
                return num;
            }
            if (file.isDirectory()) {
                num += deleteFiles(file.getFiles(this));
            }
            // If the folder's contents were not all removed, this delete may fail and is then
            // simply not counted.
            if (file.delete(this)) {
                num++;
            }
        }
        return num;
    }

    public void onEvent(EventCanceledByUser pEvent) {
        Tools.log("EventCanceledByUser");
        // Work stops only at the next check in either loop.
        canceled = true;
    }

    @Override
    public void onDestroy() {
        // Unregistering before super means no later event reaches the destroyed service.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Reset for each intent, so a cancel of an earlier job does not stop this one.
            canceled = false;
            String id = intent.getStringExtra(Intent.EXTRA_UID);
            String dest = intent.getStringExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER");
            // Enters the foreground with the preparing text under the id that the updates later
            // replace.
            startForeground(R.string.notifications_delete, getUpdateNotifiation(id, dest, getString(R.string.message_preparing)));
            try {
                // remove takes the list out of the map. If no entry exists, null is passed, the
                // loop throws inside deleteFiles' try, and EventError is posted.
                deleteFiles(id, dest, getFilesToDeleteList().remove(id));
            } catch (Exception ignored) {

            } finally {
                // Also clears any entry stored again under the same id while the job ran.
                if (id != null) getFilesToDeleteList().remove(id);
            }
            // Ends the foreground state even when no event handler already did.
            stopForeground(true);
        }
    }
}
