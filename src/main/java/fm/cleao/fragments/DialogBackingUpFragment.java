/*
 * Shows a non-cancelable progress dialog for one backup run and keeps it in step with
 * BackupService through the default EventBus; the run is identified by the id passed to
 * newInstance. While resumed, the fragment is registered at priority 100. Update events with a
 * matching id put the current name into the title view. Matching error or finished events clear
 * the backup notification, stop the event from reaching lower-priority subscribers and close the
 * dialog. The two buttons either detach the dialog from the bus and let the work continue, or
 * detach it and post a cancel request, and pausing unregisters and dismisses it.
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
import fm.cleao.services.BackupService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

public class DialogBackingUpFragment extends DialogFragment {
    public static final String TAG = "backing_up_dialog";

    private TextView nameTextView;

    /**
     * The id is kept in the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment; every event handler compares against it.
     */
    public static DialogBackingUpFragment newInstance(final String id) {
        DialogBackingUpFragment dialogBackingUpFragment = new DialogBackingUpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        dialogBackingUpFragment.setArguments(bundle);
        return dialogBackingUpFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the AlertDialog are made non-cancelable, so back presses and
        // outside touches cannot close it; only a button, a final event or onPause ends it.
        setCancelable(false);
        View customView = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.dialog_progress_title, null);
        // Held so onEvent(EventUpdate) can write the current item's name; it is null until
        // onCreateDialog has run.
        nameTextView = (TextView) customView.findViewById(R.id.textView1);

        AlertDialog backingUpDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.message_backing_up)
                                                                        .setView(customView)
                                                                        .setCancelable(false)
                                                                        .setPositiveButton(R.string.button_run_in_background,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {
                                                        // After unregistering, later events for this id are
                                                        // no longer consumed here and go on to
                                                        // lower-priority subscribers, while the backup
                                                        // itself keeps running.
                                                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                                                    }
                                                })
                                                                        .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {
                                                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                                                        // Unregistering first means this fragment receives
                                                        // nothing further, including its own cancel request;
                                                        // the cancel event is built with no argument naming
                                                        // the run.
                                                        EventBus.getDefault().post(new BackupService.EventCanceledByUser());
                                                    }
                                                }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(backingUpDialog);
        return backingUpDialog;
    }

    @SuppressWarnings("unused")
    public void onEvent(final BackupService.EventError event) {
        Tools.log("EventError in Dialog");
        try {
            final String id = getArguments().getString("id");
            // TextUtils.equals treats two nulls as equal, so a missing id on both sides still
            // matches. On a match the notification whose id is R.string.notifications_backup is
            // cancelled, delivery stops so lower-priority subscribers never see the event, and the
            // dialog closes even if state was already saved. Any exception here, such as a null
            // activity after detaching, is caught and ignored.
            if (TextUtils.equals(event.id, id)) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_backup);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final BackupService.EventFinished event) {
        Tools.log("EventFinished in Dialog");
        try {
            final String id = getArguments().getString("id");
            // Finished events get exactly the same handling as errors: notification cleared,
            // delivery stopped, dialog dismissed.
            if (TextUtils.equals(event.id, id)) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_backup);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final BackupService.EventUpdate event) {
        if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
            return;
        }
        Tools.log("EventUpdate in Dialog");

        // Handlers named onEvent run on the posting thread, which may not be the main thread, so
        // the TextView is only touched through runOnUiThread; failures such as a view that was
        // never created are ignored.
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
        // Unregistering here pairs with registering in onResume, so the bus does not hold a paused
        // fragment; the dismiss that follows ignores any exception.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 places this subscriber ahead of default-priority ones (priority 0), which
        // is what lets cancelEventDelivery hide matching events from them.
        EventBus.getDefault().register(this, 100);
    }
}
