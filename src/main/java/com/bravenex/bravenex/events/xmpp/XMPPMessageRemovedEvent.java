package com.bravenex.bravenex.events.xmpp;

/**
 * The message with this id was removed from the chat with username.
 */
public class XMPPMessageRemovedEvent {

    private String messageId;
    private String username;

    public XMPPMessageRemovedEvent(String messageId, String username) {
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
