/*
 * Offers a chooser for opening one file as audio, image, text or video, or with any app.
 * newInstance stores the file's absolute path in the arguments, so onCreateDialog can rebuild a
 * File after the fragment is recreated. Each choice builds an ACTION_VIEW intent on a file Uri
 * with the matching MIME type and starts it. An error toast appears when starting fails.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;

import java.io.File;

public class DialogOpenFileWithFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "open_file_with_dialog";

    public DialogOpenFileWithFragment() {
    }

    public static DialogOpenFileWithFragment newInstance(IFile file) {
        DialogOpenFileWithFragment fragment = new DialogOpenFileWithFragment();
        Bundle args = new Bundle();
        // Only the path string goes into the arguments, which outlive fragment recreation.
        args.putString("file", file.getAbsolutePath());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String filePath = getArguments().getString("file");
        final File file = new File(filePath);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_open_as)
                .setItems(R.array.open_as, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri uri = Uri.fromFile(file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK starts the viewer in its own task, and CLEAR_TOP clears
                            // activities above an existing instance so that instance is reused.
                            // EXCLUDE_FROM_RECENTS keeps the viewer's task out of the recents
                            // list.
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // The index follows the item order of R.array.open_as, so entries 0 to
                            // 3 must stay audio, image, text and video in that order. Any other
                            // index leaves the intent with no data or type.
                            switch (which) {
                                case 0:
                                    intent.setDataAndType(uri, "audio/*");
                                    break;
                                case 1:
                                    intent.setDataAndType(uri, "image/*");
                                    break;
                                case 2:
                                    intent.setDataAndType(uri, "text/*");
                                    break;
                                case 3:
                                    intent.setDataAndType(uri, "video/*");
                                    break;
                            }
                            // A failure, such as no matching app, shows the error toast and the
                            // dialog closes.
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_select_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri uri = Uri.fromFile(file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // The wildcard type offers every app that can view a file, for a file
                            // that none of the typed choices fits.
                            intent.setDataAndType(uri, "*/*");
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .create();
        // Applied to the created dialog before it is returned and shown.
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
