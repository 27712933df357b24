package fm.cleao.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;

/**
 * Used to display the most recent search queries in a ListView as the user types.
 */
public class SearchSuggestionsAdapter extends SimpleCursorAdapter {

    /**
     * The "query" column maps onto android.R.id.text1 in each suggestion row.
     */
    private static final String[] mVisible = {"query"};
    private static final int[] mViewIds = {android.R.id.text1};

    public SearchSuggestionsAdapter(Context context) {
        super(context, R.layout.listitem_suggestion, null, mVisible, mViewIds, 0);
    }

    /**
     * Returns suggestions that start with the typed text, newest first. The trailing % makes it a
     * prefix match, so "ab" matches "abc".
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Uri contentUri = Uri.parse("content://fm.cleao.providers.SuggestionProvider/suggestions");

        // The typed text is bound as an argument instead of being spliced into the selection
        return mContext.getContentResolver().query(contentUri, null, "query like ?",
                new String[]{constraint + "%"}, "date DESC");
    }

    /**
     * The text colour follows the action bar theme. This expects the view's parent to be a
     * RelativeLayout whose first child is the icon, which is tinted the same colour.
     */
    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);

        int color = Radiant.getInstance().isDarkActionBar() ? Color.WHITE : Color.BLACK;

        RelativeLayout parent = (RelativeLayout) v.getParent();
        ImageView imageView = (ImageView) parent.getChildAt(0);
        v.setTextColor(color);
        imageView.setColorFilter(color);
    }
}
