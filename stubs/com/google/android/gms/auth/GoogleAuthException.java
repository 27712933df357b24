/*
 * Stand-in for Play Services' GoogleAuthException (play-services-auth is not served): a sign-in
 * that the account's server refused.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
