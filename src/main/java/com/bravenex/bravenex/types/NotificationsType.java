/*
 * Integer codes 1 to 6 for notification kinds: like, follow, comment, mention, admin and tag.
 */
package com.bravenex.bravenex.types;

public class NotificationsType {
    public final static int LIKE = 1;
    public final static int FOLLOW = 2;
    public final static int COMMENT = 3;
    public final static int MENTION = 4;
    public final static int ADMIN=5;
    public final static int TAG = 6;

}
