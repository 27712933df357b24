/*
 * Shows a non-cancelable progress dialog for one FolderService folder-creation run. The dialog is
 * tied to the run by the id passed to newInstance and driven by events on the default EventBus. It
 * subscribes at priority 100 on resume, and unsubscribes and closes on pause. Every matching
 * event, whether update, error or finished, is consumed so lower-priority subscribers do not see
 * it, and the folder notification is cleared each time. Updates also show the current name, while
 * error and finished close the dialog. Resuming clears the notification too, so it is not left
 * showing alongside the dialog.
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
import fm.cleao.services.FolderService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

public class DialogCreatingFolderFragment extends DialogFragment {
    public static final String TAG = "creating_folder_dialog";

    private TextView nameTextView;

    /**
     * The id stored in the arguments survives recreation and is matched against each event's id.
     */
    public static DialogCreatingFolderFragment newInstance(final String id) {
        DialogCreatingFolderFragment dialog = new DialogCreatingFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Made non-cancelable at both fragment and dialog level; the dialog ends through a button,
        // a final event or onPause.
        setCancelable(false);
        View viewForTitle = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = (TextView) viewForTitle.findViewById(R.id.textView1);

        AlertDialog creatingDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.message_creating_folder)
                                                                           .setView(viewForTitle).setCancelable(false)
                                                                           .setPositiveButton(R.string.button_run_in_background,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(final DialogInterface dialog, final int which) {
                                               // After this, events for the run are no longer
                                               // consumed here and reach lower-priority subscribers
                                               // while the work continues.
                                               EventBus.getDefault().unregister(DialogCreatingFolderFragment.this);
                                           }
                                       })
                                                                           .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(final DialogInterface dialog, final int which) {
                                                   EventBus.getDefault().unregister(DialogCreatingFolderFragment.this);
                                                   // Posted once this fragment is off the bus, so it
                                                   // does not receive the request itself; no id is
                                                   // attached to the cancel event.
                                                   EventBus.getDefault().post(new FolderService.EventCanceledByUser());
                                               }
                                           }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(creatingDialog);
        return creatingDialog;
    }

    @SuppressWarnings("unused")
    public void onEvent(final FolderService.EventError event) {
        Tools.log("EventError in Dialog");
        try {
            // Two null ids match under TextUtils.equals. A match cancels the notification with id
            // R.string.notifications_new_folder, ends delivery to lower-priority subscribers and
            // dismisses with state loss allowed. Any exception is caught and ignored.
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_new_folder);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final FolderService.EventFinished event) {
        Tools.log("EventFinished in Dialog");
        try {
            // Finished events are handled the same way as errors.
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_new_folder);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final FolderService.EventUpdate event) {
        if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
            return;
        }
        Tools.log("EventUpdate in Dialog");

        // Matching updates are consumed and the notification is cancelled on each one. While this
        // dialog is subscribed, lower-priority subscribers therefore see no progress, and the
        // notification does not come back between updates.
        EventBus.getDefault().cancelEventDelivery(event);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_new_folder);

        // Delivery happens on the posting thread, so the text is set through runOnUiThread, with
        // errors ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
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
        // Pausing drops the subscription and closes the dialog, mirroring onResume.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // At priority 100 this subscriber is called before default-priority ones, which
        // cancelEventDelivery relies on. The notification is then removed as the dialog comes to
        // the foreground.
        EventBus.getDefault().register(this, 100);
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_new_folder);
    }
}
