/*
 * A Robolectric test of the theme picker opened from the main screen's themes menu. The last row
 * of the list holds the custom colours, and without the upgrade it shows the upgrade dialog.
 * Picking the row at position 1 applies its colours through Radiant and closes the picker.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.MainActivity;
import fm.cleao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ChangeThemeActivityTest {

    @Test
    public void picksAThemeAndOffersTheUpgradeForCustomOnes() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent starts MainActivity as a home-screen tap would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_themes));
        // The picker is built from the intent that the menu item started.
        ChangeThemeActivity themes = Robolectric.buildActivity(ChangeThemeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The theme list is the only view placed in the activity's content frame.
        ListView list = (ListView) ((android.view.ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0);

        // Custom colours come with the upgrade: without it, the upgrade dialog.
        list.getChildAt(list.getCount() - 1).performClick();
        // Running the main looper lets the dialog fragment's pending commit happen, so it can be
        // found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(themes.getFragmentManager().findFragmentByTag("UpgradeVersionDialog"));

        list.performItemClick(null, 1, 1);
        // The theme at position 1 stores 0xFF212121 as its background colour.
        assertEquals(0xFF212121, Radiant.getInstance(app).backgroundColor());
        assertTrue(themes.isFinishing());
    }
}
