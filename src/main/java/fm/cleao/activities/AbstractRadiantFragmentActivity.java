package fm.cleao.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.fragments.DialogGrantUSBPermission;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.utils.StorageManager;

/**
 * The app's activities: themed by Radiant, with the app's analytics events, the USB drive
 * permission prompt and the bound Play billing service the upgrade dialog asks for.
 */
public abstract class AbstractRadiantFragmentActivity extends RadiantAppCompatActivity {

    /**
     * The SD card and USB tree picks both return to onActivityResult, which tells them apart only
     * by these two codes.
     */
    public static final int REQUEST_SD_CARD_TREE = 10069;
    public static final int REQUEST_USB_TREE = 10090;

    /**
     * The USB drive whose tree was asked for.
     */
    private String usbPath;

    private IInAppBillingService billingService;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface gives null for a null binder, so onBillingServiceConnected is only ever
            // called with a usable service.
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService != null) {
                onBillingServiceConnected(billingService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The Play process has gone, so getInAppBillingService returns null until the system
            // binds again.
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package makes the intent explicit; bindService throws for an implicit service intent
        // from Android 5 on.
        billing.setPackage("com.android.vending");
        bindService(billing, billingConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate: each instance binds once and unbinds once.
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
     * Called once the Play billing service is bound.
     */
    protected void onBillingServiceConnected(IInAppBillingService service) {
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
        usbPath = path;
        DialogGrantUSBPermission.show(getSupportFragmentManager());
    }

    /**
     * A granted tree: the SD card's (10069, DialogGrantSDCardPermission) is kept for the card
     * whose files it writes, which is then no longer read-only; the USB drive's (10090) for the
     * drive asked about. The folder shown is listed again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to subclasses and fragments. A cancelled pick, or one
        // without a Uri, changes nothing.
        if ((requestCode != REQUEST_SD_CARD_TREE && requestCode != REQUEST_USB_TREE)
                || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri tree = data.getData();
        // Persisting both grants keeps read and write access to the tree after the app restarts.
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (requestCode == REQUEST_USB_TREE) {
            FileTools.setTreeUri(usbPath, tree.toString(), this);
        } else {
            StorageManager storage = StorageManager.getInstance();
            // The picked tree is tested against every secondary storage path, so a folder that
            // fits no card is kept for none.
            for (String card : storage.getSecondaryStoragePaths(this)) {
                if (StorageManager.isValidTreeUriForPath(this, tree, IFile.getFile(card))) {
                    FileTools.setTreeUri(card, tree.toString(), this);
                    storage.unsetReadOnlySDCard(this, card);
                }
            }
        }
        // The main screen lists its folder again, now with the new access.
        EventBus.getDefault().post(new MainActivity.EventRefresh());
    }
}
