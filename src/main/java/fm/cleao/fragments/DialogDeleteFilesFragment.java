/*
 * Confirms deletion of a selection of files and directories. newInstance counts directories and
 * files, then stores the absolute paths, both counts and the destination as arguments.
 * onCreateDialog uses the counts to pick one of eight message strings. OK calls Tools.deleteFiles
 * and then resets the action mode of the target list fragment if it is still attached.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.cleao.R;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

/**
 * Custom dialog allowing user to delete files.
 *
 */
public class DialogDeleteFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    /**
     * The tag identifying this dialog in the fragment manager.
     */
    public static final String TAG = "delete_files_dialog";

    /**
     * Returns a new instance of this dialog for the given files.
     */
    public static DialogDeleteFilesFragment newInstance(final AbstractFilesListFragment fragment, final ArrayList<IFile> files, final String destination) {
        DialogDeleteFilesFragment frag = new DialogDeleteFilesFragment();

        // Without a target fragment the dialog still deletes but resets no action mode.
        if (fragment != null) {
            frag.setTargetFragment(fragment, 0);
        }

        int num_dirs = 0;
        int num_files = 0;

        ArrayList<String> paths = new ArrayList<String>();
        // Each entry counts once, either as a directory or as a file. For example, two files and
        // one folder give num_files 2 and num_dirs 1.
        for (IFile file : files) {
            paths.add(file.getAbsolutePath());
            if (file.isDirectory()) {
                num_dirs++;
            } else {
                num_files++;
            }
        }

        Bundle args = new Bundle();
        args.putInt("num_dirs", num_dirs);
        args.putInt("num_files", num_files);
        args.putStringArrayList("paths", paths);
        // The destination is not interpreted here; it is passed unchanged to Tools.deleteFiles.
        args.putString("destination", destination);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Convenience overload with no target fragment.
     */
    public static DialogDeleteFilesFragment newInstance(ArrayList<IFile> files,
                                                            String destination) {
        return newInstance(null, files, destination);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> paths = getArguments().getStringArrayList("paths");
        final String destination = getArguments().getString("destination");
        int num_files = getArguments().getInt("num_files");
        int num_dirs = getArguments().getInt("num_dirs");

        String message;
        // Mixed selections choose between singular and plural for each kind. For example, 3 files
        // and 1 directory pick message_delete_files_and_dir with "3". Counts are passed as strings
        // through +"".
        if (num_files > 0 && num_dirs > 0) {
            if (num_files == 1 && num_dirs == 1)
                message = getString(R.string.message_delete_file_and_dir) ;
            else if (num_files == 1 && num_dirs > 1)
                message = getString(R.string.message_delete_file_and_dirs, num_dirs+"");
            else if (num_files > 1 && num_dirs == 1)
                message = getString(R.string.message_delete_files_and_dir, num_files+"");
            else {
                message = getString(R.string.message_delete_files_and_dirs, num_files+"", num_dirs+"");
            }
        } else if (num_files > 0) {
            if (num_files == 1)
                message = getString(R.string.message_delete_file);
            else {
                message = getString(R.string.message_delete_files, num_files+"");
            }
        } else {
            if (num_dirs == 1)
                message = getString(R.string.message_delete_dir);
            else
                message = getString(R.string.message_delete_dirs, num_dirs+"");
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletion is started before the action mode is reset.
                        Tools.deleteFiles(getActivity(), paths, destination);
                        // The target is skipped when it is missing, being removed, or not an
                        // AbstractFilesListFragment.
                        if (getTargetFragment() != null && !getTargetFragment().isRemoving() && getTargetFragment() instanceof AbstractFilesListFragment) {
                            ((AbstractFilesListFragment) getTargetFragment()).resetActionMode();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                })
                .create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
