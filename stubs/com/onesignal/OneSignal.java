package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK: the app registers its handler for opened notifications at
 * start. No notification arrives here unless a test hands one to a handler.
 */
public class OneSignal {

    private static NotificationOpenedHandler openedHandler;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * The handler registered at start, or null before.
     */
    public static NotificationOpenedHandler getNotificationOpenedHandler() {
        return openedHandler;
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            // Only keeps the handler; OneSignal's init also registers the device for push.
            openedHandler = handler;
        }
    }
}
