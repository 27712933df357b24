/*
 * Copies or moves a list of paths into a destination folder as a foreground service with a
 * progress notification, reporting through EventBus events. onHandleIntent resets per-job
 * counters, shows a preparing notification, walks the sources in findFiles to total the file count
 * and size, and runs the inherited execute. publishProgress turns per-file fractions into byte
 * totals and posts EventUpdate. The service receives its own events: updates redraw the progress
 * notification at most every 250 ms, and finish or error removes it and posts a separate result
 * notification. A cancel event sets the inherited isCanceled flag, which the walk and progress
 * code check.
 */
package fm.cleao.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class PasteService extends AbstractIntentService implements IIntentService {

	public static final String EXTRA_FILES_TO_REPLACE = "fm.cleao.services.PasteService.EXTRA_FILES_TO_REPLACE";
	public static final String EXTRA_IS_CUT = "fm.cleao.services.PasteService.EXTRA_IS_CUT";

	private NotificationManager mNotificationManager;
	/**
	 * Time of the last progress redraw, used by onEvent(EventUpdate) to throttle redraws.
	 */
	private long lastUpdateNotification = 0;
	String destinationFolder;
	/**
	 * String resource for the progress title, switched per job between the copied and moved
	 * wording.
	 */
	int textResource = R.string.message_copied_files;
	String id;
	/**
	 * Last rounded file fraction and file name passed to publishProgress; -1 marks that nothing
	 * has been recorded for this job yet.
	 */
	double previousPercentage = -1;
	String previousName = null;

	/**
	 * One builder shared by every progress notification, so each getUpdateNotifiation call
	 * overwrites the previous settings.
	 */
	private NotificationCompat.Builder mBuilder;

	public PasteService() {
		super("NewPasteService");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registering at priority 0 makes the onEvent methods below receive events, including the
		// ones this service posts itself. onDestroy unregisters.
		EventBus.getDefault().register(this, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(this);
			mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		} else {
			mBuilder = new NotificationCompat.Builder(this);
		}

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Progress snapshot built by publishProgress and drawn by onEvent(EventUpdate). Byte totals
	 * are clamped so they are never negative and uploaded never exceeds total.
	 */
	public class EventUpdate {

		public EventUpdate(String id, String name, String dest) {
			this.id = id;
			this.name = name;
			this.dest = dest;
		}

		public String id;
		public String name;
		public String dest;
		public int totalFiles; // the total number of files to be copied
		public long totalSize; // the total size of all files to be copied
		public int totalFilesUploaded; // the current number of copied files
		public int totalProgress; // the current total copy progress; from 0 to 100
		public long totalUploaded; // the bytes copied so far

		/**
		 * A fraction of the file, not a percentage: publishProgress multiplies it by fileSize to
		 * get bytes.
		 */
		public double fileProgress; // the current file copy progress
		public long fileSize; // the size of the current file

		public int textResource = R.string.message_copied_files;

	}

	public static class EventCanceledByUser {
	}

	public class EventFinished {

		public EventFinished(String id, String dest, boolean isCut, int number) {
			this.id = id;
			this.dest = dest;
			this.isCut = isCut;
			this.num = number;
		}

		public String id;
		public String dest;
		public boolean isCut;
		public int num;

	}

	public class EventError {

		public EventError(String id, String dest, boolean isCut, boolean canceledByUser) {
			this.id = id;
			this.dest = dest;
			this.isCut = isCut;
			this.canceledByUser = canceledByUser;
		}

		public String id;
		public String dest;
		public boolean isCut;
		public boolean canceledByUser = false;

	}

	/**
	 * Only sets the flag. The walk stops at its next check, and publishProgress reposts this event
	 * on every later call.
	 */
	public void onEvent(EventCanceledByUser event) {
		Tools.log("EventCanceledByUser");
		isCanceled = true;
	}

	/**
	 * Event sent when the task has finished.
	 * 
	 * @param event
	 *            The event with the destination and the number of files.
	 */
	public void onEvent(EventFinished event) {
		Tools.log("EventFinished");
		// The progress notification is removed in every case, and only then is a cancelled job
		// left without a result notification.
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_paste);

		if (isCanceled) {
			return;
		}

		int stringResource = R.string.message_copied_ok;
		if (event.isCut) {
			stringResource = R.string.message_moved_ok;
		}

		NotificationCompat.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(this);
			mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		} else {
			mBuilder = new NotificationCompat.Builder(this);
		}
		// The title is formatted with the number of top-level paths from the request, not the
		// recursive file count.
		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(stringResource, event.num)).setContentText(getString(R.string.message_click_to_open_folder)).setOnlyAlertOnce(true)
				.setAutoCancel(true);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String timestamp = "" + System.currentTimeMillis();
		// The timestamp's hash is also the pending intent's request code, so a later result does
		// not replace this one's folder.
		PendingIntent pIntent = PendingIntent.getActivity(this, timestamp.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);

		// Using the hash as the notification id keeps each result as its own notification instead
		// of replacing the last one.
		mNotificationManager.notify(timestamp.hashCode(), mBuilder.build());

	}

	/**
	 * Event sent when the task has finished with an error.
	 * 
	 * @param event
	 *            The event with the destination and the cancel state.
	 */
	public void onEvent(EventError event) {
		Tools.log("EventError");
		// As on success, the progress notification goes away first. A user cancel then ends
		// quietly and any other failure gets the cannot-paste notification.
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_paste);

		if(event.canceledByUser){
			return;
		}
		
		NotificationCompat.Builder mBuilder;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	         NotificationUtils.createNotificationChannel(this);
	         mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
	      } else {
	         mBuilder = new NotificationCompat.Builder(this);
	      }
		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.message_cannot_paste)).setContentText(getString(R.string.message_click_to_open_folder)).setOnlyAlertOnce(true)
				.setAutoCancel(true);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fm.cleao.activities.EXTRA_PATH", event.dest);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String timestamp = "" + System.currentTimeMillis();
		// The timestamp's hash is also the pending intent's request code, so a later result does
		// not replace this one's folder.
		PendingIntent pIntent = PendingIntent.getActivity(this, timestamp.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);

		mNotificationManager.notify(timestamp.hashCode(), mBuilder.build());
	}

	/**
	 * Event fired when any change of status occured.
	 * 
	 * @param event
	 *            The event with all the needed information.
	 */
	public void onEvent(EventUpdate event) {
		Tools.log("EventUpdate");

		// check if less than 1/4 sec passed
		if (System.currentTimeMillis() - lastUpdateNotification <= 250) {
			return;
		}

		// The file number shown is one-based. For example, with 2 of 5 files done, the format
		// arguments are 3 and 5.
		String title = getString(event.textResource, event.totalFilesUploaded + 1, event.totalFiles);
		// When the total size is 0 or less, it is shown as unknown instead of a byte count.
		String total = (event.totalSize > 0) ? Tools.humanReadableByteCount(event.totalSize, false) : getString(R.string.unknown);
		String text = getString(R.string.message_uploaded, Tools.humanReadableByteCount(event.totalUploaded, false), total);
		mNotificationManager.notify(R.string.notifications_paste, getUpdateNotifiation(event.id, event.dest, title, text, event.totalProgress));
		lastUpdateNotification = System.currentTimeMillis();
	}

	/**
	 * First notification of a job: a moving or copying title, a preparing text and 0% progress,
	 * used for startForeground.
	 */
	private Notification getStartForegroundNotifiation(String id, String dest, boolean isCut) {

		String title = null;
		if (isCut) {
			title = getString(R.string.message_moving);
		} else {
			title = getString(R.string.message_copying);
		}

		return getUpdateNotifiation(id, dest, title, getString(R.string.message_preparing), 0);
	}

	/**
	 * Create a notification for the popup.
	 * 
	 * @param title
	 *            The title.
	 * @param text
	 *            The text below the title.
	 * @param progress
	 *            The progress 0 to 100.
	 * @return The notification object.
	 */
	private Notification getUpdateNotifiation(String id, String dest, String title, String text, int progress) {

		// setProgress(100, progress, false) draws a determinate bar, and setOngoing keeps it from
		// being swiped away during the job.
		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, progress, false);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fm.cleao.activities.EXTRA_PATH", dest);
		intent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_PASTE", true);
		intent.putExtra(Intent.EXTRA_UID, id);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras, so a tap opens the current destination with the paste dialog for this job id.
		PendingIntent pIntent = PendingIntent.getActivity(this, R.string.notifications_paste, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);
		return mBuilder.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// The counters are instance state, so they must be reset before each request or a previous
		// job's totals and progress baseline would carry over.
		isCanceled = false;
		isCut = false;
		totalSize = 0;
		totalFiles = 0;
		uploadedFiles = 0;
		uploadedSize = 0;
		previousPercentage = -1;
		previousName = null;

		id = intent.getStringExtra(Intent.EXTRA_UID);
		ArrayList<String> filesToReplace = intent.getStringArrayListExtra(EXTRA_FILES_TO_REPLACE);
		destinationFolder = intent.getStringExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER");
		ArrayList<String> files = intent.getStringArrayListExtra("fm.cleao.services.EXTRA_FILES");
		isCut = intent.getBooleanExtra(EXTRA_IS_CUT, false);
		if (isCut) {
			textResource = R.string.message_moved_files;
		} else {
			textResource = R.string.message_copied_files;
		}

		// Foregrounds under the notifications_paste id. Progress updates notify the same id, and
		// the finish and error handlers cancel it.
		startForeground(R.string.notifications_paste, getStartForegroundNotifiation(id, destinationFolder, isCut));

		// find files
		findFiles(files);
		Tools.log("Total files: " + totalFiles + "; Total size: " + Tools.humanReadableByteCount(totalSize, false));

		if (execute(files, destinationFolder, filesToReplace)) {
			Tools.log("Paste successful");
			// The finished count is the number of requested paths, not the recursive file count.
			EventBus.getDefault().post(new EventFinished(id, destinationFolder, isCut, files.size()));
		} else {
			Tools.log("Paste not successful");
			Tools.log("Canceled by user: " + isCanceled);
			EventBus.getDefault().post(new EventError(id, destinationFolder, isCut, isCanceled));
		}

		stopForeground(true);
	}

	/**
	 * Resolves each path to an IFile and refreshes it. A path that throws leaves a null slot,
	 * which findFilesIterative skips, so one bad entry does not stop the count.
	 */
	private void findFiles(ArrayList<String> files) {
		if (files == null || isCanceled) {
			return;
		}

		IFile[] fileAsArray = new IFile[files.size()];
		for (int i = 0; i < files.size(); i++) {
			if (isCanceled) {
				return;
			}

			try {
				IFile file = IFile.getFile(files.get(i));
				file.update(this);
				fileAsArray[i] = file;
			} catch (Exception e) {
				continue;
			}
		}

		findFilesIterative(fileAsArray);

	}

	/**
	 * Depth-first walk using an explicit stack. Directories push their children and only regular
	 * files add to totalFiles and totalSize. A directory whose listing throws is skipped along
	 * with everything under it.
	 */
	private void findFilesIterative(IFile[] files) {
		Stack<IFile> stack = new Stack<IFile>();
		stack.addAll(Arrays.asList(files));
		while (!stack.isEmpty()) {
			if (isCanceled) {
				return;
			}
			IFile c = stack.pop();
			if (c != null && c.isDirectory()) {
				try {
					stack.addAll(Arrays.asList(c.getFiles(this)));
				} catch (Exception e) {
				}
			} else if (c != null && c.isFile()) {
				totalSize += c.length();
				totalFiles++;
			}
		}
	}

	@Override
	public void publishProgress(String name, double fileProgress, long fileSize) {

		try {

			if (isCanceled) {
				EventBus.getDefault().post(new EventCanceledByUser());
				return;
			}

			// round to 2 decimals
			fileProgress = Tools.round(fileProgress, 2);
			// A repeat of the same rounded fraction for the same file posts nothing.
			if(previousPercentage == fileProgress && TextUtils.equals(previousName, name)){
				return;
			}
			
			long upload = 0;
			// The first report of a job only sets the baseline. A negative change, such as a new
			// file starting below the last file's fraction, is not counted.
			if (previousPercentage >= 0) {
				upload = (long) ((fileProgress - previousPercentage) * fileSize);
			}

			if (upload > 0) {
				uploadedSize += upload;
			}

			int totalProgress = (int) (Tools.round(uploadedSize / (double) totalSize, 2) * 100);

			// store the info
			EventUpdate update = new EventUpdate(this.id, name, destinationFolder);
			update.totalFiles = totalFiles;
			update.totalSize = (totalSize >= 0) ? totalSize : 0;
			update.totalFilesUploaded = uploadedFiles;
			update.totalProgress = (totalProgress >= 0) ? totalProgress : 0;
			update.totalUploaded = (uploadedSize >= 0) ? uploadedSize : 0;

			update.fileProgress = (fileProgress >= 0) ? fileProgress : 0;
			update.fileSize = fileSize;

			update.textResource = textResource;

			if (update.totalUploaded > update.totalSize) {
				update.totalUploaded = update.totalSize;
			}

			EventBus.getDefault().post(update);

			// debug
			Tools.log("Count: " + uploadedFiles + " of " + totalFiles);
			Tools.log("Total - size: " + totalSize + ", uploaded: " + uploadedSize + ", progress: " + totalProgress);
			Tools.log("File - size: " + fileSize + ", uploaded: " + uploadedSize + ", progress: " + fileProgress);

			// The baseline is saved only after a successful post, so a call that returns early or
			// throws does not move it.
			previousPercentage = fileProgress;
			previousName = "" + name;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
