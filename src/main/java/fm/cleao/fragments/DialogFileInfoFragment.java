/*
 * Shows a dialog with details about one file or folder whose path comes from the fragment
 * arguments. onCreateDialog inflates the layout and starts FileDetailsTask, which loads the file
 * off the main thread and then fills in path, type, size, MD5, date, permissions and title. For
 * folders the size, and for local files the MD5, come later from SizeService or MD5Service as
 * broadcasts, which the two receivers match against the argument path. Each receiver removes
 * itself after its first matching broadcast, and the OK button, cancel and onDestroyView remove
 * both again. titleDg is shared between the task and the size receiver.
 */
package fm.cleao.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.services.MD5Service;
import fm.cleao.services.SizeService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class DialogFileInfoFragment extends DialogFragment implements
        DialogInterface.OnCancelListener {
    public static final String TAG = "file_info_dialog";

    /**
     * Container for the detail rows; it stays hidden behind the progress bar until the task has
     * loaded the file.
     */
    private LinearLayout layoutFileInfo;
    private View dialogInfo;
    private TextView sizeTextView;
    private TextView MD5TextView;
    private ProgressBar progressBar;
    public static final String ACTION_MD5 = "fm.cleao.intent.action.MD5";
    public static final String ACTION_SIZE = "fm.cleao.intent.action.SIZE";
    /**
     * Dialog title chosen in onPostExecute; the size receiver reads it to decide whether a
     * computed size is shown.
     */
    private String titleDg;

    /**
     * Receives the MD5Service result. Only a broadcast whose file extra equals the path in the
     * arguments is used, so results for other files are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction().equals(ACTION_MD5)
                    && intent.getStringExtra("fm.cleao.services.EXTRA_FILE") != null
                    && getArguments() != null
                    && intent.getStringExtra("fm.cleao.services.EXTRA_FILE").equals(
                    "" + getArguments().getString("file"))) {
                try {
                    // Unregisters on the first match, so later broadcasts are not handled.
                    // Unregistering a receiver that is not registered throws, so the call is
                    // wrapped.
                    getActivity().unregisterReceiver(mMessageReceiver);
                } catch (Exception e) {
                }
                try {
                    String md5String = intent
                            .getStringExtra(Intent.EXTRA_TEXT);
                    // An empty or missing hash is shown as unknown rather than as a blank field.
                    if (TextUtils.isEmpty(md5String)) {
                        MD5TextView.setText(R.string.unknown);
                    } else {
                        MD5TextView.setText("" + md5String);
                    }
                } catch (Exception e) {
                }

            }
        }
    };

    /**
     * Receives the folder size from SizeService, matched on the same file extra as the MD5
     * receiver.
     */
    private BroadcastReceiver mMessageSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction().equals(ACTION_SIZE)
                    && intent.getStringExtra("fm.cleao.services.EXTRA_FILE") != null
                    && getArguments() != null
                    && intent.getStringExtra("fm.cleao.services.EXTRA_FILE").equals(
                    "" + getArguments().getString("file"))) {
                try {
                    getActivity().unregisterReceiver(
                            mMessageSizeReceiver);
                } catch (Exception e) {
                }
                try {
                    // -1 is the default when the extra is missing, so a missing size takes the
                    // same path as a negative one.
                    long size = intent.getLongExtra(
                            "fm.cleao.services.EXTRA_SIZE", -1);
                    if (sizeTextView!=null)
                    {
                        // The receiver runs on the main thread, and it cannot run until
                        // onPostExecute, which sets titleDg, has returned. A negative size, no
                        // title, or a title equal to the system memory label all show unknown.
                        // Example: a size of 2048 with title "Music" is passed to
                        // humanReadableByteCount instead.
                        if (size < 0 || titleDg == null || titleDg.equals(getResources().getString(R.string.bookmark_system_memory))) {
                            sizeTextView.setText(R.string.unknown);
                        } else {
                            sizeTextView
                                    .setText(Tools.humanReadableByteCount(
                                            size, false));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while formatting falls back to unknown, so the field never stays
                    // on the calculating text.
                    if (sizeTextView!=null) {
                        sizeTextView.setText(R.string.unknown);
                    }
                }

            }
        }
    };

    /**
     * Stores the path under "file"; onCreateDialog and both receivers read it back from the
     * arguments.
     */
    public static DialogFileInfoFragment newInstance(String path) {
        DialogFileInfoFragment f = new DialogFileInfoFragment();
        Bundle args = new Bundle();
        args.putString("file", path);

        f.setArguments(args);
        return f;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(final Bundle icicle) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated with no parent; the view is passed to the AlertDialog below.
        dialogInfo = inflater.inflate(R.layout.dialog_file_info, null);

        layoutFileInfo = (LinearLayout) dialogInfo
                .findViewById(R.id.layoutFileDetails);
        sizeTextView = (TextView) dialogInfo
                .findViewById(R.id.file_info_size_textview);
        MD5TextView = (TextView) dialogInfo
                .findViewById(R.id.file_info_md5_textview);
        progressBar = (ProgressBar) dialogInfo
                .findViewById(R.id.progressBar1);

        // Assumes the fragment was built through newInstance; without arguments this throws.
        final String filePath = getArguments().getString("file");

        FileDetailsTask taskMediaInfo = new FileDetailsTask();
        try {
            // On Honeycomb and later the task runs on the thread pool so it does not wait behind
            // other AsyncTasks on the serial executor. If the pool rejects it, the dialog keeps
            // its loading title and progress bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                taskMediaInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        filePath);
            } else {
                taskMediaInfo.execute(filePath);
            }
        } catch (RejectedExecutionException e) {
        }

        // The title starts as the loading text and is replaced with the file or volume name once
        // the task finishes.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_loading)
                .setView(dialogInfo)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The OK button only removes the receivers; the dialog closes
                                // itself after the click.
                                try {
                                    getActivity().unregisterReceiver(mMessageReceiver);
                                } catch (Exception e) {
                                }
                                try {
                                    getActivity().unregisterReceiver(mMessageSizeReceiver);
                                } catch (Exception e) {
                                }

                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            getActivity().unregisterReceiver(mMessageReceiver);
                        } catch (Exception e) {
                        }
                        try {
                            getActivity().unregisterReceiver(mMessageSizeReceiver);
                        } catch (Exception e) {
                        }
                    }
                })
                .create();

        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);

        // Sets the view again with zero spacing so the custom layout fills the dialog without
        // extra padding.
        dialog.setView(dialogInfo, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Loads the IFile in the background and fills the views on the main thread.
     */
    private class FileDetailsTask extends AsyncTask<String, Void, IFile> {

        @Override
        protected IFile doInBackground(final String... filePath) {
            try
            {
                // Any failure here, including getActivity() returning null once the fragment is
                // detached, returns null, and onPostExecute turns that into an error toast and
                // dismissal.
                final IFile file = IFile.getFile(filePath[0]);
                file.update(getActivity());
                return file;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final IFile file) {
            try {
                // A loaded file reveals the details and hides the progress bar before the fields
                // are filled.
                if (file != null) {

                    layoutFileInfo.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    final View md5Layout = dialogInfo
                            .findViewById(R.id.file_info_md5_layout);
                    dialogInfo.findViewById(R.id.file_info_size_layout);

                    TextView nameTextView = (TextView) dialogInfo
                            .findViewById(R.id.file_info_path_textview);
                    nameTextView.setText(file.getAbsolutePath());

                    final TextView typeTextView = (TextView) dialogInfo
                            .findViewById(R.id.file_info_type_textview);

                    if ((file.isDirectory())) {
                        typeTextView.setText(R.string.directory);
                    } else {
                        // Files show their MIME type, or the generic file label when the type is
                        // empty.
                        final String unKownString = getString(R.string.file);
                        typeTextView
                                .setText(!TextUtils.isEmpty(file.getMime()) ? file
                                        .getMime() : unKownString);
                    }

                    // Folder size is not read directly; the receiver is registered before the
                    // service starts so the result broadcast is not missed. MD5 is hidden for
                    // folders.
                    if (file.isDirectory()) {
                        md5Layout.setVisibility(View.GONE);
                        sizeTextView.setText(R.string.message_calculating);
                        try {
                            getActivity().registerReceiver(mMessageSizeReceiver,
                                    new IntentFilter(ACTION_SIZE));
                            Intent md5Intent = new Intent(getActivity(),
                                    SizeService.class);
                            md5Intent.putExtra("fm.cleao.services.EXTRA_FILE",
                                    file.getAbsolutePath());
                            getActivity().startService(md5Intent);
                        } catch (Exception e) {
                            sizeTextView.setText(R.string.unknown);
                        }


                    } else {
                        // File size is known at once. A local file still gets its MD5 from
                        // MD5Service, using the same register-then-start order as the size.
                        sizeTextView.setText(Tools.humanReadableByteCount(
                                file.length(), false));
                        if (file.isLocal()) {
                            try {
                                getActivity().registerReceiver(mMessageReceiver,
                                        new IntentFilter(ACTION_MD5));
                                MD5TextView.setText(R.string.message_calculating);
                                md5Layout.setVisibility(View.VISIBLE);
                                Intent md5Intent = new Intent(getActivity(),
                                        MD5Service.class);
                                md5Intent.putExtra("fm.cleao.services.EXTRA_FILE",
                                        file.getAbsolutePath());
                                getActivity().startService(md5Intent);
                            } catch (Exception e) {
                                // If registering or starting the service fails, the MD5 row is
                                // hidden instead of staying on calculating.
                                md5Layout.setVisibility(View.GONE);
                            }

                        } else {

                            // A non-local file supplies its MD5 directly; with no hash the row is
                            // hidden.
                            String md5Hash = file.getMD5();
                            if (md5Hash != null) {
                                MD5TextView.setText(md5Hash);
                                md5Layout.setVisibility(View.VISIBLE);
                            } else {
                                md5Layout.setVisibility(View.GONE);
                            }
                        }

                    }

                    TextView dateTextView = (TextView) dialogInfo
                            .findViewById(R.id.file_info_date_textview);
                    // A zero or negative timestamp is shown as unknown; otherwise the locale's
                    // date and time formats are joined with a space.
                    if (file.lastModified() > 0) {
                        final java.text.DateFormat dateFormat = android.text.format.DateFormat
                                .getDateFormat(getActivity());
                        final java.text.DateFormat timeFormat = android.text.format.DateFormat
                                .getTimeFormat(getActivity());
                        dateTextView.setText(dateFormat.format(new Date(file
                                .lastModified()))
                                + " "
                                + timeFormat
                                .format(new Date(file.lastModified())));
                    } else {
                        dateTextView.setText(R.string.unknown);
                    }
                    TextView attributesTextView = (TextView) dialogInfo
                            .findViewById(R.id.file_info_permissions_textview);

                    // Builds three characters, read, write and execute, with "-" for each missing
                    // right. Example: readable, writable, not executable gives "RW-".
                    String permissions = "";
                    if (file.canRead()) {
                        permissions += "R";
                    } else {
                        permissions += "-";
                    }
                    if (file.canWrite()) {
                        permissions += "W";
                    } else {
                        permissions += "-";
                    }

                    // canExecute exists only from Gingerbread on, so older devices always get "-"
                    // in the third position.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        if (file.canExecute()) {
                            permissions += "E";
                        } else {
                            permissions += "-";
                        }
                    } else {
                        permissions += "-";
                    }
                    attributesTextView.setText(permissions);

                    // The root "/" is titled with the system memory label. A name of "0" becomes
                    // the internal memory label and an empty name the system memory label; any
                    // other name is used as it is.
                    final String title = (("/".equals(file.getName())) ? getString(R.string.bookmark_system_memory)
                            : file.getName());
                    final String sdcardVolume = "0";
                    final String external = "";
                    String titleDg = title.equals(sdcardVolume) ? getResources().getString(R.string.bookmark_internal_memory) : (title.equals(external) ? getResources().getString(R.string.bookmark_system_memory) : title);
                    // Kept in the field so the size receiver can compare against it.
                    DialogFileInfoFragment.this.titleDg = titleDg;
                    getDialog().setTitle(titleDg);
                } else {
                    Toast.makeText(getActivity(), R.string.message_error,
                            Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                // An error while filling the views is logged and reported. The fragment may
                // already be detached, so the toast and dismissal are guarded too.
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

    /**
     * Removes both receivers when the view goes away, covering the case where the dialog closes
     * without the OK button or cancel.
     */
    @Override
    public void onDestroyView() {
        try {
            getActivity().unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
        }
        try {
            getActivity().unregisterReceiver(mMessageSizeReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();

    }

}
