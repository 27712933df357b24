/*
 * Binds a list of Bookmark items to rows inflated from listitem_bookmark. Items whose icon
 * resource is zero or less are drawn as disabled section headers. All other items are drawn as
 * clickable rows with an icon, a name, an optional subtitle and a "new" badge. Child views are
 * looked up through a ViewHolderImpl stored as the row's tag, so a recycled row skips repeated
 * findViewById calls. Each visibility is set on both branches, because a recycled row may still
 * carry the state of a different kind of item.
 */
package fm.cleao.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;
import fm.cleao.utils.Prefs;

import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<Bookmark> {

    private final LayoutInflater inflater;
    /**
     * Kept for the Prefs lookups that decide the badge; it is the same context passed to super.
     */
    private Context             context;

    public BookmarksAdapter(final Context context, final List<Bookmark> bookmarks) {
        super(context, 0, bookmarks);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Header items (icon resource zero or less) report disabled, so the ListView neither
        // highlights them nor delivers clicks for them; a null item falls back to the default.
        final Bookmark bookmark = getItem(position);
        if (bookmark != null && bookmark.getIconResource() <= 0) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bookmark bookmark = getItem(position);

        final ViewHolder holder;
        final ImageView image;
        final TextView name;
        final TextView separator;
        final TextView subtitle;
        final TextView txt_new;
        final View bookmarkRow;
        final View bookmarkSeparatorDivider;
        // Any non-null convertView is assumed to come from this method, so its tag is a
        // ViewHolder; a view inflated elsewhere would fail the cast.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_bookmark, parent, false);
            holder = new ViewHolderImpl(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        image = (ImageView) holder.getView(R.id.bookmarkImage);
        name = (TextView) holder.getView(R.id.bookmarkName);
        separator = (TextView) holder.getView(R.id.bookmarkSeparator);
        subtitle = (TextView) holder.getView(R.id.bookmarkSubtitle);
        txt_new = (TextView) holder.getView(R.id.txt_new);
        bookmarkRow = holder.getView(R.id.bookmarkRow);
        bookmarkSeparatorDivider = holder.getView(R.id.bookmarkSeparatorDivider);
        // The badge shows only while the matching pref flag is set; BookmarksFragment clears that
        // flag on click and calls notifyDataSetChanged, which hides the badge on the next bind.
        if (bookmark.isAddStorage()) {
            if (Prefs.isShowAddCloud(context)) {
                txt_new.setVisibility(View.VISIBLE);
            } else {
                txt_new.setVisibility(View.GONE);
            }
        } else if (bookmark.isAudioPlayer()) {
            if (Prefs.isShowAudio(context)) {
                txt_new.setVisibility(View.VISIBLE);
            } else {
                txt_new.setVisibility(View.GONE);
            }
        } else {
            txt_new.setVisibility(View.GONE);
        }

        // Example: an item with icon 0 shows only the separator text and divider, and hides the
        // name, image and row; an item with a positive icon shows the reverse set.
        if (bookmark.getIconResource() <= 0) {
            separator.setText(bookmark.getName());
            separator.setVisibility(View.VISIBLE);
            bookmarkSeparatorDivider.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            bookmarkRow.setVisibility(View.GONE);
        } else {
            image.setImageResource(bookmark.getIconResource());
            name.setText(bookmark.getName());
            separator.setVisibility(View.GONE);
            bookmarkSeparatorDivider.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            bookmarkRow.setVisibility(View.VISIBLE);
        }

        final String bookmarkSubtitle = bookmark.getSubtitle(getContext());
        // Clearing the selected state on the empty branch keeps a recycled row from staying
        // selected when its new item has no subtitle.
        if (TextUtils.isEmpty(bookmarkSubtitle)) {
            subtitle.setVisibility(View.GONE);
            subtitle.setSelected(false);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(bookmark.getSubtitle(getContext()));
            subtitle.setSelected(true);
        }

        // Only the dark theme sets the name colour; otherwise the colour is left untouched.
        if (Radiant.getInstance().isDark()) {
            name.setTextColor(Color.WHITE);
        }

        return convertView;
    }

}
