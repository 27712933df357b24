/*
 * Fetches a public link for one file in the background and hands it to the share chooser. The
 * arguments carry the path and name; the name is shown while onStart starts the lookup once. When
 * the link arrives, the message is built and shared, or an error toast shows, and then the dialog
 * dismisses itself.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

public class DialogShareLinkFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {

	public static final String TAG = "share_link_dialog";

	/**
	 * Stores the path and name as strings, so the fragment can be rebuilt from its arguments.
	 */
	public static DialogShareLinkFragment newInstance(IFile file) {
		DialogShareLinkFragment frag = new DialogShareLinkFragment();
		final Bundle args = new Bundle();
		args.putString("file", file.getAbsolutePath());
		args.putString("name", file.getName());
		frag.setArguments(args);
		return frag;
	}

	private TextView messageTextView;

	private String mPath;

	// The lookup started by the first onStart; a later onStart (back from another app) starts none.
	private AsyncTask<String, Void, String> task;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPath = getArguments().getString("file");
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_progress_title, null);
		messageTextView = (TextView) view.findViewById(R.id.textView1);
		messageTextView.setText(getArguments().getString("name"));
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_share_link).setView(view)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (task != null)
			return;
		task = new GetShareLinkTask();
		// From Honeycomb on, the lookup runs on the thread pool instead of the default serial
		// executor, so it does not wait behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPath);
		else
			task.execute(mPath);
	}

	private class GetShareLinkTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				IFile input = IFile.getFile(params[0]);
				// public link of the file
				return input.getPublicLink(getActivity());
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// If the activity is finishing, nothing is shown and the method returns without
				// dismissing.
				if (getActivity().isFinishing())
					return;

				// A null or empty link, including the null from a failed lookup, gets the error
				// toast.
				if (!TextUtils.isEmpty(result)) {
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// For the name "a.pdf" and link L, the text is "a.pdf\nL". Unless this is
					// disabled in Prefs, a blank line, the message_shared_with text and a download
					// address are appended.
					String messageToShare = getArguments().getString("name") + "\n" + result;
					if (!Prefs.isDisabledSharedWithMessage(getActivity()))
						messageToShare += "\n\n" + getActivity().getString(R.string.message_shared_with)
								+ "\n" + "http://files.example/download";

					shareIntent.putExtra(Intent.EXTRA_TEXT,
							messageToShare);
					getActivity().startActivity(
							Intent.createChooser(shareIntent,
									getActivity().getString(R.string.dialog_share_with)));
				} else {
					// Error, show message
					Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}

			// Kept in a separate try so the dialog still closes when sharing threw.
			try {
				dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}

	}

}
