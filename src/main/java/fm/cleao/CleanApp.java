package fm.cleao;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.box.sdk.BoxAPIConnection;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.onesignal.OneSignal;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.analytics.AnswersLogger;
import com.jrummyapps.android.app.App;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

import fm.cleao.storage.IFile;
import fm.cleao.utils.FcmUtils;
import fm.cleao.utils.OneSignalNotificationOpenedHandler;
import fm.cleao.utils.ads.AdsFetcher;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's Application; its context is App.context (CleanApp.context), set in App.onCreate. It
 * holds what outlives a screen: the remote folders already fetched, keyed by path, the paths
 * copied or cut for pasting, and the signed-in cloud clients.
 */
public class CleanApp extends App {

    private final Map<String, IFile> fileCache = new ConcurrentHashMap<>();

    /** The signed-in cloud clients by their storage's protocol and account. */
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    private ArrayList<String> selectedForPaste;
    private boolean cut;

    @Override
    public void onCreate() {
        super.onCreate();
        AdsFetcher.init(this);
        OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler()).init();
        FcmUtils.resubscribeToFcmTopics(this);
        Analytics.add(AnswersLogger.getInstance());
    }

    public Map<String, IFile> getFileCache() {
        return fileCache;
    }

    public ArrayList<String> getSelectedForPaste() {
        return selectedForPaste;
    }

    public void setSelectedForPaste(ArrayList<String> paths) {
        selectedForPaste = paths;
    }

    public boolean isSelectedForPaste(IFile file) {
        return selectedForPaste != null && selectedForPaste.contains(file.getAbsolutePath());
    }

    public boolean isCut() {
        return cut;
    }

    public void setIsCut(boolean cut) {
        this.cut = cut;
    }

    public Drive getDriveService(String account) {
        return (Drive) services.get("drive:" + account);
    }

    public void addDriveService(String account, Drive service) {
        services.put("drive:" + account, service);
    }

    public DbxClientV2 getDropboxService(String account) {
        return (DbxClientV2) services.get("dropbox:" + account);
    }

    public void addDropboxService(String account, DbxClientV2 client) {
        services.put("dropbox:" + account, client);
    }

    /** OneDrive's sign-in as the app asks for it. */
    static DefaultClientConfig oneDriveConfig() {
        return DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return new String[]{"onedrive.readwrite", "offline_access"};
            }
        });
    }

    /**
     * The account's client. After a restart there is none yet: the SDK signs in again with the
     * account it keeps, showing no page; null when it can't (signed out).
     */
    public IOneDriveClient getOnedriveService(String account) {
        if (!services.containsKey("onedrive:" + account)) {
            try {
                addOnedriveService(account, new OneDriveClient.Builder().fromConfig(oneDriveConfig()).loginAndBuildClient(null));
            } catch (ClientException e) {
                return null;
            }
        }
        return (IOneDriveClient) services.get("onedrive:" + account);
    }

    public void addOnedriveService(String account, IOneDriveClient client) {
        services.put("onedrive:" + account, client);
    }

    public AmazonCloudDrive getAmazonService(String account) {
        return (AmazonCloudDrive) services.get("amazon:" + account);
    }

    /** A null client (not signed in) forgets the account's client. */
    public void addAmazonService(String account, AmazonCloudDrive client) {
        if (client == null) services.remove("amazon:" + account);
        else services.put("amazon:" + account, client);
    }

    public BoxAPIConnection getBoxService(String account) {
        return (BoxAPIConnection) services.get("boxdrive:" + account);
    }

    /** A null client forgets the account's client. */
    public void addBoxService(String account, BoxAPIConnection client) {
        if (client == null) services.remove("boxdrive:" + account);
        else services.put("boxdrive:" + account, client);
    }
}
