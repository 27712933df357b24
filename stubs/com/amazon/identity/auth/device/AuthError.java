package com.amazon.identity.auth.device;

/**
 * Stand-in for Login with Amazon's AuthError: signing in or a token request failed.
 */
public class AuthError extends Exception {

    public AuthError(String message, Throwable cause) {
        super(message, cause);
    }
}
