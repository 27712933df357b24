/*
 * Stand-in for the carrier-billing SDK's ServiceFetcher (the SDK is not served): fetches a billing
 * service's details and reports them to its callback.
 */
package mp.lib.model;

import android.content.Context;

public interface ServiceFetcher {

    void fetch(Context context, String serviceId, String appSecret, String action);

    void setCallback(ServiceFetcherImpl.Callback callback);
}
