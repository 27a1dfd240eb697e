/*
 * String keys for push notification kinds: admin and general notifications, direct messages, and
 * requests to show a profile or a post.
 */
package com.bravenex.bravenex.types;

public class PushNotificationTypes {
    public static final String ADMIN_NOTIFICATIONS="adminNotifications";
    public static final String NOTIFICATIONS="notifications";
    public static final String CHAT_NOTIFICATION="directMessageNotification";
    public static final String SHOW_PROFILE="showProfile";
    public static final String SHOW_POST="showPost";
}
