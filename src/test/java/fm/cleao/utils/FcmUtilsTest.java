/*
 * Drives FcmUtils through a first subscription, a resubscribe after the buy flag, a resubscribe
 * after a recorded purchase, and a full unsubscribe. After each step it checks the topic names
 * recorded in Prefs under fcm_topic_audience and fcm_topic_flavor.
 */
package fm.cleao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push topics: only a purchase result puts the app in the purchasers' audience. */
@RunWith(RobolectricTestRunner.class)
public class FcmUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAPurchaseResultJoinsThePurchasersTopic() {
        FcmUtils.subscribeToTopics(context);
        assertNull(Prefs.getString(context, "fcm_topic_audience"));
        // The flavor topic is recorded on the first subscription, before any purchase.
        assertEquals("main-prod", Prefs.getString(context, "fcm_topic_flavor"));

        // Starting a purchase from the upgrade dialog is not a purchase.
        Prefs.setReadyBuy(true, context);
        FcmUtils.resubscribeToFcmTopics(context);
        assertNull(Prefs.getString(context, "fcm_topic_audience"));

        Prefs.setPurchased("android.clean.fm.premiumupgrade", context);
        FcmUtils.resubscribeToFcmTopics(context);
        assertEquals("purchasers", Prefs.getString(context, "fcm_topic_audience"));

        // Unsubscribing clears both recorded topics, not just the audience.
        FcmUtils.unsubscribeFromAllTopics(context);
        assertNull(Prefs.getString(context, "fcm_topic_audience"));
        assertNull(Prefs.getString(context, "fcm_topic_flavor"));
    }
}
