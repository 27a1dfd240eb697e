package com.bravenex.bravenex.events;

/**
 * True resets the unread push count; false adds one to it.
 */
public class PushNotificationEvent {
    private boolean resetCount;

    public PushNotificationEvent(boolean resetCount) {
        this.resetCount = resetCount;
    }

    public boolean isResetCount() {
        return resetCount;
    }
}
