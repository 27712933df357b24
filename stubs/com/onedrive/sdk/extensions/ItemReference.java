package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's ItemReference: an item's parent, by its id.
 */
public class ItemReference {

    public String id;
}
