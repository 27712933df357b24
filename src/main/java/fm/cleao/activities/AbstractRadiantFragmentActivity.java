package fm.cleao.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;

import fm.cleao.fragments.DialogGrantUSBPermission;

/**
 * The app's activities: themed by Radiant, with the app's analytics events, the USB drive
 * permission prompt and the bound Play billing service the upgrade dialog asks for.
 */
public abstract class AbstractRadiantFragmentActivity extends RadiantAppCompatActivity {

    private IInAppBillingService billingService;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        bindService(billing, billingConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(billingConnection);
        super.onDestroy();
    }

    /**
     * @return the Play billing service, or null while it isn't bound
     */
    public IInAppBillingService getInAppBillingService() {
        return billingService;
    }

    /**
     * Logs an event named by its category, with the action as its parameter (null for none).
     */
    public void trackEvent(String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        Analytics.log(category, params);
    }

    public void trackSearch(String query) {
        Bundle params = new Bundle();
        params.putString("search_term", query);
        Analytics.log("search", params);
    }

    /**
     * Asks the user to pick the USB drive's tree for the path, whose listing had no permission;
     * the pick comes back to onActivityResult with request code 10090.
     */
    public void askPermissionUSB(String path) {
        DialogGrantUSBPermission.show(getSupportFragmentManager());
    }
}
