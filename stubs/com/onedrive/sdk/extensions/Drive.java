package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's Drive: its id, owner and quota.
 */
public class Drive {

    public String id;

    public IdentitySet owner;

    public Quota quota;
}
