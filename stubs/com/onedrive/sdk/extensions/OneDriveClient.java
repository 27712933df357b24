package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import cloud.LocalCloud;

/**
 * Stand-in for the OneDrive SDK's client. Its drive is the local folder of the signed-in account
 * (cloud.LocalCloud); every request first checks the account's token, and a refused token or a
 * missing item fails with a ClientException.
 */
public class OneDriveClient implements IOneDriveClient {

    private final MSAAuthenticator authenticator;
    private final LocalCloud cloud = LocalCloud.of("onedrive");

    OneDriveClient(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    File root() {
        try {
            return cloud.root(authenticator.getAccountInfo() == null ? null
                    : authenticator.getAccountInfo().getAccessToken());
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    File file(String id) {
        try {
            return LocalCloud.file(root(), id);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    Item item(File file, boolean withChildren) {
        Item item = new Item();
        item.id = LocalCloud.id(root(), file);
        item.name = file.getName();
        if (!file.equals(root())) {
            item.parentReference = new ItemReference();
            item.parentReference.id = LocalCloud.id(root(), file.getParentFile());
        }
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        if (file.isDirectory()) {
            item.folder = new Folder();
            // A folder's size is 0 here, unlike OneDrive, which gives the total size of its
            // contents.
            item.size = 0L;
            if (withChildren) {
                item.children = new ItemCollectionPage();
                File[] children = file.listFiles();
                for (File child : children != null ? children : new File[0]) {
                    // All children come in one page here, where OneDrive may split a folder's
                    // children over several pages.
                    item.children.getCurrentPage().add(item(child, false));
                }
            }
        } else {
            item.file = new com.onedrive.sdk.extensions.File();
            item.size = file.length();
        }
        return item;
    }

    public static class Builder {

        private DefaultClientConfig config;

        public Builder fromConfig(DefaultClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Signs in silently with the kept account, else on a page shown on the activity (a plain
         * stand-in: no page is shown), and returns the client; with neither it fails.
         */
        public IOneDriveClient loginAndBuildClient(Activity activity) {
            if (config.getAuthenticator().loginSilent() == null) {
                if (activity == null) {
                    throw new ClientException("Not signed in, and no activity to sign in on", null);
                }
                config.getAuthenticator().login(null);
            }
            return new OneDriveClient(config.getAuthenticator());
        }

        /** Signs in (a plain stand-in: no page is shown) and hands the client to the callback. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            try {
                config.getAuthenticator().login(null);
            } catch (ClientException e) {
                callback.failure(e);
                return;
            }
            callback.success(new OneDriveClient(config.getAuthenticator()));
        }
    }
}
