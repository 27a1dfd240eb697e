/*
 * Carries one notification row from the server's JSON into the app and across Parcel boundaries.
 * Gson fills the fields by their serialized names and the getters expose them. Only accepted can
 * be changed afterwards, through setAccepted. writeToParcel and the Parcel constructor share one
 * field order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the notification list. eventType follows types/NotificationsType; postId is -1 when no
 * post is linked, and url is an admin link.
 */
public class NotificationDatum implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("eventType")
    private Integer eventType;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    @Expose
    @SerializedName("detailedText")
    private String detailedText;
    @Expose
    @SerializedName("createdTime")
    private String createdTime;
    @Expose
    @SerializedName("postImage")
    private String postImage;
    @Expose
    @SerializedName("postId")
    private Integer postId;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("accepted")
    private Boolean accepted;

    public NotificationDatum() {
    }

    /**
     * Rebuilds the row in exactly the order writeToParcel uses. The Integer and Boolean fields go
     * through readValue, which keeps a null as null instead of turning it into 0 or false. The
     * strings use readString, which also returns null where a null string was written.
     */
    protected NotificationDatum(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        eventType = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        avatar = in.readString();
        detailedText = in.readString();
        createdTime = in.readString();
        postImage = in.readString();
        postId = (Integer) in.readValue(Integer.class.getClassLoader());
        url = in.readString();
        accepted = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public Integer getId() {
        return id;
    }

    public Integer getEventType() {
        return eventType;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDetailedText() {
        return detailedText;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getPostImage() {
        return postImage;
    }

    public Integer getPostId() {
        return postId;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    /**
     * This is the only mutator. It changes the row in place, and a later writeToParcel carries the
     * new value.
     */
    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ten fields in the order the Parcel constructor reads them. A field added here
     * must be read at the same position there, or every later field shifts into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each boxed value with its type, which lets a null id or postId survive
        // the trip.
        dest.writeValue(id);
        dest.writeValue(eventType);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeString(detailedText);
        dest.writeString(createdTime);
        dest.writeString(postImage);
        dest.writeValue(postId);
        dest.writeString(url);
        dest.writeValue(accepted);
    }

    public static final Creator<NotificationDatum> CREATOR = new Creator<NotificationDatum>() {
        @Override
        public NotificationDatum createFromParcel(Parcel in) {
            return new NotificationDatum(in);
        }

        @Override
        public NotificationDatum[] newArray(int size) {
            return new NotificationDatum[size];
        }
    };
}
