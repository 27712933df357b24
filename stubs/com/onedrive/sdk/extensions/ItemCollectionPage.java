package com.onedrive.sdk.extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OneDrive SDK's page of a folder's children: here the whole folder is one page.
 */
public class ItemCollectionPage {

    private final List<Item> page = new ArrayList<>();

    public List<Item> getCurrentPage() {
        return page;
    }
}
