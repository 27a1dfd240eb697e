/*
 * Represents a user as Gson reads it from the lists and tags, with a Parcel form for passing
 * between screens. Most fields are read-only. followStatus and blockedByCurrentUser have setters,
 * so a row can be updated in place. The two-argument constructor builds a bare user with only id
 * and verification set. writeToParcel and the Parcel constructor share one field order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the user lists, and the user inside a UserTag. followStatus is "self", "true",
 * "false" or "requested"; contactName is set only in the contacts list.
 */
public class User implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar")
    private String avatar;
    @Expose
    @SerializedName("isVerified")
    private Boolean isVerified;
    @Expose
    @SerializedName("followStatus")
    private String followStatus;
    @Expose
    @SerializedName("blockedByCurrentUser")
    private Boolean blockedByCurrentUser;
    @Expose
    @SerializedName("contactName")
    private String contactName;

    public User() {
    }

    /**
     * A user known by its id alone, as a tag is uploaded.
     */
    public User(Integer id, boolean isVerified) {
        // The primitive isVerified is boxed here, so it is never null on such a user, unlike a
        // user parsed without that field. username and the other fields stay null.
        this.id = id;
        this.isVerified = isVerified;
    }

    /**
     * Reads the seven fields in write order. The Boolean and Integer fields use readValue so that
     * their nulls survive.
     */
    protected User(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        avatar = in.readString();
        isVerified = (Boolean) in.readValue(Boolean.class.getClassLoader());
        followStatus = in.readString();
        blockedByCurrentUser = (Boolean) in.readValue(Boolean.class.getClassLoader());
        contactName = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public Boolean getIsVerified() {
        return isVerified;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }

    public Boolean getBlockedByCurrentUser() {
        return blockedByCurrentUser;
    }

    public void setBlockedByCurrentUser(Boolean blockedByCurrentUser) {
        this.blockedByCurrentUser = blockedByCurrentUser;
    }

    public String getContactName() {
        return contactName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing the order or adding a field here needs the same change in the Parcel
        // constructor. Otherwise the strings and values after it are read into the wrong fields.
        dest.writeValue(id);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeValue(isVerified);
        dest.writeString(followStatus);
        dest.writeValue(blockedByCurrentUser);
        dest.writeString(contactName);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
