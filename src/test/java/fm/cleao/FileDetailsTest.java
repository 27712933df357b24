/*
 * Each test starts in a "details" folder on external storage holding a.txt (3 bytes), b.txt (2
 * bytes) and sub/c.bin (1500 bytes), opened through an intent that carries EXTRA_PATH. Tests
 * select files with FileActions.act and run the service that action started. They then read the
 * result from the info dialog, the chooser intent or the shadow wallpaper manager. shown waits for
 * the info dialog to finish loading before reading any of its views.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import fm.cleao.fragments.FileActions;
import fm.cleao.providers.FileManagerProvider;
import fm.cleao.services.DownloadService;
import fm.cleao.services.MD5Service;
import fm.cleao.services.SetWallpaperService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * A file's details from the main screen's selection menu: its properties, sharing it and setting
 * it as wallpaper, through the dialogs and services as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDetailsTest {

    private File folder;
    private MainScreen screen;

    @Before
    public void makeFiles() throws Exception {
        folder = new File(Environment.getExternalStorageDirectory(), "details");
        FileUtils.writeStringToFile(new File(folder, "a.txt"), "aaa", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "b.txt"), "bb", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(folder, "sub/c.bin"), new byte[1500]);
        screen = new MainScreen();
        // Delivering EXTRA_PATH through onNewIntent moves the screen to the folder; waitForList
        // holds until its listing is shown.
        screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, folder.getAbsolutePath()));
        screen.waitForList();
    }

    /** The text of the view in the info dialog, once the dialog has loaded the details. */
    private String shown(int view) throws Exception {
        // Polls until the fragment exists, has its dialog, and the details layout is visible, then
        // looks the fragment up again to read the view.
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager()
                        .findFragmentByTag("file_info_dialog");
                return dialog != null && dialog.getDialog() != null
                        && dialog.getDialog().findViewById(R.id.layoutFileDetails).getVisibility() == View.VISIBLE;
            }
        });
        Dialog dialog = ((DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("file_info_dialog")).getDialog();
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    @Test
    public void showsAFilesSizeDateAndMd5() throws Exception {
        File file = new File(folder, "a.txt");
        // setLastModified may fail and report false, so the assertion makes that failure explicit.
        assertTrue(file.setLastModified(1600000000000L));
        FileActions.act(screen, R.id.menu_info, "a.txt");
        // Until MD5Service runs, the digest view shows the calculating message.
        assertEquals(getString(R.string.message_calculating), shown(R.id.file_info_md5_textview));
        MainScreen.runService(MD5Service.class);

        // The digest MD5Service computed for a.txt; the size is the raw 3 bytes shown as "3 B".
        assertEquals("47bce5c74f589f4867dbd57e9ca9f808", shown(R.id.file_info_md5_textview));
        assertEquals("3 B", shown(R.id.file_info_size_textview));
        Date date = new Date(file.lastModified());
        // The date line is the locale's date format, a space, then its time format.
        assertEquals(android.text.format.DateFormat.getDateFormat(screen.activity).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(screen.activity).format(date),
                shown(R.id.file_info_date_textview));
    }

    @Test
    public void showsTheTotalSizeOfSeveralItems() throws Exception {
        FileActions.act(screen, R.id.menu_info, "a.txt", "sub");
        // The folder counts by its contents: 3 + 1500 = 1503 bytes, and 1503 / 1024 ≈ 1.468, shown
        // as "1.47 KB".
        assertEquals("1.47 KB", shown(R.id.file_info_size_textview));
    }

    /** The send intent the chooser started last wraps, with the bytes behind each of its URIs. */
    private Intent sent() {
        // Asserts the next started activity is a chooser and returns the intent it wraps.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String read(Uri uri) throws Exception {
        // Shared files must go out as content URIs of the app's own provider; the whole stream is
        // read as UTF-8.
        assertEquals("content", uri.getScheme());
        assertEquals(FileManagerProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = screen.activity.getContentResolver().openInputStream(uri)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sharesOneFile() throws Exception {
        // One file is shared without running any service, as ACTION_SEND with a single
        // EXTRA_STREAM.
        FileActions.act(screen, R.id.menu_share, "a.txt");
        Intent one = sent();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        assertEquals("aaa", read((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void sharesSeveralFiles() throws Exception {
        FileActions.act(screen, R.id.menu_share, "a.txt", "b.txt");
        // Here DownloadService is run before the chooser is read, unlike the single-file case.
        MainScreen.runService(DownloadService.class);
        Intent several = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs follow the selection order, a.txt then b.txt.
        assertEquals(2, uris.size());
        assertEquals("aaa", read(uris.get(0)));
        assertEquals("bb", read(uris.get(1)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setsAnImageAsWallpaper() throws Exception {
        // A 4×3 solid red bitmap saved as PNG; the refresh makes the listing include red.png
        // before it is selected.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(folder, "red.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.activity.getCurrentFragment().refresh();
        screen.waitForList();

        FileActions.act(screen, R.id.menu_set_wallpaper, "red.png");
        MainScreen.runService(SetWallpaperService.class);

        // The system wallpaper's bitmap must be 4 pixels wide like the source, with red at an
        // inner pixel.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(screen.activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(4, wallpaper.getWidth());
        assertEquals(Color.RED, wallpaper.getPixel(1, 1));
        // The snackbar confirms that the wallpaper was set.
        assertEquals(getString(R.string.message_wallpaper_set),
                ((TextView) screen.activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    private String getString(int id) {
        return screen.activity.getString(id);
    }
}
