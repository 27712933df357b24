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

    public static final int STYLE_NORMAL = android.app.DialogFragment.STYLE_NORMAL;
    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;
    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;
    public static final int STYLE_NO_INPUT = android.app.DialogFragment.STYLE_NO_INPUT;

    public void show(FragmentManager manager, String tag) {
        host.show(manager.platform, tag);
    }

    public int show(FragmentTransaction transaction, String tag) {
        return host.show(transaction.platform, tag);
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

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public boolean isCancelable() {
        return host.isCancelable();
    }

    public void setShowsDialog(boolean showsDialog) {
        host.setShowsDialog(showsDialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host.createDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
