/*
 * Every getter and setter here reaches the same default SharedPreferences file through
 * prefs(context), so settings, purchase flags and saved state share one key space. Settings are
 * read under keys resolved from string resources on each call, while saved state uses the fixed
 * KEY_* strings, two of which are prefixes joined to a product id or a path. Writes go through
 * apply(), so the next read sees the new value at once while the disk write happens in the
 * background. No method here writes a settings key by name; they change through the settings
 * screen or the generic putString and remove.
 */
package fm.cleao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fm.cleao.R;

/**
 * The app's settings and saved state, all in the default shared preferences. The settings screen
 * (R.xml.settings_all) writes under the R.string.settings_*_key keys read here; the defaults below
 * are the screen's android:defaultValue. The purchase flags are false until setPurchased records a
 * purchase result.
 */
public class Prefs {

    /** The default of getSortBy, whose values FileComparatorFactory and AppsComparatorFactory read. */
    private static final int SORT_BY_NAME = 0;

    /** The installed-apps list, which has its own sort settings (Tools.APPS_PATH). */
    private static final String APPS_PATH = "apps://installed";

    /**
     * Each default is what a getter returns only while its key has never been stored; once a value
     * is saved, the saved value wins even if a default here changes.
     */
    private static final boolean DEFAULT_SHOW_HIDDEN_FILES = false;
    private static final boolean DEFAULT_SHOW_THUMBNAILS = true;
    private static final boolean DEFAULT_SHOW_DATE_TIME = true;
    private static final boolean DEFAULT_SHOW_FULL_NAME = false;
    private static final boolean DEFAULT_SHOW_TAP_AND_HOLD_HINT = true;
    private static final boolean DEFAULT_FOLDERS_FIRST = true;
    private static final boolean DEFAULT_ASCENDING = true;
    private static final boolean DEFAULT_INTERNAL_ARCHIVER = true;
    private static final boolean DEFAULT_INTERNAL_GALLERY = true;
    private static final boolean DEFAULT_DISABLE_SHARED_WITH = false;
    private static final boolean DEFAULT_OPT_OUT = false;
    /** Megabytes of downloaded copies the cache keeps. */
    private static final String DEFAULT_CACHE_SIZE_MB = "100";

    // Product ids (Tools.*_PRODUCT_ID and the upgrade dialog's SKUs) and the flags they grant.
    private static final String[] PREMIUM_PRODUCTS = {"android.clean.fm.everything"};
    /**
     * isPremiumNew is true when any one of these three ids has been recorded; adding an id here
     * extends the flag to that product without touching stored data.
     */
    private static final String[] PREMIUM_NEW_PRODUCTS = {"android.clean.fm.premiumupgrade",
            "android.clean.fm.flatpremiumupgrade", "android.clean.fm.premiumannual2"};
    /**
     * Either id alone makes isAdFree true.
     */
    private static final String[] AD_FREE_PRODUCTS = {"android.clean.fm.adfreesubscription",
            "android.clean.fm.premium"};
    private static final String[] STORAGE_PRODUCTS = {"android.clean.fm.storage"};
    private static final String[] MUSIC_PRODUCTS = {"android.clean.fm.flatmusicplayerupgrade"};

    /**
     * Prefix joined to the product id, e.g. "purchased:android.clean.fm.storage", so every product
     * has its own boolean.
     */
    private static final String KEY_PURCHASED = "purchased:";
    private static final String KEY_PURCHASER = "purchaser";
    private static final String KEY_READY_BUY = "ready_buy";
    /**
     * Prefix joined to the full bookmark path, so each path keeps its own hidden flag; two
     * spellings of one folder are two different keys.
     */
    private static final String KEY_HIDDEN_BOOKMARK = "hidden_bookmark:";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_VERSION_CODE = "saved_version_code";
    private static final String KEY_LAST_INTERSTITIAL = "last_interstitial";
    private static final String KEY_DROPBOX = "dropbox_added";
    private static final String KEY_TOKEN_AMAZON = "token_amazon";
    private static final String KEY_SHOW_ADD_CLOUD = "show_new_add_cloud";
    private static final String KEY_SHOW_AUDIO = "show_new_audio";
    private static final String KEY_SHOW_CUT_HELP = "show_cut_help_dialog";

    private Prefs() {
    }

    /**
     * Single entry point to storage for the whole class; pointing it at another file would move
     * every value at once and leave the old ones unread.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Takes a string resource id, not a key: the key text is looked up on each call, so the
     * settings XML and these reads are joined only by the resource.
     */
    private static boolean getBoolean(Context context, int keyRes, boolean defValue) {
        return prefs(context).getBoolean(context.getString(keyRes), defValue);
    }

