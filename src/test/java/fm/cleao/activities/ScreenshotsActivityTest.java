/*
 * A test that tapping a picture in the main screen's listing opens it in ScreenshotsActivity.
 * NATIVE graphics mode lets Bitmap.compress write a real PNG of 40 by 30 blue pixels. The test
 * writes that PNG to external storage, launches MainActivity and waits until the listing stops
 * loading. It then finds and clicks beach.png, builds the viewer from the started intent and waits
 * until the viewer's image has a drawable.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import fm.cleao.MainActivity;
import fm.cleao.MainActivityTest;
import fm.cleao.R;
import fm.cleao.storage.IFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotsActivityTest {

    @Test
    public void aTappedImageOpensInTheAppsViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the listing is built so the PNG is fully on disk.
        out.close();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // This waits until the current fragment hides its loading layout, which is when the
        // listing's items are in place.
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getCurrentFragment().getView().findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(android.R.id.list);
        int position = 0;
        // The scan has no bound: if beach.png is never listed, it runs past the last item and
        // fails there.
        while (!((IFile) list.getItemAtPosition(position)).getName().equals("beach.png")) {
            position++;
        }
        list.performItemClick(null, position, position);

        Intent view = shadowOf(main).getNextStartedActivity();
        // The tap must start the app's own viewer, not an outside one, so the component's class
        // name is checked.
        assertEquals(ScreenshotsActivity.class.getName(), view.getComponent().getClassName());
        final ScreenshotsActivity viewer = Robolectric.buildActivity(ScreenshotsActivity.class, view).setup().get();
        // The viewer's title is the file name.
        assertEquals("beach.png", viewer.getTitle().toString());
        // The image may be set after setup returns, so this waits for a drawable before asserting.
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image(viewer).getDrawable() != null;
            }
        });
        assertNotNull(image(viewer).getDrawable());
    }

    /**
     * The viewer's image is the only view in its content frame.
     */
    private static ImageView image(ScreenshotsActivity viewer) {
        return (ImageView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
    }
}
