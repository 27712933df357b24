package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * Stand-in for the OneDrive SDK's drive request builder and request: the drive's items, and the
 * drive itself, owned by the signed-in account.
 */
public class DriveRequestBuilder {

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

    public void get(ICallback<Drive> callback) {
        Drive drive = new Drive();
        try {
            drive.id = client.root().getName();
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
