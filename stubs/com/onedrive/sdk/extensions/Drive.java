package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's Drive: its id and owner.
 */
public class Drive {

    public String id;

    public IdentitySet owner;
}
