/*
 * Lists the contents of one folder path, whether local, cloud, USB or an app list, and shows the
 * entries, an empty state or an error. onViewCreated reads the path from the fragment arguments,
 * and executeTask starts a ListFilesTask for that path. The task resolves and checks the folder on
 * a background thread, lists and sorts its entries, then fills the shared files list on the main
 * thread. Box listings then pass through FileDetailsTask before updateView picks the visible
 * state. The dir field is written by the background task and read later by getName, getLocalLabel
 * and getDirectory.
 */
package fm.cleao.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import fm.cleao.CleanApp;
import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.BoxFile;
import fm.cleao.storage.DropboxFile;
import fm.cleao.storage.FileComparatorFactory;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.storage.LocalFile;
import fm.cleao.utils.FastDateFormat;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.filefilter.HiddenFileFilter;

public class DirFragment extends AbstractFilesListFragment {

    /**
     * Argument keys; newInstance stores the folder path under OPENED_PATH, and onViewCreated reads
     * it back.
     */
    public static final String OPENED_PATH = "fm.cleao.activities.OPENED_PATH";
    public static final String TITLE = "fm.cleao.activities.TITLE";

    /**
     * Resolved folder for the current path, assigned inside ListFilesTask.doInBackground; null
     * until the first listing runs.
     */
    private IFile dir;

    private String path = null;

    public DirFragment() {

    }

