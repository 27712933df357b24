/*
 * Stand-in for the support library's android.support.v7.view.ActionMode: the platform's action
 * mode under it does the work, and its callbacks come back with this same object.
 */
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionMode {

    private android.view.ActionMode platform;

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    /** Starts an action mode for the callback through the platform's start; null if none starts. */
    public interface Starter {
        android.view.ActionMode start(android.view.ActionMode.Callback callback);
    }

    /**
     * The library's ActionMode has no such factory; here the platform mode is stored first in
     * onCreateActionMode, because the platform calls it before startActionMode returns.
     */
    public static ActionMode start(Starter starter, final Callback callback) {
        final ActionMode mode = new ActionMode();
        android.view.ActionMode started = starter.start(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                mode.platform = m;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(mode);
            }
        });
        if (started == null) return null;
        mode.platform = started;
        return mode;
    }

    public void setTitle(CharSequence title) {
        platform.setTitle(title);
    }

    public Menu getMenu() {
        return platform.getMenu();
    }

    public void invalidate() {
        platform.invalidate();
    }

    public void finish() {
        platform.finish();
    }
}
