package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;

/**
 * Stand-in for the OneDrive SDK's children request builder and request: a folder's child by name,
 * and a new folder made in it.
 */
public class ItemCollectionRequestBuilder {

    private final ItemRequestBuilder parent;

    ItemCollectionRequestBuilder(ItemRequestBuilder parent) {
        this.parent = parent;
    }

    /**
     * This takes a child's name, not an item id as in the SDK.
     */
    public ItemRequestBuilder byId(String name) {
        return new ItemRequestBuilder(parent.client, null, parent, name);
    }

    public ItemCollectionRequestBuilder buildRequest() {
        return this;
    }

    public Item create(Item item) {
        File folder = byId(item.name).file();
        if (item.folder == null || folder.exists() || !folder.mkdir()) {
            throw new ClientException("409 Conflict: cannot create " + item.name, null);
        }
        return parent.client.item(folder, false);
    }
}
