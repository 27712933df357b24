/*
 * Lets the user rename one file or folder in a dialog. The fragment is built from the path alone;
 * onCreateDialog starts FileDetailsTask, which loads the file off the main thread, stores it in
 * mFile and reveals the editor with the name preselected. onStart takes over the OK button so that
 * a click runs FileRenameTask instead of closing the dialog. After a successful rename the target
 * list fragment is told, local files are handed to RenameService, a broadcast is sent, and the
 * dialog dismisses itself.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.services.RenameService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.FilenameUtils;

public class DialogRenameFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {
	public static final String RENAME_FILE = "rename_file";
	public static final String TAG = "rename_dialog";

	/**
	 * Only the absolute path goes into the arguments, so the bundle survives recreation;
	 * FileDetailsTask rebuilds the IFile from it. The list fragment is kept as the target so it
	 * can receive renamed().
	 */
	public static DialogRenameFragment newInstance(
			AbstractFilesListFragment targetFragment, IFile file) {
		DialogRenameFragment frag = new DialogRenameFragment();
		frag.setTargetFragment(targetFragment, 0);

		final Bundle args = new Bundle();
		args.putString("file", file.getAbsolutePath());
		frag.setArguments(args);

		return frag;
	}

	private View dialogInfo;
	/**
	 * Set only when FileDetailsTask succeeds; FileRenameTask renames this object.
	 */
	private IFile mFile;

	private ProgressBar progressBar;
	private EditText editor;
	private Button positiveButton;

	/**
	 * Passes both absolute paths as extras; it is called only for local files, after the rename
	 * has already succeeded.
	 */
	private void startRenameService(IFile OldFile, IFile newFile) {
		Intent intent = new Intent(getActivity(), RenameService.class);
		intent.putExtra("fm.cleao.services.EXTRA_FILE", OldFile.getAbsolutePath());
		intent.putExtra("fm.cleao.services.EXTRA_FILE_NEW",
				newFile.getAbsolutePath());
		getActivity().startService(intent);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String path = getArguments().getString("file");

		dialogInfo = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_file_rename, null);
		progressBar = (ProgressBar) dialogInfo
				.findViewById(R.id.progressBar1);
		editor = (EditText) dialogInfo.findViewById(R.id.file_edit);

		// The empty listeners still make AlertDialog create both buttons. onStart then replaces
		// the OK listener, which keeps the dialog open after the click.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.message_loading).setView(dialogInfo)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		// show the keyboard together with the dialog
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		// If the executor refuses the task, the exception is ignored and the dialog is still
		// returned.
		try {
			new FileDetailsTask().execute(path);
		} catch (RejectedExecutionException e) {
		}
		return dialog;
	}

	/**
	 * Dismisses on every pause, so the dialog does not reappear when the screen comes back;
	 * failures while dismissing are ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			dismissAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			// Covers both orders with FileDetailsTask. If details are still loading, the editor is
			// GONE and OK stays disabled until the task enables it; if they already arrived, OK
			// stays enabled.
			if (editor.getVisibility() == View.GONE)
				positiveButton.setEnabled(false);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Extract data
					String nameUpdated = editor.getText().toString().trim();
					// The name is trimmed first, so "  " becomes "" and is rejected with a toast
					// that also closes the dialog.
					if (TextUtils.isEmpty(nameUpdated)) {
						Toast.makeText(getActivity(),
								R.string.message_cannot_rename_invalid,
								Toast.LENGTH_SHORT).show();
						dismiss();
					} else
						new FileRenameTask(nameUpdated).execute();
				}
			});
		}
	}

	private class FileRenameTask extends AsyncTask<Void, Void, IFile> {

		private String newName;

		public FileRenameTask(String newName) {
			this.newName = newName;
		}

		@Override
		protected IFile doInBackground(Void... params) {
			try {
				// Returns mFile only when renameTo reports true; false or any exception gives
				// null, which onPostExecute shows as a failure toast.
				if (mFile.renameTo(getActivity(), newName)) {
					return mFile;
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(IFile result) {
			try {
				if (result != null) {
					// The new path keeps the old parent and swaps in the typed name. For example,
					// "/sdcard/a.txt" renamed to "b.txt" gives "/sdcard" + "/" + "b.txt".
					IFile newFile = IFile.getFile(FilenameUtils
							.getFullPathNoEndSeparator(result.getAbsolutePath())
							+ File.separator
							+ newName);

					// The target is told only when it is still attached, not being removed, and is
					// a files list.
					if (getTargetFragment() != null
							&& !getTargetFragment().isRemoving()) {
						if (getTargetFragment() instanceof AbstractFilesListFragment)
							((AbstractFilesListFragment) getTargetFragment())
									.renamed(result);
					}

					if (result.isLocal())
						startRenameService(result, newFile);

					// A mime such as "audio/mpeg" sends the renamed file in a RENAME_FILE
					// broadcast; any other type sends a plain broadcast with a fixed custom action
					// and no extras.
					if (newFile.getMime().contains("audio")) {
						// Music mime file, send broadcast event with bundle
						Intent renameIntent = new Intent();
						renameIntent.setAction(RENAME_FILE);
						renameIntent.putExtra(RENAME_FILE, (Serializable) newFile);
						getActivity().sendBroadcast(renameIntent);
					} else {
						Intent mbrDownloadIntent = new Intent();
						mbrDownloadIntent.setAction("com.marothiatechs.customnotification.action.main");
						getActivity().sendBroadcast(mbrDownloadIntent);
					}
				} else {
					Toast.makeText(getActivity(), R.string.message_cannot_rename, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
			}
			// Runs after success, failure or a swallowed exception, so the dialog always closes
			// once the rename ends.
			dismissAllowingStateLoss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDialog().setTitle(R.string.message_loading);
			// Runs on the main thread before the rename; hiding the editor and disabling OK keeps
			// a second click from starting another rename.
			positiveButton.setEnabled(false);
			editor.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	private class FileDetailsTask extends AsyncTask<String, Void, IFile> {

		@Override
		protected IFile doInBackground(String... params) {
			try {
				IFile file = IFile.getFile(params[0]);
				file.update(getActivity());
				return file;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(IFile result) {
			try {
				if (result != null) {
					mFile = result;
					editor.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);

					editor.setText(result.getName());
					if (result.isDirectory()) {
						getDialog().setTitle(R.string.dialog_rename_folder);
						// A folder name is selected whole.
						editor.setSelection(0, result.getName().length());
					} else {
						getDialog().setTitle(R.string.dialog_rename_file);
						// For a file, only the part before the extension is selected. For example,
						// "song.mp3" selects 0..4 ("song"), so typing replaces the base name and
						// keeps ".mp3".
						String nameWithoutExt = FilenameUtils
								.removeExtension(result.getName());
						editor.setSelection(0, nameWithoutExt.length());
					}
					editor.requestFocus();
					// positiveButton is null if onStart has not run yet; onStart then finds the
					// editor visible and leaves OK enabled.
					if (positiveButton != null)
						positiveButton.setEnabled(true);
				} else {
					Toast.makeText(getActivity(), R.string.message_error,
							Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				}
			} catch (Exception e) {
				// Something really went wrong on dialog, dismiss it.
				try {
					Toast.makeText(getActivity(), R.string.message_error,
							Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				} catch (Exception e2) {
				}
			}
		}
	}
}
