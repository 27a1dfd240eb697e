/*
 * Bundles a Smack ChatState, such as composing or paused, with the sender string from and a
 * connection flag, all fixed at construction.
 */
package com.bravenex.bravenex.events.xmpp;

import org.jivesoftware.smackx.chatstates.ChatState;

public class XMPPChatStateEvent {

    private ChatState state;
    private String from;
    /**
     * The getter for this flag is isConnected(), the same name as the field.
     */
    private boolean isConnected;

    public XMPPChatStateEvent(ChatState state, String from, boolean isConnected) {
        this.state = state;
        this.from = from;
        this.isConnected = isConnected;
    }

    public ChatState getState() {
        return state;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getFrom() {
        return from;
    }
}
