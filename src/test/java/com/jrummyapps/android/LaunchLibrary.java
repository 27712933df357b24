/*
 * Runs under Robolectric with native graphics, and NAME_ASCENDING makes JUnit run the methods in
 * the order of their letter prefixes, a_ through n_, so the printed report reads in that order.
 * Each method drives one part of the library through its public calls, prints the results with
 * say, and may save the window as a PNG under OUT through screen. State that later methods could
 * see is put back in finally blocks: the github.api.url property with its local server, the
 * entries of Storage.PATH and the Analytics logger. Files are made under the app's files directory
 * or the emulated external storage.
 */
package com.jrummyapps.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.api.UsersApiServer;
import com.jrummyapps.android.activity.RadiantDrawerActivity;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.directorypicker.PickerHostActivity;
import com.jrummyapps.android.files.FileOperation;
import com.jrummyapps.android.preferences.PreferenceTabs;
import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.preferences.activities.OpenSourceLibrariesActivity;
import com.jrummyapps.android.preferences.fragments.AboutPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.HelpPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.RadiantPreferenceFragment;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.roottools.box.BusyBox;
import com.jrummyapps.android.roottools.box.ToolBox;
import com.jrummyapps.android.roottools.box.ToyBox;
import com.jrummyapps.android.roottools.box.UtilityBox;
import com.jrummyapps.android.roottools.checks.RootCheck;
import com.jrummyapps.android.roottools.checks.SuCheck;
import com.jrummyapps.android.roottools.commands.DeviceLog;
import com.jrummyapps.android.roottools.commands.LsCommand;
import com.jrummyapps.android.roottools.commands.LsEntry;
import com.jrummyapps.android.roottools.commands.RebootCommand;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.storage.StorageDevice;
import com.jrummyapps.android.storage.StorageLocator;
import com.jrummyapps.android.storage.Volumes;
import com.jrummyapps.android.template.R;

import fm.cleao.LaunchApp;