    /**
     * Creates the fragment with the path in its arguments, so the path comes back from the
     * arguments when the fragment is recreated.
     */
    public static DirFragment newInstance(final String path) {
        final DirFragment frag = new DirFragment();
        final Bundle args = new Bundle();
        args.putString(OPENED_PATH, path);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Ignores null, so a missing argument keeps the previous path.
     */
    private void setPath(final String p) {
        if (p != null) {
            path = p;
        }
    }

    @Override
    protected AsyncTask executeTask() throws Exception {
        ListFilesTask task = new ListFilesTask(path);
        // Local folders run on the thread pool so they can list in parallel; other paths use
        // execute(), which since Honeycomb runs on AsyncTask's serial executor, so remote listings
        // queue one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && IFile.getFile(path).isLocal()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        return task;
    }

    public class ListFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

        /**
         * Defaults reported when the task returns null without setting them: the network-error
         * message, and -1 for the code until a Play Services exception supplies one.
         */
        int errorMessage = R.string.message_network_error;
        int errorCode = -1;
        String path;

        public ListFilesTask(String p) {
            this.path = p;
        }

        @Override
        protected ArrayList<IFile> doInBackground(Void... voids) {
            try {

                // check path
                dir = IFile.getFile(path);
                dir.update(getActivity());

                // getLocalLabel compares the path against primary and app-specific external
                // storage, and it needs dir assigned first for its isLocal check.
                if (dir instanceof LocalFile) {
                    ((LocalFile) dir).setName(getLocalLabel());
                }
                if (dir instanceof DropboxFile) {
                    FastDateFormat.getInstance();
                }
                if (dir instanceof AmazonFile) {
                    FastDateFormat.getInstance();
                }
                if (dir == null || !dir.exists()) {
                    errorMessage = R.string.message_folder_not_existing;
                    return null;
                }

                // for rooted devices only
                if (File.separator.equals(path)) {
                    errorMessage = R.string.for_root_device_only;
                    return null;
                }

                // check permissions
                if (!dir.canRead() || !dir.canExecute()) {
                    errorMessage = R.string.message_no_permission;
                    return null;
                }

                // can only access directories
                if (dir.isDirectory()) {

                    // list files
                    final boolean showHidden = Prefs.showHiddenFiles(getActivity());
                    IFile[] files;

                    if (dir instanceof AmazonFile) {
                        // wait must be called while holding dir's monitor; it blocks for at most
                        // 3500 ms, or less if another thread notifies on dir, before the Amazon
                        // listing.
                        synchronized (dir) {
                            dir.wait(3500);

                            if (showHidden) {
                                files = dir.getFiles(getActivity());
                            } else {
                                files = dir.getFiles(getActivity(), HiddenFileFilter.VISIBLE);
                            }
                        }
                    } else {

                        if (showHidden) {
                            files = dir.getFiles(getActivity());
                        } else {
                            files = dir.getFiles(getActivity(), HiddenFileFilter.VISIBLE);
                        }
                    }


                    // get children count
                    if (files != null) {
                        // Queried on the background thread for every listed entry; the returned
                        // count is not used here.
                        for (int i = 0; i < files.length; i++) {
                            files[i].getChildrenCount(showHidden);
                        }
                    }

                    // sort
                    if (files != null && files.length > 1) {
                        final Comparator c = FileComparatorFactory.getFileComparator(getActivity(), path);
                        Arrays.sort(files, c);
                    }

                    ArrayList<IFile> f;
                    if (files != null) {
                        f = new ArrayList<>(Arrays.asList(files));
                    } else {
                        f = new ArrayList<>();
                    }

                    return f;
                }
            } catch (Exception e) {
                // Any exception falls back to the network-error message; the branches below refine
                // the code or message for Play Services and USB paths.
                errorMessage = R.string.message_network_error;
                e.printStackTrace();
                if (e instanceof GooglePlayServicesRepairableException) {
                    errorCode = ((GooglePlayServicesRepairableException) e).getConnectionStatusCode();
                } else if (e instanceof GooglePlayServicesNotAvailableException) {
                    errorCode = ((GooglePlayServicesNotAvailableException) e).errorCode;
                } else if (path != null && path.startsWith("usb:")) {
                    final String uri = FileTools.getTreeUri(getPath(), getActivity());
                    // A USB path with no stored tree URI while USB mount points exist is treated
                    // as missing access, which makes updateView request USB permission; otherwise
                    // the folder is reported as missing.
                    if (uri == null && Bookmark.getUSBMountPoints(getActivity(), true).size() > 0) {
                        errorMessage = R.string.message_no_permission;
                    } else {
                        errorMessage = R.string.message_folder_not_existing;
                    }
                }
            }
            // Reached after an exception or when dir is not a directory; null makes updateView
            // show the error state with errorMessage.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<IFile> files) {
            try {
                // The shared list is cleared even on failure, so an error never leaves entries
                // from a previous listing behind.
                DirFragment.this.files.clear();
                if (files != null) {
                    DirFragment.this.files.addAll(files);
                }

                // Box listings get a second background pass to refresh each entry before the view
                // updates; a failed listing goes straight to the view with its error.
                if (path.contains("boxdrive") && files != null) {
                    new FileDetailsTask(DirFragment.this.files, errorMessage, errorCode).execute();
                } else {
                    updateView(files, errorMessage, errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears the code from any earlier run before the loading state appears.
            errorCode = -1;
            showLoading();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshSlidingTabs();
            }
        }
    }

    /**
     * Re-resolves each Box entry by its absolute path, updates it and sets its parent id from the
     * listed entry. It receives the fragment's own files list, so its onPostExecute replaces that
     * list's contents in place.
     */
    private class FileDetailsTask extends AsyncTask<String, Void, ArrayList<IFile>> {

        private ArrayList<IFile> files;
        private ArrayList<IFile> newfiles;
        private int errorMessage;
        private int errorCode;

        private FileDetailsTask(ArrayList<IFile> files, int errorMessage, int errorCode) {
            this.files = files;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }

        @Override
        protected ArrayList<IFile> doInBackground(String... params) {
            newfiles = new ArrayList<>();
            try {
                // The first exception stops the loop; the entries refreshed before it and the
                // listed ones after them keep their original order.
                for (int i = 0; i < files.size(); i++) {
                    IFile file = IFile.getFile(files.get(i).getAbsolutePath());
                    file.update(getActivity());
                    BoxFile bf = (BoxFile) file;
                    bf.setParentId(files.get(i).getParent(getActivity()));
                    newfiles.add(bf);
                }
            } catch (Exception e) {
                // stop at the first failure: the files not refreshed yet stay as listed
                newfiles.addAll(files.subList(newfiles.size(), files.size()));
            }
            // Example: five entries with a failure at index 2 give two refreshed entries plus
            // subList(2, 5), the three listed ones, so the size stays five.
            return newfiles;
        }

        @Override
        protected void onPostExecute(ArrayList<IFile> files) {
            super.onPostExecute(files);
            this.files.clear();
            this.files.addAll(files);
            // The error values are the ones ListFilesTask passed in; this pass does not change
            // them.
            updateView(files, errorMessage, errorCode);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_folder;
    }

    @Override
    protected int getLayoutFooter() {
        return R.layout.footer_help;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the listing once the activity exists, since the task needs getActivity().
        refresh();
    }

    /**
     * Picks the visible state: null means error, an empty list means the empty view, anything else
     * shows results. A USB permission error also asks the hosting activity for USB access unless
     * it is finishing.
     */
    private void updateView(ArrayList<IFile> files, int errorMessage, int errorCode) {
        mFileAdapter.notifyDataSetChanged();

        if (files == null) {

            if (getPath().startsWith("usb:") && errorMessage == R.string.message_no_permission) {
                if (getActivity() instanceof AbstractRadiantFragmentActivity && !getActivity().isFinishing()) {
                    ((AbstractRadiantFragmentActivity) getActivity()).askPermissionUSB(getPath());
                }
            }
            showError(errorMessage, errorCode);
        } else if (files.size() == 0) {
            showEmpty();
        } else {
            showResults();
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshSlidingTabs();
        }

        // Runs after the adapter has been notified of the new data.
        restoreSelected();

    }

    public IFile getDirectory() {
        return dir;
    }

    /**
     * The root and the installed-apps path get fixed labels; other paths use the resolved folder's
     * name. Null means no usable name, which makes addToHome and addToBookmarks return false.
     */
    public String getName() {
        if (File.separator.equals(path)) {
            return getString(R.string.bookmark_system_memory);
        } else if ("apps://installed".equals(path)) {
            return getString(R.string.bookmark_apps);
        } else if (dir != null && !TextUtils.isEmpty(dir.getName())) {
            return dir.getName();
        } else {
            return null;
        }
    }

    /**
     * Returns the external storage name when the path is the primary external storage directory,
     * or the sandbox label when it equals one of the app-specific external files directories.
     * Returns null otherwise or on any exception.
     */
    public String getLocalLabel() {
        try {
            if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
                return Tools.getExternalStorageName(getActivity());
            } else if (dir != null && dir.isLocal()) {
                File[] locations = ContextCompat.getExternalFilesDirs(getActivity(), null);
                if (locations != null && locations.length > 0) {
                    for (File f : locations) {
                        if (f.getAbsolutePath().equals(path)) {
                            return getString(R.string.bookmark_external_sandbox);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onFolderClick(final IFile folder) {
        // Clicks are ignored until a path is set. Non-local folders are first cached in the
        // application's file cache under their absolute path.
        if (path != null) {
            if (!folder.isLocal()) {
                ((CleanApp) getActivity().getApplicationContext()).getFileCache().put(folder.getAbsolutePath(), folder);
            }
            ((MainActivity) getActivity()).addItem(path, folder);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set background on the view
        View v = view.findViewById(R.id.root_layout);
        v.setBackgroundColor(getRadiant().backgroundColor());

        this.setRetainInstance(false);

        // initialize path
        String p = getArguments() != null ?
                getArguments().getString(OPENED_PATH) :
                "";
        this.setPath(p);

        // invalidate menu
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Refused while a listing is loading or when getName has no name.
     */
    public boolean addToHome() {
        return !loading && getName() != null && Tools.addShortcut(getActivity(), getPath(), getName());
    }

    public boolean isError() {
        // The error state is detected from the visibility of the inherited error layout.
        return errorLayout != null && errorLayout.getVisibility() == View.VISIBLE;
    }

    public boolean addToBookmarks() {
        return !loading && getName() != null && Bookmark.addBookmark(getPath(), getName(), getActivity());
    }

    @Override
    public String getPath() {
        return this.path;
    }

    public void notifyDataSetChanged() {
        // The adapter may be null before the list view is set up, so the call is guarded.
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }
    }
}
