package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's Folder facet: set on items that are folders.
 */
public class Folder {
}
