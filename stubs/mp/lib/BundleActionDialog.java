/*
 * Stand-in for the carrier-billing SDK's BundleActionDialog (the SDK is not served): an action
 * dialog brought back from the bundle that ActionDialog.toBundle wrote.
 */
package mp.lib;

import android.os.Bundle;

import mp.lib.ui.ActionDialog;

public class BundleActionDialog extends ActionDialog {

    public BundleActionDialog(Bundle bundle) {
        super(bundle.getString("message"));
        setIcon(bundle.getInt("icon"));
        Bundle params = bundle.getBundle("params");
        if (params != null) {
            for (String key : params.keySet()) {
                getParams().put(key, params.getString(key));
            }
        }
    }
}
