package com.bravenex.bravenex.events.xmpp;

/**
 * username has displayed our messages; messageId is the id of the message the marker names.
 */
public class XMPPMessageDisplayedEvent {

    private String messageId;
    private String username;

    public XMPPMessageDisplayedEvent(String messageId, String username) {
        this.messageId = messageId;
        this.username = username;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUsername() {
        return username;
    }
}
