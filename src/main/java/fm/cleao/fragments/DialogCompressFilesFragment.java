/*
 * Asks the user to confirm compressing a selection of files and folders, then starts the work
 * through Tools.compressFiles. newInstance does the preparation once: it turns the IFile list into
 * absolute paths, counts directories and plain files, and adjusts the destination. It stores all
 * of this in the arguments bundle, so the dialog can be rebuilt without the original objects.
 * onCreateDialog reads those values back to choose the wording. The OK button starts compression
 * and then clears the selection mode of the calling list fragment if that fragment is not being
 * removed.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.cleao.R;
import fm.cleao.storage.AudioFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;

public class DialogCompressFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    public static final String TAG = "compress_files_dialog";

    static DialogCompressFilesFragment newInstance(final AbstractFilesListFragment targetFragment,
                                                   final ArrayList<IFile> files,
                                                   final String destinationPath) {
        DialogCompressFilesFragment compressFilesFragment = new DialogCompressFilesFragment();
        compressFilesFragment.setTargetFragment(targetFragment, 0);

        // Each entry is counted once, as a directory when isDirectory is true and as a file
        // otherwise; the two counts drive the message choice.
        ArrayList<String> paths = new ArrayList<>();
        int countOfDirs = 0;
        int countOfFiles = 0;

        for (IFile file : files) {
            paths.add(file.getAbsolutePath());
            if (file.isDirectory()) {
                countOfDirs++;
            } else {
                countOfFiles++;
            }
        }
        // A "/" plus AudioFile.AUDIO path part is removed from the destination path, so the
        // archive is written to the parent path; a folder whose name only begins with it stays.
        final String destination = destinationPath.replaceAll("/" + AudioFile.AUDIO + "(?=/|$)", "");

        Bundle bundle = new Bundle();
        bundle.putInt("num_dirs", countOfDirs);
        bundle.putInt("num_files", countOfFiles);
        bundle.putStringArrayList("paths", paths);
        bundle.putString("destination", destination);

        compressFilesFragment.setArguments(bundle);
        return compressFilesFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ArrayList<String> paths = getArguments().getStringArrayList("paths");
        // The destination was already adjusted in newInstance, so it is used exactly as stored.
        final String destination = getArguments().getString("destination");

        final int countOfFiles = getArguments().getInt("num_files");
        final int countOfDirs = getArguments().getInt("num_dirs");

        final String message;
        // The branches pick singular or plural text for each kind. With 3 files and 1 folder, the
        // first inner test fails and countOfFiles > 1 && countOfDirs == 1 passes, giving
        // message_compress_files_and_dir with "3". With no files at all the last branch is taken,
        // so an empty selection reaches message_compress_dirs with "0".
        if (countOfFiles > 0 && countOfDirs > 0) {
            if (countOfFiles == 1 && countOfDirs == 1) {
                message = getString(R.string.message_compress_file_and_dir);
            } else if (countOfFiles == 1 && countOfDirs > 1) {
                message = getString(R.string.message_compress_file_and_dirs, "" + countOfDirs);
            } else if (countOfFiles > 1 && countOfDirs == 1) {
                message = getString(R.string.message_compress_files_and_dir, "" + countOfFiles);
            } else {
                message = getString(R.string.message_compress_files_and_dirs, "" + countOfFiles, "" + countOfDirs);
            }
        } else if (countOfFiles > 0) {
            if (countOfFiles == 1) {
                message = getString(R.string.message_compress_file);
            } else {
                message = getString(R.string.message_compress_files, "" + countOfFiles);
            }
        } else {
            if (countOfDirs == 1) {
                message = getString(R.string.message_compress_dir);
            } else {
                message = getString(R.string.message_compress_dirs, "" + countOfDirs);
            }
        }

        AlertDialog compressingFilesDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_compress)
                                                                                   .setMessage(message)
                                                                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(final DialogInterface dialog, final int which) {
                                                       // Compression starts before the target is touched,
                                                       // so it runs even when the list fragment is gone.
                                                       // isRemoving excludes a target being taken down, and
                                                       // the instanceof test guards the cast.
                                                       Tools.compressFiles(getActivity(), paths, destination);
                                                       if (getTargetFragment() != null &&
                                                           !getTargetFragment().isRemoving() &&
                                                           getTargetFragment() instanceof AbstractFilesListFragment) {
                                                           ((AbstractFilesListFragment) getTargetFragment()).resetActionMode();
                                                       }
                                                   }
                                               })
                                                                                   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(final DialogInterface dialog, final int which) {
                                                       // do nothing
                                                   }
                                               }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(compressingFilesDialog);
        return compressingFilesDialog;
    }
}
