/*
 * Shows a non-cancelable progress dialog while a background task compares the names of the files
 * selected for pasting with the contents of the target directory. The task first returns null when
 * a selected directory and the target pass the isDescendant check. Otherwise it lists the target
 * and collects the children whose names match. When the task finishes it starts the upload, opens
 * the collision dialog or shows an error toast, then dismisses this dialog. The loading flag is
 * set before the task runs and stops a second search from starting while one is in flight.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogPreparePastingFragment extends DialogFragment {

    public static final String TAG = "prepare_pasting_dialog";

    /**
     * Volatile so the value is visible across threads. It is set in onPreExecute and cleared only
     * in onPostExecute when the result is non-null.
     */
    volatile boolean loading = false;

    public DialogPreparePastingFragment() {
    }

    public static DialogPreparePastingFragment newInstance(String path, Fragment targetFragment) {
        DialogPreparePastingFragment fragment = new DialogPreparePastingFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        // The target fragment is handed on unchanged to the upload or collision dialog started in
        // onPostExecute.
        fragment.setTargetFragment(targetFragment, 0);

        return fragment;
    }

    public void findCollidingFiles(String path) {
        if (loading) return;

        // A RejectedExecutionException from the executor is swallowed, so no task runs and loading
        // stays false.
        try {
            FindCollidingFilesTask task = new FindCollidingFilesTask(path);
            // From Honeycomb on, plain execute runs tasks one at a time on a serial executor; the
            // thread pool lets this search run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (RejectedExecutionException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Together with the builder's setCancelable, this stops back presses and outside taps from
        // closing the dialog. It closes only through dismissAllowingStateLoss in onPostExecute.
        this.setCancelable(false);

        // Inflate content view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.dialog_progress, null);

        // Find collisions
        String path = getArguments().getString("path");
        // The search starts before the dialog exists, and the task touches the dialog only when it
        // dismisses it at the end.
        findCollidingFiles(path);


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_prepare_pasting)
                .setView(content)
                .setCancelable(false)
                .create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    class FindCollidingFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

        String path;
        IFile dir;
        boolean failed;

        /**
         * A null path leaves dir null. The first dir.update in doInBackground then throws, which
         * ends in the error toast.
         */
        public FindCollidingFilesTask(String path) {
            this.path = path;
            if (path != null)
                dir = IFile.getFile(path);
        }

        @Override
        protected ArrayList<IFile> doInBackground(Void... params) {
            try {
                // The target is refreshed before its children are listed further down.
                dir.update(getActivity());
                ArrayList<IFile> collidingFiles = new ArrayList<>();
                ArrayList<String> fileNames = new ArrayList<>();
                CleanApp app = (CleanApp) getActivity().getApplicationContext();

                for (String filePath : app.getSelectedForPaste()) {
                    IFile f = IFile.getFile(filePath);
                    f.update(getActivity());
                    // Names are taken relative to the target and are later compared with the plain
                    // names of the target's children.
                    fileNames.add(f.getName(dir));
                    if (f.isDirectory()) {
                        // Returning null without setting failed makes onPostExecute show the
                        // cannot-paste-into-itself message.
                        if (dir.isDescendant(getActivity(), f)) {
                            return null;
                        }
                    }
                }

                // A target that does not exist or is not a directory yields an empty list, which
                // onPostExecute treats as no collisions.
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    IFile[] files;
                    if (dir instanceof AmazonFile) {
                        // Wait up to 3.5 s on the Amazon directory before listing it
                        synchronized (dir) {
                            dir.wait(3500);
                            files = dir.getFiles(getActivity());
                        }
                    } else {
                        files = dir.getFiles(getActivity());
                    }

                    for (int i = 0; i < files.length; i++) {
                        IFile currentFile = files[i];
                        // Example: pasting a.txt and photos into a folder holding a.txt and b.txt
                        // collects only a.txt, so the collision dialog opens with one file.
                        if (fileNames.contains(currentFile.getName())) {
                            collidingFiles.add(currentFile);
                        }
                    }
                }
                return collidingFiles;
            } catch (Exception e) {
                e.printStackTrace();
                // Any error ends the paste like the into-itself case, with the error toast.
                failed = true;
                return null;
            }
        }


        @Override
        protected void onPostExecute(ArrayList<IFile> collidingFiles) {
            try {
                if (collidingFiles != null) {
                    loading = false;
                    Tools.log("Collisions: " + collidingFiles.size());
                    CleanApp app = (CleanApp) getActivity().getApplicationContext();
                    if (collidingFiles.size() == 0) {
                        // With no collisions the upload starts at once, using the full selection
                        // and the cut flag from the application object.
                        DialogUploadingFileFragment.startUpload(getActivity(), app.getSelectedForPaste(), path, app.isCut(), getTargetFragment());
                    } else {
                        DialogFileCollisionFragment.newInstance(path, collidingFiles, new ArrayList<IFile>(), getTargetFragment())
                                .show(getActivity().getSupportFragmentManager(), "file_collision_dialog");
                    }
                } else {
                    Toast.makeText(getActivity(), failed ? R.string.message_error : R.string.message_cannot_paste_into_itself, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
            try {
                // Allowing state loss lets the dialog close even if the activity saved its state
                // while the task ran. Any exception here is ignored.
                dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                loading = true;
            } catch (Exception e) {
            }
        }
    }
}
