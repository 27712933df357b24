/*
 * Shows the entries of one location as a selectable list of IFile rows and lets the user act on
 * them through a contextual action mode. Subclasses name the location, supply the layouts and the
 * load task, and decide what a folder tap does. refresh() starts that task while the loading flag
 * is clear, and the task's result is shown by one of showLoading, showError, showEmpty or
 * showResults, each of which sets the flag. The current selection exists only as the ListView's
 * checked positions, read only while startSelection is true. Copy and cut hand the selected paths
 * to the application object, and the adapter draws the copy and cut markers from it.
 */
package fm.cleao.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.android.gms.common.GoogleApiAvailability;

import de.greenrobot.event.EventBus;

import fm.cleao.CleanApp;
import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.activities.ScreenshotsActivity;
import fm.cleao.activities.SearchActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.services.SetWallpaperService;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.AudioFile;
import fm.cleao.storage.BoxFile;
import fm.cleao.storage.ContentFile;
import fm.cleao.storage.DriveFile;
import fm.cleao.storage.DropboxFile;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.storage.OneDriveFile;
import fm.cleao.utils.ActionModeUtils;
import fm.cleao.utils.BackgroundUtils;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Abstract base for file lists. Long-clicks go to selectItem and the pull-to-refresh gesture goes
 * to refresh, so both share the same selection and reload paths.
 */
