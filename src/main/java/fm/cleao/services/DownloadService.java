/*
 * Copies a list of files received in an intent into their local caches on the service's worker
 * thread, and shows the progress as a foreground notification. onHandleIntent resets the cancel
 * flag, stores the job id and the destination folder, and runs download. download first refreshes
 * each file to total their sizes, then streams every uncached file to its cache path. Progress,
 * completion and failure are posted on the default EventBus as this class's own event types. The
 * service is registered from onCreate to onDestroy, receives them in its onEvent methods, and
 * draws the notifications there; a posted EventCanceledByUser sets a volatile flag that the copy
 * loop checks before each read.
 */
package fm.cleao.services;

import android.app.Notification;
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
import fm.cleao.storage.BoxFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadService extends AbstractSimpleIntentService implements IIntentService {
    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Carries no data; posting it on the default bus reaches every registered DownloadService, and
     * only the flag it sets matters.
     */
    public static class EventCanceledByUser {}
    /**
     * Posted once per intent when download returned at least one file; cachedFiles holds the
     * cached copies in input order with failed files left out, and intent is the EXTRA_INTENT
     * string of the request, passed through unchanged.
     */
    public class EventFinished {
        public String id;
        public ArrayList<IFile> cachedFiles;
        public String intent;
        public String currentFolder;

        public EventFinished(String id, ArrayList<IFile> cachedFiles, String intent, String currentFolder) {
            this.id = id;
            this.cachedFiles = cachedFiles;
            this.intent = intent;
            this.currentFolder = currentFolder;
        }
    }
    /**
     * Posted when download returned null or an empty list; canceledByUser copies the cancel flag
     * at that moment, and when it is true the handler only removes the progress notification and
     * shows no failure notice.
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
     * num is the zero-based index of the file being handled, and progress is a whole percentage of
     * totalBytesRead over totalSize, both summed over all files of the job.
     */
    public class EventUpdate {
        public String id;
        public int num;
        public int totalFiles;
        public long totalBytesRead;
        public long totalSize;
        public int progress;
        public String name;
        public String currentFolder;

        public EventUpdate(String id, int num, int totalFiles, long totalBytesRead, long totalSize, int progress, String name, String currentFolder) {
            this.id = id;
            this.num = num;
            this.totalFiles = totalFiles;
            this.totalBytesRead = totalBytesRead;
            this.totalSize = totalSize;
            this.progress = progress;
            this.name = name;
            this.currentFolder = currentFolder;
        }
    }

    /**
     * Reused for every progress notification, so each call to getUpdateNotifiation overwrites the
     * previous title, text and progress instead of starting from a fresh builder.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * id and currentFolder are set at the start of each intent, and download reads them when it
     * builds each EventUpdate.
     */
    private String id;
    /**
     * volatile because onEvent(EventCanceledByUser) writes it on the posting thread while the copy
     * loop reads it on the worker thread; it is reset for each intent, so a cancel affects only
     * the job running when it arrives.
     */
    private volatile boolean canceled = false;
    private String currentFolder;

    /**
     * Fills the shared builder with an ongoing bar whose progress runs from 0 to 100 against a
     * fixed maximum of 100; tapping it opens MainActivity at the destination folder with the
     * download dialog flag and the job id.
     */
    private Notification getUpdateNotifiation(String id, String currentFolder, String title, String message, int progress) {
        mBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, progress, false);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", currentFolder);
        resultIntent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_DOWNLOAD", true);
        resultIntent.putExtra(Intent.EXTRA_UID, id);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the progress notification's id: later calls overwrite the extras of
        // the same PendingIntent rather than creating a new one, and no other service's do.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, R.string.notifications_download, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    /**
     * Returns the cached copies in input order, an empty list for null input, or null only when a
     * cancel stops a copy; a file that throws is dropped, its partial cache file is deleted, and
     * the loop goes on to the next file.
     */
    private ArrayList<IFile> download(ArrayList<IFile> files) {
        OutputStream os = null;
        InputStream is = null;
        ArrayList<IFile> cachedFiles = new ArrayList<IFile>();

        if(files != null) {
            long totalBytesRead = 0;
            long totalSize = 0;

            // First pass: refresh each file's metadata so that length() is current, and sum the
            // sizes; a file whose update or length throws adds nothing to totalSize.
            for (int i = 0; i < files.size(); i++) {
                try {
                    IFile file = files.get(i);

                    Tools.log("Updating file: "+file.getAbsolutePath());
                    file.update(getApplicationContext());
                    totalSize += file.length();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Kept outside the file loop, so the 250 ms throttle and the last shown percentage
            // carry over from one file to the next.
            long lastUpdate = 0;
            double lastPercentage = 0;

            for(int i=0; i<files.size(); i++) {
                File file = null;

                try {
                    IFile f = files.get(i);
                    boolean cached = f.isCached(this);
                    // A file that is already cached is not read again: its cache is listed, its
                    // full length counts as read, and a single update is posted with progress 0.
                    if(cached) {
                        cachedFiles.add(f.getCache(this));
                        totalBytesRead += f.length();
                        EventBus.getDefault().post(new EventUpdate(id, i, files.size(), totalBytesRead, totalSize, 0, f.getName(), currentFolder));
                        continue;
                    }

                    Tools.log("Opening inputstream: "+f.getName());
                    is = f.getInputStream(this);
                    Tools.log("Opened inputstream");

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    double percentage;
                    File sdCardFile = null;

                    try {
                        // The cache folder is created before the output stream is opened, because
                        // FileOutputStream does not create missing parent directories.
                        File parent = new File(f.getCacheFolder(this).getAbsolutePath());
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }

                        file = new File(f.getCache(this).getAbsolutePath());
                        os = new FileOutputStream(file);
                        // For paths containing boxdrive or amazon, a file name under BoxFile's SD
                        // card folder is built; that file is deleted right after the input stream
                        // closes, whether or not the copy succeeded.
                        if(f.getAbsolutePath().contains("boxdrive") || f.getAbsolutePath().contains("amazon")) {
                            String cachedSdCardLocation = BoxFile.getPathSDCard() + "/" + f.getName();
                            sdCardFile = new File(cachedSdCardLocation);
                        }

                        try {
                            EventBus.getDefault().post(new EventUpdate(id, i, files.size(), totalBytesRead, totalSize, 0, f.getName(), currentFolder));
                            // The flag is tested before each read, so once a cancel arrives no
                            // further buffer is read and the loop ends.
                            while (canceled == false && (bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;
                                // The percentage covers all files together: with totalSize
                                // 4,000,000 and 1,000,000 bytes read so far it is 25.0, and the
                                // cast posts it as 25.
                                percentage = totalBytesRead / (double) totalSize * 100.0;

                                percentage = Tools.round(percentage, 2);
                                long now = System.currentTimeMillis();

                                // An update goes out only when the rounded percentage has changed
                                // and more than 250 ms have passed since the last one, which
                                // limits how often the notification is rebuilt.
                                if (lastPercentage != percentage && (now - lastUpdate) > 250) {
                                    Tools.log("Progress: " + totalBytesRead + ", total:" + totalSize + ", percentage:" + percentage);
                                    EventBus.getDefault().post(new EventUpdate(id, i, files.size(), totalBytesRead, totalSize, (int) percentage, f.getName(), currentFolder));
                                    lastUpdate = System.currentTimeMillis();
                                    lastPercentage = percentage;
                                }
                            }
                        }
                        finally {
                            // Runs whether the copy finished, was cancelled or threw; the outer
                            // finally then closes the input stream.
                            Tools.log("Closing OutputStream...");
                            os.close();
                            Tools.log("Closed");
                        }
                    }
                    finally {
                        Tools.log("Closing InputStream...");
                        is.close();
                        if(sdCardFile != null) {
                            sdCardFile.delete();
                        }
                        Tools.log("Closed");
                    }

                    // On success the cache file is wrapped again through IFile.getFile. On cancel
                    // the partial file is deleted and null tells onHandleIntent the job was
                    // cancelled, so files copied earlier are left out of the result.
                    if(canceled == false) {
                        cachedFiles.add(IFile.getFile(file.getAbsolutePath()));
                    }
                    else {
                        file.delete();
                        if(sdCardFile != null) {
                            sdCardFile.delete();
                        }
                        return null;
                    }
                }
                catch (Exception e) {
                    // file is still null when the failure came before the cache path was resolved,
                    // so only a copy that had started is removed.
                    if (file != null) {
                        file.delete();
                    }
                    e.printStackTrace();
                }
            }
        }
        return cachedFiles;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // From Android O a notification needs a channel, so the channel is created before the
        // builder is bound to it.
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
            canceled = false;
            id = workIntent.getStringExtra(Intent.EXTRA_UID);
            currentFolder = workIntent.getStringExtra(IIntentService.EXTRA_DESTINATION_FOLDER);
            // The foreground notification uses the same id as the later progress updates, so each
            // EventUpdate replaces it in place.
            startForeground(R.string.notifications_download, getUpdateNotifiation(id, currentFolder, getString(R.string.message_downloading), getString(R.string.message_preparing), 0));
            ArrayList<IFile> files = workIntent.getParcelableArrayListExtra(IIntentService.EXTRA_FILES);
            // download returns null on cancel, which leads to the error branch below with canceled
            // set to true.
            files = download(files);
            // An empty result, from an empty input list or because every file failed, is reported
            // as an error.
            if(files != null && files.size() > 0) {
                EventBus.getDefault().post(new EventFinished(id, files, workIntent.getStringExtra(Intent.EXTRA_INTENT), currentFolder));
            }
            else {
                EventBus.getDefault().post(new EventError(id, currentFolder, canceled));
            }
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The EventBus delivers this on the posting thread, while the copy loop runs on the worker
     * thread.
     */
    public void onEvent(EventCanceledByUser event) {
        Tools.log("EventCanceledByUser");
        canceled = true;
    }

    /**
     * Runs on the worker thread that posted it: it drops the foreground state and the progress
     * notification, then, unless the user cancelled, adds a separate failure notice that opens the
     * destination folder.
     */
    public void onEvent(EventError event) {
        Tools.log("EventError");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_download);
        if(event.canceledByUser == false) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                builder = new NotificationCompat.Builder(this, "CHANEL_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_download_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same time value is also the PendingIntent request code, so FLAG_UPDATE_CURRENT
            // does not overwrite the folder extra of an earlier notice.
            String unique = System.currentTimeMillis()+"";
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, unique.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            // use an unique ID for the notification so you can have more notifications
            mNotificationManager.notify(unique.hashCode(), builder.build());
        }
    }

    /**
     * Unlike the error handler, this checks the service's own cancel flag; the title is filled
     * with the number of cached files.
     */
    public void onEvent(EventFinished event) {
        Tools.log("EventFinished");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_download);
        if(canceled == false) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationUtils.createNotificationChannel(this);
                builder = new NotificationCompat.Builder(this, "CHANEL_ID");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_download_ok, event.cachedFiles.size()))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", event.currentFolder);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String unique = System.currentTimeMillis()+"";
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, unique.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            // use an unique ID for the notification so you can have more notifications
            mNotificationManager.notify(unique.hashCode(), builder.build());
        }
    }

    public void onEvent(EventUpdate event) {
        Tools.log("EventUpdate");
        // num is zero-based, so for the third of five files num is 2 and the title receives 3 and
        // 5.
        String title = getString(R.string.message_downloaded_files, event.num+1, event.totalFiles);
        String message = getString(R.string.message_downloaded, Tools.humanReadableByteCount(event.totalBytesRead, false), Tools.humanReadableByteCount(event.totalSize, false));
        // Each update rebuilds the shared builder and reposts it under the foreground id,
        // replacing the notification set up in onHandleIntent.
        mNotificationManager.notify(R.string.notifications_download, getUpdateNotifiation(event.id, event.currentFolder, title, message, event.progress));
    }
}