import org.json.JSONArray;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The maker's library (com.jrummyapps.android), one short example: calls each of its jobs once
 * and prints what came back; the screens go to target/library/*.png. Not a test: run it with
 * {@code mvn -q test -Dtest=LaunchLibrary} (stubs/bin, with the su stand-in, is first on the PATH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchLibrary {

    /**
     * Relative to the working directory; screen creates it before each save.
     */
    private static final File OUT = new File("target/library");

    /**
     * The Robolectric application, used for resources and the files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void a_directoryPicker() throws Exception {
        // on the primary storage, which the user has let the app write
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A small tree with two folders, a nested folder and a file; mkdirs creates Home along the
        // way, and the picker's listing is printed after each step.
        File home = new File(Environment.getExternalStorageDirectory(), "Home");
        new File(home, "Music").mkdirs();
        new File(home, "Pictures/Holidays").mkdirs();
        new File(home, "notes.txt").createNewFile();
        PickerHostActivity host = PickerHostActivity.start();
        host.show(home);
        say("Directory picker on " + home + ", titled \"" + host.title() + "\": " + host.names());
        host.open("Pictures");
        say("  into Pictures, \"" + host.title() + "\": " + host.names());
        host.open("..");
        say("  back up: " + host.names());
        screen(host.dialog().getDialog().getWindow().getDecorView(), "directory_picker.png");
        // The empty name comes first so its listing can be compared with the one before it; for
        // Projects, existence on disk is checked with isDirectory rather than taken from the
        // listing.
        host.newFolder("");
        say("  new folder with an empty name, refused: " + host.names());
        host.newFolder("Projects");
        say("  new folder Projects, made and opened: " + new File(home, "Projects").isDirectory()
                + ", listing " + host.names());
        host.select();
        // Prints both ways the helper captured the choice: its listener field and the event it
        // received.
        say("  selected; the listener got " + host.selected + ", the EventBus event "
                + host.event.directory + " (id " + host.event.id + ")");
    }

    @Test
    public void b_preferenceTabs() throws Exception {
        MainPreferenceActivity activity = PreferenceTabs.start();
        // tabs[i] is read by pager position, so this array must list the fragments in tab order
        // and hold at least getTabCount() entries.
        Class<?>[] tabs = {RadiantPreferenceFragment.class, AboutPreferenceFragment.class, HelpPreferenceFragment.class};
        for (int i = 0; i < activity.getTabCount(); i++) {
            activity.getViewPager().setCurrentItem(i);
            // Lets the pager settle and the page's fragment attach before tab() looks it up and
            // before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            PreferenceFragment fragment = PreferenceTabs.tab(activity, tabs[i].asSubclass(PreferenceFragment.class));
            List<String> titles = new ArrayList<>();
            // Flattened titles of the leaf preferences; category groups add none of their own.
            titles(fragment.getPreferenceScreen(), titles);
            say("Preferences tab " + i + " \"" + activity.getString(activity.getStringId(i)) + "\" ("
                    + fragment.getClass().getSimpleName() + "): " + titles);
            screen(activity.getWindow().getDecorView(), "preferences_" + i + ".png");
        }
    }

    @Test
    public void c_themeColour() {
        MainPreferenceActivity activity = PreferenceTabs.start();
        // Read before the pick so the print shows Radiant's colour before and after.
        int before = Radiant.getInstance(activity).primaryColor();
        int picked = PreferenceTabs.pickColour(PreferenceTabs.tab(activity, RadiantPreferenceFragment.class), "primary_color", before);
        say(String.format("Theme tab: primary colour picked #%08X; Radiant's primary colour #%08X -> #%08X",
                picked, before, Radiant.getInstance(activity).primaryColor()));
    }

    @Test
    public void d_openSourceLibraries() throws Exception {
        Map<String, String> urls = new LinkedHashMap<>();
        Map<String, byte[]> avatars = new LinkedHashMap<>();
        // Each JSON entry supplies a project name and a url; urls maps name to url for the wait
        // condition below.
        JSONArray list = new JSONArray(read(app.getResources().openRawResource(R.raw.open_source_libraries)));
        for (int i = 0; i < list.length(); i++) {
            String url = list.getJSONObject(i).getString("url");
            urls.put(list.getJSONObject(i).getString("project"), url);
            if (url.startsWith("https://github.com/")) {
                avatars.put(url.split("/")[3], avatar(Color.HSVToColor(new float[]{i * 47 % 360, 0.6f, 0.9f})));
            }
        }
        UsersApiServer github = new UsersApiServer(avatars);
        // Set before the activity starts and cleared in finally together with stopping the server,
        // so no later method sees this URL.
        System.setProperty("github.api.url", github.getUrl());
        try {
            MainPreferenceActivity preferences = PreferenceTabs.start();
            PreferenceTabs.click(PreferenceTabs.tab(preferences, AboutPreferenceFragment.class), "open_source_licenses");
            // Robolectric records the started intent instead of launching it, so the activity is
            // built from that intent by hand.
            Intent intent = shadowOf(preferences).getNextStartedActivity();
            OpenSourceLibrariesActivity activity =
                    Robolectric.buildActivity(OpenSourceLibrariesActivity.class, intent).setup().get();
            ListView rows = (ListView) activity.findViewById(android.R.id.list);
            List<View> bound = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                // Each call gets a null convertView, so no row view is handed back for reuse, and
                // all of them are kept for the checks and prints below.
                bound.add(rows.getAdapter().getView(i, null, rows));
            }
            // Done only once every row whose url is on github shows a drawable; rows for other
            // hosts are not waited for.
            Idle.until("the avatars from " + github.getUrl(), () -> {
                for (View row : bound) {
                    String project = ((TextView) row.findViewById(R.id.title)).getText().toString();
                    if (urls.get(project).startsWith("https://github.com/")
                            && ((ImageView) row.findViewById(R.id.avatar)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            });
            say("About tab -> open source libraries (" + rows.getCount() + ", avatars from the users API at "
                    + github.getUrl() + "):");
            for (View row : bound) {
                say("  " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.license_info)).getText().toString().replace('\n', ' ')
                        + " | avatar " + (((ImageView) row.findViewById(R.id.avatar)).getDrawable() != null));
            }
            // Scrolls to the fourth row so the screenshot shows rows further down the list.
            rows.setSelection(3);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS); // the avatars fade in
            screen(activity.getWindow().getDecorView(), "open_source_libraries.png");
        } finally {
            System.clearProperty("github.api.url");
            github.stop();
        }
    }

    @Test
    public void e_helpFeedback() {
        MainPreferenceActivity activity = PreferenceTabs.start();
        HelpPreferenceFragment help = PreferenceTabs.tab(activity, HelpPreferenceFragment.class);
        // Each click records one intent, so getNextStartedActivity is read right after it to take
        // that click's intent.
        PreferenceTabs.click(help, "send_feedback");
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        say("Help tab, feedback: " + feedback.getAction() + " " + feedback.getData() + " subject "
                + feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        PreferenceTabs.click(help, "report_a_bug");
        // The started intent wraps the mail intent in EXTRA_INTENT, so the address, subject,
        // attachment and text are read from the inner one.
        Intent report = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With (?m) the ^ matches at every line start, so each line of the report text is indented
        // by four spaces.
        say("Help tab, bug report: " + report.getAction() + " to " + report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + ", subject " + report.getStringExtra(Intent.EXTRA_SUBJECT) + ", attached "
                + report.getParcelableExtra(Intent.EXTRA_STREAM) + ", text:\n"
                + report.getStringExtra(Intent.EXTRA_TEXT).trim().replaceAll("(?m)^", "    "));
    }

    @Test
    public void f_rootChecks() {
        // describe reads the public fields the checks filled in when they were made.
        say("With the su stand-in on the PATH: " + describe(SuCheck.newInstance(), RootCheck.newInstance()));
        // Storage.PATH is a shared array, so a copy is kept and every entry holding an su file is
        // pointed at a missing folder for the second check.
        String[] path = Storage.PATH.clone();
        for (int i = 0; i < Storage.PATH.length; i++) {
            if (new File(Storage.PATH[i], "su").exists()) {
                Storage.PATH[i] = "/nonexistent";
            }
        }
        try {
            say("Without su on the PATH: " + describe(SuCheck.newInstance(), RootCheck.newInstance()));
        } finally {
            // Copied back into the same array rather than a new one, so every holder of
            // Storage.PATH sees the restored entries, even when the check throws.
            System.arraycopy(path, 0, Storage.PATH, 0, path.length);
        }
    }

    @Test
    public void g_utilityBoxes() {
        // A version is printed only for BusyBox and ToyBox; ToolBox gets none.
        for (UtilityBox box : new UtilityBox[]{BusyBox.getInstance(), ToolBox.getInstance(), ToyBox.getInstance()}) {
            say(box.getClass().getSimpleName() + ": " + box.path + (box.exists() ? " exists" : " is not on this machine")
                    + ", runs " + box.canExecute() + ", applets " + box.getApplets().size()
                    + (box instanceof BusyBox ? ", version " + ((BusyBox) box).getVersion() : "")
                    + (box instanceof ToyBox ? ", version " + ((ToyBox) box).getVersion() : ""));
        }
    }

    @Test
    public void h_shellCommands() throws Exception {
        // Works inside the app's files directory; sub is made up front as the target folder of the
        // move.
        File dir = new File(app.getFilesDir(), "shell");
        new File(dir, "sub").mkdirs();
        File file = new File(dir, "hello.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello\n".getBytes("UTF-8"));
        }
        say("LsCommand on " + dir + ":");
        for (LsEntry entry : LsCommand.ls(dir.getPath())) {
            say("  " + entry.permissions + " " + entry.uid + " " + entry.size + " " + entry.filename);
        }
        File copy = new File(dir, "copy.txt");
        File moved = new File(dir, "sub/moved.txt");
        // Operands of + are evaluated left to right, so the calls run in the order cp, mv, chmod,
        // getEntry, cat, rm, each on the file the step before produced.
        say("ShellCommand: cp " + ShellCommand.cp(file, copy) + ", mv " + ShellCommand.mv(copy, moved)
                + ", chmod 0600 " + ShellCommand.chmod("0600", moved) + " (" + LsCommand.getEntry(moved.getPath()).permissions
                + "), cat \"" + ShellCommand.cat(moved).trim() + "\", rm " + ShellCommand.rm(moved)
                + " (exists " + moved.exists() + ")");
    }

    @Test
    public void i_reboot() throws Exception {
        // The mark is taken before the run and handed to since, so the print covers what was
        // logged from that point.
        long start = DeviceLog.mark();
        boolean result = DeviceLog.run(RebootCommand.REBOOT_BOOTLOADER, new File(app.getFilesDir(), "bin"));
        String logged = DeviceLog.since(start);
        say("RebootCommand.REBOOT_BOOTLOADER: " + result + "; the device log " + DeviceLog.FILE + " got \"" + logged
                + "\"; this machine is still up");
    }

    @Test
    public void j_mountPoints() {
        List<MountPoint> mounts = MountPoint.getMountPoints();
        say("MountPoint: " + mounts.size() + " mounts, e.g.");
        // Math.min keeps subList within bounds when fewer than five mounts exist.
        for (MountPoint mount : mounts.subList(0, Math.min(5, mounts.size()))) {
            say("  " + mount.getMountPoint() + " " + mount.getFileSystem() + (mount.isReadOnly() ? " ro" : " rw"));
        }
    }

    @Test
    public void k_fileOperations() throws Exception {
        File dir = new File(app.getFilesDir(), "operations");
        File file = new File(dir, "a.txt");
        // The steps run left to right and each needs the one before: copy makes b.txt, the rename
        // turns it into c.txt, the next move needs c.txt while new does not yet exist, and delete
        // removes the whole tree last.
        say("FileOperation: mkfile " + FileOperation.mkfile(file) + ", copy " + FileOperation.copy(file, new File(dir, "b.txt"))
                + ", move by rename " + FileOperation.move(new File(dir, "b.txt"), new File(dir, "c.txt"))
                + ", move into a missing folder (rename fails, falls back to copy and delete) "
                + FileOperation.move(new File(dir, "c.txt"), new File(dir, "new/c.txt"))
                + " " + new File(dir, "new/c.txt").exists() + ", delete the folder tree " + FileOperation.delete(dir)
                + " (exists " + dir.exists() + ")");
    }

    @Test
    public void l_storage() {
        // Two removable volumes are registered before the listing so it holds more than the
        // primary storage.
        Volumes.addRemovable("sdcard1", "SD card");
        Volumes.addRemovable("usbdisk", "USB drive");
        say("Storage volumes (the primary storage, an SD card and a USB drive):");
        for (StorageDevice device : StorageLocator.getInstance().getStorageDevices()) {
            say("  " + device.getPath() + ": " + Storage.getStorageLabel(new File(device.getPath())));
        }
        // A path under the app's own directory, labelled for comparison with the volumes.
        say("  " + app.getFilesDir() + ": " + Storage.getStorageLabel(app.getFilesDir()));
    }

    @Test
    public void m_analytics() {
        // Prints each event the library hands to loggers; removed in finally so later methods
        // print no events.
        Analytics.EventLogger logger = (event, values) -> say("Analytics logger got \"" + event + "\" " + values);
        Analytics.add(logger);
        try {
            Analytics.log("example_event");
            Analytics.newEvent("example_with_values").put("folders", 3).put("name", "Home").log();
            // Starting the preferences activity is inside the try so whatever the library logs
            // during that start is printed too.
            PreferenceTabs.start();
        } finally {
            Analytics.remove(logger);
        }
    }

    @Test
    public void n_drawerActivity() throws Exception {
        RadiantDrawerActivity activity = Robolectric.buildActivity(RadiantDrawerActivity.class).setup().get();
        // toggle() acts as the toolbar button; the half-second idle lets the drawer finish opening
        // before it is checked and drawn.
        activity.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        say("RadiantDrawerActivity: the toolbar's toggle opens the drawer " + activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        screen(activity.getWindow().getDecorView(), "drawer.png");
        // Back with the drawer open should close the drawer; the print shows whether the activity
        // also began finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        say("  back closes it (open " + activity.getDrawerLayout().isDrawerOpen(Gravity.START)
                + "), the activity stays (finishing " + activity.isFinishing() + ")");
    }

    private static String describe(SuCheck su, RootCheck root) {
        // stdout is trimmed so the trailing newline of the id output stays off the printed line.
        return "SuCheck su " + su.su + ", exists " + su.exists + ", runs " + su.isExecutable + ", version " + su.version
                + "; RootCheck access level " + root.accessLevel + ", granted " + root.accessGranted
                + ", id says \"" + root.stdout.trim() + "\"";
    }

    /**
     * Depth first, in screen order; the recursion enters every nested group.
     */
    private static void titles(PreferenceGroup group, List<String> titles) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                titles((PreferenceGroup) preference, titles);
            } else {
                titles.add(String.valueOf(preference.getTitle()));
            }
        }
    }

    private static byte[] avatar(int color) {
        // A 96 by 96 square of one colour; PNG is lossless, so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream makes next() throw, and closing the scanner closes the stream.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    private static void screen(View root, String name) throws Exception {
        OUT.mkdirs();
        // Prints what LaunchApp.screen returns for the saved file.
        say("  screen: " + LaunchApp.screen(root, new File(OUT, name)));
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
