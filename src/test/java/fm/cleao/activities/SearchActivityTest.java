/*
 * Robolectric tests for SearchActivity. openSearch opens it from the main screen's search menu for
 * the folder being shown. search submits a query, waits until the "results" fragment stops loading
 * and returns the listed names in sorted order. The tests search a folder tree by name, search
 * storage from the apps list, and rerun an earlier query picked from the suggestions. Each test
 * writes its files under external storage before opening the search screen.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import fm.cleao.MainActivity;
import fm.cleao.MainActivityTest;
import fm.cleao.R;
import fm.cleao.storage.IFile;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The search screen as the main screen's menu opens it, for the folder shown.
     */
    static SearchActivity openSearch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The search menu item starts SearchActivity, which is built from that started intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    public static List<String> search(SearchActivity activity, String query) throws Exception {
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, true);
        // The results view is taken once and polled until its loading layout is hidden.
        final View results = activity.getSupportFragmentManager().findFragmentByTag("results").getView();
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
        ListView list = (ListView) results.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Footer rows are not results, so they are left out of the count.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((IFile) list.getItemAtPosition(i)).getName());
        }
        // Sorting makes the result independent of listing order; it compares case-sensitively, so
        // "Report.txt" ('R') sorts before "report-2019.txt" ('r').
        Collections.sort(names);
        return names;
    }

    @Test
    public void searchesTheFolderTreeByName() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        FileUtils.writeStringToFile(new File(docs, "Report.txt"), "r", StandardCharsets.UTF_8);
        // Of the three files, two contain "report" in some case, one of them in a subfolder, and
        // notes.txt matches nothing.
        FileUtils.writeStringToFile(new File(docs, "old/report-2019.txt"), "r", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(docs, "notes.txt"), "n", StandardCharsets.UTF_8);
        SearchActivity activity = openSearch();

        assertEquals(Arrays.asList("Report.txt", "report-2019.txt"), search(activity, "report"));
        // The action bar title shows the count of results and the query.
        assertEquals("2 results for \"report\"", activity.getActionBar().getTitle().toString());

        assertEquals(Collections.emptyList(), search(activity, "invoice"));
        View results = activity.getSupportFragmentManager().findFragmentByTag("results").getView();
        // A search with no matches shows the empty layout.
        assertEquals(View.VISIBLE, results.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void aSearchFromTheAppsListSearchesTheStorage() throws Exception {
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Docs/report.txt"), "r", StandardCharsets.UTF_8);
        // Even when the search starts from the installed-apps listing, it covers external storage
        // and finds the report.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(MainActivity.EXTRA_PATH, "apps://installed");
        assertEquals(Arrays.asList("report.txt"), search(Robolectric.buildActivity(SearchActivity.class, intent).setup().get(), "report"));
    }

    @Test
    public void offersAnEarlierSearchAndSearchesItAgain() throws Exception {
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "holiday.jpg"), "j", StandardCharsets.UTF_8);
        // The first search is what later shows up as an earlier query.
        search(openSearch(), "holiday");

        final SearchActivity activity = openSearch();
        final SearchView field = (SearchView) activity.findViewById(R.id.search_view);
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Suggestions for "hol" are loaded and handed to the adapter, and this retries
                // until exactly one earlier query matches.
                Cursor cursor = field.getSuggestionsAdapter().runQueryOnBackgroundThread("hol");
                field.getSuggestionsAdapter().changeCursor(cursor);
                return cursor.getCount() == 1;
            }
        });
        field.getSuggestionsAdapter().getCursor().moveToFirst();
        // The suggestion row keeps the earlier text in a column named "query".
        assertEquals("holiday", field.getSuggestionsAdapter().getCursor().getString(
                field.getSuggestionsAdapter().getCursor().getColumnIndex("query")));
        assertTrue(activity.onSuggestionClick(0));
        assertEquals("holiday", field.getQuery().toString());
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picked suggestion fills the field and runs the search, which finds one file.
                return "1 results for \"holiday\"".equals(String.valueOf(activity.getActionBar().getTitle()));
            }
        });
    }
}
