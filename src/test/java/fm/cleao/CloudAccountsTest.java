package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fm.cleao.fragments.DialogSelectStorageFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OneDrive, Amazon Cloud Drive and Facebook accounts added from the add-storage chooser. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainScreen screen;

    @Before
    public void fillTheClouds() throws Exception {
        for (String service : new String[] {"onedrive", "amazon"}) {
            System.setProperty("cloud." + service + ".dir", tmp.newFolder(service).getPath());
            File cloud = new File(tmp.getRoot(), service + "/user");
            FileUtils.writeStringToFile(new File(cloud, "notes.txt"), "hello", StandardCharsets.UTF_8);
            ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "photo.png"));
            new File(cloud, "docs").mkdir();
        }
        System.setProperty("cloud.facebook.dir", tmp.newFolder("facebook").getPath());
        File album = new File(tmp.getRoot(), "facebook/user/Holidays");
        album.mkdirs();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "beach.jpg"));
        screen = new MainScreen();
    }

    /** Chooses the storage at this place in the add-storage chooser. */
    private void choose(int position) {
        DialogSelectStorageFragment.newInstance().show(screen.activity.getSupportFragmentManager(), "add");
        shadowOf(Looper.getMainLooper()).idle();
        ListView stores = (ListView) ((DialogSelectStorageFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("add")).getDialog().findViewById(R.id.listView);
        stores.getAdapter().getView(position, null, stores).findViewById(R.id.btn_click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The files the list shows, without its header and footer rows. */
    private int listed() {
        ListView list = screen.list();
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void addsAOneDriveAccountAndListsItsDrive() throws Exception {
        choose(3);
        screen.openBookmark("user");
        assertEquals(3, listed());
    }

    @Test
    public void addsAnAmazonAccountAndListsItsDrive() throws Exception {
        choose(2);
        screen.openBookmark("user");
        assertEquals(3, listed());
    }

    @Test
    public void addsAFacebookAccountAndListsItsAlbums() throws Exception {
        choose(5);
        screen.openBookmark("user");
        assertEquals(1, listed());
    }

    @Test
    public void aRefusedTokenShowsTheNetworkError() throws Exception {
        choose(3);
        FileUtils.forceDelete(new File(tmp.getRoot(), "onedrive/.tokens"));
        screen.openBookmark("user");
        View view = screen.activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutError).getVisibility());
        assertEquals(screen.activity.getString(R.string.message_network_error),
                ((TextView) view.findViewById(R.id.errorTextView)).getText().toString());
    }
}
