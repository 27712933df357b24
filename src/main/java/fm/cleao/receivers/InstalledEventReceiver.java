package fm.cleao.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fm.cleao.utils.Tools;

/**
 * The alarm a promoted game's dialog sets when its link is followed: when it fires, it logs an
 * install of the game if the game's package is installed by then; if not, and the alarm may check
 * again, it checks once more after the same delay.
 */
public class InstalledEventReceiver extends BroadcastReceiver {

    private static final String EXTRA_NAME = "fm.cleao.receivers.InstalledEventReceiver.NAME";
    private static final String EXTRA_PACKAGE = "fm.cleao.receivers.InstalledEventReceiver.PACKAGE";
    private static final String EXTRA_CHECK_AGAIN = "fm.cleao.receivers.InstalledEventReceiver.CHECK_AGAIN";
    private static final String EVENT_GAME_INSTALLED = "installs_from_game_dialog";
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    private static final long CHECK_AGAIN_DELAY = 10 * 60 * 1000;

    /**
     * The broadcast for an alarm that checks whether the package is installed; one per package.
     */
    public static PendingIntent pendingIntent(Context context, String name, String packageName,
            boolean checkAgain) {
        Intent intent = new Intent(context, InstalledEventReceiver.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        intent.putExtra(EXTRA_CHECK_AGAIN, checkAgain);
        // The request code is the package's hash, so a second alarm for the same package reuses
        // this PendingIntent. FLAG_UPDATE_CURRENT gives it the new extras.
        return PendingIntent.getBroadcast(context, packageName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(EXTRA_NAME);
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        if (Tools.isInstalled(context, packageName)) {
            // The attribute reads "name (package)", e.g. "Game (com.example.game)".
            Answers.getInstance().logCustom(new CustomEvent(EVENT_GAME_INSTALLED)
                    .putCustomAttribute("installs", name + " (" + packageName + ")"));
        } else if (intent.getBooleanExtra(EXTRA_CHECK_AGAIN, false)) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The re-armed alarm has checkAgain false, so each followed link checks at most twice.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_AGAIN_DELAY,
                    pendingIntent(context, name, packageName, false));
        }
    }
}
