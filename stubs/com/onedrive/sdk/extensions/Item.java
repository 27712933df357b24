package com.onedrive.sdk.extensions;

import java.util.Calendar;

/**
 * Stand-in for the OneDrive SDK's Item: a file or folder of the drive.
 */
public class Item {

    public String id;

    public String name;

    public Long size;

    public Calendar lastModifiedDateTime;

    public File file;

    public Folder folder;

    /** The folder holding the item; null for the drive's root. */
    public ItemReference parentReference;

    public ItemCollectionPage children;
}
