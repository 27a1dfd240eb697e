/*
 * Carries one int count of unread messages, set at construction and stored as given without a
 * range check.
 */
package com.bravenex.bravenex.events.xmpp;

public class XMPPUnreadMessagesCountChangedEvent {

    private int unreadMessagesCount;

    public XMPPUnreadMessagesCountChangedEvent(int unreadMessagesCount) {
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }
}
