/*
 * Looks up the icon, selection image, title, size text and click area of a row once, at
 * construction, and exposes them as final fields for whatever binds the row.
 */
package fm.cleao.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.cleao.R;

public class AppViewHolder {

    public final ImageView iconView;

    public final ImageView selectedView;

    public final TextView title;

    public final TextView size;

    public final View itemClick;

    /**
     * Any id absent from the inflated layout leaves the matching field null.
     */
    public AppViewHolder(View v) {
        iconView = (ImageView) v.findViewById(R.id.fileImage);
        selectedView = (ImageView) v.findViewById(R.id.folderImage);
        title = (TextView) v.findViewById(R.id.fileName);
        size = (TextView) v.findViewById(R.id.fileInfo);
        itemClick = v.findViewById(R.id.itemClick);
    }
}
