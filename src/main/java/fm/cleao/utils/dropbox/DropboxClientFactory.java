/*
 * Keeps one process-wide Dropbox client and a flag that marks an account being added. init builds
 * the client only once, so getClient returns null until init has run. setAddingDropboxFinished
 * clears both the flag and the client, so the next init builds a fresh client with a new token.
 */
package fm.cleao.utils.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    /**
     * Shared by every caller in the process; null before init and after setAddingDropboxFinished.
     */
    private static DbxClientV2 sDbxClient;

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }

    public static void init(String accessToken) {
        // While a client exists, a later init is ignored even with a different token;
        // setAddingDropboxFinished must run first to replace it.
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("file-manager")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            sDbxClient = new DbxClientV2(requestConfig, accessToken, getHost());
        }
    }

    /**
     * Dropbox's servers, or the ones the "dropbox.host" system property names (host[:port], serving
     * the api, content and web routes alike).
     */
    public static DbxHost getHost() {
        String host = System.getProperty("dropbox.host");
        return host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
    }

    /**
     * Set when an account is being added and cleared together with the client, so the two reset at
     * the same point.
     */
    private static boolean sIsAddingDropboxStarted;

    public static boolean isAddingDropboxStarted() {
        return sIsAddingDropboxStarted;
    }

    public static void setAddingDropboxFinished() {
        sIsAddingDropboxStarted = false;
        sDbxClient = null;
    }

    public static void setAddingDropboxStarted() {
        sIsAddingDropboxStarted = true;
    }
}
