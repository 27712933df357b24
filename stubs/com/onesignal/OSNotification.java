package com.onesignal;

/**
 * Stand-in for OneSignal's OSNotification: a received notification and its payload.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
