/*
 * Caches a row's child views by id in a SparseArray, so findViewById runs only the first time each
 * id is requested.
 */
package fm.cleao.adapters;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderImpl extends ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolderImpl(final View baseView) {
        super(baseView);
    }

    @Override
    public View getView(final int id) {
        View view = views.get(id);
        if (view == null) {
            view = baseView.findViewById(id);
            // A missing id is not cached, so each later call searches again and still returns
            // null.
            if (view != null) {
                views.put(id, view);
            }
        }
        return view;
    }
}
