/*
 * Builds a zip archive of the requested paths in the background, running as a foreground service
 * with an ongoing notification. The intent supplies an id, a destination folder and the list of
 * paths; compressFiles writes everything into a hidden temporary zip in that folder, descending
 * into directories recursively, and renames it to a free name when done. Progress, completion and
 * failure travel as events on the default EventBus, which this service also subscribes to so it
 * can refresh or replace its own notification. Posting EventCanceledByUser sets a flag that the
 * copy loops check between entries and chunks, aborting through UserCanceledException.
 */
package fm.cleao.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.LocalFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;
import fm.cleao.utils.UserCanceledException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressService extends AbstractSimpleIntentService implements IIntentService {
    /**
     * Written from the event handler and read by the worker loop, hence volatile; reset at the
     * start of each intent.
     */
    private volatile boolean canceled = false;

    private NotificationManager mNotificationManager;
    /**
     * Shared builder for the ongoing progress notification; every update refills it so only its
     * content changes.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Per-intent state read by push and the event posts; overwritten by each intent handled.
     */
    String id;
    String destinationFolder;
    /**
     * Final archive target; its name is what progress and result events report.
     */
    LocalFile zip = null;

    public CompressService() {
        super(CompressService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered so the onEvent methods receive cancel requests and the progress, error and
        // finish events this service posts itself.
        EventBus.getDefault().register(this, 0);
        // From Android O a notification must name a channel, so the channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(this);
            mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
        }
        else
            mBuilder = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            canceled = false;
            id = intent.getStringExtra(Intent.EXTRA_UID);
            destinationFolder = intent.getStringExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER");
            ArrayList<String> paths = intent.getStringArrayListExtra("fm.cleao.services.EXTRA_FILES");

            Notification notification = getUpdateNotifiation(id, destinationFolder, getString(R.string.message_preparing));
            // Going foreground keeps the service running during a long archive; the same resource
            // id is later used to update and cancel this notification.
            startForeground(R.string.notifications_compress, notification);

            compressFiles(paths);
            // Reached whether the archive succeeded or failed, since compressFiles catches its own
            // exceptions.
            stopForeground(true);
        }
    }

    /**
     * Time of the last progress event, shared by push across all nested calls.
     */
    long lastNotifcationTime = 0;

    /**
     * Recursive helper; for origin /sdcard and file /sdcard/Photos/trip/a.jpg the entry name
     * becomes Photos/trip/a.jpg.
     */
    private void compressFiles(File folder, String origin, ZipOutputStream output) throws Exception {
        File[] list = folder.listFiles();
        byte data[] = new byte[BUFFER];
        // Cancel is checked before each entry and again before each chunk, so an abort lands
        // within one buffer of data.
        for (int i = 0; i < list.length; i++) {
            if (canceled)    throw new UserCanceledException("Canceled by user");

            if (!list[i].isDirectory()) {
                FileInputStream fi = new FileInputStream(list[i]);
                BufferedInputStream input = new BufferedInputStream(fi, BUFFER);
                // Entry names are made relative by removing the origin prefix, the parent of the
                // folder that was selected.
                ZipEntry entry = new ZipEntry(list[i].getAbsolutePath().replace(origin + File.separator, ""));
                try {
                    output.putNextEntry(entry);
                    int count;
                    while ((count = input.read(data, 0, BUFFER)) != -1) {
                        if (canceled)
                            throw new UserCanceledException("Canceled by user");

                        output.write(data, 0, count);
                        push(id, zip.getName(), destinationFolder);
                    }
                } finally {
                    input.close();
                }
            } else {
                // Directory entries end with a separator so zip readers treat them as folders;
                // empty ones are recorded but not recursed into.
                ZipEntry dir = new ZipEntry(list[i].getAbsolutePath().replace(origin + File.separator, "") + File.separator);
                output.putNextEntry(dir);
                if (list[i].listFiles().length > 0)
                    compressFiles(list[i], origin, output);
            }
        }
    }

    // Throttles progress updates to at most one every 600 ms
    private void push(String id, String name, String dest){
        // Example: with the last post at 1000 ms, calls at 1400 and 1600 are dropped, and one at
        // 1601 posts and resets the stamp.
        if(System.currentTimeMillis() - lastNotifcationTime > 600){
            EventBus.getDefault().post(new EventUpdate(id, name, dest));
            lastNotifcationTime = System.currentTimeMillis();
        }
    }

    /**
     * Refills the shared builder with an indeterminate progress bar and a tap action opening
     * MainActivity on the destination folder with the compressing dialog; FLAG_UPDATE_CURRENT lets
     * repeated calls replace the extras of the same pending intent.
     */
    private Notification getUpdateNotifiation(String id, String dest, String message){
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.message_compressing))
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 100, true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fm.cleao.activities.EXTRA_PATH", dest);
        intent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_COMPRESSING", true);
        intent.putExtra(Intent.EXTRA_UID, id);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_compress, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    /**
     * Top-level run: any exception, cancellation included, is caught here, the partial files are
     * deleted and an EventError is posted instead of rethrowing.
     */
    public void compressFiles(ArrayList<String> paths) {
        try {
            // Short pause before starting; an interrupt is ignored.
            Thread.sleep(DELAY);
        }catch(Exception e){}

        // A single existing path names the archive after itself, so Photos gives Photos.zip;
        // several paths or none give archive.zip.
        String name = "archive";
        if (paths != null && paths.size() == 1){
            File single = new File(paths.get(0));
            if (single.exists())
                name = single.getName();
        }
        ZipOutputStream output = null;
        LocalFile zipTmp = null;

        try {
            LocalFile destFolder = new LocalFile(destinationFolder);
            zip = new LocalFile(destinationFolder + File.separator + name + ".zip");

            // If the target name is taken, a free name is picked against the folder's current
            // files.
            if (zip.exists()){
                String availableName = FileTools.getAvilableFileName(zip, destFolder, destFolder.getFiles(this));
                zip = new LocalFile(destinationFolder + File.separator + availableName);
            }

            // The archive is written to a hidden temporary file and renamed once complete
            zipTmp = new LocalFile(destinationFolder + File.separator + "." + name + ".zip");
            // The temporary name is made unique the same way.
            if (zipTmp.exists()){
                String availableName = FileTools.getAvilableFileName(zipTmp, destFolder, destFolder.getFiles(this));
                zipTmp = new LocalFile(destinationFolder + File.separator + availableName);
            }

            // First progress event, shown before any data is written.
            EventBus.getDefault().post(new EventUpdate(id, zip.getName(), destinationFolder));

            output = new ZipOutputStream(new BufferedOutputStream(zipTmp.openOutputStream(this)));
            byte data[] = new byte[BUFFER];
            for (String path : paths) {
                EventBus.getDefault().post(new EventUpdate(id, zip.getName(), destinationFolder));
                if (canceled) throw new UserCanceledException("Canceled by user");

                // Paths that no longer exist are skipped.
                File f = new File(path);
                if (!f.exists()) continue;

                // The folder's own entry is written here and its contents by the helper, with the
                // parent as origin so names start at the folder.
                if (f.isDirectory()) {
                    ZipEntry dir = new ZipEntry(f.getName() + File.separator);
                    output.putNextEntry(dir);
                    compressFiles(f, f.getParent(), output);
                } else {
                    FileInputStream fi = new FileInputStream(f);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(f.getName());
                    try {
                        output.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            if (canceled) throw new UserCanceledException("Canceled by user");

                            output.write(data, 0, count);
                            push(id, zip.getName(), destinationFolder);
                        }
                    } finally {
                        origin.close();
                    }
                }
            }
            // Closing writes the zip's central directory, so it must precede the rename.
            output.close();

            // Checked again because a file with the chosen name may have appeared during
            // compression.
            if (zip.exists()){
                String availableName = FileTools.getAvilableFileName(zip, destFolder, destFolder.getFiles(this));
                zip = new LocalFile(destinationFolder + File.separator + availableName);
            }
            zipTmp.renameTo(this, zip.getName());

            EventBus.getDefault().post(new EventFinished(id, zip.getName(), destinationFolder, zip.getAbsolutePath()));
            // Scans the whole external storage root so the new archive shows up to other apps.
            Tools.triggerMediaScanner(getApplicationContext(), Environment.getExternalStorageDirectory());
        } catch (Exception e) {
            // The stream is closed first, then both the target and temporary files are deleted.
            if (output != null)
                try {
                    output.close();
                } catch (IOException io) {
                }
            if (zip != null)
                zip.delete(this);
            if (zipTmp != null)
                zipTmp.delete(this);

            e.printStackTrace();

            // canceled tells listeners whether the user stopped the run; an empty name is reported
            // when no target was set.
            if (zip != null)
                EventBus.getDefault().post(new EventError(id, zip.getName(), destinationFolder, canceled));
            else
                EventBus.getDefault().post(new EventError(id, "", destinationFolder, canceled));

        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only flips the flag; the worker sees it at its next check and throws UserCanceledException.
     */
    public void onEvent(EventCanceledByUser e) {
        Tools.log("EventCanceledByUser");
        canceled = true;
    }

    public void onEvent(EventUpdate e) {
        Tools.log("EventUpdate");
        // The event's archive name becomes the notification text, replacing the preparing message
        // under the same id.
        mNotificationManager.notify(R.string.notifications_compress, getUpdateNotifiation(e.id, e.dest, e.name));
    }

    public void onEvent(EventError e) {
        Tools.log("EventError");
        // The ongoing notification is dropped; a failure notice follows only when the user did not
        // cancel.
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_compress);

        if (!e.canceledByUser) {
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
            }
            else
                mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_compressed_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true).setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("fm.cleao.activities.EXTRA_PATH", e.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An id from the hash of the current time gives each result notice its own slot and
            // pending intent, so earlier notices stay.
            Long l = System.currentTimeMillis();
            PendingIntent pi = PendingIntent.getActivity(this, l.toString().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);

            mNotificationManager.notify(l.toString().hashCode(), mBuilder.build());
        }
    }

    public void onEvent(EventFinished e) {
        Tools.log("EventFinished");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_compress);
        // Reads the service's own flag rather than anything in the event.
        if (!canceled) {
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
            }
            else
                mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_compressed, e.name))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true).setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("fm.cleao.activities.EXTRA_PATH", e.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Long l = System.currentTimeMillis();
            PendingIntent pi = PendingIntent.getActivity(this, l.toString().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);

            mNotificationManager.notify(l.toString().hashCode(), mBuilder.build());
        }
    }

    /**
     * Posting an instance sets the cancel flag; being static, it can be created without a service
     * instance.
     */
    public static class EventCanceledByUser {
    }

    /**
     * Carries the final archive name, its folder and its absolute path, plus the intent's id.
     */
    public class EventFinished {
        public String id, name, dest, file;

        public EventFinished(String id, String name, String dest, String file) {
            this.id = id;
            this.name = name;
            this.dest = dest;
            this.file = file;
        }
    }

    /**
     * canceledByUser separates user cancellation, which gets no failure notice, from real errors.
     */
    public class EventError {
        public boolean canceledByUser = false;
        public String id, name, dest;

        public EventError(String id, String name, String dest, boolean canceledByUser) {
            this.id = id;
            this.name = name;
            this.dest = dest;
            this.canceledByUser = canceledByUser;
        }
    }

    /**
     * Progress tick; name is the target archive name shown in the notification.
     */
    public class EventUpdate {
        public String id, name, dest;

        public EventUpdate(String id, String name, String dest) {
            this.id = id;
            this.name = name;
            this.dest = dest;
        }
    }
}
