/*
 * Stand-in for the carrier-billing SDK's BackKeyListener (the SDK is not served): it keeps the
 * search key from closing the payment dialogs. Other keys, back included, go on to the default
 * handling, so back cancels a dialog through its cancel listener.
 */
package mp.lib;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class BackKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
