/*
 * Stand-in for the support library's android.support.v4.app.DialogFragment: the platform
 * DialogFragment under it (Fragment.Host) makes, shows, cancels and dismisses the dialog.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    public void show(FragmentManager manager, String tag) {
        host.show(manager.platform, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public void dismissAllowingStateLoss() {
        host.dismissAllowingStateLoss();
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host.createDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * This is empty in the stub, where Host's super.onDismiss removes the fragment. The support
     * library's onDismiss does that removal itself.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