    /**
     * Takes a literal key; used only for the saved-state flags, never for a settings key.
     */
    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Hands the screen's clickable entries (clear cache, clear search history) to the fragment. */
    public static void configurePrefs(Activity activity, PreferenceManager manager,
                                      Preference.OnPreferenceClickListener listener) {
        // Only these two entries get the listener; a key missing from the inflated screen yields
        // null from findPreference and is skipped rather than failing.
        for (int keyRes : new int[]{R.string.settings_cache_clear_key, R.string.settings_clear_search_history_key}) {
            Preference preference = manager.findPreference(activity.getString(keyRes));
            if (preference != null) {
                preference.setOnPreferenceClickListener(listener);
            }
        }
    }

    // Settings screen

    public static boolean showHiddenFiles(Context context) {
        return getBoolean(context, R.string.settings_show_hidden_key, DEFAULT_SHOW_HIDDEN_FILES);
    }

    public static boolean showThumbnails(Context context) {
        return getBoolean(context, R.string.settings_show_thumbnails_key, DEFAULT_SHOW_THUMBNAILS);
    }

    public static boolean showDateTime(Context context) {
        return getBoolean(context, R.string.settings_show_date_time_key, DEFAULT_SHOW_DATE_TIME);
    }

    public static boolean showFullName(Context context) {
        return getBoolean(context, R.string.settings_show_full_name_key, DEFAULT_SHOW_FULL_NAME);
    }

    public static boolean showTapAndHoldHint(Context context) {
        return getBoolean(context, R.string.settings_tap_and_hold_hint_key, DEFAULT_SHOW_TAP_AND_HOLD_HINT);
    }

    public static boolean listFoldersFirst(Context context) {
        return getBoolean(context, R.string.settings_folders_first_key, DEFAULT_FOLDERS_FIRST);
    }

