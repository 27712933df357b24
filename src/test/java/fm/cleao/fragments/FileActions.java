package fm.cleao.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fm.cleao.MainScreen;
import fm.cleao.storage.IFile;

import org.robolectric.fakes.RoboMenuItem;

/**
 * The selection's menu of the main screen's list, for the file operations' tests.
 */
public final class FileActions {

    private FileActions() {
    }

    /**
     * Selects the listed items with the names (a long press on the first, taps on the others) and
     * takes the action of the menu item.
     */
    public static void act(MainScreen screen, int menuItem, String... names) {
        AbstractFilesListFragment tab = screen.activity.getCurrentFragment();
        // A name with no matching row is skipped. If the first name is missing, no long press
        // starts the selection.
        for (int n = 0; n < names.length; n++) {
            for (int i = 0; i < screen.list().getCount(); i++) {
                Object item = screen.list().getItemAtPosition(i);
                if (item instanceof IFile && names[n].equals(((IFile) item).getName())) {
                    // The first long press starts the action mode, and later taps add rows to that
                    // selection.
                    if (n == 0) {
                        screen.list().getOnItemLongClickListener().onItemLongClick(screen.list(), null, i, i);
                    } else {
                        screen.list().performItemClick(null, i, i);
                    }
                }
            }
        }
        // A new ModeFileSelected bound to the tab's current action mode takes the action.
        tab.new ModeFileSelected().onActionItemClicked(tab.mActionMode, new RoboMenuItem(menuItem));
        // Runs posted work so that dialogs started by the action exist when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
