package com.bravenex.bravenex.models;

import com.bravenex.bravenex.chat.MessageModel;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The stored conversation with one user. It has no primary key: it is found by userName, and
 * created without a key.
 */
public class ChatDataBase extends RealmObject {
    private String userName;
    private Date updatedAt;
    private RealmList<MessageModel> messagePool;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public RealmList<MessageModel> getMessagePool() {
        return messagePool;
    }
}
