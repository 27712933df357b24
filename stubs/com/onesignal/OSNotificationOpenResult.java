package com.onesignal;

/**
 * Stand-in for OneSignal's OSNotificationOpenResult: the notification the user opened.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
