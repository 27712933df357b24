package com.facebook;

/**
 * Stand-in for the Facebook SDK's CallbackManager, which the login callback is registered with.
 * The login stand-in answers at once, so no activity result needs handing on to it.
 */
public interface CallbackManager {

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
