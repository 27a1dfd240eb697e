package com.bravenex.bravenex.events.xmpp;

/**
 * A message with this id was stored in the chat with username.
 */
public class XMPPMessageReceivedEvent {

    private String messageId;
    private String username;

    public XMPPMessageReceivedEvent(String messageId, String username) {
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
