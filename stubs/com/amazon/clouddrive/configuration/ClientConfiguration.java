package com.amazon.clouddrive.configuration;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ClientConfiguration: the user agent requests name.
 */
public class ClientConfiguration {

    public ClientConfiguration(String userAgent) {
    }
}
