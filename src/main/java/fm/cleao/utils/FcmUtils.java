package fm.cleao.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.TimeZone;

public class FcmUtils {

    private static final String FCM_TOPIC_FLAVOR = "fcm_topic_flavor";
    private static final String FCM_TOPIC_VERSION = "fcm_topic_version";
    private static final String FCM_TOPIC_LANGUAGE = "fcm_topic_language";
    private static final String FCM_TOPIC_TIMEZONE = "fcm_topic_timezone";
    private static final String FCM_TOPIC_AUDIENCE = "fcm_topic_audience";

    private static final String AUDIENCE_PURCHASERS = "purchasers";

    /**
     * Any character outside this set is stripped, since topic names only allow these.
     */
    private static final String REGEX_INCORRECT_FORMAT = "[^a-zA-Z0-9-_.~%]";

    @NonNull
    private static String getFormattedLanguage() {
        final String language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
        return language.replaceAll(REGEX_INCORRECT_FORMAT, "");
    }

    @NonNull
    private static String getFormattedTimeZone() {
        // Drops everything from the first ':' on and removes characters
        // that are not allowed in a topic name
        final String timeZoneFormat = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
        // For example "GMT+02:00" becomes "GMT+02".
        return timeZoneFormat.replaceAll(":.*", "").replaceAll(REGEX_INCORRECT_FORMAT, "");
    }

    /**
     * Resubscribe to ALL topics.<br/>
     * Unsubscribes from all topics and then subscribes to all topics again without consideration of the current state of the subscriptions.
     */
    public static void resubscribeToFcmTopics(@NonNull final Context context) {
        // Unsubscribing first uses the saved topic names, so stale language or time zone topics
        // are dropped before the current ones are added.
        unsubscribeFromAllTopics(context);
        subscribeToTopics(context);
    }

    /**
     * Subscribe to the topic, preserve the topic locally.
     *
     * @param context The context to preserve the topic
     * @param key The key to identify the topic locally
     * @param topic The topic to subscribe to
     */
    public static void subscribeToFcmTopic(@NonNull final Context context,
                                           @NonNull final String key,
                                           @NonNull final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        // save it locally
        Prefs.putString(context, key, topic);
    }

    /**
     * Subscribe to ALL topics.<br/>
     * Locally stores the subscribe state for every topic.
     *
     * @param context The context to preserve the topics
     */
    public static void subscribeToTopics(@NonNull final Context context) {
        subscribeToFcmTopic(context, FCM_TOPIC_FLAVOR, "main-prod");
        subscribeToFcmTopic(context, FCM_TOPIC_VERSION, "1.14");
        subscribeToFcmTopic(context, FCM_TOPIC_LANGUAGE, getFormattedLanguage());
        subscribeToFcmTopic(context, FCM_TOPIC_TIMEZONE, getFormattedTimeZone());

        // The audience topic is only joined for purchasers; non-purchasers keep none.
        if (Prefs.isPurchaser(context)) {
            subscribeToFcmTopic(context, FCM_TOPIC_AUDIENCE, AUDIENCE_PURCHASERS);
        }
    }

    /**
     * Unsubscribe from ALL topics.<br/>
     * Clear local storage of suscribed topics
     *
     * @param context the context to check for subscriptions
     */
    public static void unsubscribeFromAllTopics(@NonNull final Context context) {
        unsubscribeFromTopic(context, FCM_TOPIC_FLAVOR);
        unsubscribeFromTopic(context, FCM_TOPIC_VERSION);
        unsubscribeFromTopic(context, FCM_TOPIC_LANGUAGE);
        unsubscribeFromTopic(context, FCM_TOPIC_TIMEZONE);
        unsubscribeFromTopic(context, FCM_TOPIC_AUDIENCE);
    }

    /**
     * Unsubscribe from a topic, remove it from local storage
     *
     * @param context The context to check for subscription
     * @param key The key to identify the topic locally
     */
    public static void unsubscribeFromTopic(@NonNull final Context context, @NonNull final String key) {
        final String topic = Prefs.getString(context, key);

        // Keys with no saved topic are skipped, so calling this for never-subscribed keys does
        // nothing.
        if (topic != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Prefs.remove(context, key);
        }
    }
}
