/*
 * Shows a progress dialog for a copy or move that PasteService performs, and starts that service.
 * startUpload makes a timestamp-based id, shows the dialog with that id in its arguments and sends
 * the same id to the service as Intent.EXTRA_UID. While resumed, the dialog is subscribed to the
 * default EventBus, and its onEvent handlers act only on events carrying that id: updates refresh
 * the texts and the bar, while finish and error cancel the paste notification and close the
 * dialog. Pausing, the run-in-background button or the stop button unsubscribes it.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.services.PasteService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

public class DialogUploadingFileFragment extends DialogFragment implements DialogInterface.OnCancelListener {

	private  ProgressBar progressBarTotal;
	private  TextView topTextView;
	private  TextView bottomTextView;
	private  View dialogInfo;
	
	
	public static final String TAG = "uploading_file_dialog";
	
	/**
	 * The id lives in the arguments so it survives fragment recreation and can still match service
	 * events.
	 */
	public static DialogUploadingFileFragment newInstance(final Fragment targetFragment, String id) {
		DialogUploadingFileFragment frag = new DialogUploadingFileFragment();
		frag.setTargetFragment(targetFragment, 0);
		Bundle args = new Bundle();
		args.putString("id", id);
        frag.setArguments(args);
        return frag;
    }
	
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        LayoutInflater inflater = LayoutInflater.from(getActivity());
			dialogInfo = inflater.inflate(R.layout.dialog_progress_determinate, null);
			progressBarTotal = (ProgressBar) dialogInfo.findViewById(R.id.progressBar1);
			// setSaveFromParentEnabled exists from API 11. Turning it off stops the bar from
			// restoring stale progress when the view hierarchy state is restored.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				progressBarTotal.setSaveFromParentEnabled(false);
			}
			topTextView = (TextView) dialogInfo.findViewById(R.id.textView1);
			bottomTextView = (TextView) dialogInfo.findViewById(R.id.textView2);
			
			// The title is picked once from the app's cut flag, and every update event later
			// replaces it.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(((CleanApp)getActivity().getApplicationContext()).isCut() ? R.string.message_moving : R.string.message_copying)
			.setView(dialogInfo)
			.setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only stops listening, so the service keeps working. The button itself closes
					// the dialog.
					EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
				}
			} )
			.setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
					// Unregisters before posting, so the dialog takes no further events while
					// PasteService handles the cancel.
					EventBus.getDefault().post(new PasteService.EventCanceledByUser());
				}
			}).setCancelable(false).create();



			DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
			// Setting the view again with zero spacing removes the padding AlertDialog puts around
			// a custom view.
			dialog.setView(dialogInfo, 0, 0, 0, 0);
			
	        return dialog;

	    }
	 
	 
public static void startUpload(FragmentActivity uiActivity, ArrayList<String> files, String targetFolder, boolean isCut, Fragment fragment) {
	startUpload(uiActivity, files, null, targetFolder, isCut, fragment);
}
	

public static void startUpload(FragmentActivity uiActivity, ArrayList<String> files, ArrayList<String> groupCopyPath, String targetFolder, boolean isCut, Fragment fragment) {
	final String pasteId = "pasteReceiver"+System.currentTimeMillis();
	// The dialog is shown before the service starts, so it already carries the id when the first
	// events arrive.
	newInstance(fragment, pasteId).show(uiActivity.getSupportFragmentManager(), DialogUploadingFileFragment.TAG);
	
	CleanApp context = (CleanApp) uiActivity.getApplicationContext();
	
	Intent intent = new Intent(context, PasteService.class);
	 // The source list and the cut flag are read from CleanApp.
	 intent.putExtra("fm.cleao.services.EXTRA_FILES", context.getSelectedForPaste());
	 // The replace list is added only when it has entries, so the service sees no extra when it is
	 // null or empty.
	 if (groupCopyPath!=null && groupCopyPath.size()>0) {
		 intent.putExtra("fm.cleao.services.PasteService.EXTRA_FILES_TO_REPLACE", groupCopyPath);
	 }
	 intent.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", targetFolder);
	 intent.putExtra("fm.cleao.services.PasteService.EXTRA_IS_CUT", context.isCut());
	 intent.putExtra(Intent.EXTRA_UID, pasteId);
	 context.startService(intent);
}
	
	/**
	 * EventBus 2 calls onEvent methods on the posting thread. Cancelling delivery keeps
	 * subscribers with a priority below 100 from also handling this paste's error. Any exception
	 * is swallowed, for example when the fragment is no longer attached and getActivity() is null.
	 */
	public void onEvent(final PasteService.EventError event) {
		Tools.log("EventError in Dialog");
		try {
		if (TextUtils.equals(event.id, getArguments().getString("id"))) {
			 NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService (Context.NOTIFICATION_SERVICE);
			 notificationManager.cancel(R.string.notifications_paste);
			EventBus.getDefault().cancelEventDelivery(event);
			dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			
		}
	}
	
	 /**
	  * Same handling as the error event, applied to a finished paste with a matching id.
	  */
	 public void onEvent(final PasteService.EventFinished event) {
		 Tools.log("EventFinished in Dialog");
		 try {
		 if (TextUtils.equals(event.id, getArguments().getString("id"))) {
		 	 NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService (Context.NOTIFICATION_SERVICE);
			 notificationManager.cancel(R.string.notifications_paste);
			 EventBus.getDefault().cancelEventDelivery(event);
			 dismissAllowingStateLoss();
		 }
		 } catch (Exception e) { 
		 }
	 }
	 
	public void onEvent(final PasteService.EventUpdate event) {
		
		 // Events for other paste ids are ignored before any UI work is scheduled.
		 if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
			 return;
		 }
		 
		 Tools.log("EventUpdate in Dialog");
		
		// Events arrive on the posting thread, so views are only changed on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
				 // The file number shown is one past the count already done. With
				 // totalFilesUploaded 2 and totalFiles 5, "3" and "5" go into the event's text
				 // resource.
				 String title = getString(event.textResource, event.totalFilesUploaded+1, event.totalFiles);
				 // A totalSize of 0 or less is shown as the unknown string instead of a byte
				 // count.
				 String size = event.totalSize > 0 ? Tools.humanReadableByteCount(event.totalSize, false) : getString(R.string.unknown);
				 String bottomText = getString(R.string.message_uploaded, Tools.humanReadableByteCount(event.totalUploaded, false), size);
				 getDialog().setTitle(title);
				 bottomTextView.setText(bottomText);
				 topTextView.setText(event.name);
				 progressBarTotal.setIndeterminate(false);
				 progressBarTotal.setMax(100);
				 // The bar's maximum is 100, so totalProgress is read as a percentage.
				 progressBarTotal.setProgress(event.totalProgress);
				} catch (Exception e) { }
			}
		});
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		// Unsubscribing and closing on every pause means no event reaches a hidden dialog.
		// dismissAllowingStateLoss avoids a failure if the state is already saved.
		EventBus.getDefault().unregister(this);
		try {
			dismissAllowingStateLoss();
		} catch (Exception e) { }
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Priority 100 puts this subscriber ahead of default-priority ones, which is what lets the
		// cancelEventDelivery calls above hide finish and error events from them.
		EventBus.getDefault().register(this, 100);
	}
	 
}
