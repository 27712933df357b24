/*
 * Starts MainActivity under Robolectric on an external storage holding a Docs folder, a.txt, b.txt
 * and .hidden. It then checks listing and sort settings, folders in tabs, opening files, the
 * options menu, multi-selection, drawer bookmarks, home-screen shortcuts, and the empty and
 * missing-folder states. Analytics events are captured by the AnswersEvents shadow rather than
 * reaching the library's logger. A list appears only after loading, so every step that starts,
 * opens or refreshes a folder is followed by waitFor or waitForList, which give the main looper
 * time until the condition holds.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.analytics.AnswersLogger;
import com.jrummyapps.android.files.FileProvider;

import fm.cleao.adapters.Bookmark;
import fm.cleao.fragments.AbstractFilesListFragment;
import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.services.BookmarkUpdateService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * instrumentedPackages makes Robolectric instrument the analytics package, which its shadow for
 * AnswersLogger needs since the class is outside Android.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.AnswersEvents.class, instrumentedPackages = "com.jrummyapps.android.analytics")
public class MainActivityTest {

    /** The events that reach the analytics logger the app registers. */
    @Implements(AnswersLogger.class)
    public static class AnswersEvents {
        /**
         * Static and never cleared, so it gathers events across tests; tests check it with
         * contains only.
         */
        static final List<String> logged = new ArrayList<>();

        @Implementation
        protected void log(String event, Bundle params) {
            // Each entry is the event name and the params' "action" value, as in "FileClicked
            // text/plain".
            logged.add(event + " " + params.getString("action"));
        }
    }

    private CleanApp app;
    private File storage;
    private File docs;

    @Before
    public void makeFolders() throws Exception {
        app = (CleanApp) RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        docs = new File(storage, "Docs");
        // Storage is new for each test, so mkdirs has to succeed.
        assertTrue(docs.mkdirs());
        FileUtils.writeStringToFile(new File(storage, "b.txt"), "bb", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(storage, "a.txt"), "a", StandardCharsets.UTF_8);
        // The dot name hides the file unless the show-hidden setting is on.
        FileUtils.writeStringToFile(new File(storage, ".hidden"), "h", StandardCharsets.UTF_8);
    }

    private MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForList(activity);
        return activity;
    }

    private MainActivity launch() throws Exception {
        // The manifest's launcher intent, as the home screen would start the app.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms of looper time and 10 ms of real sleep, about 5 s; the last
        // assertTrue fails the test if the condition still doesn't hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static void waitForList(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Right after a tab change the fragment may have no view yet, so null counts as
                // not ready.
                View view = activity.getCurrentFragment().getView();
                return view != null && view.findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    private static List<String> names(MainActivity activity) {
        ListView list = list(activity);
        List<String> names = new ArrayList<>();
        // Footer views are left out so every item read is an IFile.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((IFile) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static void click(MainActivity activity, String name) {
        // Positions come from names, which leave footers out.
        int position = names(activity).indexOf(name);
        list(activity).performItemClick(null, position, position);
    }

    @Test
    public void launcherIntentShowsMainActivityWithItsLayout() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());
        // CleanApp.context has to be the application instance Robolectric created.
        assertSame(app, CleanApp.context);
        View toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertNotNull(activity.findViewById(R.id.container));
    }

    @Test
    public void listsThePrimaryStorageAsPrefsSay() throws Exception {
        MainActivity activity = launch();
        assertTrue(activity.isInPath(storage.getAbsolutePath()));
        // By default folders come first, files ascend by name, and .hidden is left out.
        assertEquals(java.util.Arrays.asList("Docs", "a.txt", "b.txt"), names(activity));

        // commit writes the settings synchronously, so the refresh that follows reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_show_hidden_key), true)
                .putBoolean(app.getString(R.string.settings_sort_ascending_key), false).commit();
        activity.refreshCurrentFragment(null);
        waitForList(activity);
        // Descending: b.txt before a.txt, and .hidden last, since a dot sorts before letters.
        assertEquals(java.util.Arrays.asList("Docs", "b.txt", "a.txt", ".hidden"), names(activity));
    }

    @Test
    public void opensASubfolderInANewTabAndGoesBack() throws Exception {
        MainActivity activity = launch();
        click(activity, "Docs");
        waitForList(activity);
        assertTrue(activity.isInPath(docs.getAbsolutePath()));
        // Each opened folder adds a tab: one for storage, one for Docs.
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.tabs)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // Back closes the Docs tab and shows storage again rather than finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isInPath(storage.getAbsolutePath()));
        assertTrue(activity.getCurrentFragment().getView().isShown());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.tabs)).getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingAFileViewsItThroughTheFileProvider() throws Exception {
        MainActivity activity = launch();
        click(activity, "b.txt");
        // The tap logs FileClicked with the file's MIME type as the action.
        assertTrue(AnswersEvents.logged.contains("FileClicked text/plain"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals(FileProvider.AUTHORITY, uri.getAuthority());
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertEquals("bb", IOUtils.toString(in, StandardCharsets.UTF_8));
        in.close();

        // With no app to view it, the file is offered to open with another app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity no app resolves throws, so this tap falls
        // back to the dialog found by the "open_file_with_dialog" tag.
        click(activity, "a.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("open_file_with_dialog"));
    }

    @Test
    public void theMenuSendsFeedbackSharesRatesAndOpensTheAppsPages() throws Exception {
        MainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        int[] items = {R.id.menu_send_feedback, R.id.menu_share_app, R.id.menu_rate,
                R.id.menu_like_on_facebook, R.id.menu_terms_of_service, R.id.menu_app_info};
        Intent[] intents = {Tools.getSendFeedback(activity), Tools.getShareLink(activity), Tools.getRateOnPlay(activity),
                Tools.getLikeOnFacebook(activity), Tools.getTermsOfService(), Tools.getAppInfoIntent(activity)};
        for (int i = 0; i < items.length; i++) {
            // Each item must be handled and start the same intent Tools builds; toUri(0) compares
            // the two intents as strings.
            assertTrue(activity.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(intents[i].toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        }
    }

    @Test
    public void selectsSeveralItemsInTheActionMode() throws Exception {
        MainActivity activity = launch();
        AbstractFilesListFragment fragment = activity.getCurrentFragment();
        int a = names(activity).indexOf("a.txt");
        // A long press starts the action mode with a.txt selected and hides the floating button.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, a, a);
        assertEquals(1, fragment.getSelectedSize());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        click(activity, "Docs");
        // In the action mode a tap on Docs adds it to the selection instead of opening it.
        assertEquals(2, fragment.getSelectedSize());
        assertTrue(activity.isInPath(storage.getAbsolutePath()));

        fragment.resetActionMode();
        assertEquals(0, fragment.getSelectedSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void aBookmarksRefreshWithoutAnActivityIsSkipped() {
        // A fragment never attached has no activity, so the refresh starts no
        // BookmarkUpdateService.
        new BookmarksFragment().onEventMainThread(new BookmarksFragment.EventRefresh());
        assertNull(MainScreen.startedService(BookmarkUpdateService.class));
    }

    private static List<String> bookmarkNames(final MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Bookmark) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void bookmarksAFolderInTheDrawerAndRemovesIt() throws Exception {
        final MainActivity activity = launch();
        // The drawer's bookmarks load after launch; the internal-memory bookmark marks them as
        // loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bookmarkNames(activity).contains(app.getString(R.string.bookmark_internal_memory));
            }
        });
        click(activity, "Docs");
        waitForList(activity);
        // The menu item bookmarks the folder shown, Docs, and confirms in the snackbar.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_bookmark));
        assertEquals(app.getString(R.string.message_added_bookmark),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bookmarkNames(activity).contains("Docs");
            }
        });

        // The bookmark opens its folder; a long press on it offers to delete it.
        ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        int position = bookmarkNames(activity).indexOf("Docs");
        drawer.performItemClick(null, position, position);
        // The bookmark starts a new MainActivity; building it from that intent must show Docs.
        MainActivity opened = start(shadowOf(activity).getNextStartedActivity());
        assertTrue(opened.isInPath(docs.getAbsolutePath()));

        // The long press is on the first activity's drawer; the delete dialog is taken as the
        // latest dialog shown.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bookmarkNames(activity).contains("Docs");
            }
        });
    }

    @Test
    public void addsAHomeScreenShortcutThatOpensTheFolder() throws Exception {
        MainActivity activity = launch();
        click(activity, "Docs");
        waitForList(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_shortcut));
        // The last broadcast sent is the launcher's install request from the menu item.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Docs", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The shortcut's own intent opens the folder in a new activity.
        MainActivity fromShortcut = start((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertTrue(fromShortcut.isInPath(docs.getAbsolutePath()));
    }

    @Test
    public void showsTheEmptyAndTheMissingFolderMessages() throws Exception {
        // Docs exists but is empty, so its list shows the empty layout.
        MainActivity activity = start(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_PATH, docs.getAbsolutePath()));
        View view = activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutEmpty).getVisibility());

        // A path that doesn't exist shows the error layout with the not-existing message.
        activity = start(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_PATH, new File(storage, "gone").getAbsolutePath()));
        view = activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutError).getVisibility());
        assertEquals(app.getString(R.string.message_folder_not_existing),
                ((TextView) view.findViewById(R.id.errorTextView)).getText().toString());
    }
}
