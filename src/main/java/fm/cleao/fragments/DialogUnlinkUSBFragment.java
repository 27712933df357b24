/*
 * Asks the user to confirm unlinking a USB storage path; confirming passes null as the tree URI
 * for that path to FileTools.setTreeUri. The path and label travel in the arguments.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import fm.cleao.R;
import fm.cleao.storage.FileTools;
import fm.cleao.utils.DialogUtils;

public class DialogUnlinkUSBFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {
	public static final String TAG = "unlink_USB_dialog";

	/**
	 * Adds the dialog only when none with this tag exists, so repeated calls show a single dialog.
	 * commitAllowingStateLoss lets this run after state is saved, and any exception is ignored.
	 */
	public static void show(FragmentManager supportFragmentManager, String path,
			String label) {
		try {
			if (supportFragmentManager != null
					&& supportFragmentManager
							.findFragmentByTag("unlink_USB_dialog") == null) {
				DialogUnlinkUSBFragment frag = new DialogUnlinkUSBFragment();
				final Bundle args = new Bundle();
				args.putString("path", path);
				args.putString("name", label);
				frag.setArguments(args);

				FragmentTransaction transaction = supportFragmentManager.beginTransaction();
				transaction.add(frag, DialogUnlinkUSBFragment.TAG);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String path = getArguments().getString("path");

		// The label is HTML-escaped before the bold tags wrap it, so any markup in it shows as
		// text; the +"" turns a null label into "null".
		Spanned message = Html.fromHtml(getString(R.string.message_unlink_USB, "<b>"
				+ TextUtils.htmlEncode(getArguments().getString("name")+"") + "</b>"));

		// Not cancelable, so the back button does not close it; only the two buttons do.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_unlink_USB).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlink USB storage
						FileTools.setTreeUri(path, null, getActivity());
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		return dialog;
	}
}
