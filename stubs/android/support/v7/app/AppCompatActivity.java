/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity: the platform
 * activity's own action bar, toolbar and action modes do the work.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Each call gives a new wrapper, while AppCompat returns the one action bar it keeps.
        android.app.ActionBar platform = getActionBar();
        return platform == null ? null : new ActionBar(platform);
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(new ActionMode.Starter() {
            @Override
            public android.view.ActionMode start(android.view.ActionMode.Callback platformCallback) {
                return startActionMode(platformCallback);
            }
        }, callback);
    }
}
