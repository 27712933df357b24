package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: signing in failed.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
