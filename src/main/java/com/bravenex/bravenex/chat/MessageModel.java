/*
 * Stores one chat message as a Realm record: extending RealmObject makes each private field a
 * persisted column, read and written through these accessors.
 */
package com.bravenex.bravenex.chat;

import io.realm.RealmObject;

import java.util.Date;

public class MessageModel extends RealmObject {
    private Date date;
    private String userName;
    private String messageId;
    private String message;
    /**
     * A primitive int, so a record whose type is never set reads 0, while the object fields
     * default to null.
     */
    private int type;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