public abstract class AbstractFilesListFragment extends RadiantListFragment
        implements AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle key for the absolute paths of the selected rows. They are saved in
     * onSaveInstanceState and read back in onCreateView.
     */
    public static final String SELECTED_INDEXES = "fm.cleao.activities.SELECTED_INDEXES";
    /**
     * Bound to android.R.id.list in setupView. Its checked positions are the only record of which
     * rows are selected; no separate selection list is kept.
     */
    ListView listView;
    protected LinearLayout emptyLayout;
    protected LinearLayout loadingLayout;
    protected View errorLayout;
    protected TextView errorTextView;
    protected View footer;
    protected ActionMode mActionMode;
    /**
     * True while a selection action mode is active. isSelected returns false whenever this is
     * false, so the adapter draws no selection even if the ListView still has checked positions.
     */
    private boolean startSelection = false;
    SwipeRefreshLayout swipeLayout;
    /**
     * Set by showLoading and cleared by showError, showEmpty and showResults. refresh returns at
     * once while it is true, so a second load cannot start on top of a running one. It is volatile
     * so that a write from another thread is seen.
     */
    volatile boolean loading = false;
    /**
     * These two outer fields are written by FileAdapter's constructor and by its
     * notifyDataSetChanged, and are read while rows are bound.
     */
    private boolean mIsLightTheme = true;
    private boolean mShowThumbnails = true;
    /**
     * Backing data for the adapter. Index i here is also adapter position i and ListView position
     * i; the footer sits right after the last entry, at position files.size().
     */
    protected ArrayList<IFile> files = new ArrayList<>();
    protected FileAdapter mFileAdapter;
    public String tag;
    /**
     * Saved selection paths kept until restoreSelected applies them; cleanSelections empties the
     * list.
     */
    private ArrayList<String> selectedPaths;
    private List<String> listPath;

    /**
     * With instance retention off, the fragment is rebuilt on configuration changes, so a
     * selection survives only through the saved bundle.
     */
    public AbstractFilesListFragment() {
        // Required empty public constructor
        setRetainInstance(false);
    }

    /**
     * Location shown by this list. It is used to log refreshes, as the folder passed to the delete
     * and compress dialogs, for the compress permission check, and for the IFile lookup in
     * onPrepareActionMode.
     */
    public abstract String getPath();

    /**
     * Called from onListItemClick when a directory row is tapped outside selection mode.
     */
    public abstract void onFolderClick(IFile file);

    /**
     * Started by refresh. Any exception it throws is caught and printed there, so a failure to
     * start leaves the current views as they are.
     */
    protected abstract AsyncTask executeTask() throws Exception;

    /**
     * The layout must provide android.R.id.list, layoutLoading, layoutError, errorTextView and
     * layoutEmpty; swipe_container is looked up as well.
     */
    protected abstract int getLayout();

    /**
     * The footer layout must contain footerHelpTextView, whose visibility setupView and refresh
     * switch according to the tap-and-hold hint preference.
     */
    protected abstract int getLayoutFooter();

    /**
     * setupView runs first so that listView exists before the adapter is attached. Saved paths are
     * only stored here. They are matched to rows later by restoreSelected, once the files list has
     * been filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);

        mFileAdapter = new FileAdapter(getActivity());
        listView.setAdapter(mFileAdapter);

        // Restore the state of this fragment
        if (savedInstanceState != null) {
            // Paths, not positions, are restored, so a selection still matches if the reloaded
            // list comes back in a different order.
            selectedPaths = savedInstanceState.getStringArrayList(SELECTED_INDEXES);
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The adapter's notifyDataSetChanged override re-reads the theme and display preferences, so
     * changes made while this fragment was hidden show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround for bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Save the state of this fragment
        if (listView != null && !(this instanceof InstalledAppsFragment)) {
            // Selection is saved as absolute paths taken from getSelected. InstalledAppsFragment
            // is left out, so it never restores a selection.
            outState.putStringArrayList(SELECTED_INDEXES, Tools.getPaths(getSelected()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the layout, binds each view once and wires the list's listeners. It must run before
     * any show* method, since those use the bound fields directly.
     */
    protected View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(getLayout(), container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setBackgroundColor(getRadiant().backgroundColor());
        listView.setOnItemLongClickListener(this);
        // Multiple choice mode makes setItemChecked keep any number of checked positions, which is
        // how selection is stored. It also toggles a row's check on every plain click, which
        // onListItemClick has to undo.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // The footer is added as the last row. Its position equals files.size(), which is why
        // selectItem, onListItemClick and updateItemInSelection ignore positions at or beyond that
        // size.
        footer = inflater.inflate(getLayoutFooter(), null);
        listView.addFooterView(footer);

        // The hint is hidden here when the preference is off. refresh re-checks the preference and
        // can show it again later.
        if (!Prefs.showTapAndHoldHint(getActivity())) {
            footer.findViewById(R.id.footerHelpTextView).setVisibility(View.GONE);
        }

        loadingLayout = (LinearLayout) view.findViewById(R.id.layoutLoading);
        errorLayout = view.findViewById(R.id.layoutError);
        errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.layoutEmpty);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The swipe container is only wired up when the layout provides it; its spinner takes the
        // theme's accent color.
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeColors(getRadiant().accentColor());
        }

        return view;
    }

    /**
     * Ending the action mode before the views go away restores the action bar and status bar
     * colors. mActionMode is cleared here too, so a later resetActionMode finds nothing to finish.
     */
    @Override
    public void onDestroyView() {
        resetActionMode();
        mActionMode = null;
        super.onDestroyView();
    }

    /**
     * Shows the message in place of the list and hides the loading, list and empty views. Pass -1
     * as the second argument to show only the message; any value of 0 or more is treated as a
     * Google Play services status code.
     */
    protected void showError(int message_res_id, int googlePlayServicesAvailable) {
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);

        swipeLayout.setVisibility(View.INVISIBLE);

        emptyLayout.setVisibility(View.INVISIBLE);

        errorTextView.setText(message_res_id);

        // For a status code, the dialog from GoogleApiAvailability.getErrorDialog is shown with
        // request code -1 on top of the error layout.
        if (googlePlayServicesAvailable > -1) {
            Tools.log("GooglePlayServices Error Code: " + googlePlayServicesAvailable);
            // Get the error dialog from Google Play services
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(),
                    googlePlayServicesAvailable,
                    -1);
            errorDialog.show();
        }

        // Stops any pull-to-refresh spinner and clears the flag so that the next refresh can run.
        swipeLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Shows the empty-folder layout. Unlike showResults, it shows the MainActivity floating button
     * for every path.
     */
    protected void showEmpty() {
        errorLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);
        swipeLayout.setRefreshing(false);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showFab();
        }
        // Clearing the flag here lets the next refresh start.
        loading = false;
    }

    /**
     * The flag is set before any view is touched, so a concurrent refresh is blocked even if a
     * view call throws. Such exceptions are swallowed.
     */
    protected void showLoading() {
        try {
            loading = true;
            // The central loading view appears only when the load was not started by a
            // pull-to-refresh gesture, whose own spinner is already showing.
            if (!swipeLayout.isRefreshing())
                loadingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            swipeLayout.setVisibility(View.INVISIBLE);
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows the list container and hides the other states.
     */
    protected void showResults() {
        errorLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setRefreshing(false);
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = ((MainActivity) getActivity());
            if (!activity.isInPath("apps://installed"))
                activity.showFab();
        }
        loading = false;
    }

    /**
     * Returning selectItem's true result consumes the long press, so no ordinary click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return selectItem(position);
    }

    /**
     * Either toggles a row in the running selection or starts a new one. For example, with 5
     * files, a long press on position 5 (the footer) returns true and does nothing. A press on
     * position 2 with no selection running starts the action mode, checks only row 2, titles it
     * "1" and sets up the menu for that single entry.
     */
    private boolean selectItem(int position) {
        // Positions at or beyond files.size() belong to the footer, which cannot be selected.
        if (position >= files.size())
            return true;

        if (startSelection) {
            // Action mode has been started do not start again
            if (isSelected(position)) {
                // Flips the check state of the row, then updateItemInSelection recounts and
                // retitles the mode.
                listView.setItemChecked(position, false);
            } else {
                listView.setItemChecked(position, true);
            }
            updateItemInSelection();
            return true;
        } else {
            // Unchecks every row and sets startSelection to true before the mode starts, so the
            // first checked row is drawn as selected straight away.
            cleanSelections(true);

            // Start selection mode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected());
            // The home button is disabled while the mode runs.
            ActionModeUtils.disableHomeButton(getActivity());

            // Clicked on file -> get the position of the selected item
            listView.setItemChecked(position, true);
            // The count shown in the title is padded on both sides with the spaces_action_mode
            // string.
            mActionMode.setTitle(getString(R.string.spaces_action_mode) + "1" + getString(R.string.spaces_action_mode));

            // Action mode icons are painted white on a dark accent color and black on a light one.
            ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);
            IFile file = files.get(position);

            // For a single file: bookmark and shortcut are hidden, and share is shown. Share link
            // is shown when the file supports it, and set wallpaper only for images. For a single
            // folder, the opposite set of items is shown.
            if (file.isFile()) {
                mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_share).setVisible(true);

                if (file.canShareLink()) {
                    mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(true);
                } else {
                    mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);
                }

                if (Tools.isImage(file)) {
                    mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(true);
                } else {
                    mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                }
            } else {
                mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible(true);
                mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible(true);
                mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
            }
            // Entries on read-only storage lose delete, cut and rename. Each new mode inflates a
            // fresh menu, so they are not hidden in later modes by default.
            if (file.isReadOnlyStorage()) {
                mActionMode.getMenu().findItem(R.id.menu_delete).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_cut).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);
            }
            return true;
        }
    }

    /**
     * Recounts the checked rows and updates the action mode to match. For example, if rows 0 and 2
     * are checked, row 3 was unchecked, and row 2 is a folder, the result is one file and one
     * folder, so updateActionMode(2, 1) is called.
     */
    private void updateItemInSelection() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int fileSelected = 0;
        int folderSelected = 0;
        // SparseBooleanArray can keep unchecked positions with a false value, so only entries
        // whose value is true are counted.
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);
                if (position < files.size()) {
                    if (files.get(position).isDirectory()) {
                        folderSelected++;
                    } else {
                        fileSelected++;
                    }
                }
            }
        }
        // Rows are redrawn so that the selected icon and background follow the new check states.
        mFileAdapter.notifyDataSetChanged();
        updateActionMode(fileSelected + folderSelected, folderSelected);
    }

    /**
     * Applies the saved selection paths to the current files list, so it is meant to run after the
     * list is filled. It starts the action mode with startSelection already true, so that
     * isSelected reports the rows checked here. Any exception is printed and the restore is
     * abandoned.
     */
    protected void restoreSelected() {
        if (listView != null && files != null && selectedPaths != null && selectedPaths.size() > 0) {
            try {
                // Set before the mode starts, so rows bound during start-up already count as
                // selected.
                startSelection = true;
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected());
                ActionModeUtils.disableHomeButton(getActivity());
                ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);
                int folderCount = 0;
                // Each saved path is looked up by its index in the list of paths built from files.
                // Only the first matching position is checked.
                for (String path : selectedPaths) {
                    // Looks the path up among the listed files' paths; a path that is not found is
                    // skipped without being counted.
                    int index = Tools.getPaths(files).indexOf(path);
                    if (index <= -1) {
                        continue; // if not found continue, not return, selectedPaths is not ordered
                    }
                    // The ListView position equals the index in files, because the footer comes
                    // after all entries.
                    listView.setItemChecked(index, true);
                    if (index <= files.size() && files.get(index) != null && files.get(index).isDirectory()) {
                        folderCount++;
                    }
                }
                updateActionMode(selectedPaths.size(), folderCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a plain tap on a row. The ListView has already toggled the row's check state before
     * this runs, because of multiple choice mode. During selection that toggle is the selection
     * change, so only a recount is needed. Otherwise the check is undone and the entry is opened.
     * Exceptions while opening are printed.
     */
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        try {
            // Positions at or beyond files.size() belong to the footer.
            if (position >= files.size()) {
                // In case footer is pressed selected item
                listView.setItemChecked(position, false);
                return;
            }

            IFile file = files.get(position);
            // Start selection mode
            if (startSelection) {
                // The toggle done by the ListView is kept; this only recounts and retitles the
                // mode.
                updateItemInSelection();
            } else {
                // Outside selection mode the automatic check is undone, and any mode that is still
                // open is finished before navigating or opening.
                listView.setItemChecked(position, false);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                // Folders are handed to the subclass.
                if (file.isDirectory()) {
                    onFolderClick(file);
                } else {
                    // When MainActivity is picking a file for another app, images and audio skip
                    // the internal viewers and take the generic open path below.
                    boolean internal_get_file = false;
                    if (getActivity() instanceof MainActivity) {
                        internal_get_file = ((MainActivity) getActivity()).isGetFile();
                    }
                    // The mime type is also sent as the value of a "FileClicked" tracking event.
                    // Tracking failures are printed and do not stop the open.
                    String mime = file.getMime();
                    try {
                        if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                            ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("FileClicked", mime + "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Show image in internal gallery
                    if (!internal_get_file && Prefs.useInternalGallery(getActivity())
                            && mime != null && mime.contains("image") && !mime.contains("image/svg+xml")) {
                        // Images go to the internal gallery only when the preference is on, the
                        // mime type contains "image", and it does not contain image/svg+xml.
                        ScreenshotsActivity.showImage(file, getActivity());
                    } else if (!internal_get_file && mime != null && mime.contains("audio")) {
                        // With the music upgrade or the premium flag, audio plays in
                        // MainActivity's own player; without either, it is opened like any other
                        // file.
                        if (Prefs.isMusicUpgrade(getActivity()) || Prefs.isPremiumNew(getActivity())) {
                            if (getActivity() instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                // Dropbox, Drive, Amazon, Box and OneDrive files need a local copy
                                // first. An existing cached copy is played; otherwise the file is
                                // downloaded and then opened.
                                if (file instanceof DropboxFile || file instanceof DriveFile
                                        || file instanceof AmazonFile || file instanceof BoxFile
                                        || file instanceof OneDriveFile) {
                                    // These files needs download
                                    if (file.isCached(getActivity())) {
                                        mainActivity.showPlayMusic(file.getCache(getActivity()));
                                    } else {
                                        FileTools.downloadFileAndOpen(getActivity(), file, file.getParent(getActivity()));
                                    }
                                } else {
                                    mainActivity.showPlayMusic(file);
                                }
                            }
                        } else {
                            // File is cached
                            if (file.isCached(getActivity())) {
                                // The cached copy is opened together with the entry's parent path.
                                String parentFile = file.getParent(getActivity());
                                FileTools.openFile(file.getCache(getActivity()), getActivity(), parentFile);
                            } else {
                                FileTools.downloadFileAndOpen(getActivity(), file, file.getParent(getActivity()));
                            }
                        }
                    } else {
                        // Any other file: a cached copy is opened directly. If not cached, a
                        // Google Docs type opens in the browser by its id, and anything else is
                        // downloaded first and then opened.
                        if (file.isCached(getActivity())) {
                            String parentFile = file.getParent(getActivity());
                            FileTools.openFile(file.getCache(getActivity()), getActivity(), parentFile);
                        } else {
                            if (FileTools.isGoogleDocs(file.getMime())) {
                                // Drive docs open in browser
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://docs.google.com/document/d/" + file.getId()));
                                // The browser view starts as a new task and is kept out of the
                                // recent apps list.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                getActivity().startActivity(intent);
                            } else {
                                FileTools.downloadFileAndOpen(getActivity(), file, file.getParent(getActivity()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list on every call from the ListView's checked positions, in ascending
     * position order. If listView is null, an empty list is returned.
     */
    public ArrayList<IFile> getSelected() {
        // Initialize ArrayList containing all files
        ArrayList<IFile> selectedFile = new ArrayList<>();
        // Rebuilt on each call alongside the returned list.
        listPath = new ArrayList<>();
        if (listView != null) {
            // The check states are read straight from the ListView. startSelection is not
            // consulted here, unlike isSelected.
            SparseBooleanArray checked = listView.getCheckedItemPositions();

            for (int i = 0; i < checked.size(); i++) {
                // Item position in adapter
                try {
                    // Entries whose value is false were once checked and then unchecked, and are
                    // skipped.
                    if (checked.valueAt(i)) {
                        int position = checked.keyAt(i);
                        // getItemAtPosition returns the footer's data for the footer row.
                        // addFooterView was given no data object, so that is null and the null
                        // check below drops it.
                        IFile selectedItem = (IFile) listView.getItemAtPosition(position);

                        // Null items are skipped. An index beyond the adapter, for example after
                        // the list shrank, raises IndexOutOfBoundsException, and that entry is
                        // ignored.
                        if (selectedItem != null) {
                            selectedFile.add(selectedItem);
                            listPath.add(selectedItem.getAbsolutePath());
                        }
                    }
                } catch (IndexOutOfBoundsException ignore) {
                }
            }
        }
        return selectedFile;
    }

    // Return number of selected items
    public int getSelectedSize() {
        // Builds the full selection list just to count it, so avoid calling it in a loop.
        return this.getSelected().size();
    }

    /**
     * Clearing selections with startSelection false first makes the adapter stop drawing selected
     * rows. finish then runs onDestroyActionMode, which clears again and sets mActionMode to null.
     * Nothing happens when no mode is running.
     */
    public void resetActionMode() {
        if (mActionMode != null) {
            cleanSelections(false);
            mActionMode.finish();
        }
    }


    /**
     * Clear all selections.
     */
    private void cleanSelections(boolean startSelection) {
        // The argument becomes the new startSelection. selectItem passes true because a mode is
        // about to start; the other callers pass false.
        this.startSelection = startSelection;
        if (listView != null) {
            // getCount includes the footer, so every row is unchecked, not just the file rows.
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }
        // Dropping the saved paths keeps restoreSelected from re-applying an old selection after
        // the user has cleared it.
        if (selectedPaths != null && selectedPaths.size() > 0)
            selectedPaths.clear();
    }

    // Is selected item at this position
    public boolean isSelected(int position) {
        // Outside selection mode, leftover check states are never reported as selected.
        if (!startSelection) {
            return false; // No selections, not selected
        }

        // Positions with no entry are treated as unchecked.
        return listView.getCheckedItemPositions().get(position, false);
    }

    /**
     * Callback for the selection action mode. A new instance is created each time a mode starts,
     * in selectItem, restoreSelected or selectAll.
     */
    class ModeFileSelected implements ActionMode.Callback {

        /**
         * Menu item ids whose icons onPrepareActionMode paints.
         */
        private final int[] fileSelectModeMenuItemsRes = {
                R.id.menu_rename, R.id.menu_copy, R.id.menu_cut,
                R.id.menu_delete, R.id.menu_share_link,
                R.id.menu_share, R.id.menu_compress,
                R.id.menu_info, R.id.menu_add_bookmark, R.id.menu_add_shortcut, R.id.menu_set_wallpaper, R.id.menu_select_all,};

        /**
         * Runs the chosen action on the current selection; single-item actions use the first
         * selected entry. Returns false when nothing is selected, so the click is not handled.
         * Copy, cut, wallpaper, shortcut and bookmark finish the mode themselves. Delete, rename,
         * compress, info and share link leave it open, and the dialogs they show receive this
         * fragment or the selection.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // getSelected gives entries in ascending position order, so get(0) is the topmost
            // selected row.
            final ArrayList<IFile> selectedFile = AbstractFilesListFragment.this.getSelected();
            if (selectedFile == null || selectedFile.size() <= 0) {
                return false;
            }

            switch (item.getItemId()) {
                //Selected one file context action selected
                case R.id.menu_copy:

                    // Only the first selected entry's read permission is checked before copying.
                    if (!selectedFile.get(0).canRead()) {
                        Toast.makeText(getActivity(), R.string.message_no_permission, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // The copy list is kept in the application object so that another screen can
                    // paste it. The previous list is emptied before it is replaced, and isCut set
                    // to false marks the operation as a copy.
                    CleanApp app = (CleanApp) getActivity().getApplicationContext();
                    if (app.getSelectedForPaste() != null) {
                        app.getSelectedForPaste().clear();
                    }
                    app.setSelectedForPaste(Tools.getPaths(selectedFile));
                    app.setIsCut(false);

                    // In MainActivity, rebuilding the options menu and notifying all fragments
                    // lets every list show the copied markers. Elsewhere only this adapter is
                    // redrawn.
                    if (getActivity() instanceof MainActivity) {
                        MainActivity ma = (MainActivity) getActivity();
                        ma.supportInvalidateOptionsMenu();
                        ma.notifyAllFragments();
                    } else {
                        mFileAdapter.notifyDataSetChanged();
                    }
                    mFileAdapter.notifyDataSetChanged();
                    mode.finish();
                    return true;
                // On Lollipop and later, if StorageManager reports that write permission can be
                // requested for the first entry's path, the grant dialog is shown instead and
                // nothing is deleted; the user has to choose delete again. Otherwise the selection
                // is expanded into file paths by scanDirectory, and the delete dialog is shown. If
                // MainActivity.pathCannotDelete is among those paths and the media player is
                // playing, only a failure message is shown.
                case R.id.menu_delete:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (StorageManager.getInstance().canAskWritePermissions(
                                getActivity(), selectedFile.get(0).getAbsolutePath())) {
                            DialogGrantSDCardPermission
                                    .show(getActivity()
                                            .getSupportFragmentManager());

                            return true;
                        }
                    }
                    // For example, selecting folder A that holds a.mp3 and sub/b.mp3, plus file
                    // c.txt, gives the paths A/a.mp3, A/sub/b.mp3 and c.txt. These are compared
                    // against the path that must not be deleted.
                    List<String> dirList = new ArrayList<>();
                    for (int i = 0; i < selectedFile.size(); i++) {
                        File f = new File(selectedFile.get(i).getAbsolutePath());
                        scanDirectory(f, dirList);
                    }
                    // The dialog is added with commitAllowingStateLoss, so it can be committed
                    // even after the activity has saved its state. It is skipped when the activity
                    // is finishing.
                    if (!dirList.contains(MainActivity.pathCannotDelete)) {
                        DialogDeleteFilesFragment deleteFiles = DialogDeleteFilesFragment.newInstance(
                                AbstractFilesListFragment.this, selectedFile, getPath());
                        if (!getActivity().isFinishing()) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(deleteFiles, "delete_files_dialog").commitAllowingStateLoss();
                        }
                    } else {
                        if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.message_deleted_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            DialogDeleteFilesFragment deleteFiles = DialogDeleteFilesFragment.newInstance(
                                    AbstractFilesListFragment.this, selectedFile, getPath());
                            if (!getActivity().isFinishing()) {
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(deleteFiles, "delete_files_dialog").commitAllowingStateLoss();
                            }
                        }
                    }
                    return true;
                // A single cached file is shared from its cached copy. In every other case the
                // files are downloaded first, using the first entry's parent, and then shared.
                // Errors show a generic message, and any failure of that message is ignored as
                // well.
                case R.id.menu_share:
                    try {
                        if (selectedFile.size() == 1
                                && selectedFile.get(0).isCached(getActivity())) {
                            Tools.shareFile(selectedFile.get(0).getCache(getActivity()),
                                    getActivity());
                        } else if (selectedFile.size() >= 1) {
                            FileTools.downloadFilesAndShare(getActivity(), selectedFile,
                                    selectedFile.get(0).getParent(getActivity()));
                        } else {
                            Tools.log("No file selected to share");
                        }
                    } catch (Exception e) {
                        try {
                            Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
                        } catch (Exception ignore) {
                        }
                    }
                    return true;
                // A cached image is handed to SetWallpaperService by the absolute path of its
                // cached copy; otherwise it is downloaded before the wallpaper is set. Failures
                // are ignored, and the mode is finished either way.
                case R.id.menu_set_wallpaper:
                    try {
                        IFile file = selectedFile.get(0);
                        if (file.isCached(getActivity())) {
                            Intent i = new Intent(getActivity(), SetWallpaperService.class);
                            i.putExtra("fm.cleao.services.EXTRA_FILE", file.getCache(getActivity()).getAbsolutePath());
                            getActivity().startService(i);
                        } else {
                            FileTools.downloadFileAndSetWallpaper(getActivity(), file, file.getParent(getActivity()));
                        }
                    } catch (Exception ignore) {
                    }
                    mode.finish();
                    return true;
                // Opens the share-link dialog for the first entry and leaves the mode open.
                case R.id.menu_share_link:
                    DialogShareLinkFragment newFragment = DialogShareLinkFragment.newInstance(selectedFile.get(0));
                    newFragment.show(getActivity().getSupportFragmentManager(), "share_link_dialog");
                    return true;
                case R.id.menu_cut:

                    // The same write-permission gate as delete, except that the grant dialog is
                    // only shown when the activity is not finishing. Either way the cut stops
                    // here.
                    if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && StorageManager.getInstance().canAskWritePermissions(getActivity(),
                                    selectedFile.get(0).getAbsolutePath())) {
                        if (!getActivity().isFinishing()) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());
                        }

                        return true;
                    }
                    // As with delete, the selection is expanded to individual file paths to find
                    // MainActivity.pathCannotDelete.
                    List<String> cutDirList = new ArrayList<>();
                    for (int i = 0; i < selectedFile.size(); i++) {
                        File f = new File(selectedFile.get(i).getAbsolutePath());
                        scanDirectory(f, cutDirList);
                    }
                    // The cut list replaces any earlier one, and isCut set to true marks it as a
                    // move. The help dialog is shown once: its preference is switched off before
                    // it appears.
                    if (!cutDirList.contains(MainActivity.pathCannotDelete)) {
                        CleanApp cutApp = (CleanApp) getActivity().getApplicationContext();
                        if (cutApp.getSelectedForPaste() != null) {
                            cutApp.getSelectedForPaste().clear();
                        }
                        cutApp.setSelectedForPaste(Tools.getPaths(selectedFile));
                        cutApp.setIsCut(true);
                        if (Prefs.showCutHelpDialog(getActivity())) {
                            if (!getActivity().isFinishing()) {
                                Prefs.setShowCutHelpDialog(false, getActivity());
                                DialogCutInfoFragment.newInstance().show(getActivity().getSupportFragmentManager(), "cut_info_dialog");
                            }
                        }
                    } else {
                        // If the protected path is included and the player is playing, nothing is
                        // stored. If it is included and the player is not playing, the paths are
                        // stored the same way and a broadcast with a fixed action is also sent.
                        if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.message_cannot_cut), Toast.LENGTH_SHORT).show();
                        } else {
                            CleanApp cutApp = (CleanApp) getActivity().getApplicationContext();
                            if (cutApp.getSelectedForPaste() != null) {
                                cutApp.getSelectedForPaste().clear();
                            }
                            cutApp.setSelectedForPaste(Tools.getPaths(selectedFile));
                            cutApp.setIsCut(true);
                            if (Prefs.showCutHelpDialog(getActivity())) {
                                if (!getActivity().isFinishing()) {
                                    Prefs.setShowCutHelpDialog(false, getActivity());
                                    DialogCutInfoFragment.newInstance().show(
                                            getActivity().getSupportFragmentManager(),
                                            "cut_info_dialog");
                                }
                            }
                            final Intent intent = new Intent();
                            intent.setAction("com.marothiatechs.customnotification.action.main");
                            getActivity().sendBroadcast(intent);
                        }
                    }

                    // The menus are refreshed and the mode is finished in every non-permission
                    // branch, including the one where nothing was stored.
                    if (getActivity() instanceof MainActivity) {
                        MainActivity ma = (MainActivity) getActivity();
                        ma.supportInvalidateOptionsMenu();
                        ma.notifyAllFragments();
                    } else {
                        mFileAdapter.notifyDataSetChanged();
                    }

                    mode.finish();
                    return true;
                // The permission check uses the listed folder rather than a selected entry. That
                // folder is also passed to the compress dialog.
                case R.id.menu_compress:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (StorageManager.getInstance().canAskWritePermissions(getActivity(), getPath())) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());
                            return true;
                        }
                    }

                    DialogCompressFilesFragment compress = DialogCompressFilesFragment.newInstance(AbstractFilesListFragment.this, selectedFile, getPath());
                    compress.show(getActivity().getSupportFragmentManager(), "compress_files_dialog");
                    return true;
                // One entry opens the single-file info dialog by path; several open the multi-file
                // dialog with all their paths. Both use the same tag, and neither is shown while
                // the activity is finishing.
                case R.id.menu_info:
                    if (!getActivity().isFinishing()) {
                        if (selectedFile.size() == 1) {
                            DialogFileInfoFragment fileInfo =
                                    DialogFileInfoFragment.newInstance(selectedFile.get(0).
                                            getAbsolutePath());

                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(fileInfo, "file_info_dialog")
                                    .commitAllowingStateLoss();
                        } else {
                            DialogFilesInfoFragment filesInfo = DialogFilesInfoFragment.newInstance(Tools.getPaths(selectedFile));
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(filesInfo, "file_info_dialog")
                                    .commitAllowingStateLoss();

                        }
                    }
                    return true;
                // A snackbar reports whether Tools.addShortcut succeeded. Exceptions show the
                // error message, and a failure to show it is ignored.
                case R.id.menu_add_shortcut:
                    try {
                        IFile file = selectedFile.get(0);
                        if (Tools.addShortcut(getActivity(), file.getAbsolutePath(), file.getName())) {
                            showSnackbar(getString(R.string.message_shortcut_added), null, null);
                        } else {
                            showSnackbar(getString(R.string.message_error), null, null);
                        }
                    } catch (Exception e) {
                        try {
                            showSnackbar(getString(R.string.message_error), null, null);
                        } catch (Exception ignore) {

                        }
                    }
                    mode.finish();
                    return true;
                // On success the bookmarks list is asked to update. A false result shows nothing,
                // and an exception shows the cannot-bookmark message.
                case R.id.menu_add_bookmark:
                    try {
                        IFile file = selectedFile.get(0);
                        if (Bookmark.addBookmark(file.getAbsolutePath(), file.getName(), getActivity())) {
                            showSnackbar(getString(R.string.message_added_bookmark), null, null);
                            BookmarksFragment.requestUpdate(getActivity());
                        }
                    } catch (Exception e) {
                        showSnackbar(getString(R.string.message_cannot_bookmark), null, null);
                    }
                    mode.finish();
                    return true;
                // Renames only the first entry. It uses the same permission gate and
                // protected-path check as delete, and first refuses entries whose exists() is
                // false.
                case R.id.menu_rename:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (StorageManager.getInstance().canAskWritePermissions(getActivity(),
                                selectedFile.get(0).getAbsolutePath())) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());

                            return true;
                        }
                    }
                    if (!selectedFile.get(0).exists()) {
                        Toast.makeText(getActivity(), R.string.message_cannot_rename, Toast.LENGTH_SHORT).show();
                    } else {
                        List<String> renameDirList = new ArrayList<>();
                        File f = new File(selectedFile.get(0).getAbsolutePath());
                        scanDirectory(f, renameDirList);
                        if (!renameDirList.contains(MainActivity.pathCannotDelete)) {
                            DialogRenameFragment rename =
                                    DialogRenameFragment.newInstance(AbstractFilesListFragment.this,
                                            selectedFile.get(0));

                            if (!getActivity().isFinishing()) {
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(rename, "rename_dialog").commitAllowingStateLoss();
                            }
                        } else {
                            if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()) {
                                Toast.makeText(getActivity(), getResources().
                                        getString(R.string.message_cannot_rename), Toast.LENGTH_SHORT).show();
                            } else {
                                DialogRenameFragment rename =
                                        DialogRenameFragment.newInstance(AbstractFilesListFragment.this,
                                                selectedFile.get(0));
                                if (!getActivity().isFinishing()) {
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(rename, "rename_dialog").commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                    return true;
                // Works as a toggle. With 5 of 5 rows selected, the mode is reset. With 3 of 5,
                // selectAll checks all 5.
                case R.id.menu_select_all:
                    int size = selectedFile.size();
                    if (size == files.size()) {
                        resetActionMode();
                    } else {
                        selectAll();
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Inflates the dark or light menu to match the accent color. It switches the action bar,
         * status bar (Lollipop and later) and MainActivity's tab layout to accent colors, hides
         * the floating button, and disables pull-to-refresh so the list cannot reload under a
         * selection. Returning true lets the mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Activity activity = getActivity();
            int menuRes = Utils.isColorDark(getRadiant().accentColor()) ?
                    R.menu.selected_file_dark : R.menu.selected_file_light;
            activity.getMenuInflater().inflate(menuRes, menu);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(getRadiant().accentColorDark());
            }
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getRadiant().accentColor()));
            }
            if (swipeLayout != null) {
                swipeLayout.setEnabled(false);
            }
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.setBackgroundTabLayout(getRadiant().accentColor());
                mainActivity.hideFab();
            }
            return true;
        }

        /**
         * Reverses onCreateActionMode: the primary colors come back, pull-to-refresh and the
         * floating button are restored, and every check is cleared with startSelection false.
         * mActionMode is set to null so that resetActionMode and updateActionMode become no-ops.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unselect items
            cleanSelections(false);
            mActionMode = null;
            if (swipeLayout != null) {
                swipeLayout.setEnabled(true);
            }
            Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.setBackgroundTabLayout(getRadiant().primaryColor());
                mainActivity.showFab();
            }
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(getRadiant().primaryColor()));
            // The action_mode_bar view, when present, is hidden explicitly once the mode ends.
            if (activity.findViewById(R.id.action_mode_bar) != null) {
                activity.findViewById(R.id.action_mode_bar).setVisibility(View.INVISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(getRadiant().primaryColorDark());
            }

            // Icons are repainted to suit the normal action bar: white when it is dark, black
            // otherwise.
            ActionModeUtils.paintActionModeItems(getActivity(), getRadiant().isDarkActionBar() ? Color.WHITE : Color.BLACK);
        }

        /**
         * Runs when the mode starts and after each invalidate from updateActionMode. It paints the
         * menu icons and then decides on compress.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ActionModeUtils.paintMenuItem(menu, fileSelectModeMenuItemsRes);

            // Compress stays available only for local paths that are not ContentFile, outside
            // SearchFragment. Returning false there reports the menu as unchanged.
            IFile file = IFile.getFile(getPath());
            // Local paths outside search leave the menu unchanged
            if (!(AbstractFilesListFragment.this instanceof SearchFragment) && file.isLocal()
                    && !(file instanceof ContentFile)) {
                return false;
            }

            // Otherwise compress is hidden
            MenuItem menuCompress = menu.findItem(R.id.menu_compress);
            if (menuCompress != null) {
                menuCompress.setVisible(false);
            }
            return true;
        }
    }

    /**
     * Syncs the title and menu with a selection of size entries, of which folders are directories.
     * The single-entry case reads the entry via getSelected().get(0), so at least one row must be
     * checked when size is 1 or more. It has no effect while no mode is running.
     */
    protected void updateActionMode(int size, int folders) {
        // The switch has three cases: 0, exactly 1, and 2 or more.
        switch (size) {
            // With nothing selected, the mode is closed.
            case 0:
                if (mActionMode != null) {
                    resetActionMode();
                }
                break;
            // A single entry gets the same menu rules as in selectItem, but rename is turned back
            // on first, in case an earlier multi-selection hid it.
            case 1:
                if (mActionMode != null) {
                    mActionMode.setTitle(
                            getString(R.string.spaces_action_mode)
                                    + "1"
                                    + getString(R.string.spaces_action_mode)
                    );

                    mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(true);
                    // folders is 0 for a single file and 1 for a single folder.
                    if (folders <= 0) {
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible(true);
                        mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible(false);

                        if (getSelected().get(0).canShareLink()) {
                            mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(true);
                        } else {
                            mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);
                        }

                        if (Tools.isImage(getSelected().get(0))) {
                            mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(true);
                        } else {
                            mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                        }
                    } else {
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible(true);
                        mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible(true);
                        mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                    }

                    // The read-only check runs after rename was made visible, so it can still hide
                    // rename again.
                    if (getSelected().get(0).isReadOnlyStorage()) {
                        mActionMode.getMenu().findItem(R.id.menu_delete).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_cut).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);
                    }
                    // Invalidating makes onPrepareActionMode run again, which repaints the icons
                    // and re-applies the compress rule.
                    mActionMode.invalidate();
                }
                break;
            // For example, with size 3 the title becomes the padding string, then "3", then the
            // padding string. Bookmark, shortcut, wallpaper, rename and share link are hidden.
            default:
                if (mActionMode != null) {
                    mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);

                    mActionMode.setTitle(getString(R.string.spaces_action_mode) + size + getString(R.string.spaces_action_mode));
                    mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);
                    // Share is offered only when every selected entry is a file.
                    if (folders <= 0) {
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible(true);
                    } else {
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible(false);
                    }
                    mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);

                    // Only the first selected entry decides whether delete and cut are hidden,
                    // even when the selection spans several entries.
                    if (getSelected().get(0).isReadOnlyStorage()) {
                        mActionMode.getMenu().findItem(R.id.menu_delete).setVisible(false);
                        mActionMode.getMenu().findItem(R.id.menu_cut).setVisible(false);
                    }
                    mActionMode.invalidate();
                }
                break;
        }
    }

    /**
     * Updates the host after an item has been renamed or replaced. Errors in the host refresh are
     * printed, and the steps after it still run.
     */
    public void renamed(IFile newFile) {
        try {
            // In MainActivity, if the new file is open in the tab, path entries after the current
            // one are removed first, and then the current fragment is refreshed. In SearchActivity
            // a refresh event is posted on the default EventBus.
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                // If replace file and tab opened, remove items after current path in the tab
                if (activity.isOpened(newFile))
                    activity.removeItemsAfterCurrentPath();
                activity.refreshCurrentFragment(null);
            } else if (getActivity() instanceof SearchActivity) {
                EventBus.getDefault().post(new MainActivity.EventRefresh());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The selection is always ended, then the options menu and the bookmarks list are updated
        // while the fragment is still attached.
        resetActionMode();
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
            BookmarksFragment.requestUpdate(getActivity());
        }
    }

    /**
     * Pull-to-refresh goes through the same guarded path as any other reload.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Ends any selection, re-applies the footer hint preference and starts the subclass's load
     * task. Each call is logged, including ones that are skipped.
     */
    public void refresh() {
        Tools.log("Refreshing: " + getPath());
        // A load is already running, so this call does nothing. The flag is cleared by showError,
        // showEmpty or showResults.
        if (loading) return;
        try {
            // A reload can change positions, so the selection is dropped before loading.
            resetActionMode();
            if (listView != null && footer != null) {
                if (Prefs.showTapAndHoldHint(getActivity())) {
                    footer.findViewById(R.id.footerHelpTextView).setVisibility(View.VISIBLE);
                } else {
                    footer.findViewById(R.id.footerHelpTextView).setVisibility(View.GONE);
                }
            }
            // RejectedExecutionException, NoClassDefFoundError and any other exception while
            // starting the task are printed, and nothing else is done.
            executeTask();
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes entries whose exists() returns false, for example after a delete, and redraws. Null
     * entries are kept. The iterator's remove is used so that removing during the loop is allowed.
     */
    public void cleanFiles() {
        if (files != null) {
            Iterator<IFile> it = files.iterator();
            while (it.hasNext()) {
                IFile file = it.next();
                if (file != null && !file.exists()) {
                    it.remove();
                }
            }
        }
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over files. It caches the display preferences and theme and refreshes them on each
     * notifyDataSetChanged, so preference lookups are not repeated for every row.
     */
    class FileAdapter extends BaseAdapter {
        /**
         * Locale-aware date and time formats from android.text.format.DateFormat, used to build
         * the date and time text on rows.
         */
        private DateFormat dateFormat;
        private DateFormat timeFormat;
        /**
         * The constructor does not read showFullName or showHidden, so they stay false until the
         * first notifyDataSetChanged.
         */
        private boolean showDateTime = false;
        private boolean showFullName = false;
        private boolean showHidden = false;
        private Context mContext;
        /**
         * Stays "default" until notifyDataSetChanged reads R.string.res_lang while attached. For
         * "arabic" or "hebrew", names use one line without middle ellipsizing.
         */
        private String res_lang = "default";

        /**
         * Reads the theme, date-time and thumbnail preferences and the date and time formats for
         * the given context.
         */
        public FileAdapter(Context c) {
            mContext = c;
            // Writes the outer fragment's fields, so the fragment and the adapter share them.
            mIsLightTheme = getRadiant().isLight();
            showDateTime = Prefs.showDateTime(mContext);
            mShowThumbnails = Prefs.showThumbnails(mContext);
            dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
            timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        }

        /**
         * A null files list yields zero rows.
         */
        @Override
        public int getCount() {
            if (files != null) {
                return files.size();
            } else {
                return 0;
            }
        }

        /**
         * The base call only schedules the rebind. The rows are drawn on a later layout pass, so
         * the values read after it still apply to that redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mIsLightTheme = getRadiant().isLight();
            showDateTime = Prefs.showDateTime(mContext);
            showFullName = Prefs.showFullName(mContext);
            mShowThumbnails = Prefs.showThumbnails(mContext);
            showHidden = Prefs.showHiddenFiles(mContext);
            dateFormat = android.text.format.DateFormat
                    .getDateFormat(mContext.getApplicationContext());
            timeFormat = android.text.format.DateFormat
                    .getTimeFormat(mContext.getApplicationContext());

            // Reading the string needs an attached fragment; otherwise the previous value is kept.
            if (getActivity() != null)
                res_lang = getString(R.string.res_lang);
        }

        /**
         * Position is used directly as an index into files. The ListView never asks for the footer
         * through this adapter.
         */
        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row. Inflated rows get a FileViewHolder in their tag and are reused through
         * convertView. Every visibility, icon and background is set on every path, because a
         * recycled row keeps whatever the previous item left. Exceptions while binding are
         * printed, and the row is returned as far as it was bound.
         */
        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FileViewHolder holder;
            View v = convertView;
            if (convertView == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.listitem_file, parent, false);
                holder = new FileViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            // Dark themes get white names. Light themes leave the layout's color alone.
            if (!mIsLightTheme) {
                holder.fileName.setTextColor(Color.WHITE);
            }
            try {
                final IFile file = files.get(position);
                ImageView img;

                // Full-name mode lets names wrap. Otherwise long names keep one line and are
                // shortened in the middle, except for the two languages below.
                if (showFullName) {
                    holder.fileName.setSingleLine(false);
                } else if ("arabic".equalsIgnoreCase(res_lang)
                        || "hebrew".equalsIgnoreCase(res_lang)) {
                    holder.fileName.setSingleLine(false);
                    holder.fileName.setLines(1);
                } else {
                    holder.fileName.setSingleLine(true);
                    holder.fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }

                holder.fileName.setText(file.getName());

                // Tapping the itemClick area toggles or starts the selection for this row, the
                // same as a long press, instead of opening the entry. The listener is set on each
                // bind, so a recycled row always acts on its current position.
                holder.itemClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(position);
                    }
                });

                // Folders show the folder icon and no cached marker. The icon is the open variant
                // when MainActivity reports the folder as part of the current path.
                if (file.isDirectory()) {
                    holder.fileImage.setVisibility(View.GONE);
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.cachedImage.setVisibility(View.INVISIBLE);
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();
                        // For an AudioFile, the path used for that check has "/" and
                        // AudioFile.AUDIO appended.
                        String filePath = (file instanceof AudioFile) ?
                                (file.getAbsolutePath() + "/" + AudioFile.AUDIO) : file.getAbsolutePath();
                        if (activity != null && activity.isInPath(filePath)) {
                            holder.folderImage.setImageResource(R.drawable.ic_action_folder_open);
                        } else {
                            holder.folderImage.setImageResource(R.drawable.ic_action_folder_closed);
                        }
                    } else {
                        holder.folderImage.setImageResource(R.drawable.ic_action_folder_closed);
                    }

                    // A count of exactly 1 uses the singular string; any other count, including 0,
                    // is formatted into the plural string.
                    String folderItemsString;
                    if (file.getChildrenCount(showHidden) == 1)
                        folderItemsString = getString(R.string.folder_subtitle_item);
                    else
                        folderItemsString = getString(R.string.folder_subtitle_items, file.getChildrenCount(showHidden));
                    // Local folders show the item count, followed by "  |  " and the date and time
                    // when that preference is on. Other folders show only the date and time.
                    if (file.isLocal()) {
                        String items = showDateTime ?
                                (folderItemsString + "  |  "
                                        + dateFormat.format(new Date(file.lastModified())) + " "
                                        + timeFormat.format(new Date(file.lastModified())))
                                : folderItemsString;
                        holder.fileInfo.setText(items);
                    } else {
                        String items = dateFormat.format(new Date(file.lastModified())) + " "
                                + timeFormat.format(new Date(file.lastModified()));
                        holder.fileInfo.setText(items);
                    }
                } else {
                    // Files show the file icon. Non-local files that are cached get the download
                    // marker, in the variant for the theme.
                    holder.fileImage.setVisibility(View.VISIBLE);
                    holder.folderImage.setVisibility(View.GONE);

                    if (!file.isLocal() && file.isCached(getActivity())) {
                        holder.cachedImage.setVisibility(View.VISIBLE);
                        if (mIsLightTheme) {
                            holder.cachedImage.setImageResource(R.drawable.ic_download);
                        } else {
                            holder.cachedImage.setImageResource(R.drawable.ic_download_dark);
                        }
                    } else {
                        holder.cachedImage.setVisibility(View.INVISIBLE);
                    }

                    // Icons are chosen by the first match in this order: archive, Google Docs,
                    // image, audio, text, video, pdf, Android package, then a generic file icon. A
                    // null mime also gets the generic icon.
                    String mime = file.getMime();
                    if (Tools.isArchive(file, mime)) {
                        if (mIsLightTheme) {
                            holder.fileImage.setImageResource(R.drawable.ic_compress);
                        } else {
                            holder.fileImage.setImageResource(R.drawable.ic_compress_dark);
                        }
                    } else if (mime != null) {
                        if (FileTools.isGoogleDocs(mime)) {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_action_drive);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_action_drive_dark);
                            }
                        } else if (mime.contains("image")) {
                            int drawable;
                            // Avoid blinking when loading image previews
                            if (mIsLightTheme) {
                                drawable = R.drawable.ic_picture;
                            } else {
                                drawable = R.drawable.ic_picture_dark;
                            }
                            img = holder.fileImage;
                            img.setImageResource(drawable);
                            // The static icon is set before any Glide load, so a recycled row does
                            // not keep showing the previous item's thumbnail. Requests are tied to
                            // this fragment through Glide.with, center-cropped to an
                            // IFile.THUMB_SIZE square, low priority and not animated.
                            if (mShowThumbnails) {
                                Glide.with(AbstractFilesListFragment.this)
                                        .load(file)
                                        .asBitmap()
                                        .placeholder(drawable)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(img);
                            }
                        } else if (mime.contains("audio")) {
                            // AudioFile entries get a fixed red audio icon whatever the theme.
                            if (file instanceof AudioFile) {
                                holder.fileImage.setImageResource(R.drawable.icon_audio_red);
                            } else {
                                if (mIsLightTheme) {
                                    holder.fileImage.setImageResource(R.drawable.ic_audio);
                                } else {
                                    holder.fileImage.setImageResource(R.drawable.ic_audio_dark);
                                }
                            }
                        } else if (mime.contains("text")) {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_text);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_text_dark);
                            }
                        } else if (mime.contains("video")) {
                            int drawable;
                            if (mIsLightTheme) {
                                drawable = R.drawable.ic_video;
                            } else {
                                drawable = R.drawable.ic_video_dark;
                            }
                            img = holder.fileImage;
                            img.setImageResource(drawable);
                            // Video thumbnails are loaded the same way as images, over the video
                            // placeholder.
                            if (mShowThumbnails) {
                                Glide.with(AbstractFilesListFragment.this)
                                        .load(file)
                                        .placeholder(drawable)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(img);
                            }
                        } else if (mime.contains("pdf")) {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_pdf);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_pdf_dark);
                            }
                        } else if (mime.contains("vnd.android.package-archive")) {
                            int drawable;
                            if (mIsLightTheme) {
                                drawable = R.drawable.ic_apps;
                            } else {
                                drawable = R.drawable.ic_apps_dark;
                            }
                            img = holder.fileImage;
                            img.setImageResource(drawable);
                            // Android packages also get a Glide thumbnail over the apps icon when
                            // thumbnails are on.
                            if (mShowThumbnails) {
                                Glide.with(AbstractFilesListFragment.this)
                                        .load(file)
                                        .placeholder(drawable)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(img);
                            }
                        } else {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_file);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_file_dark);
                            }
                        }
                    } else {
                        if (mIsLightTheme) {
                            holder.fileImage.setImageResource(R.drawable.ic_file);
                        } else {
                            holder.fileImage.setImageResource(R.drawable.ic_file_dark);
                        }
                    }
                    // Google Docs rows show a storage_docs label instead of a size. Other files
                    // show the size from Tools.humanReadableByteCount, with the date and time
                    // after "  |  " when that preference is on.
                    if (FileTools.isGoogleDocs(mime)) {
                        holder.fileInfo.setText(R.string.storage_docs);
                    } else {
                        String size = Tools.humanReadableByteCount(file.length(), false);
                        String info = showDateTime ?
                                (size + "  |  "
                                        + dateFormat.format(new Date(file.lastModified())) + " "
                                        + timeFormat.format(new Date(file.lastModified())))
                                : size;
                        holder.fileInfo.setText(info);
                    }
                }

                // A selected row replaces its icon with the selected mark in the folder slot and
                // uses the secondary background. Otherwise the background is reset to transparent,
                // because recycled rows may carry it.
                if (isSelected(position)) {
                    holder.fileImage.setVisibility(View.GONE);
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderImage.setImageResource(R.drawable.ic_file_selected);
                    v.setBackgroundColor(BackgroundUtils.getSecondaryBackgroundColor());
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                // The copied and cut markers come from the application's paste list and its isCut
                // flag; both are hidden when the row is not in that list.
                if (mContext != null && mContext.getApplicationContext() != null) {
                    CleanApp app = (CleanApp) mContext.getApplicationContext();
                    if (app != null && app.isSelectedForPaste(file)) {
                        if (app.isCut()) {
                            holder.fileCopied.setVisibility(View.INVISIBLE);
                            holder.fileCut.setVisibility(View.VISIBLE);
                        } else {
                            holder.fileCopied.setVisibility(View.VISIBLE);
                            holder.fileCut.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.fileCopied.setVisibility(View.INVISIBLE);
                        holder.fileCut.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.fileCopied.setVisibility(View.INVISIBLE);
                    holder.fileCut.setVisibility(View.INVISIBLE);
                }
            } catch (IllegalStateException e) {
                // Binding errors are only printed, so the row may show partly stale content.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so rebinding a recycled row
     * needs no further lookups.
     */
    private static class FileViewHolder {
        private final TextView fileName;
        private final TextView fileInfo;
        private final ImageView folderImage;
        private final ImageView fileImage;
        private final ImageView cachedImage;
        private final View fileCopied;
        private final View fileCut;
        private final View itemClick;

        public FileViewHolder(View view) {
            fileName = (TextView) view.findViewById(R.id.fileName);
            fileInfo = (TextView) view.findViewById(R.id.fileInfo);
            folderImage = (ImageView) view.findViewById(R.id.folderImage);
            fileImage = (ImageView) view.findViewById(R.id.fileImage);
            cachedImage = (ImageView) view.findViewById(R.id.fileCached);
            itemClick = view.findViewById(R.id.itemClick);
            fileCopied = view.findViewById(R.id.fileCopied);
            fileCut = view.findViewById(R.id.fileCut);
        }
    }

    /**
     * Returns the backing list itself, so a caller that changes it must then notify the adapter.
     */
    public ArrayList<IFile> getFiles() {
        return this.files;
    }

    /* Add all the paths scanning each path to determine if it is a file or a directory,
    *  this is added to support directories
    */

    private void scanDirectory(File f, List<String> dirList) {
        // Adds the absolute path of f if f is not a directory; otherwise it walks the directory
        // and adds every file beneath it. Empty folders add nothing, and an unreadable folder, for
        // which listFiles returns null, is skipped.
        if (f.isDirectory()) {
            File spaceFile[] = f.listFiles();
            if (spaceFile != null) {
                for (int i = 0; i < spaceFile.length; i++) {
                    File entry = spaceFile[i];
                    // Subdirectories are followed recursively, so the list holds only file paths,
                    // never directory paths.
                    if (!entry.isDirectory())
                        dirList.add(entry.getAbsolutePath());
                    else
                        scanDirectory(entry.getAbsoluteFile(), dirList);
                }
            }
        } else
            dirList.add(f.getAbsolutePath());
    }

    /**
     * Checks every entry in files and starts a mode first if none is running. Nothing happens for
     * an empty list. For example, 4 entries of which 1 is a folder gives updateActionMode(4, 1):
     * the title shows 4 and share is hidden.
     */
    public void selectAll() {
        if (listView != null && files != null && files.size() > 0) {
            // Initialize mActionMode if not initialized and select all items
            if (mActionMode == null) {
                // startSelection is set together with starting the mode, so the checked rows are
                // drawn as selected.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeFileSelected());
                ActionModeUtils.disableHomeButton(getActivity());
                startSelection = true;
                ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);
            }
            int folders = 0;
            int size = files.size();
            IFile currentFile;

            // Only positions 0 to size - 1 are checked, so the footer is never selected.
            for (int i = 0; i < size; i++) {
                currentFile = files.get(i);
                if (currentFile != null && currentFile.isDirectory()) {
                    folders++;
                }
                listView.setItemChecked(i, true);
            }

            updateActionMode(size, folders);
        }
    }

    /**
     * Forwards to the host activity's snackbar if it is MainActivity or SearchActivity; other
     * hosts show nothing. Any exception is swallowed.
     */
    private void showSnackbar(String text, String action, String actionHint) {
        try {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showSnackbar(text, action, actionHint);
            } else if (activity instanceof SearchActivity) {
                ((SearchActivity) activity).showSnackbar(text, action, actionHint);
            }
        } catch (Exception e) {

        }
    }
}
