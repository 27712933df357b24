package com.onedrive.sdk.core;

/**
 * Stand-in for the OneDrive SDK's ClientException: a request that failed, such as a refused token
 * or a missing item.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
