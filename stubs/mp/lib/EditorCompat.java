/*
 * Stand-in for the carrier-billing SDK's EditorCompat (the SDK is not served): commits preference
 * edits without waiting for the disk.
 */
package mp.lib;

import android.content.SharedPreferences;

public final class EditorCompat {

    private EditorCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
