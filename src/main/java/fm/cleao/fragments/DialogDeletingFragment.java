/*
 * Shows a non-cancelable progress dialog for one delete run, identified by the id argument. While
 * resumed, it is registered on the default EventBus at priority 100 and receives DeleteService
 * events, ignoring any whose id differs. EventUpdate shows the current file name on the UI thread.
 * EventError and EventFinished cancel the delete notification, stop further delivery of the event
 * and dismiss the dialog. The background button only unregisters, Stop also posts
 * EventCanceledByUser, and onPause unregisters and dismisses.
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
import fm.cleao.services.DeleteService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

/**
 * Progress dialog shown while files are being deleted.
 *
 */
public class DialogDeletingFragment extends DialogFragment  {

    /**
     * The tag identifying this dialog in the fragment manager.
     */
    public static final String TAG = "deleting_dialog";

    /**
     * View describing name of the current file being deleted
     */
    private TextView nameTextView;

    /**
     * Returns a new instance of this dialog.
     *
     * @param id associated with this particular dialog to avoid conflicts
     */
    public static DialogDeletingFragment newInstance(String id) {
        DialogDeletingFragment frag = new DialogDeletingFragment();

        Bundle args = new Bundle();
        // The event handlers compare this id with each event's id to ignore other delete runs.
        args.putString("id", id);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Making the fragment non-cancelable, as well as the builder, keeps back presses from
        // dismissing it.
        setCancelable(false);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        // Assigned only here; the EventUpdate handler writes into it.
        nameTextView = (TextView) view.findViewById(R.id.textView1);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_deleting)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // stop receiving progress events, deletion keeps running
                        EventBus.getDefault().unregister(DialogDeletingFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Unregistering before posting means no more progress events reach this
                        // dialog after Stop.
                        EventBus.getDefault().unregister(DialogDeletingFragment.this);

                        EventBus.getDefault().post(new DeleteService.EventCanceledByUser());

                    }
                })
                .create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }

    /**
     * greenrobot EventBus delivers events to public methods named onEvent, matched by parameter
     * type.
     */
    public void onEvent(DeleteService.EventError e) {
        Tools.log("EventError in Dialog");

        // fail safe
        try {
            // Events for other ids are ignored and keep propagating. Failures from a detached
            // fragment are swallowed.
            if (TextUtils.equals(e.id, getArguments().getString("id"))) {
                // hide notifications
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification posted under the id R.string.notifications_delete.
                notificationManager.cancel(R.string.notifications_delete);
                // Because this subscriber registered at priority 100, cancelling here keeps
                // lower-priority subscribers from also receiving the event.
                EventBus.getDefault().cancelEventDelivery(e);
                // Allows state loss because the event may arrive after the activity has saved its
                // state.
                dismissAllowingStateLoss();
            }
        } catch (Exception e1) {
        }
    }

    public void onEvent(DeleteService.EventFinished e) {
        Tools.log("EventFinished in Dialog");

        // fail safe
        try {
            if (TextUtils.equals(e.id, getArguments().getString("id"))) {
                // hide notifications
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.notifications_delete);
                EventBus.getDefault().cancelEventDelivery(e);
                dismissAllowingStateLoss();
            }
        } catch (Exception e1) {
        }
    }

    public void onEvent(final DeleteService.EventUpdate e) {
        // Filtering by id happens before any work is posted to the UI thread.
        if (!TextUtils.equals(e.id, getArguments().getString("id"))) {
            return;
        }

        Tools.log("EventUpdate in Dialog");

        // The TextView is touched only on the UI thread, since the event may arrive on another
        // thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // fail safe
                try {
                    nameTextView.setText(e.name);
                } catch (Exception e1) {
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume. Leaving the screen removes the dialog, but posts no
        // cancel, so deletion keeps running.
        EventBus.getDefault().unregister(this);
        // fail safe
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 puts this dialog ahead of default-priority subscribers, so its
        // cancelEventDelivery takes effect.
        EventBus.getDefault().register(this, 100);
    }
}
