package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

/**
 * Stand-in for the OneDrive SDK's client interface: the drive and the authenticator behind it.
 */
public interface IOneDriveClient {

    DriveRequestBuilder getDrive();

    MSAAuthenticator getAuthenticator();
}
