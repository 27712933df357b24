/*
 * Base ListFragment that gets the Radiant theme instance from the hosting activity, tints each
 * options menu with it and offers a typed view lookup.
 */
package fm.cleao.fragments;

import android.support.annotation.IdRes;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jrummyapps.android.radiant.Radiant;

public class RadiantListFragment extends ListFragment {

    protected void applyMenuTint(Menu menu) {
        getRadiant().tint(menu).forceIcons().apply(getActivity());
    }

    public Radiant getRadiant() {
        return Radiant.getInstance(getActivity());
    }

    /**
     * Returns null before the view exists; the cast is unchecked, so a wrong type fails at the
     * caller's assignment.
     */
    public <T extends View> T getViewById(@IdRes int id) {
        View view = getView();
        if (view == null) return null;
        return (T) view.findViewById(id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        applyMenuTint(menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

}
