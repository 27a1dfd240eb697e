/*
 * Maps one entry of a comments list from JSON and can travel in a Parcel. Unlike the preview
 * comment type, it is not stored in Realm and adds userId and avatar. Once built its fields are
 * read-only, because it has getters but no setters.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the comments list, with its author's id and avatar.
 */
public class CommentsDatum implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("postId")
    private Integer postId;
    @Expose
    @SerializedName("userId")
    private Integer userId;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar")
    private String avatar;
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
     * Gson uses this constructor when it parses a reply.
     */
    public CommentsDatum() {
    }

    /**
     * The read order must match writeToParcel exactly: id, postId, userId, username, avatar,
     * comment, createdAt, currentUserIsOwner. Adding a field means changing both methods in step.
     */
    protected CommentsDatum(Parcel in) {
        // Boxed values go through readValue, so null ids or flags survive the round trip.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        postId = (Integer) in.readValue(Integer.class.getClassLoader());
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        avatar = in.readString();
        comment = in.readString();
        createdAt = in.readString();
        currentUserIsOwner = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public Integer getId() {
        return id;
    }

    public Integer getPostId() {
        return postId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * This is a Boolean rather than a boolean, so a missing flag is null and callers must not
     * unbox it directly.
     */
    public Boolean getCurrentUserIsOwner() {
        return currentUserIsOwner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(postId);
        dest.writeValue(userId);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeString(comment);
        dest.writeString(createdAt);
        dest.writeValue(currentUserIsOwner);
    }

    /**
     * Parcelable uses this static CREATOR to rebuild single instances and arrays.
     */
    public static final Creator<CommentsDatum> CREATOR = new Creator<CommentsDatum>() {
        @Override
        public CommentsDatum createFromParcel(Parcel in) {
            return new CommentsDatum(in);
        }

        @Override
        public CommentsDatum[] newArray(int size) {
            return new CommentsDatum[size];
        }
    };
}
