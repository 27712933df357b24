package fm.cleao.activities;

import android.app.SearchManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.widget.SearchView;
import android.widget.Toast;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.adapters.SearchSuggestionsAdapter;
import fm.cleao.fragments.SearchFragment;
import fm.cleao.providers.SuggestionProvider;
import fm.cleao.utils.Prefs;

/**
 * The search screen: a search field over SearchFragment's results, searching by name the folder
 * tree of the intent's path (MainActivity.EXTRA_PATH, else the home folder). The intent's
 * SearchManager.QUERY is searched at once. Each search is kept in SuggestionProvider, and the field
 * offers the earlier ones that start with what is typed.
 */
public class SearchActivity extends AbstractRadiantFragmentActivity
        implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    private static final String TAG_RESULTS = "results";

    private SearchView searchView;
    private SearchSuggestionsAdapter suggestions;
    private SearchFragment results;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        path = getIntent().getStringExtra(MainActivity.EXTRA_PATH);
        // A missing or empty path searches from the home folder.
        if (TextUtils.isEmpty(path)) {
            path = Prefs.getHomePath(this);
        }

        searchView = (SearchView) findViewById(R.id.search_view);
        suggestions = new SearchSuggestionsAdapter(this);
        searchView.setSuggestionsAdapter(suggestions);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);

        // After re-creation the fragment manager has already restored the results. Adding another
        // would stack a second fragment.
        results = (SearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_RESULTS);
        if (results == null) {
            results = new SearchFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, results, TAG_RESULTS).commit();
        }
        // Set without submitting, because the results' list isn't ready yet; onPostCreate submits
        // it.
        if (savedInstanceState == null && getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
    }

    /**
     * The results' list exists from here on; the query in the field (the intent's, or the one
     * typed before the screen was made again) is searched.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            onQueryTextSubmit(searchView.getQuery().toString());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saved first, so the field offers this query next time.
        new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE)
                .saveRecentQuery(query, null);
        // Clearing focus hides the keyboard and the suggestions, so the results show.
        searchView.clearFocus();
        results.startSearch(path, query);
        // true: the submit is handled here, so the SearchView starts no search of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // false leaves the SearchView to show suggestions for the typed text.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * An earlier search, picked from the field's list, is searched again.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        Cursor cursor = suggestions.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // Submitting with true runs onQueryTextSubmit, which saves the query and searches
            // again.
            searchView.setQuery(cursor.getString(cursor.getColumnIndex("query")), true);
        }
        // true: the pick is handled here, so the SearchView does nothing more with it.
        return true;
    }

    /**
     * The file list's short messages (a shortcut added, a bookmark made).
     */
    public void showSnackbar(String text, String action, String actionHint) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
