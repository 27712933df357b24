/*
 * Shows a dialog with the combined size of several paths passed as arguments. onCreateDialog
 * starts FileDetailsTask, which adds up file lengths and folder sizes in the background and shows
 * the total, or shows an error toast and closes the dialog. The OK button and cancel both cancel
 * the task.
 */
package fm.cleao.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.storage.SizeCalculatorListener;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogFilesInfoFragment extends DialogFragment implements
        DialogInterface.OnCancelListener {
    public static final String TAG = "files_info_dialog";

    private LinearLayout layoutFileInfo;
    private View dialogInfo;
    private TextView sizeTextView;
    private ProgressBar progressBar;

    /**
     * Stores the path list under "files" for onCreateDialog.
     */
    public static DialogFilesInfoFragment newInstance(ArrayList<String> paths) {
        DialogFilesInfoFragment f = new DialogFilesInfoFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("files", paths);

        f.setArguments(args);
        return f;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(final Bundle icicle) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        dialogInfo = inflater.inflate(R.layout.dialog_files_info, null);

        layoutFileInfo = (LinearLayout) dialogInfo
                .findViewById(R.id.layoutFileDetails);
        sizeTextView = (TextView) dialogInfo
                .findViewById(R.id.file_info_size_textview);
        progressBar = (ProgressBar) dialogInfo
                .findViewById(R.id.progressBar1);

        final ArrayList<String> filesPath = getArguments().getStringArrayList("files");

        // Held in a final local so the button and cancel listeners can cancel this same task.
        final FileDetailsTask fdt = new FileDetailsTask();
        try {
            // On Honeycomb and later the task runs on the thread pool rather than the serial
            // executor. A rejected start leaves the progress bar showing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                fdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        filesPath);
            } else {
                fdt.execute(filesPath);
            }
        } catch (RejectedExecutionException e) {
        }

        // The title uses the number of selected paths.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.folder_subtitle_items, filesPath.size()))
                .setView(dialogInfo)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (fdt!=null)
                                {
                                    // cancel(true) also interrupts the worker thread. A cancelled
                                    // AsyncTask does not call onPostExecute, so no result or error
                                    // is shown after the dialog closes.
                                    fdt.cancel(true);
                                }

                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fdt!=null)
                        {
                            fdt.cancel(true);
                        }
                    }
                })
                .create();

        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);

        dialog.setView(dialogInfo, 0, 0, 0, 0);
        return dialog;
    }

    private class FileDetailsTask extends AsyncTask<ArrayList<String>, Void, Long> implements SizeCalculatorListener {

        @Override
        protected Long doInBackground(ArrayList<String>... filesPath) {
            try {
                long size = 0L;
                for (String filePath : filesPath[0]) {
                    if (isCancelled()) {
                        break;
                    }
                    IFile file = IFile.getFile(filePath);
                    file.update(getActivity());
                    if (file.isDirectory()) {
                        size+=file.dirLength(getActivity(), this);
                    } else {
                        size+=file.length();
                    }
                }
                return size;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Long size) {
            try {
                // null means the background step failed; it leads to an error toast and dismissal.
                if (size != null) {
                    layoutFileInfo.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    sizeTextView.setText(Tools.humanReadableByteCount(
                            size, false));

                } else {
                    Toast.makeText(getActivity(), R.string.message_error,
                            Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.message_error,
                            Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                } catch (Exception ex) {
                }

            }

        }
    }

}
