/*
 * Holds one user's profile as Gson decodes it from the JSON keys given in @SerializedName, and
 * lets it travel between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor share one fixed field order. Strings go across as they are, id and the notification
 * list each get a presence byte first, and each Boolean becomes a byte in which 2 stands for null.
 * initWithBlankData turns an instance into a placeholder, and CREATOR is how Android rebuilds an
 * instance from a Parcel.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProfileData implements Parcelable {
    /**
     * Counts are kept as the strings the JSON supplies; nothing in this class parses them or adds
     * to them.
     */
    @Expose
    @SerializedName("followersCount")
    private String followersCount;
    @Expose
    @SerializedName("followingsCount")
    private String followingsCount;
    @Expose
    @SerializedName("postsCount")
    private String postsCount;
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
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("bio")
    private String bio;
    @Expose
    @SerializedName("followStatus")
    private String followStatus;
    @Expose
    @SerializedName("isBlocked")
    private Boolean isBlocked;
    @Expose
    @SerializedName("isBlockedByCurrentUser")
    private Boolean isBlockedByCurrentUser;
    @Expose
    @SerializedName("isPrivate")
    private Boolean isPrivate;
    @Expose
    @SerializedName("isVerified")
    private Boolean isVerified;
    @Expose
    @SerializedName("notificationsForPush")
    private String notificationsForPush;
    /**
     * Starts as null, and the Parcel format keeps null apart from an empty list, so callers must
     * check for null before iterating what the getter returns.
     */
    @Expose
    @SerializedName("canReceiveNotificationsFor")
    private List<String> canReceiveNotificationsFor = null;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("gender")
    private Boolean gender;
    @Expose
    @SerializedName("mobile")
    private String mobile;
    private boolean canLoadPostsBasedOnPrivacyState;


    /**
     * Gives Gson a no-argument constructor to use, and lets callers build an empty instance and
     * then fill it through setters or initWithBlankData.
     */
    public ProfileData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. If a field is added or moved in
     * one method but not the other, every later read lands on the wrong bytes.
     */
    protected ProfileData(Parcel in) {
        followersCount = in.readString();
        followingsCount = in.readString();
        postsCount = in.readString();
        // Presence byte: 0 means id was null and no int follows; otherwise the int comes next, so
        // id 42 arrives as byte 1 and then 42.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        username = in.readString();
        avatar = in.readString();
        email = in.readString();
        mobile = in.readString();
        byte tmpGender = in.readByte();
        // Every Boolean here uses this three-valued byte: 2 restores null, 0 gives false and any
        // other value gives true, so a byte of 1 yields true.
        gender = tmpGender == 2 ? null : tmpGender != 0;
        name = in.readString();
        bio = in.readString();
        followStatus = in.readString();
        byte tmpIsBlocked = in.readByte();
        isBlocked = tmpIsBlocked == 2 ? null : tmpIsBlocked != 0;
        byte tmpIsBlockedByCurrentUser = in.readByte();
        isBlockedByCurrentUser = tmpIsBlockedByCurrentUser == 2 ? null : tmpIsBlockedByCurrentUser != 0;
        byte tmpIsPrivate = in.readByte();
        isPrivate = tmpIsPrivate == 2 ? null : tmpIsPrivate != 0;
        byte tmpIsVerified = in.readByte();
        isVerified = tmpIsVerified == 2 ? null : tmpIsVerified != 0;
        notificationsForPush = in.readString();
        // Byte 1 means a list was written, and readList fills a new list using the String class
        // loader. Any other byte leaves the field null, so a null list does not come back as an
        // empty one.
        if (in.readByte() == 1) {
            canReceiveNotificationsFor = new ArrayList<>();
            in.readList(canReceiveNotificationsFor, String.class.getClassLoader());
        } else {
            canReceiveNotificationsFor = null;
        }
        // This is a primitive boolean, so it uses a single 0/1 byte with no null case; it is the
        // last value in the Parcel.
        canLoadPostsBasedOnPrivacyState = in.readByte() != 0;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }

    public String getFollowingsCount() {
        return followingsCount;
    }

    public void setFollowingsCount(String followingsCount) {
        this.followingsCount = followingsCount;
    }

    public String getPostsCount() {
        return postsCount;
    }

    /**
     * Resets the profile in place to placeholder values and returns this for chaining. Text fields
     * become empty, id becomes -1 and the four Boolean flags become false. email, mobile, gender,
     * the two notification fields and canLoadPostsBasedOnPrivacyState keep whatever they held.
     */
    public ProfileData initWithBlankData() {
        followersCount = "";
        followingsCount = "";
        postsCount = "";
        followStatus = "";
        isVerified = false;
        username = "";
        id = -1;
        isPrivate = false;
        isBlocked = false;
        isBlockedByCurrentUser = false;
        bio = "";
        name = "";
        avatar = "";
        return this;
    }

    public void setPostsCount(String postsCount) {
        this.postsCount = postsCount;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns this, as setUsername does, so the two can be chained, e.g. new
     * ProfileData().setId(7).setUsername(name); the other setters return nothing.
     */
    public ProfileData setId(Integer id) {
        this.id = id;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ProfileData setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(Boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public Boolean getIsBlockedByCurrentUser() {
        return isBlockedByCurrentUser;
    }

    public void setIsBlockedByCurrentUser(Boolean isBlockedByCurrentUser) {
        this.isBlockedByCurrentUser = isBlockedByCurrentUser;
    }

    public Boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public Boolean getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Boolean isVerified) {
        this.isVerified = isVerified;
    }

    public String getNotificationsForPush() {
        return notificationsForPush;
    }

    public void setNotificationsForPush(String notificationsForPush) {
        this.notificationsForPush = notificationsForPush;
    }

    public List<String> getCanReceiveNotificationsFor() {
        return canReceiveNotificationsFor;
    }

    public void setCanReceiveNotificationsFor(List<String> canReceiveNotificationsFor) {
        this.canReceiveNotificationsFor = canReceiveNotificationsFor;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getGender() {
        return gender;
    }

    public void setGender(Boolean gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isCanLoadPostsBasedOnPrivacyState() {
        return canLoadPostsBasedOnPrivacyState;
    }

    public void setCanLoadPostsBasedOnPrivacyState(boolean canLoadPostsBasedOnPrivacyState) {
        this.canLoadPostsBasedOnPrivacyState = canLoadPostsBasedOnPrivacyState;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in a fixed order that the Parcel constructor reads back; the flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(followersCount);
        dest.writeString(followingsCount);
        dest.writeString(postsCount);
        // Unboxing a null id into writeInt would throw NullPointerException, so a presence byte is
        // written first.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeString(email);
        dest.writeString(mobile);
        // Null is encoded as 2 so that it stays distinct from false (0) and true (1); the four
        // flags below use the same scheme.
        if (gender == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (gender ? 1 : 0));
        }
        dest.writeString(name);
        dest.writeString(bio);
        dest.writeString(followStatus);
        if (isBlocked == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isBlocked ? 1 : 0));
        }
        if (isBlockedByCurrentUser == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isBlockedByCurrentUser ? 1 : 0));
        }
        if (isPrivate == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isPrivate ? 1 : 0));
        }
        if (isVerified == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isVerified ? 1 : 0));
        }
        dest.writeString(notificationsForPush);
        // A null list gives byte 0 with nothing after it. A non-null list, even an empty one,
        // gives byte 1 followed by writeList.
        if (canReceiveNotificationsFor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(canReceiveNotificationsFor);
        }

        // Must stay last to match the constructor's final read.
        dest.writeByte((byte) (this.canLoadPostsBasedOnPrivacyState ? 1 : 0));
    }

    /**
     * Android calls createFromParcel to rebuild a ProfileData from a Parcel and newArray to
     * allocate typed arrays of it.
     */
    public static final Creator<ProfileData> CREATOR = new Creator<ProfileData>() {
        @Override
        public ProfileData createFromParcel(Parcel in) {
            return new ProfileData(in);
        }

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }
    };
}
