/*
 * Pairs a peer's username with its unread count and last message for one chat list row. The
 * username is fixed, but the other two fields have setters, so a row can be updated in place.
 */
package com.bravenex.bravenex.models;

import com.bravenex.bravenex.chat.MessageModel;

/**
 * A row of the chat list: the peer, its unread count and its last message.
 */
public class ChatListModel {
    private String username;
    private int unreadMessagesCount;
    private MessageModel lastMessage;

    public ChatListModel(String username, int unreadMessagesCount, MessageModel lastMessage) {
        this.username = username;
        this.unreadMessagesCount = unreadMessagesCount;
        this.lastMessage = lastMessage;
    }

    public String getUsername() {
        return username;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /**
     * The count is stored as given, with no bound checked, so setting it back to zero is up to the
     * caller.
     */
    public void setUnreadMessagesCount(int unreadMessagesCount) {
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public MessageModel getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageModel lastMessage) {
        this.lastMessage = lastMessage;
    }
}
