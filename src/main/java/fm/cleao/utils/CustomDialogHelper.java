/*
 * Decides whether to show promotional dialogs, using Firebase Remote Config values and launch
 * counters kept in the default SharedPreferences. The sale counter is raised by appLaunched and
 * reset to 1 by isNeedShowCustomDialog whenever the remote sale window changes. The sale dialog is
 * due when the count is one of the comma-separated trigger numbers and the current time lies
 * inside the window. Each game dialog keeps its own counter, which its check method raises while
 * the remote flag is on and deletes when the flag is off.
 */
package fm.cleao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class CustomDialogHelper {
    private static final String TAG = "CustomDialogHelper";

    private  static final String UPDATE_SALE_START_TIME = "update_sale_start_time";
    private  static final String UPDATE_SALE_END_TIME = "update_sale_end_time";
    private  static final String UPDATE_SALE_LAUNCH_COUNT = "update_sale_launch_count";
    private  static final String UPDATE_MEMORY_LAUNCH_COUNT = "update_memory_launch_count";
    private  static final String UPDATE_SNOW_LAUNCH_COUNT = "update_snow_launch_count";

    private static final String MEMORY_GAMES_ACTIVE = "memory_games_active";
    private static final String MEMORY_GAMES_FREQUENCY = "memory_games_frequency";
    private static final String SNOW_ASPEN_ACTIVE = "snow_aspen_active";
    private static final String SNOW_ASPEN_FREQUENCY = "snow_aspen_frequency";

    /**
     * Raises by one the sale counter that isNeedShowCustomDialog matches against the sale
     * triggers; the first call stores 1.
     */
    public static void appLaunched(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(UPDATE_SALE_LAUNCH_COUNT, prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 0) + 1).apply();
        Tools.log(TAG, "App Launched Increased. Now is " + prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 0));
    }

    private static boolean contains(final int[] arr, final int key) {
        for (final int i : arr)
            if (i == key)
                return true;
        return false;
    }

    public static boolean isNeedShowCustomDialog(Context context){

        // Premium users never get the sale dialog, and this early return also skips the counter
        // reset below.
        if (Prefs.isPremium(context) || Prefs.isPremiumNew(context)){
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long savedUnixStartTime = prefs.getLong(UPDATE_SALE_START_TIME, 0);
        long savedUnixEndTime = prefs.getLong(UPDATE_SALE_END_TIME, 0);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        long unixStartTime = remoteConfig.getLong("sale_dialog_start_in_unix");
        long unixEndTime = remoteConfig.getLong("sale_dialog_end_in_unix");

        // A changed start or end in Remote Config marks a new sale: the counter restarts at 1 and
        // the new window is saved, so trigger numbers count from the start of each sale.
        if (savedUnixStartTime!=unixStartTime || savedUnixEndTime!=unixEndTime) {
            prefs.edit().putInt(UPDATE_SALE_LAUNCH_COUNT, 1).apply();
            prefs.edit().putLong(UPDATE_SALE_START_TIME, unixStartTime).apply();
            prefs.edit().putLong(UPDATE_SALE_END_TIME, unixEndTime).apply();

            Tools.log(TAG, "Is new SALE! start time = " + unixStartTime + " ent time = " + unixEndTime);
        }

        int appLaunchCount = prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 1);

        Tools.log(TAG, "App launch count is " + prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 0));
        int[] trigerValuesToPrint = {};

        try {
            String trigerValues = remoteConfig.getString("sale_dialog_triggers");
            Tools.log(TAG, "Trigger values is " + trigerValues);

            // Entries have to be plain integers: "3,10" parses to {3, 10}, while " 10" with a
            // space fails. After a failure, that slot and the ones after it keep 0.
            String[] items = trigerValues.split(",");
            trigerValuesToPrint = new int[items.length];

            for (int i = 0; i < items.length; i++) {
                    trigerValuesToPrint[i] = Integer.parseInt(items[i]);
            }
        } catch (Exception e){
            // ignoring
        }

        // Remote Config times are compared as Unix seconds, and both bounds are exclusive.
        long unixTimeNow = System.currentTimeMillis() / 1000;

        Tools.log(TAG, "Current time in UNIX  " + unixTimeNow);
        Tools.log(TAG, "Start time = " + unixStartTime + " ent time = " + unixEndTime);
        // Example: triggers {3, 10}, a count of 3 and a time between start and end give true; a
        // count of 4, or a time equal to the start, gives false.
        boolean need = true;
        need = need && contains(trigerValuesToPrint, appLaunchCount);
        need = need && unixTimeNow > unixStartTime;
        need = need && unixTimeNow < unixEndTime;

        return need;
    }

    public static boolean isNeedShowMemmoryGamesCustomDialog(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The tested count is one ahead of the stored one and is saved only while the game is
        // active, so each active call advances it: the first call tests 1, the next tests 2.
        int appLaunchCount = prefs.getInt(UPDATE_MEMORY_LAUNCH_COUNT, 0) +1;

        boolean memmoryGamesActive = remoteConfig.getBoolean(MEMORY_GAMES_ACTIVE);
        Tools.log(TAG, "App launch count is " + prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 0));

        if (memmoryGamesActive){
            prefs.edit().putInt(UPDATE_MEMORY_LAUNCH_COUNT, appLaunchCount).apply();

            String trigerValues = remoteConfig.getString(MEMORY_GAMES_FREQUENCY);
            Tools.log(TAG, "Trigger values is " + trigerValues);

            try {
                String[] items = trigerValues.split(",");

                for (String i : items) {
                    int j = Integer.parseInt(i);
                    // The first matching trigger returns true. An entry that does not parse ends
                    // the loop through the catch, and later entries are not checked.
                    if (appLaunchCount == j){
                        return true;
                    }
                }

            } catch (Exception e){
                // ignoring
            }
        } else {
            // Removing the counter while the flag is off makes the count start again at 1 once the
            // game is switched back on.
            prefs.edit().remove(UPDATE_MEMORY_LAUNCH_COUNT).apply();
        }
        return false;
    }

    public static boolean isNeedShowSnowboardGameCustomDialog(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Follows the memory-game check step for step, with its own counter and the snow_aspen
        // remote keys.
        int appLaunchCount = prefs.getInt(UPDATE_SNOW_LAUNCH_COUNT, 0) +1;
        boolean snowActive = remoteConfig.getBoolean(SNOW_ASPEN_ACTIVE);
        Tools.log(TAG, "App launch count is " + prefs.getInt(UPDATE_SALE_LAUNCH_COUNT, 0));

        if (snowActive){
            prefs.edit().putInt(UPDATE_SNOW_LAUNCH_COUNT, appLaunchCount).apply();

            String trigerValues = remoteConfig.getString(SNOW_ASPEN_FREQUENCY);
            Tools.log(TAG, "Trigger values is " + trigerValues);

            try {
                String[] items = trigerValues.split(",");

                for (String i : items) {
                    int j = Integer.parseInt(i);
                    if (appLaunchCount == j){
                        return true;
                    }
                }

            } catch (Exception e){
                // ignoring
            }
        } else {
            prefs.edit().remove(UPDATE_SNOW_LAUNCH_COUNT).apply();
        }
        return false;
    }
}
