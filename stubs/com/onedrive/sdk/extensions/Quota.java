package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's Quota: the drive's size and the bytes left, in bytes.
 */
public class Quota {

    public Long total;

    public Long remaining;
}
