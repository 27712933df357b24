package fm.cleao;

import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;

/**
 * OneDrive, Amazon Cloud Drive and Facebook for the main screen's tests, as a rule: a temporary
 * folder holds each service's cloud (see fill), the main screen is started, and accounts are added
 * from the add-storage chooser. The screen is closed at the end, so that it leaves the event bus
 * and its cloud tabs are not listed again after later tests' operations.
 */
public final class CloudAccounts extends TemporaryFolder {

    /** The services' places in the add-storage chooser. */
    public static final int AMAZON = 2;
    /**
     * Positions in the chooser, counted as its rows are listed; they change if the chooser's order
     * changes.
     */
    public static final int ONEDRIVE = 3;
    public static final int FACEBOOK = 5;

    public MainScreen screen;

    @Override
    protected void before() throws Throwable {
        // The temporary folder must exist before fill uses getRoot.
        super.before();
        fill(getRoot());
        // The service folders are set as system properties before the screen starts.
        screen = new MainScreen();
    }

    @Override
    protected void after() {
        // The screen is closed before the folder is deleted, since it still points at the clouds
        // in it.
        screen.controller.pause().stop().destroy();
        super.after();
    }

    /**
     * Points the services at folders under root: the account "user" of OneDrive and Amazon holds
     * notes.txt ("hello"), photo.png and the folder docs; its Facebook holds the album Holidays
     * with beach.jpg.
     */
    private static void fill(File root) throws IOException {
        for (String service : new String[] {"onedrive", "amazon"}) {
            // Each service reads its root from the property "cloud.<service>.dir".
            System.setProperty("cloud." + service + ".dir", new File(root, service).getPath());
            File cloud = new File(root, service + "/user");
            FileUtils.writeStringToFile(new File(cloud, "notes.txt"), "hello", StandardCharsets.UTF_8);
            ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "photo.png"));
            // docs is empty, so each drive lists three items: notes.txt, photo.png and docs.
            new File(cloud, "docs").mkdir();
        }
        System.setProperty("cloud.facebook.dir", new File(root, "facebook").getPath());
        File album = new File(root, "facebook/user/Holidays");
        album.mkdirs();
        // The image is RGB with no alpha channel, which ImageIO's JPEG writer accepts.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "beach.jpg"));
    }

    /** Chooses the storage at this place in the add-storage chooser. */
    public void add(int position) {
        screen.addStorage(position);
    }

    /** The files the list shows, without its header and footer rows. */
    public int listed() {
        ListView list = screen.list();
        // Header and footer rows are adapter items too, so they are taken off the count. For
        // example, 5 items with one header and one footer give 3.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
