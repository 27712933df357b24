package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.IOException;

import cloud.LocalCloud;

/**
 * Stand-in for the OneDrive SDK's item request builder: an item by its id, or a folder's child by
 * its name (children().byId(name)), which need not exist yet for an upload.
 */
public class ItemRequestBuilder {

    final OneDriveClient client;
    private final String id;
    private final ItemRequestBuilder parent;
    private final String childName;

    ItemRequestBuilder(OneDriveClient client, String id) {
        this(client, id, null, null);
    }

    ItemRequestBuilder(OneDriveClient client, String id, ItemRequestBuilder parent, String childName) {
        this.client = client;
        this.id = id;
        this.parent = parent;
        this.childName = childName;
    }

    File file() {
        if (childName == null) {
            return client.file(id);
        }
        try {
            return LocalCloud.child(parent.file(), childName);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(this);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(this, 0);
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(this);
    }

    /**
     * Only set "0" exists here, and any other id throws at once, whereas the SDK's builder makes
     * no check and fails only when a request is sent.
     */
    public ThumbnailRequestBuilder getThumbnails(String thumbnailSetId) {
        if (!"0".equals(thumbnailSetId)) {
            throw new ClientException("404 Not Found: thumbnail set " + thumbnailSetId, null);
        }
        return new ThumbnailRequestBuilder(this, 0);
    }
}
