package fm.cleao.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The earlier searches, newest first, at content://fm.cleao.providers.SuggestionProvider/suggestions
 * (columns "query" and "date"): the search screen saves each search here and offers them as it is
 * typed; the settings screen clears them.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "fm.cleao.providers.SuggestionProvider";
    /**
     * DATABASE_MODE_QUERIES keeps only the query text. Code that saves searches must use this same
     * AUTHORITY and MODE.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