    /** 0 name, 1 size, 2 date, 3 type; the installed apps have a setting of their own. */
    public static int getSortBy(Context context, String path) {
        int keyRes = APPS_PATH.equals(path) ? R.string.settings_apps_sort_by_key : R.string.settings_sort_by_key;
        // The sort mode is stored as text and parsed: an absent key yields "0", text that is not
        // an integer falls back to name, and a number outside 0 to 3 is returned unchanged.
        String value = prefs(context).getString(context.getString(keyRes), String.valueOf(SORT_BY_NAME));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return SORT_BY_NAME;
        }
    }

    public static boolean isAscendingOrder(Context context, String path) {
        // Same split as getSortBy, so the apps list keeps its own direction.
        return getBoolean(context, APPS_PATH.equals(path) ? R.string.settings_apps_sort_ascending_key
                : R.string.settings_sort_ascending_key, DEFAULT_ASCENDING);
    }

    public static boolean useInternalArchiver(Context context) {
        return getBoolean(context, R.string.settings_internal_archiver_key, DEFAULT_INTERNAL_ARCHIVER);
    }

    public static boolean useInternalGallery(Context context) {
        return getBoolean(context, R.string.settings_internal_gallery_key, DEFAULT_INTERNAL_GALLERY);
    }

    public static boolean isDisabledSharedWithMessage(Context context) {
        return getBoolean(context, R.string.settings_disable_shared_with_key, DEFAULT_DISABLE_SHARED_WITH);
    }

    public static boolean isOptOut(Context context) {
        return getBoolean(context, R.string.settings_opt_out_key, DEFAULT_OPT_OUT);
    }

    /** The cache limit in bytes. */
    public static long getCacheSize(Context context) {
        // The setting holds megabytes as text: "100" becomes 100 * 1024 * 1024 = 104857600 bytes,
        // computed in long because parseLong returns long, so large values don't wrap at the int
        // limit; unparseable text falls back to the 100 MB default.
        String value = prefs(context).getString(context.getString(R.string.settings_cache_size_key), DEFAULT_CACHE_SIZE_MB);
        try {
            return Long.parseLong(value) * 1024 * 1024;
        } catch (NumberFormatException e) {
            return Long.parseLong(DEFAULT_CACHE_SIZE_MB) * 1024 * 1024;
        }
    }

    /** The folder the app opens at; the external storage unless one is set. */
    public static String getHomePath(Context context) {
        String path = prefs(context).getString(context.getString(R.string.settings_home_path_key), null);
        // Both an absent key and a saved empty string fall back to the external storage root.
        return TextUtils.isEmpty(path) ? Environment.getExternalStorageDirectory().getAbsolutePath() : path;
    }

    // Purchases

    /** Records a purchase result: the product bought, by its product id. */
    public static void setPurchased(String productId, Context context) {
        // One edit stores the product's flag and the purchaser flag together; no method here
        // clears either.
        prefs(context).edit().putBoolean(KEY_PURCHASED + productId, true).putBoolean(KEY_PURCHASER, true).apply();
    }

    /**
     * Returns at the first id found true; an id never recorded reads as false, and an empty array
     * gives false.
     */
    private static boolean isPurchased(Context context, String[] productIds) {
        for (String productId : productIds) {
            if (prefs(context).getBoolean(KEY_PURCHASED + productId, false)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPremium(Context context) {
        return isPurchased(context, PREMIUM_PRODUCTS);
    }

    public static boolean isPremiumNew(Context context) {
        return isPurchased(context, PREMIUM_NEW_PRODUCTS);
    }

    public static boolean isAdFree(Context context) {
        return isPurchased(context, AD_FREE_PRODUCTS);
    }

    /** Any number of cloud accounts: the storage product or either premium upgrade. */
    public static boolean isFullStorage(Context context) {
        // Evaluated left to right and stops at the first true; the storage product alone is
        // enough.
        return isPurchased(context, STORAGE_PRODUCTS) || isPremium(context) || isPremiumNew(context);
    }

    public static boolean isMusicUpgrade(Context context) {
        return isPurchased(context, MUSIC_PRODUCTS);
    }

    /**
     * True after any setPurchased call, including one for an id listed in none of the product
     * arrays.
     */
    public static boolean isPurchaser(Context context) {
        return prefs(context).getBoolean(KEY_PURCHASER, false);
    }

    /** Set when the user starts a purchase from an upgrade dialog. */
    public static void setReadyBuy(boolean readyBuy, Context context) {
        // Only stored; no getter in this class reads it back.
        putBoolean(context, KEY_READY_BUY, readyBuy);
    }

    // Saved state

    public static boolean isHiddenBookmark(String path, Context context) {
        // A path never set reads as not hidden; setHiddenBookmark with false stores false rather
        // than removing the key.
        return prefs(context).getBoolean(KEY_HIDDEN_BOOKMARK + path, false);
    }

    public static void setHiddenBookmark(String path, boolean hidden, Context context) {
        putBoolean(context, KEY_HIDDEN_BOOKMARK + path, hidden);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    /** Counts one more start of the app. */
    public static void increaseLaunchCount(Context context) {
        // Reads the current count, 0 when never stored, and writes one more: 4 becomes 5.
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount(context) + 1).apply();
    }

    public static int getSavedVersionCode(Context context) {
        return prefs(context).getInt(KEY_VERSION_CODE, 0);
    }

    /** Saves the version code of the running app. */
    public static void saveVersionCode(Context context) {
        try {
            // If the lookup fails, the trace is printed and nothing is stored, so
            // getSavedVersionCode keeps its previous value, 0 when never saved.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            prefs(context).edit().putInt(KEY_VERSION_CODE, versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setLastInterstitial(Context context) {
        // Stores the current wall-clock time in milliseconds; no getter in this class reads it.
        prefs(context).edit().putLong(KEY_LAST_INTERSTITIAL, System.currentTimeMillis()).apply();
    }

    /** Whether a Dropbox account has ever been added. */
    public static boolean isDropBox(Context context) {
        return prefs(context).getBoolean(KEY_DROPBOX, false);
    }

    public static void setDropBox(boolean added, Context context) {
        putBoolean(context, KEY_DROPBOX, added);
    }

    public static void setTokenAmazon(String token, Context context) {
        prefs(context).edit().putString(KEY_TOKEN_AMAZON, token).apply();
    }

    /** Whether the drawer's add-storage entry still shows its "new" badge. */
    public static boolean isShowAddCloud(Context context) {
        // Defaults to true, so the badge shows until setShowAddCloud(false) is stored.
        return prefs(context).getBoolean(KEY_SHOW_ADD_CLOUD, true);
    }

    public static void setShowAddCloud(boolean show, Context context) {
        putBoolean(context, KEY_SHOW_ADD_CLOUD, show);
    }

    /** Whether the drawer's audio player entry still shows its "new" badge. */
    public static boolean isShowAudio(Context context) {
        // Same default and rule as the add-storage badge.
        return prefs(context).getBoolean(KEY_SHOW_AUDIO, true);
    }

    public static void setShowAudio(boolean show, Context context) {
        putBoolean(context, KEY_SHOW_AUDIO, show);
    }

    /**
     * Defaults to true: the help dialog keeps showing until setShowCutHelpDialog(false) is stored.
     */
    public static boolean showCutHelpDialog(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_CUT_HELP, true);
    }

    public static void setShowCutHelpDialog(boolean show, Context context) {
        putBoolean(context, KEY_SHOW_CUT_HELP, show);
    }

    /**
     * Raw access by key in the same file as everything above: an absent key gives null, and a key
     * holding a non-string value, such as launch_count, makes getString throw ClassCastException.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Removes any key, settings included, so the matching getter falls back to its default.
     */
    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
