/*
 * Checks that adding each cloud service from the add-storage chooser gives a bookmark whose
 * listing matches what the CloudAccounts rule put in its folders. It also checks that a lost token
 * shows the network error instead of a listing.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OneDrive, Amazon Cloud Drive and Facebook accounts added from the add-storage chooser. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

    /**
     * Each test gets a new temporary folder, new fake clouds and a new main screen, and the screen
     * is closed after it.
     */
    @Rule
    public CloudAccounts clouds = new CloudAccounts();

    @Test
    public void addsAOneDriveAccountAndListsItsDrive() throws Exception {
        clouds.add(CloudAccounts.ONEDRIVE);
        clouds.screen.openBookmark("user");
        // notes.txt, photo.png and docs make three rows, not counting the list's header and
        // footer.
        assertEquals(3, clouds.listed());
    }

    @Test
    public void addsAnAmazonAccountAndListsItsDrive() throws Exception {
        clouds.add(CloudAccounts.AMAZON);
        clouds.screen.openBookmark("user");
        assertEquals(3, clouds.listed());
    }

    @Test
    public void addsAFacebookAccountAndListsItsAlbums() throws Exception {
        clouds.add(CloudAccounts.FACEBOOK);
        clouds.screen.openBookmark("user");
        // The account holds a single album, Holidays.
        assertEquals(1, clouds.listed());
    }

    @Test
    public void aRefusedTokenShowsTheNetworkError() throws Exception {
        clouds.add(CloudAccounts.ONEDRIVE);
        // forceDelete throws if the file is absent, so this relies on adding the account having
        // written the tokens file.
        FileUtils.forceDelete(new File(clouds.getRoot(), "onedrive/.tokens"));
        clouds.screen.openBookmark("user");
        View view = clouds.screen.activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutError).getVisibility());
        assertEquals(clouds.screen.activity.getString(R.string.message_network_error),
                ((TextView) view.findViewById(R.id.errorTextView)).getText().toString());
    }
}
