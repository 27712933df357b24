package fm.cleao;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.jrummyapps.android.app.App;
import com.onedrive.sdk.extensions.IOneDriveClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application; its context is App.context (CleanApp.context), set in App.onCreate.
 */
public class CleanApp extends App {

    /** The signed-in cloud clients by their storage's protocol and account. */
    private final Map<String, Object> services = new HashMap<>();

    public IOneDriveClient getOnedriveService(String account) {
        return (IOneDriveClient) services.get("onedrive:" + account);
    }

    public void addOnedriveService(String account, IOneDriveClient client) {
        services.put("onedrive:" + account, client);
    }

    public AmazonCloudDrive getAmazonService(String account) {
        return (AmazonCloudDrive) services.get("amazon:" + account);
    }

    public void addAmazonService(String account, AmazonCloudDrive client) {
        services.put("amazon:" + account, client);
    }
}
