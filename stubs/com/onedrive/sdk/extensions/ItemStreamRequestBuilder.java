/*
 * Reads and writes local files instead of downloading from or uploading to the OneDrive service.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

import cloud.LocalCloud;

/**
 * Stand-in for the OneDrive SDK's content request builder and request: downloads an item's bytes
 * or its thumbnail, or uploads a file's bytes (an existing name is replaced unless the
 * "@name.conflictBehavior" option says "fail").
 */
public class ItemStreamRequestBuilder {

    private final ItemRequestBuilder item;
    private final int thumbnailBox;
    private List<Option> options = Collections.emptyList();

    ItemStreamRequestBuilder(ItemRequestBuilder item, int thumbnailBox) {
        this.item = item;
        this.thumbnailBox = thumbnailBox;
    }

    public ItemStreamRequestBuilder buildRequest() {
        return this;
    }

    public ItemStreamRequestBuilder buildRequest(List<Option> options) {
        this.options = options;
        return this;
    }

    public InputStream get() {
        File file = item.file();
        try {
            if (thumbnailBox == 0) {
                return new FileInputStream(file);
            }
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
        byte[] thumbnail = LocalCloud.thumbnail(file, thumbnailBox);
        if (thumbnail == null) {
            throw new ClientException("404 Not Found: no thumbnail for " + file.getName(), null);
        }
        return new ByteArrayInputStream(thumbnail);
    }

    public Item put(byte[] content) {
        File file = item.file();
        for (Option option : options) {
            if ("@name.conflictBehavior".equals(option.getName()) && "fail".equals(option.getValue())
                    && file.exists()) {
                throw new ClientException("409 Conflict: " + file.getName() + " already exists", null);
            }
        }
        try {
            FileUtils.writeByteArrayToFile(file, content);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
        return item.client.item(file, false);
    }
}
