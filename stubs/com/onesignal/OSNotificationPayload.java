package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal's OSNotificationPayload: the sender's extra data and the URL to open.
 */
public class OSNotificationPayload {
    public JSONObject additionalData;
    public String launchURL;
}
