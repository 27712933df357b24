package com.google.android.gms.common;

/**
 * Stand-in for Play Services' GooglePlayServicesRepairableException: Play Services is missing or
 * out of date in a way the user can repair; the status code says which.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
