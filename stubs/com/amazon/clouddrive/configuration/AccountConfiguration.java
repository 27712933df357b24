package com.amazon.clouddrive.configuration;

import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;

/**
 * Stand-in for the Amazon Cloud Drive SDK's AccountConfiguration: how requests are authorized.
 */
public class AccountConfiguration {

    private final AmazonAuthorizationConnectionFactory factory;

    public AccountConfiguration(AmazonAuthorizationConnectionFactory factory) {
        this.factory = factory;
    }

    public AmazonAuthorizationConnectionFactory getAuthorizationConnectionFactory() {
        return factory;
    }
}
