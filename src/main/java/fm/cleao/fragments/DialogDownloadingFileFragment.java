/*
 * Shows a progress dialog for one download, identified by the "id" argument, and drives it from
 * DownloadService events on the default EventBus. The fragment registers in onResume and
 * unregisters and dismisses itself in onPause, so it only reacts while it is on screen. Update
 * events for its id refresh the bar, the byte counts, the file name and the title on the UI
 * thread. Error and finished events for its id clear the download notification, stop delivery of
 * that event to lower-priority subscribers, and dismiss the dialog. Before that, a finished event
 * first acts on the cached files according to the event's intent string.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import fm.cleao.R;
import fm.cleao.services.DownloadService;
import fm.cleao.services.SetWallpaperService;
import fm.cleao.storage.FileTools;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;

import java.io.Serializable;

public class DialogDownloadingFileFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {

	public static final String TAG = "downloading_file_dialog";

	private TextView topTextView;
	private TextView bottomTextView;

	private ProgressBar progressBar;

	private View dialogInfo;

	/**
	 * The id is kept in the arguments bundle so it survives fragment recreation; every handler
	 * compares it to event.id with TextUtils.equals, which also treats two nulls as equal.
	 */
	public static DialogDownloadingFileFragment newInstance(String id) {
		DialogDownloadingFileFragment f = new DialogDownloadingFileFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialogInfo = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_progress_determinate, null);

		progressBar = (ProgressBar) dialogInfo.findViewById(R.id.progressBar1);
		// setSaveFromParentEnabled exists only from API 11; disabling it keeps the bar out of its
		// parent's saved and restored view state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressBar.setSaveFromParentEnabled(false);
		}
		// The bar stays indeterminate until the first matching EventUpdate switches it to
		// determinate; with max 100, event.progress is read on a 0 to 100 scale.
		progressBar.setIndeterminate(true);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		topTextView = (TextView) dialogInfo.findViewById(R.id.textView1);
		bottomTextView = (TextView) dialogInfo.findViewById(R.id.textView2);

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.message_downloading)
				.setView(dialogInfo)
				.setPositiveButton(R.string.button_run_in_background,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "Run in background" only stops this dialog from listening; it
								// posts nothing, so the download is not told to stop.
								EventBus.getDefault().unregister(
										DialogDownloadingFileFragment.this);
							}
						})
				.setNegativeButton(R.string.menu_stop,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Unregistering before posting the cancel event means this
								// fragment gets no further events for the job being stopped.
								EventBus.getDefault().unregister(
										DialogDownloadingFileFragment.this);
								EventBus.getDefault().post(new DownloadService.EventCanceledByUser());
							}
						}).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		// Setting the view again with zero spacing removes the padding AlertDialog otherwise puts
		// around a custom view.
		dialog.setView(dialogInfo, 0, 0, 0, 0);
		return dialog;
	}


	public void onEvent(final DownloadService.EventError event) {
		Tools.log("EventError in Dialog");

		// The toast has its own try block so that a failure while showing it still lets the
		// notification cancel and dismissal below run.
		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				Toast.makeText(getActivity(), R.string.message_download_fail, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}

		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				NotificationManager notificationManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.notifications_download);
				// Because the fragment registers with priority 100, cancelling here keeps the
				// event from reaching subscribers with a lower priority.
				EventBus.getDefault().cancelEventDelivery(event);
				dismissAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	public void onEvent(final DownloadService.EventFinished event) {
		Tools.log("EventFinished in Dialog");

		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				FileTools.listIdDownload.remove(event.id);
				// Only the share action uses more than the first file. For example, intent "share"
				// with 3 cached files calls shareFiles, and with 1 file it calls shareFile.
				if (event.cachedFiles != null && event.cachedFiles.size() > 0) {
					if ("share".equals(event.intent)) {
						if (event.cachedFiles.size() == 1) {
							Tools.shareFile(event.cachedFiles.get(0), getActivity());
						} else {
							Tools.shareFiles(event.cachedFiles, getActivity());
						}
					} else if ("wallpaper".equals(event.intent)) {
						Intent service = new Intent(getActivity(), SetWallpaperService.class);
						service.putExtra("fm.cleao.services.EXTRA_FILE", event.cachedFiles.get(0)
								.getAbsolutePath());
						getActivity().startService(service);
					} else if ("other_apps".equals(event.intent)) {
						FileTools.openFileOtherApps(event.cachedFiles.get(0), getActivity());
					} else {
						// An audio file is broadcast to "fm.cleao.open.audio" only when full
						// storage or premium is set; otherwise it is opened with openFile like any
						// other type.
						if (event.cachedFiles.get(0).getMime().contains("audio")) {
							if (Prefs.isFullStorage(getActivity()) || Prefs.isPremium(getActivity())) {
								Intent intent = new Intent();
								intent.setAction("fm.cleao.open.audio");
								intent.putExtra("fm.cleao.open.audio", (Serializable) event.cachedFiles.get(0));
								getActivity().sendBroadcast(intent);	
							} else {
								FileTools.openFile(event.cachedFiles.get(0), getActivity(), event.currentFolder);
							}
						} else {
							FileTools.openFile(event.cachedFiles.get(0), getActivity(), event.currentFolder);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This block runs even if opening the files threw, so a matching finished event always
		// clears the notification and closes the dialog.
		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				NotificationManager notificationManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.notifications_download);
				EventBus.getDefault().cancelEventDelivery(event);
				dismissAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	public void onEvent(final DownloadService.EventUpdate event) {
		// Updates for other downloads return before any UI work is scheduled.
		if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
			return;
		}

		Tools.log("EventUpdate in Dialog: " + event.id);

		// In this EventBus, a plain onEvent runs on the posting thread, so view changes are moved
		// to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					// event.num is shown plus one. For example, num 0 and totalFiles 3 fill the
					// title string with 1 and 3.
					String title = getString(R.string.message_downloaded_files, event.num + 1, event.totalFiles);
					progressBar.setIndeterminate(false);
					progressBar.setProgress(event.progress);

					String bytes = getString(R.string.message_downloaded, Tools.humanReadableByteCount(event.totalBytesRead, false),
							Tools.humanReadableByteCount(event.totalSize, false));
					bottomTextView.setText(bytes);
					topTextView.setText(event.name);
					getDialog().setTitle(title);
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog does not outlive a pause, so rotation or leaving the screen closes it and
		// ends its event handling.
		EventBus.getDefault().unregister(this);
		try {
			dismissAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Priority 100 puts this subscriber ahead of default-priority ones, which is what lets its
		// cancelEventDelivery calls shadow them.
		EventBus.getDefault().register(this, 100);
	}

}
