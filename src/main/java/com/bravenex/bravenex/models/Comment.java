/*
 * Maps one comment from JSON through Gson, is persisted as a Realm object, and can be written to
 * and rebuilt from a Parcel. The Parcel constructor and writeToParcel must handle the six fields
 * in the same order: id, postId, username, comment, createdAt, currentUserIsOwner.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravenex.bravenex.utility.TextUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A comment previewed under a post. It is stored with the post in Realm and travels in the post's
 * Parcel.
 */
public class Comment extends RealmObject implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("postId")
    private Integer postId;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("createdAt")
    private String createdAt;
    @Expose
    @SerializedName("currentUserIsOwner")
    private Boolean currentUserIsOwner;

    /**
     * Realm and Gson both need a public no-argument constructor.
     */
    public Comment() {
    }

    protected Comment(Parcel in) {
        // The boxed fields go through readValue, so a null written by writeValue comes back as
        // null instead of failing on unboxing.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        postId = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        comment = in.readString();
        createdAt = in.readString();
        currentUserIsOwner = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The username as a profile link, followed by the comment HTML, as the caption is shown.
     */
    public String getCommentWithClickableUsername() {
        // This is plain concatenation: the link markup comes first, and no separator is added
        // here.
        return TextUtils.makeLinkUsername(username, false) + comment;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPostId(Integer postId) {
        this.postId = postId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrentUserIsOwner(Boolean currentUserIsOwner) {
        this.currentUserIsOwner = currentUserIsOwner;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(postId);
        dest.writeString(username);
        dest.writeString(comment);
        dest.writeString(createdAt);
        dest.writeValue(currentUserIsOwner);
    }

    /**
     * Parcelable requires this static CREATOR field. newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
