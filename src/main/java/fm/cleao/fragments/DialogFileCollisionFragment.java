/*
 * Settles paste name collisions one file at a time before starting the transfer. Each dialog shows
 * the first entry of the "collisions" list. Replace adds that entry to "to_replace", and Keep both
 * leaves it out. Either choice then removes the entry and shows a new instance with the rest,
 * unless "apply to all" is checked or the entry was the last, in which case
 * DialogUploadingFileFragment.startUpload runs with the paths in to_replace. The cut or copy mode
 * and the selected items come from CleanApp.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

public class DialogFileCollisionFragment extends DialogFragment implements OnCancelListener {

	public static final String TAG = "file_collision_dialog";

	public static DialogFileCollisionFragment newInstance(String targetDir, ArrayList<IFile> remoteFileCollisions, ArrayList<IFile> remoteFilesTo, Fragment targetFragment) {
		DialogFileCollisionFragment f = new DialogFileCollisionFragment();
		Bundle args = new Bundle();
		args.putString("path", targetDir);
		args.putParcelableArrayList("collisions", remoteFileCollisions);
		// A null list becomes empty so the chain of dialogs can add to it.
		if (remoteFilesTo == null) {
			remoteFilesTo = new ArrayList<IFile>();
		}
		args.putParcelableArrayList("to_replace", remoteFilesTo);
		// The target fragment is passed to each next dialog and finally to startUpload.
		f.setTargetFragment(targetFragment, 0);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_collision, null);
		final String path = getArguments().getString("path");
		final ArrayList<IFile> collisions = getArguments().getParcelableArrayList("collisions");
		final ArrayList<IFile> to_replace = getArguments().getParcelableArrayList("to_replace");
		final IFile file = collisions.get(0);
		boolean isCut = false;
		// If reading the cut state fails, it stays false and the copy message is shown.
		try { isCut = ((CleanApp) getActivity().getApplicationContext()).isCut(); } catch (Exception e) { }

		final TextView textView = (TextView) view.findViewById(R.id.file_collision_textview);
		// The file name is HTML-escaped before it is wrapped in bold, so characters like "<" in a
		// name show as text.
		textView.setText(Html.fromHtml( getString(isCut ? R.string.message_moving_action_required : R.string.message_copying_action_required, "<b>" + TextUtils.htmlEncode(file.getName()) +"</b>")));			
		
		final CheckBox applyAll = (CheckBox) view.findViewById(R.id.apply_all_checkBox);
		// The "apply to all" box is hidden when at most one collision is left.
		if (collisions != null && collisions.size() <= 1) {
			applyAll.setVisibility(View.GONE);
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dialog_file_collision)
		.setView(view)
		.setNeutralButton(
				R.string.button_replace, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, with 3 collisions and the box unchecked, the first is added
						// to to_replace and removed, and a new dialog shows the remaining 2. With
						// the box checked, all remaining collisions go to to_replace at once.
						if (applyAll.isChecked() || collisions.size() <= 1) {
							to_replace.addAll(collisions);
							CleanApp app = (CleanApp) getActivity().getApplicationContext();
							DialogUploadingFileFragment.startUpload(getActivity(), app.getSelectedForPaste(), Tools.getPaths(to_replace), path, app.isCut(), getTargetFragment());
						} else {
							
							to_replace.add(file);
							collisions.remove(0);
							// The shortened lists are put into the new dialog's arguments,
							// carrying the choices made so far forward.
							newInstance(path, collisions, to_replace, getTargetFragment()).show(getActivity()
									.getSupportFragmentManager(), TAG);
						}
						dialog.dismiss();
					}
				})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.button_keep_both, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keep both does not add the current collisions to to_replace; with the
						// box checked, none of the remaining ones are added before the upload
						// starts.
						if (applyAll.isChecked() || collisions.size() <= 1) {
							CleanApp app = (CleanApp) getActivity().getApplicationContext();
							DialogUploadingFileFragment.startUpload(getActivity(), app.getSelectedForPaste(), Tools.getPaths(to_replace), path, app.isCut(), getTargetFragment());
						} else {
							collisions.remove(0);
							newInstance(path, collisions, to_replace, getTargetFragment()).show(getActivity()
									.getSupportFragmentManager(), TAG);
						}
						dialog.dismiss();
					}
				})
		.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling closes the dialog without starting the transfer.
				dialog.dismiss();
			}
		}).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}

}
