package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

/**
 * Stand-in for the OneDrive SDK's DefaultClientConfig: the client configuration, which here
 * carries only the authenticator.
 */
public class DefaultClientConfig {

    private final MSAAuthenticator authenticator;

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static DefaultClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }
}
