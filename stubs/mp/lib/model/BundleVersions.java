/*
 * Stand-in for the carrier-billing SDK's BundleVersions (the SDK is not served): the version of
 * the service data bundled for a network. This stand-in bundles none, so there is no version.
 */
package mp.lib.model;

import android.content.Context;

public final class BundleVersions {

    private BundleVersions() {
    }

    public static String getVersion(Context context, String serviceId, NetworkInfo2 network) {
        return null;
    }
}
