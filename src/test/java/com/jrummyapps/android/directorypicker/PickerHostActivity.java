package com.jrummyapps.android.directorypicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jrummyapps.android.Idle;
import com.jrummyapps.android.files.LocalFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An activity that uses the directory picker as an app would: it is the picker's listener and
 * takes the picker's EventBus event. For the example and the tests it also works the sheet the
 * way a user does (tap a folder, the new-folder button, select).
 */
public class PickerHostActivity extends Activity implements DirectoryPickerDialog.OnDirectorySelectedListener {

    /** The folder handed to the listener, and the event posted on the bus. */
    public LocalFile selected;
    /**
     * Set by onEvent from the bus.
     */
    public DirectoryPickerDialog.DirectorySelectedEvent event;

    /**
     * Built through Robolectric and taken through create, start and resume.
     */
    public static PickerHostActivity start() {
        return Robolectric.buildActivity(PickerHostActivity.class).setup().get();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started; EventBus finds onEvent by its @Subscribe mark.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDirectorySelected(LocalFile directory) {
        selected = directory;
    }

    @Subscribe
    public void onEvent(DirectoryPickerDialog.DirectorySelectedEvent event) {
        this.event = event;
    }

    /** Shows the picker on the folder and waits for its listing. */
    public DirectoryPickerSheetView show(File directory) {
        DirectoryPickerDialog.show(this, new LocalFile(directory));
        // dialog() is null until the fragment is added; a non-empty title marks the first listing
        // as done.
        Idle.until("the picker's first listing", () -> dialog() != null && sheet().titleText.length() > 0);
        return sheet();
    }

    public DirectoryPickerDialog dialog() {
        // Looked up by the tag "DirectoryPickerDialog"; null while no such fragment is added.
        return (DirectoryPickerDialog) getFragmentManager().findFragmentByTag("DirectoryPickerDialog");
    }

    public DirectoryPickerSheetView sheet() {
        // The sheet view is the BottomSheetDialog's content view.
        return (DirectoryPickerSheetView) ((BottomSheetDialog) dialog().getDialog()).contentView;
    }

    /** The sheet's title: the folder's path, its storage's part named by the storage's label. */
    public CharSequence title() {
        return sheet().titleText.getText();
    }

    /** The names the sheet lists, ".." first when there is a parent. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sheet().adapter.getCount(); i++) {
            names.add(sheet().adapter.getItem(i).getName());
        }
        return names;
    }

    /** Taps the listed folder (or "..") and waits for the new listing. */
    public void open(String name) {
        DirectoryPickerSheetView sheet = sheet();
        // The name must be in the current listing; the position doubles as the item id.
        int position = names().indexOf(name);
        sheet.gridView.performItemClick(null, position, position);
        waitForListing();
    }

    /** Taps the new-folder button, types the name and presses OK. */
    public void newFolder(String name) {
        sheet().findViewById(R.id.add_folder).performClick();
        Idle.until("the new folder dialog", () -> getFragmentManager().findFragmentByTag("NewFolderDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) getFragmentManager().findFragmentByTag("NewFolderDialog")).getDialog();
        Idle.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // A blank name makes no folder, so there is nothing to wait for; otherwise this waits
        // until the sheet is in the new folder and its grid shows again.
        if (!name.trim().isEmpty()) {
            Idle.until("the new folder's listing", () -> sheet().workingDirectory.getName().equals(name.trim())
                    && sheet().gridView.getVisibility() == View.VISIBLE);
        }
    }

    /** Taps select; the sheet slides out and the dialog goes. */
    public void select() {
        sheet().findViewById(R.id.button_select).performClick();
        // Moves the main looper 300 ms on, so the slide-out and the dismiss after it have run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    private void waitForListing() {
        // The grid showing again marks the listing as done.
        Idle.until("the picker's listing", () -> sheet().gridView.getVisibility() == View.VISIBLE);
    }
}
