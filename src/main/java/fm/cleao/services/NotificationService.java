/*
 * Runs a foreground media-control notification with play/pause, previous, next and close buttons,
 * plus a tap target that opens AudioActivity for the current file. A start-foreground intent
 * builds the notification in showNotification. Button taps come back into onStartCommand as
 * service intents with matching actions. Those handlers rebroadcast the same action, so other
 * components can react. Playback is read and toggled through the shared static
 * MainActivity.mediaPlayer. The RemoteViews, builder and manager fields set by showNotification
 * are reused by updateNotification, so the start intent must be handled before play.
 */
package fm.cleao.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AudioActivity;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Constants;
import fm.cleao.utils.NotificationUtils;

import java.io.Serializable;

public class NotificationService extends Service {
	
	/**
	 * Set in showNotification and used by updateNotification to repost under the same id.
	 */
	private NotificationManager mNotificationManager;

	/**
	 * Holds the directly built notification on pre-Honeycomb devices only; updateNotification
	 * reposts this object there.
	 */
	private Notification mNotification;
	/**
	 * Compact and expanded layouts. updateNotification edits their play-button icon in place, so
	 * they must remain the views the posted notification was built from.
	 */
	private RemoteViews views;
	private RemoteViews bigViews;
	private IFile iFile;

	/**
	 * Builder used on Honeycomb and later. It keeps references to views and bigViews, so
	 * rebuilding it after editing them yields the updated icons.
	 */
	private NotificationCompat.Builder mBuilder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action. Each button action is rebroadcast unchanged, and only play
	 * and stop also act locally. An unknown action or a null action does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.startforeground")) {
				// The file is read from an extra whose key is the same string as the action.
				iFile = (IFile) intent.getSerializableExtra("com.marothiatechs.customnotification.action.startforeground");
				showNotification(iFile);
			} else if (intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.prev")) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.marothiatechs.customnotification.action.prev");
				sendBroadcast(broadcastIntent);
			} else if (intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.play")) {
				// Toggles playback and redraws the button before broadcasting, so receivers see
				// the player already in its new state.
				updateNotification();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.marothiatechs.customnotification.action.play");
				sendBroadcast(broadcastIntent);
			} else if (intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.next")) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.marothiatechs.customnotification.action.next");
				sendBroadcast(broadcastIntent);

			} else if (intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.stopforeground")) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.marothiatechs.customnotification.action.stopforeground");
				sendBroadcast(broadcastIntent);
				// Order matters: the close action is broadcast first, then the notification and
				// service are torn down, then playback is paused if a player exists.
				stopForeground(true);
				stopSelf();
				if (MainActivity.mediaPlayer != null) {
					MainActivity.mediaPlayer.pause();
				}

			}
		}
		// START_STICKY lets the system restart the service with a null intent, which is why the
		// null check above is needed.
		return START_STICKY;
	}

	/**
	 * Builds both layouts, wires every button to a service PendingIntent, sets the play icon from
	 * the current player state, and enters the foreground with id 101.
	 */
	private void showNotification(final IFile iFile) {

		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		views = new RemoteViews(getPackageName(), R.layout.status_bar);
		bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
		views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
		views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
		bigViews.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));

		Intent notificationIntent = new Intent(this, AudioActivity.class);
		notificationIntent.setAction("com.marothiatechs.customnotification.action.init");
		notificationIntent.putExtra("fm.cleao.activities.AudioActivity.EXTRA_FILE", (Serializable) iFile);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// tap target always carries the latest file.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent previousIntent = new Intent(this, NotificationService.class);
		previousIntent.setAction("com.marothiatechs.customnotification.action.prev");
		// All four service PendingIntents use request code 0. They stay distinct because their
		// actions differ, and intents with different actions do not match each other.
		PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

		Intent playIntent = new Intent(this, NotificationService.class);
		playIntent.setAction("com.marothiatechs.customnotification.action.play");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

		Intent nextIntent = new Intent(this, NotificationService.class);
		nextIntent.setAction("com.marothiatechs.customnotification.action.next");
		PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

		Intent closeIntent = new Intent(this, NotificationService.class);
		closeIntent.setAction("com.marothiatechs.customnotification.action.stopforeground");
		PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

		views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

		views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

		views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

		views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

		// The icon shows the available action: pause while playing, and play when paused or when
		// there is no player.
		if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()) {
			views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
			bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
		} else {
			views.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
			bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
		}

		views.setTextViewText(R.id.status_bar_track_name, iFile.getName());
		bigViews.setTextViewText(R.id.status_bar_track_name, iFile.getName());

		// On Android O and later a channel must exist before posting, and the builder is given its
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(this);
			mBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		} else {
			mBuilder = new NotificationCompat.Builder(this);
		}

		// Below Honeycomb the builder path is not used; the notification is built directly and
		// kept in mNotification for updateNotification.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			
			// using the deprecated constructor for the older api's
			mNotification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
			mNotification.contentView = views;
			mNotification.bigContentView = bigViews;
			mNotification.contentIntent = pendingIntent;
			// FLAG_NO_CLEAR keeps the user from dismissing the notification with clear-all.
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;

			
			startForeground(101, mNotification);
			
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			
			mBuilder.getNotification().flags |= Notification.FLAG_NO_CLEAR;

		// setOngoing(true) and setAutoCancel(false) keep the notification in place while the
		// service runs. The custom views replace the standard layout.
		mBuilder.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntent).setCustomContentView(views)
				.setCustomBigContentView(bigViews).setTicker("");

		// Id 101 is shared with updateNotification, so its notify calls replace this notification
		// rather than adding another.
		startForeground(101, mBuilder.build());
		
		}
		
		
	}

	/**
	 * Toggles the player and then shows the opposite icon. For example, while playing, it sets the
	 * play icon and pauses. Relies on showNotification having set the manager, views and the
	 * builder or mNotification in this instance. With no player it only reposts unchanged.
	 */
	private void updateNotification() {
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			
			if (MainActivity.mediaPlayer != null) {
				if (MainActivity.mediaPlayer.isPlaying()) {
					views.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
					bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
					MainActivity.mediaPlayer.pause();
				} else {
					views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
					bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
					MainActivity.mediaPlayer.start();
				}
			}
			// Reposts the same Notification object; its contentView is views, which were edited
			// above.
			mNotificationManager.notify(101, mNotification);
			
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		

		if (MainActivity.mediaPlayer != null) {
			if (MainActivity.mediaPlayer.isPlaying()) {
				views.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
				bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
				MainActivity.mediaPlayer.pause();
			} else {
				views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
				bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
				MainActivity.mediaPlayer.start();
			}
		}

		// Rebuilding from the stored builder picks up the edited views, and id 101 replaces the
		// existing notification.
		mNotificationManager.notify(101, mBuilder.build());
		
		}

	}
}
