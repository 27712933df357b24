/*
 * Keeps a non-cancelable progress dialog open for one compression run, matched by the id given to
 * newInstance, and follows CompressService through the default EventBus. From resume to pause the
 * fragment is subscribed at priority 100. Matching update events show the current entry's name.
 * Matching error or finished events remove the compression notification, stop the event before it
 * reaches lower-priority subscribers and close the dialog. The buttons either let the run continue
 * without the dialog or also post a cancel request.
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
import fm.cleao.services.CompressService;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

public class DialogCompressingFragment extends DialogFragment {
    public static final String TAG = "compressing_dialog";

    private TextView nameTextView;

    /**
     * The id lives in the arguments, which survive fragment recreation, and every handler checks
     * events against it.
     */
    public static DialogCompressingFragment newInstance(final String id) {
        DialogCompressingFragment dialog = new DialogCompressingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelling is disabled on the fragment and on the AlertDialog, so back presses and
        // outside taps leave it open.
        setCancelable(false);
        View viewForTitle = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        // Kept for the update handler and only set once onCreateDialog has run.
        nameTextView = (TextView) viewForTitle.findViewById(R.id.textView1);

        AlertDialog compressingDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.message_compressing)
                                                                              .setView(viewForTitle).setCancelable(false)
                                                                              .setPositiveButton(R.string.button_run_in_background,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(final DialogInterface dialog, final int which) {
                                                  // Dropping the subscription lets the service's later
                                                  // events for this run pass on to lower-priority
                                                  // subscribers instead of being consumed here.
                                                  EventBus.getDefault().unregister(DialogCompressingFragment.this);
                                              }
                                          })
                                                                              .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(final DialogInterface dialog, final int which) {
                                                      EventBus.getDefault().unregister(DialogCompressingFragment.this);
                                                      // Posted after unregistering, so this fragment does
                                                      // not receive its own cancel request; the event is
                                                      // built without a run id.
                                                      EventBus.getDefault().post(new CompressService.EventCanceledByUser());
                                                  }
                                              }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(compressingDialog);
        return compressingDialog;
    }

    @SuppressWarnings("unused")
    public void onEvent(final CompressService.EventError event) {
        Tools.log("EventError in Dialog");
        try {
            // TextUtils.equals counts a null id on both sides as equal. On a match, the
            // notification whose id is R.string.notifications_compress is cancelled and delivery
            // stops so lower-priority subscribers skip the event. The dialog is then dismissed
            // even if state was already saved. Exceptions, such as a null activity after
            // detaching, are ignored.
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_compress);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final CompressService.EventFinished event) {
        Tools.log("EventFinished in Dialog");
        try {
            // Finished events are handled exactly like errors.
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_compress);
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final CompressService.EventUpdate event) {
        // Events for other runs return before anything is logged or shown.
        if (!TextUtils.equals(event.id, getArguments().getString("id"))) {
            return;
        }

        Tools.log("EventUpdate in Dialog");

        // Posting-thread delivery means this can run off the main thread, hence the hop to the UI
        // thread before the text is set; failures there are ignored.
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
        // Each pause ends both the subscription and the dialog, matching the registration in
        // onResume.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 puts this ahead of subscribers at the default priority of 0, so matching
        // events it cancels never reach them.
        EventBus.getDefault().register(this, 100);
    }
}
