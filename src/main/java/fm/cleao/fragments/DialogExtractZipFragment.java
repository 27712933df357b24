/*
 * Confirms extraction of an archive into a destination folder and asks for a password when the
 * archive seems encrypted. onCreateDialog rebuilds the IFile from the path argument, shows a
 * "preparing" message with a progress bar, and starts IsEncryptedTask in the background. The
 * task's result decides whether the password field is shown, and it enables OK once onStart has
 * captured that button. onStart replaces the OK handler so that it checks the password before
 * calling Tools.extractFile. The task and onStart can finish in either order, so each checks the
 * state the other leaves.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.activities.SearchActivity;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class DialogExtractZipFragment extends DialogFragment implements OnCancelListener {

	public static final String TAG = "extract_zip_dialog";

	private EditText editor;
	private TextView messageTextView;

	private String mPath;
	private String mDestination;

	private IFile mFile;

	private Button positiveButton;
	
	private ProgressBar progressBar;

	/**
	 * Only the absolute path and destination are stored, so the IFile is looked up again from the
	 * path whenever the dialog is created.
	 */
	public static DialogExtractZipFragment newInstance(IFile file, String destination) {
		DialogExtractZipFragment f = new DialogExtractZipFragment();
		Bundle args = new Bundle();
		args.putString("file", file.getAbsolutePath());
		args.putString("destination", destination);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPath = getArguments().getString("file");
		mDestination = getArguments().getString("destination");
		mFile = IFile.getFile(mPath);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_extract, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		editor = (EditText) view.findViewById(R.id.file_password);
		messageTextView = (TextView) view.findViewById(R.id.message);
		messageTextView.setText(R.string.message_preparing);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(mFile.getName())
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		DialogUtils.paintButtonsTextOnApiHeigher23(dialog);

		IsEncryptedTask isEncryptedTask = new IsEncryptedTask();
		// From API 11, executeOnExecutor runs the check on the thread pool instead of queuing it
		// behind other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			isEncryptedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPath);
		} else {
			isEncryptedTask.execute(mPath);
		}

		return dialog;
	}

	private class IsEncryptedTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... paths) {
			ZipInputStream is = null;
			try {
				IFile file = IFile.getFile(paths[0]);
				file.update(getActivity());
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US));
				String type = mime.getMimeTypeFromExtension(ext);
				// A name ending in ".zip" (case-sensitive) or an extension that maps to
				// application/zip counts as a zip. For example, "A.ZIP" fails endsWith but is
				// lower-cased to "zip" for the lookup. Any other file returns false, so no
				// password is asked for.
				if ( (file.getName().endsWith(".zip") || (type != null && type.equals("application/zip"))) ) {
					
				} else {
					return false;
				}
				
				// Any failure while reading the zip is treated as an encrypted archive
				is = new ZipInputStream(file.getInputStream(getActivity()));
				try {
					while(is.getNextEntry() != null) {
					}
				} catch (Exception e) {
					return true;
				}
				
				// Every entry was read without error, so the archive is treated as not encrypted.
				return false;
			} catch (Exception e) {
				// A failure to open or inspect the file also yields true, so the password field is
				// shown.
				return true;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Both outcomes hide the progress bar; only a true result shows the password field and
		 * gives it focus.
		 */
		protected void onPostExecute(final Boolean result) {
			try {
				if (result != null && result) {
					messageTextView.setVisibility(View.VISIBLE);
					editor.setVisibility(View.VISIBLE);
					progressBar.setVisibility(ProgressBar.GONE);
					editor.requestFocus();
				} else {
					messageTextView.setVisibility(View.VISIBLE);
					editor.setVisibility(View.GONE);
					progressBar.setVisibility(ProgressBar.GONE);
				}
			} catch (Exception e) {
			}
			// The prompt text depends on whether the host activity is SearchActivity.
			if (getActivity() instanceof SearchActivity) {
				messageTextView.setText(R.string.message_extract_file);
			} else {
				messageTextView.setText(R.string.message_extract_file_here);
			}
			// positiveButton is null if onStart has not run yet; onStart then leaves it enabled,
			// because it only disables OK while the field is hidden.
			if (positiveButton != null) {
				positiveButton.setEnabled(true);
			}
		}
	}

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
		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);

			// The password field's visibility is used as the flag for whether the archive needs a
			// password.
			if (editor.getVisibility() == View.GONE) {
				positiveButton.setEnabled(false);
			}

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The password is trimmed only for the empty check; the untrimmed text goes to
					// extractFile. An empty password, when one is required, shows a toast and
					// closes the dialog without extracting.
					String password = editor.getText().toString().trim();
					if (editor.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
						Toast.makeText(getActivity(), R.string.message_password_invalid,
								Toast.LENGTH_SHORT).show();
						dismissAllowingStateLoss();
						return;
					} else {
						Tools.extractFile(getActivity(), mFile, mDestination, editor.getText().toString());
					}
					dismissAllowingStateLoss();
				}
			});
		}
	}

}
