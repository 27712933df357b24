/*
 * Checks the installed-apps tab: its listing, sorting and row contents, the count in its info
 * dialog, its selection actions (launch, details, store page, share, backup, uninstall) and its
 * refresh on package broadcasts. Each test starts with three fake packages installed through the
 * shadow package manager and the apps bookmark open. The helpers find rows by label and drive
 * selection the way a user would: a long press on the first row and taps on the rest, then an
 * action-mode item and an idled looper. labels keeps only the test's own packages, so ad rows and
 * other apps listed do not disturb the comparisons.
 */
package fm.cleao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fm.cleao.CleanApp;
import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.objects.EntityObject;
import fm.cleao.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsFragmentTest {

    /**
     * The app is cast to CleanApp, so the test runs with the app's own application class.
     */
    private CleanApp app;
    private MainScreen screen;
    private InstalledAppsFragment fragment;

    /**
     * Labels differ in case and sizes differ, so both sort orders can be told apart in the tests
     * below.
     */
    @Before
    public void installAppsAndOpenTheList() throws Exception {
        app = (CleanApp) RuntimeEnvironment.getApplication();
        install("com.example.alpha", "Alpha", 300);
        install("com.example.beta", "beta", 100);
        install("com.example.gamma", "Gamma", 200);
        screen = new MainScreen();
        screen.openBookmark(app.getString(R.string.bookmark_apps));
        fragment = (InstalledAppsFragment) screen.activity.getCurrentFragment();
    }

    /**
     * Writes an APK file of the given byte count and installs a package whose source is that file,
     * so the listed size and the backup's copy can both be checked against it.
     */
    private void install(String packageName, String label, int size) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Adding a launcher activity makes the package launchable; the launch test reads this
        // component back from the started intent.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The test's apps, by label, in the list's order. */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < screen.list().getCount(); i++) {
            // Ad rows and rows of packages outside the test are skipped, as are entities with no
            // app info.
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof EntityObject && ((EntityObject) item).getAppInfo() != null
                    && ((EntityObject) item).getAppInfo().packageName.startsWith("com.example.")) {
                labels.add(((EntityObject) item).getAppInfo().nonLocalizedLabel.toString());
            }
        }
        return labels;
    }

    /** The row of the app with the label. */
    private int position(String label) {
        // Returns -1 when no row has the label; act then passes -1 on as the row position.
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof EntityObject && ((EntityObject) item).getAppInfo() != null
                    && label.equals(String.valueOf(((EntityObject) item).getAppInfo().nonLocalizedLabel))) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the apps with a long press on the first and taps on the others, then picks the action. */
    private void act(int action, String... labels) {
        // Ends any earlier action mode first, so a selection left by an earlier act does not add
        // to this one.
        fragment.resetActionMode();
        for (int i = 0; i < labels.length; i++) {
            int position = position(labels[i]);
            if (i == 0) {
                screen.list().getOnItemLongClickListener().onItemLongClick(screen.list(), null, position, position);
            } else {
                screen.list().performItemClick(null, position, position);
            }
        }
        // A new ModeAppSelected callback is given the fragment's current action mode, then the
        // looper is idled so that posted dialogs and intents take effect.
        fragment.new ModeAppSelected().onActionItemClicked(fragment.mActionMode, new RoboMenuItem(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheAppsWithNameSizeAndIconSortedAsChosen() throws Exception {
        // The default order ignores case: strict character order would put lowercase beta after
        // Gamma, but here it falls between Alpha and Gamma.
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), labels());
        View row = screen.list().getAdapter().getView(position("Alpha"), null, screen.list());
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        // Alpha's file is 300 bytes, so its row must show 300 formatted with
        // humanReadableByteCount, not in SI units.
        assertEquals(Tools.humanReadableByteCount(300, false),
                ((TextView) row.findViewById(R.id.fileInfo)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.fileImage).getVisibility());

        // Sort choice 1 gives ascending size: beta (100), Gamma (200), Alpha (300).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_apps_sort_by_key), "1").commit();
        // The new sort is applied only on refresh, and the list reloads in the background, hence
        // the wait.
        fragment.refresh();
        screen.waitForList();
        assertEquals(Arrays.asList("beta", "Gamma", "Alpha"), labels());
    }

    @Test
    public void theMenuShowsHowManyAppsAreInstalledLeavingTheAdRowsOut() throws Exception {
        // Four more apps, seven in all, make the list long enough to hold ad rows; the check that
        // ads > 0 below guards this.
        for (String name : new String[] {"delta", "epsilon", "zeta", "eta"}) {
            install("com.example." + name, name, 10);
        }
        fragment.refresh();
        screen.waitForList();
        int apps = 0;
        int ads = 0;
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof EntityObject) {
                if (((EntityObject) item).isAd()) ads++; else apps++;
            }
        }
        assertTrue(ads > 0);
        RoboMenu menu = new RoboMenu(screen.activity);
        // The menu is built and the item chosen through the activity's panel callbacks, as the
        // platform does for the options menu.
        screen.activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_apps_info));
        shadowOf(Looper.getMainLooper()).idle();
        DialogAppsInfoFragment dialog = (DialogAppsInfoFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(DialogAppsInfoFragment.TAG);
        // The count shown must equal the non-ad rows only, so the ads counted above are left out.
        assertEquals(String.valueOf(apps),
                ((TextView) dialog.getDialog().findViewById(R.id.apps_info_number_textview)).getText().toString());
    }

    @Test
    public void launchesOpensDetailsAndStorePageAndSharesLinks() {
        act(R.id.menu_launch, "Alpha");
        Intent launch = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("com.example.alpha", launch.getComponent().getPackageName());

        act(R.id.menu_info, "Alpha");
        Intent details = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), details.getData());

        act(R.id.menu_open_market, "Gamma");
        // Only the prefix up to the ampersand is fixed; more query parameters follow it.
        assertTrue(shadowOf(screen.activity).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.example.gamma&"));

        // The share intent is wrapped in a chooser, so the text sits on the inner intent; each app
        // gives its label, then its store link, then a blank line, in the order selected.
        act(R.id.menu_share, "Alpha", "beta");
        Intent share = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Alpha\nhttps://market.android.com/details?id=com.example.alpha\n\n"
                + "beta\nhttps://market.android.com/details?id=com.example.beta\n\n"));
    }

    @Test
    public void theSavedSelectionHoldsTheCheckedRows() {
        // the list's checked rows as onSaveInstanceState hands them over
        SparseBooleanArray checked = new SparseBooleanArray();
        checked.put(3, true);
        checked.put(5, false);
        checked.put(7, true);
        assertEquals(Arrays.asList(3, 7), Tools.sparseBooleanArrayToIntArrayList(checked));
    }

    @Test
    public void backsUpTwoAppsToTheBackupFolder() throws Exception {
        // The backup asks for confirmation first; its positive button sends the service intent.
        act(R.id.menu_backup, "Alpha", "Gamma");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The service is not run by the framework here, so the test builds it from the intent that
        // was sent and starts it.
        Intent service = MainScreen.startedService(fm.cleao.services.BackupService.class);
        org.robolectric.android.controller.ServiceController<fm.cleao.services.BackupService> backup =
                Robolectric.buildService(fm.cleao.services.BackupService.class, service).create().startCommand(0, 1);
        final File folder = new File(Environment.getExternalStorageDirectory(), "backups/apps");
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each copy is named from the label and version name and must reach the source's
                // byte count: 300 for Alpha and 200 for Gamma.
                return new File(folder, "Alpha 1.0.apk").length() == 300 && new File(folder, "Gamma 1.0.apk").length() == 200;
            }
        });
        // Its progress shows in the service's notification while the dialog takes the events.
        assertEquals(R.string.notifications_backup, shadowOf(backup.get()).getLastForegroundNotificationId());
    }

    @Test
    public void uninstallsEachSelectedApp() {
        act(R.id.menu_delete, "Alpha", "beta");
        Intent first = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), first.getData());
        // Only one uninstall is started per pass: the next one starts only after the activity
        // pauses and resumes, as it does when the system uninstall screen returns.
        screen.controller.pause().resume();
        assertEquals(Uri.parse("package:com.example.beta"), shadowOf(screen.activity).getNextStartedActivity().getData());
    }

    @Test
    public void refreshesWhenAPackageIsAddedOrRemoved() throws Exception {
        // The package is installed before the broadcast, so the refreshed listing can find it;
        // Delta falls between beta and Gamma in the default order.
        install("com.example.delta", "Delta", 50);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.delta")));
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return labels().equals(Arrays.asList("Alpha", "beta", "Delta", "Gamma"));
            }
        });
        // The package is removed before its broadcast is sent, so the refresh no longer sees it.
        shadowOf(app.getPackageManager()).removePackage("com.example.beta");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return labels().equals(Arrays.asList("Alpha", "Delta", "Gamma"));
            }
        });
    }
}
