/*
 * Copies the APK files of chosen apps into an "apps" folder under the backups folder while running
 * as a foreground service. onCreate registers the service on the default EventBus and prepares a
 * notification builder. onHandleIntent resets the per-run state and calls backupApps. backupApps
 * posts EventUpdate, EventFinished and EventError to the bus, and the service's own onEvent
 * handlers turn these into progress, done or failure notifications. Posting EventCanceledByUser
 * sets isCanceled, which stops the loop before the next app.
 */
package fm.cleao.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.utils.NotificationUtils;
import fm.cleao.utils.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class BackupService extends AbstractIntentService implements IIntentService{
	
	/**
	 * Key for a serializable ArrayList of ApplicationInfo; if it is missing, apps.size() throws
	 * inside backupApps and the run ends with EventError.
	 */
	public static final String EXTRA_APPS = "fm.cleao.services.EXTRA_APPS";
	
	// Notification
	private NotificationManager mNotificationManager;
	/**
	 * One builder is reused for every progress notification, so each call to getUpdateNotifiation
	 * overwrites the fields set by the previous call.
	 */
	private NotificationCompat.Builder mBuilder;
	// milisseconds (should not spam)
	private long lastUpdateNotification = 0;
	
	// Result
	private String id;
	/**
	 * Set by backupApps and read by publishProgress, so it is null until a backup has begun.
	 */
	private String destinationFolder;
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	public BackupService(){
		super("BackupService");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		//register EventBus		
		EventBus.getDefault().register(this, 0);
		
		// On Android O and later the builder is tied to the channel id "CHANEL_ID"; older versions
		// take no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(this);			
			mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		}else{			
			mBuilder = new NotificationCompat.Builder(this);
		}	
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}	
	
	@Override
	public void onDestroy(){
		// unregister EventBus
		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			// The service instance is reused for queued intents, so a cancel or count left from
			// the previous run must be cleared here.
			isCanceled = false;
			
			isCut = false;
			totalSize = 0;
            totalFiles = 0;
	        uploadedFiles = 0;
	        uploadedSize = 0;
			
	        // A value of -1 never matches a real progress from 0 to 1, so the first
	        // publishProgress call always posts.
	        previousPercentage = -1;
	        previousName = null;
	        
	        // May be null; it is carried unchanged into the notification intents and events.
	        id = intent.getStringExtra(Intent.EXTRA_UID);
	        
			try{
				/*
				 * Apps to backup
				 */
				ArrayList<ApplicationInfo> apps = (ArrayList<ApplicationInfo>) intent.getSerializableExtra(EXTRA_APPS);
				
				/*
				 * Backup
				 */
				backupApps(id, apps);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Also clears the foreground state when backupApps threw before it posted any end
			// event.
			stopForeground(true); 
		}
	}
	
	double previousPercentage = 0;
	String previousName = null;
	@Override
	public void publishProgress(String file, double percentangeProgress, long fileLength) {
		// Update event
		try{
			if (isCanceled){
				EventBus.getDefault().post(new EventCanceledByUser());	
			}else{
				double percentageFormated = Tools.round(percentangeProgress, 3);
				
				// Posts only when the rounded value or the file name changes, so repeated calls
				// with equal values send nothing.
				if (previousPercentage != percentageFormated || !TextUtils.equals(previousName, file)){
					Tools.log("Service backup progress: " + percentangeProgress);
					
					// The event carries no percentage, so the notification shows only the name
					// over an indeterminate bar.
					EventBus.getDefault().post(new EventUpdate(id, file, destinationFolder));	
					previousPercentage = percentageFormated;
					// Appending "" turns a null name into "null", and TextUtils.equals("null",
					// null) is false, so a null name posts every time.
					previousName = file+"";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds an ongoing notification with an indeterminate bar that opens MainActivity on the
	 * destination folder with the backup dialog flag.
	 */
	private Notification getUpdateNotifiation(String id, String dest, String title, String text){
		mBuilder
	    .setSmallIcon(R.drawable.ic_notification)
	    .setContentTitle(title)
	    .setContentText(text)
	    .setOngoing(true)
	    .setOnlyAlertOnce(true)
	    .setProgress(0, 0, true);

		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", dest);
		resultIntent.putExtra("fm.cleao.activities.EXTRA_SHOW_DIALOG_BACKUP", true);
		resultIntent.putExtra(Intent.EXTRA_UID, id);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the progress notification's id, so every backup's progress notification
		// reuses one PendingIntent and replaces its extras, and no other service's replaces them.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, R.string.notifications_backup, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		return mBuilder.build();
	}
	
	/**
	 * The loop checks this flag only between apps, so the app currently copying still finishes.
	 */
	public void onEvent(EventCanceledByUser e){
		Tools.log("EventCanceledByUser");	
		
		isCanceled = true;
	}
	
	/**
	 * The done notification is shown only when isCanceled is false.
	 */
	public void onEvent(EventFinished e){
		Tools.log("EventFinished");	
				
		// Cancel Foreground service notification
		stopForeground(true); 		
		mNotificationManager.cancel(R.string.notifications_backup);	
			
		if (!isCanceled){	
			NotificationCompat.Builder mBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
				NotificationUtils.createNotificationChannel(this);			
				mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
			}else{			
				mBuilder = new NotificationCompat.Builder(this);
			}
		    mBuilder.setSmallIcon(R.drawable.ic_notification)
		    .setContentTitle(getText(R.string.message_backup_ok))
		    .setContentText(getString(R.string.message_click_to_open_folder))		    
		    .setOnlyAlertOnce(true)
		    .setAutoCancel(true);
	
			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", e.dest);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Each result takes a fresh id from the current time, so earlier done notifications
			// and their intents are not replaced; two results in the same millisecond would share
			// one.
			String tag = System.currentTimeMillis()+"";
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, tag.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
	
			mNotificationManager.notify(tag.hashCode(), mBuilder.build());	
		}
	}
	
	public void onEvent(EventError e){
		Tools.log("EventError");	
		
		// Cancel Foreground service notification
		stopForeground(true); 		
		mNotificationManager.cancel(R.string.notifications_backup);	

		// Checks the flag carried in the event rather than the service's isCanceled field.
		if (!e.canceledByUser){
			NotificationCompat.Builder mBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
				NotificationUtils.createNotificationChannel(this);			
				mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
			}else{			
				mBuilder = new NotificationCompat.Builder(this);
			}
		    mBuilder.setSmallIcon(R.drawable.ic_notification)
		    .setContentTitle(getText(R.string.message_backup_fail))
		    .setContentText(getString(R.string.message_click_to_open_folder))		    
		    .setOnlyAlertOnce(true)
		    .setAutoCancel(true);
	
			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra("fm.cleao.activities.EXTRA_PATH", e.dest);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String tag = System.currentTimeMillis()+"";
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, tag.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
	
			mNotificationManager.notify(tag.hashCode(), mBuilder.build());	
		}
	}
	
	public void onEvent(EventUpdate e){		
		Tools.log("EventUpdate");
        
		// At most one update every 250 ms: an event 100 ms after the last shown one is dropped, so
		// the final name may never appear.
		if (System.currentTimeMillis() - lastUpdateNotification > 250){
	        mNotificationManager.notify(R.string.notifications_backup, getUpdateNotifiation(e.id, e.dest, getString(R.string.message_backing_up), e.name));	
	        lastUpdateNotification = System.currentTimeMillis();
		}
	}
	public class EventUpdate{
		public String id;
		public String dest;
		public String name;
		
		/**
		 * The parameter order is id, name, dest, which differs from the field order; callers pass
		 * the app label second.
		 */
		public EventUpdate(String id, String name, String dest) {
			this.id = id;
			this.name = name;
			this.dest = dest;
		}
	}
	
	/**
	 * Static, so other components can post it without a service instance; the other events are
	 * inner classes and need one.
	 */
	public static class EventCanceledByUser{}
	public class EventFinished{
		public String id;
		public String dest;
		public boolean canceledByUser = false;
		
		/**
		 * Returns this so it can be chained onto the constructor when the event is posted.
		 */
		public EventFinished setCanceledByUser(boolean canceledByUser){
			this.canceledByUser = canceledByUser;
			return this;
		}
					
		public EventFinished(String id, String dest) {
			this.id = id;
			this.dest = dest;
		}
	}
	public class EventError{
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
	 * Backup apps
	 */
	public void backupApps(String id, ArrayList<ApplicationInfo> apps){	
		// Pauses before starting work; an interrupt during the sleep is ignored.
		try{Thread.sleep(DELAY);}catch(Exception e){}
		
		
		/////
		// Backup folder
		/////
		destinationFolder = Tools.getBackupsFolder().getAbsolutePath()+"/apps";
		// The result of mkdirs is ignored; the check below catches a folder that could not be
		// made.
		File destinationFolderFile = new File(destinationFolder);
		if (!destinationFolderFile.exists())
			destinationFolderFile.mkdirs();
		
		
		
		// Send post notification
		startForeground(R.string.notifications_backup, getUpdateNotifiation(id, destinationFolder, getString(R.string.message_backing_up), getString(R.string.message_preparing)));		
		
		/////
		// Test dir
		/////
		try{
			// This check runs after startForeground, so an EventError here cancels a notification
			// that already exists.
			if (!destinationFolderFile.exists() || !destinationFolderFile.isDirectory() || !destinationFolderFile.canWrite()){
				EventBus.getDefault().post(new EventError(id, destinationFolder, isCanceled));			
				return;
			}
		}catch(Exception e){
			e.printStackTrace();		
			EventBus.getDefault().post(new EventError(id, destinationFolder, isCanceled));		
			return;
		}
		
		/////
		// Backup archives to the folder
		/////
		try{
			// An empty list skips the loop and falls through to EventError, so an empty selection
			// is reported as a failure.
			if (apps.size() > 0){				
				IFile dest_f = IFile.getFile(destinationFolder);				
				PackageManager pm = getPackageManager();
				
				for (ApplicationInfo pkgInfo : apps) {
					if (isCanceled)
						break;
						
					// When this is false the app is skipped without error, and the run can still
					// end with EventFinished.
					if (Environment.getExternalStorageDirectory().exists()){
						File origemFile = new File(pkgInfo.sourceDir);
						
						Tools.log("Backup source: "+origemFile.getAbsolutePath());
						// Notify Update
						EventBus.getDefault().post(new EventUpdate(id, pkgInfo.nonLocalizedLabel.toString().trim(), destinationFolder));	
													
						/////
						// Get version name
						/////
						PackageInfo pInfo = pm.getPackageInfo(pkgInfo.packageName, 0);				  
						// A null versionName gives a file name such as "Label null.apk".
						String version = pInfo.versionName;
						
						/////
						// Copy packageinfo to dest
						/////
						IFile destFile = IFile.getFile(destinationFolder+File.separator+pkgInfo.nonLocalizedLabel+" "+version+".apk");
						// A name clash is resolved against a fresh listing of the folder, so
						// earlier backups are not overwritten.
						if (destFile.exists()){
							String fileName = FileTools.getAvilableFileName(destFile, dest_f, dest_f.getFiles(this));
							destFile = IFile.getFile(destinationFolder+File.separator+fileName);
						}
						
						FileUtils.copyFile(origemFile, new File(destFile.getAbsolutePath()));
					}
				}
				
				// Posted even after a cancel; the handler then shows no done notification because
				// isCanceled is set.
				EventBus.getDefault().post(new EventFinished(id, destinationFolder).setCanceledByUser(isCanceled));
				
				BookmarksFragment.requestUpdate(this);
				return;
			}
		}catch(Exception e){
			// Any exception, such as a failed package lookup or copy, stops the remaining apps and
			// ends the run with EventError, even after some files were copied.
			e.printStackTrace();
		}
		
		/*
		 * Got something wrong
		 */
		EventBus.getDefault().post(new EventError(id, destinationFolder, isCanceled));	
		return;
	}
}
