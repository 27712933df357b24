package fm.cleao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bumptech.glide.Glide;

import fm.cleao.fragments.DialogSelectStorageFragment;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.DeleteService;
import fm.cleao.services.PasteService;
import fm.cleao.storage.IFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main screen as the launcher starts it, for the tests of the screens it opens.
 */
public class MainScreen {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public MainScreen() throws Exception {
        // Glide keeps the application it was first used with: each test's is new, as in a new process
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        CleanApp app = (CleanApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the screen is shown as after a launch.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The constructor returns only once the first tab has its list.
        waitForList();
    }

    /**
     * Polls for at most 500 rounds of 10 ms of main looper time plus real sleep, about 5 s. The
     * condition is called each round and once more at the end, so it must bear repeated calls. The
     * final assert fails the test if it never held.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The last start of the service, of those not yet looked at. */
    public static Intent startedService(Class<?> service) {
        Intent found = null;
        // getNextStartedService consumes each start. Starts of other services are dropped too, and
        // the last matching one is kept. Null when none matched.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Lets the tasks under way end (a tab listed again in the background gets its list), then closes
     * the screen, so that none of them reaches a later test.
     */
    public void close() throws Exception {
        // Tasks must end before destroy, or their results would land on a destroyed screen or in a
        // later test.
        waitForTasks();
        controller.pause().stop().destroy();
    }

    /** Waits until the tasks under way have ended and the main thread has taken their results. */
    public static void waitForTasks() throws Exception {
        // AsyncTask's shared pool. The tasks are done when none runs, none is queued and the main
        // looper has nothing left to deliver.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Waits until the tab shown has its list. */
    public void waitForList() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is null until the current fragment has created it.
                View view = activity.getCurrentFragment().getView();
                // The loading layout is hidden once the list has arrived.
                return view != null && view.findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
    }

    /**
     * Waits for the service's start and runs it as the system would, until it is done and the main
     * screen has taken its results.
     */
    public static <T extends android.app.Service> T runService(final Class<T> service) throws Exception {
        // A one-slot array lets the anonymous class keep the start it finds.
        final Intent[] start = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Idling each round lets posted code reach its startService call.
                shadowOf(Looper.getMainLooper()).idle();
                // Keep the first start found, since startedService has already drained it and
                // would return null later.
                if (start[0] == null) {
                    start[0] = startedService(service);
                }
                return start[0] != null;
            }
        });
        // Start id 1, so a stopSelf(1) from the service marks it done.
        final T running = Robolectric.buildService(service, start[0]).create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(running).getStopSelfId() == 1;
            }
        });
        // Delivers what the service posted back to the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        return running;
    }

    public ListView list() {
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    /** Taps the drawer's entry with the name, and the main screen opens what it sends. */
    public void openBookmark(final String name) throws Exception {
        // Drawer entries load in the background, so wait until the name is listed.
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(drawer, name) >= 0;
            }
        });
        int position = position(drawer, name);
        drawer.performItemClick(null, position, position);
        // The click starts MainActivity with an intent. Handing that intent to the running
        // screen's onNewIntent opens what it carries.
        activity.onNewIntent(shadowOf(activity).getNextStartedActivity());
        waitForList();
    }

    /** Opens the folder in the main screen, as a bookmark or a notification does. */
    public void open(String path) throws Exception {
        activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, path));
        waitForList();
    }

    /** The names of the files listed. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // Rows that are not IFile are skipped.
            if (list().getItemAtPosition(i) instanceof IFile) {
                names.add(((IFile) list().getItemAtPosition(i)).getName());
            }
        }
        return names;
    }

    /** Taps the floating button in the folder shown and runs the paste it starts. */
    public void paste() throws Exception {
        activity.findViewById(R.id.fab).performClick();
        // Something must have been copied or cut, or the floating button asks for a folder name
        // and no PasteService starts.
        runService(PasteService.class);
        waitForList();
    }

    /** Deletes the listed items with the names through the selection's menu, its dialog and DeleteService. */
    public void delete(String... names) throws Exception {
        FileActions.act(this, R.id.menu_delete, names);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("delete_files_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService(DeleteService.class);
        waitForList();
    }

    /** Taps the floating button in the folder shown, with nothing to paste, and gives the name. */
    public void newFolder(String name) {
        // With nothing to paste, the floating button asks for a new folder name.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the storage at this place in the add-storage chooser. */
    public void addStorage(int position) {
        // Shows the chooser directly rather than through a menu.
        DialogSelectStorageFragment.newInstance().show(activity.getSupportFragmentManager(), "add");
        shadowOf(Looper.getMainLooper()).idle();
        ListView stores = (ListView) ((DialogSelectStorageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("add")).getDialog().findViewById(R.id.listView);
        // The row is taken from the adapter, so it need not be laid out on screen. The btn_click
        // inside it is tapped.
        stores.getAdapter().getView(position, null, stores).findViewById(R.id.btn_click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the drawer's entry with the name and confirms the delete dialog, until the entry is gone. */
    public void removeBookmark(final String name) throws Exception {
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        int position = position(drawer, name);
        // Calls the long-click listener directly, with no row view.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The drawer relists in the background, so wait for the entry to go.
        waitFor(() -> position(drawer, name) < 0);
    }

    /** The drawer's row of the entry with the name, or -1. */
    static int position(ListView drawer, String name) {
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof fm.cleao.adapters.Bookmark && name.equals(((fm.cleao.adapters.Bookmark) item).getName())) {
                return i;
            }
        }
        return -1;
    }
}
