/*
 * Works on local files instead of sending requests to the OneDrive service.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import cloud.LocalCloud;

/**
 * Stand-in for the OneDrive SDK's item request: gets an item (with its children when they are
 * expanded), renames it, or deletes it.
 */
public class ItemRequest {

    private final ItemRequestBuilder builder;
    private String expand = "";

    ItemRequest(ItemRequestBuilder builder) {
        this.builder = builder;
    }

    public ItemRequest expand(String value) {
        expand = value;
        return this;
    }

    public Item get() {
        return builder.client.item(builder.file(), expand.startsWith("children") || expand.contains(",children"));
    }

    /**
     * Only a new name is applied; every other field of changes is ignored here.
     */
    public Item update(Item changes) {
        File file = builder.file();
        if (changes.name != null && !changes.name.equals(file.getName())) {
            File renamed;
            try {
                renamed = LocalCloud.child(file.getParentFile(), changes.name);
            } catch (IOException e) {
                throw new ClientException(e.getMessage(), e);
            }
            if (renamed.exists() || !file.renameTo(renamed)) {
                throw new ClientException("409 Conflict: cannot rename to " + changes.name, null);
            }
            file = renamed;
        }
        return builder.client.item(file, false);
    }

    public void delete() {
        try {
            FileUtils.forceDelete(builder.file());
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }
}
