package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's IdentitySet: the user behind an item or drive.
 */
public class IdentitySet {

    public Identity user;
}
