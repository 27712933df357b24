/*
 * Shows a progress dialog that the user cannot dismiss by back or outside touch, for one
 * extraction job identified by the "id" argument, driven by ExtractService events on the default
 * EventBus. It registers with priority 100 in onResume and, in onPause, unregisters and dismisses
 * itself. Update events for its id show the name carried by the event. Error and finished events
 * for its id clear the extract notification, stop the event from reaching lower-priority
 * subscribers, and dismiss the dialog.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fm.cleao.R;
import fm.cleao.services.ExtractService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

public class DialogExtractingFragment extends DialogFragment {

	public static final String TAG = "extracting_dialog";

	private TextView nameTextView;

	public static DialogExtractingFragment newInstance(String id) {
		DialogExtractingFragment f = new DialogExtractingFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Non-cancellable on both the fragment and the AlertDialog, so only the two buttons or a
		// pause close it.
		setCancelable(false);

		View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);		
		nameTextView = (TextView) dialogInfo.findViewById(R.id.textView1);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.message_extracting)
		.setView(dialogInfo)
		.setPositiveButton(R.string.button_run_in_background,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Run in background" only stops listening; no cancel event is posted.
				EventBus.getDefault().unregister(DialogExtractingFragment.this);
			}
		})
		.setNegativeButton(R.string.menu_stop,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EventBus.getDefault().unregister(DialogExtractingFragment.this);
				// Unregistering first means no more events for the job reach this dialog after
				// Stop is pressed.
				EventBus.getDefault().post(new ExtractService.EventCanceledByUser());
			}
		})
		.setCancelable(false).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		return dialog;
	}
	
	public void onEvent(final ExtractService.EventError event) {
		Tools.log("EventError in Dialog");

		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				NotificationManager notificationManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.notifications_extract);
				// With priority 100, cancelling here keeps lower-priority subscribers from also
				// handling this error.
				EventBus.getDefault().cancelEventDelivery(event);
				dismissAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	public void onEvent(final ExtractService.EventFinished event) {
		Tools.log("EventFinished in Dialog");

		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				NotificationManager notificationManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.notifications_extract);
				EventBus.getDefault().cancelEventDelivery(event);
				dismissAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	public void onEvent(final ExtractService.EventUpdate event) {
		// Events for other ids are ignored before any UI work is scheduled.
		if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
			return;
		}

		Tools.log("EventUpdate in Dialog");

		// A plain onEvent runs on the posting thread, so the text change is moved to the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					nameTextView.setText(event.name);
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen closes the dialog and ends its event handling.
		EventBus.getDefault().unregister(this);
		try {
			dismissAllowingStateLoss();
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this, 100);
	}

}
