package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's File facet: set on items that are files.
 */
public class File {
}
