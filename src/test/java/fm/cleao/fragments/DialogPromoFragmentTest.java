/*
 * Checks the promo dialog's decision with a remote-config default in place and no purchase
 * recorded, then after a premium upgrade is recorded through Prefs. shownOn asks for the dialog,
 * runs the main looper and the pending platform fragment transactions, then reports whether a
 * fragment with the promo tag is attached.
 */
package fm.cleao.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fm.cleao.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The promo shows on the configured launch counts, to users who have bought no upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DialogPromoFragmentTest {

    /**
     * A fresh activity is used for each check, so a dialog left from an earlier check cannot
     * count.
     */
    private boolean shownOn(Activity activity) {
        DialogPromoFragment.maybeShowDialog(activity);
        ShadowLooper.idleMainLooper();
        // The dialog is a platform fragment, so its transaction is flushed through the activity's
        // own fragment manager before the lookup.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag("PromoDialogFragment") != null;
    }

    @Test
    public void showsToUnpaidUsersOnlyAndNotOnceAPremiumUpgradeIsBought() {
        // Remote Config returns its defaults when nothing has been fetched, so this default is the
        // value the dialog reads.
        FirebaseRemoteConfig.getInstance().setDefaults(
                Collections.<String, Object>singletonMap("show_classic_dialog", "0,5"));
        Activity unpaid = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(shownOn(unpaid));

        // The purchase is stored for the app, so the next, separate activity sees it.
        Prefs.setPurchased("android.clean.fm.premiumupgrade", unpaid);
        Activity paid = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(shownOn(paid));
    }
}
