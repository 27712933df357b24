package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the OneDrive SDK's drive request builder and request: the drive's items, and the
 * drive itself, owned by the signed-in account, whose quota is QUOTA less the size of its folder.
 */
public class DriveRequestBuilder {

    /** Each drive's quota (a free account's 5 GB). */
    public static final long QUOTA = 5L * 1024 * 1024 * 1024;

    private final OneDriveClient client;

    DriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(client, id);
    }

    public DriveRequestBuilder buildRequest() {
        return this;
    }

    /**
     * Calls back at once on this thread; the SDK runs the request in the background.
     */
    public void get(ICallback<Drive> callback) {
        Drive drive = new Drive();
        drive.quota = new Quota();
        drive.quota.total = QUOTA;
        try {
            drive.id = client.root().getName();
            drive.quota.remaining = QUOTA - FileUtils.sizeOfDirectory(client.root());
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        drive.owner = new IdentitySet();
        drive.owner.user = new Identity();
        drive.owner.user.id = drive.id;
        drive.owner.user.displayName = drive.id;
        callback.success(drive);
    }
}
