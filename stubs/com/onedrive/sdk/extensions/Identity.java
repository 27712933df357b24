package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's Identity: a user's id and name.
 */
public class Identity {

    public String id;

    public String displayName;
}
