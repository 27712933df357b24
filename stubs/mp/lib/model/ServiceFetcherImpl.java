/*
 * Stand-in for the carrier-billing SDK's ServiceFetcherImpl (the SDK is not served). There is no
 * billing server on this machine, so every fetch fails with an IOException, reported on the main
 * thread to the callback set at that time.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class ServiceFetcherImpl implements ServiceFetcher {

    public interface Callback {

        void onServiceFetchSuccess(ServiceInfo serviceInfo);

        void onServiceFetchFailure(IOException e);
    }

    private volatile Callback callback;

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void fetch(Context context, final String serviceId, String appSecret, String action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Callback c = callback;
                if (c != null) {
                    c.onServiceFetchFailure(new IOException("No billing server to fetch service " + serviceId + " from"));
                }
            }
        });
    }
}
