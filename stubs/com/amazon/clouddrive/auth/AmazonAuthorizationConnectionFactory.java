package com.amazon.clouddrive.auth;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;

/**
 * Stand-in for the Amazon Cloud Drive SDK's connection factory that signs each request with the
 * token Login with Amazon holds for these scopes.
 */
public class AmazonAuthorizationConnectionFactory {

    private final AmazonAuthorizationManager manager;

    public AmazonAuthorizationConnectionFactory(AmazonAuthorizationManager manager, String[] scopes) {
        this.manager = manager;
    }

    /** The token the requests are sent with, or null when nobody is signed in. */
    public String getToken() {
        return manager.getStoredToken();
    }
}
