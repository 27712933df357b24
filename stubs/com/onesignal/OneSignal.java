package com.onesignal;

/**
 * Stand-in for the OneSignal push SDK; only its handler for opened notifications is used. No
 * notification arrives here unless a test hands one to a handler.
 */
public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }
}
