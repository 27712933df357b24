package com.google.android.gms.common;

/**
 * Stand-in for Play Services' GooglePlayServicesNotAvailableException: Play Services is missing
 * and cannot be repaired; errorCode says why.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
