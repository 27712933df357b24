/*
 * Base for per-row view caches: holds the row's root view, and subclasses resolve its children by
 * id.
 */
package fm.cleao.adapters;

import android.view.View;

public abstract class ViewHolder {

    final View baseView;

    public ViewHolder(final View baseView) {
        this.baseView = baseView;
    }

    public abstract View getView(int id);
}
