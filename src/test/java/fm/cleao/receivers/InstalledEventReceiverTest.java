/*
 * Checks the alarm chain of InstalledEventReceiver: its pending intent targets the receiver,
 * firing it while the package is missing sets one more alarm to the receiver, and that repeat sets
 * none. Once the package is installed, firing sets no alarm at all. fire sends an alarm's intent,
 * idles the looper so the receiver runs, and returns the operation of the next scheduled alarm, or
 * null if none remains.
 */
package fm.cleao.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class InstalledEventReceiverTest {

    /** Fires the alarm set last, and tells the one it set in turn, if any. */
    private static PendingIntent fire(AlarmManager alarms, PendingIntent alarm) throws Exception {
        // Sending the pending intent only posts the broadcast; idling the main looper delivers it
        // to the receiver.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextScheduledAlarm takes the alarm off the shadow's schedule, so each call sees only
        // alarms set since.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        return next == null ? null : next.operation;
    }

    @Test
    public void checksOnceMoreForAGameNotYetInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent again = fire(alarms, InstalledEventReceiver.pendingIntent(app, "Game", "com.example.game", true));
        // The repeat alarm must go back to the same receiver class.
        assertEquals(InstalledEventReceiver.class.getName(), shadowOf(again).getSavedIntent().getComponent().getClassName());
        // Cancelling removes the repeat, so after the next firing only an alarm set by that firing
        // can be found; none is, so the package is checked once more and no further.
        alarms.cancel(again);
        assertNull(fire(alarms, again));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // With the package installed, the first check must set no repeat.
        shadowOf(app.getPackageManager()).installPackage(game);
        assertNull(fire(alarms, InstalledEventReceiver.pendingIntent(app, "Game", "com.example.game", true)));
    }
}
