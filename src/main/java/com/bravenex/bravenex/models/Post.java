/*
 * Models a feed post that Gson fills from JSON, Realm can store, and a Parcel can carry between
 * screens. The two id fields are kept in step: setId writes both, getPostId copies id into postId
 * before returning it, and the Parcel constructor sets both from the single id that was written.
 * Comments cross the Parcel as a typed list and are copied into a RealmList on the way back.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * A post of the feed: postType 0 is music, 1 an image, 2 a video. Downloaded posts are kept in
 * Realm, which is queried on postId; postId therefore always equals id. The tags are not stored in
 * Realm; the Parcel carries them as JSON.
 */
public class Post extends RealmObject implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("postId")
    private Integer postId;
    @Expose
    @SerializedName("postType")
    private Integer postType;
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
    @SerializedName("ownerUserId")
    private Integer ownerUserId;
    @Expose
    @SerializedName("ownerUsername")
    private String ownerUsername;
    @Expose
    @SerializedName("caption")
    private String caption;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("musicFile")
    private String musicFile;
    @Expose
    @SerializedName("videoFile")
    private String videoFile;
    @Expose
    @SerializedName("duration")
    private String duration;
    @Expose
    @SerializedName("musicTitle")
    private String musicTitle;
    @Expose
    @SerializedName("musicArtist")
    private String musicArtist;
    @Expose
    @SerializedName("createdTime")
    private String createdTime;
    @Expose
    @SerializedName("likesCount")
    private Integer likesCount;
    @Expose
    @SerializedName("commentsCount")
    private Integer commentsCount;
    @Expose
    @SerializedName("listenCount")
    private Integer listenCount;
    @Expose
    @SerializedName("videoViewsCount")
    private Integer videoViewsCount;
    @Expose
    @SerializedName("isLiked")
    private Boolean isLiked;
    @Expose
    @SerializedName("comments")
    private RealmList<Comment> comments;
    @Ignore
    @Expose
    @SerializedName("userTags")
    private ArrayList<UserTag> userTags;
    @Ignore
    @Expose
    @SerializedName("productTags")
    private ArrayList<ProductTag> productTags;

    public Post() {
    }

    /**
     * Reads values in the order writeToParcel wrote them. The one id written is assigned to both
     * id and postId, so a parcelled post arrives with the two equal even if the sender's postId
     * differed.
     */
    protected Post(Parcel in) {
        id = postId = (Integer) in.readValue(Integer.class.getClassLoader());
        postType = (Integer) in.readValue(Integer.class.getClassLoader());
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        avatar = in.readString();
        ownerUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        ownerUsername = in.readString();
        caption = in.readString();
        image = in.readString();
        musicFile = in.readString();
        videoFile = in.readString();
        duration = in.readString();
        musicTitle = in.readString();
        musicArtist = in.readString();
        createdTime = in.readString();
        likesCount = (Integer) in.readValue(Integer.class.getClassLoader());
        commentsCount = (Integer) in.readValue(Integer.class.getClassLoader());
        listenCount = (Integer) in.readValue(Integer.class.getClassLoader());
        videoViewsCount = (Integer) in.readValue(Integer.class.getClassLoader());
        isLiked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // createTypedArrayList gives null for a null list, so null stays null.
        ArrayList<Comment> parcelComments = in.createTypedArrayList(Comment.CREATOR);
        // A new RealmList is built because the field's type is RealmList and the Parcel yields an
        // ArrayList. A RealmList made with its constructor is unmanaged and just holds the Comment
        // objects in memory.
        if (parcelComments != null) {
            comments = new RealmList<>();
            comments.addAll(parcelComments);
        }
        // An anonymous TypeToken subclass keeps the ArrayList<UserTag> element type, which a plain
        // class literal would lose to erasure, so the elements come back as UserTag. Gson writes a
        // null list as the text null, and parsing that text gives null again, so a missing list
        // stays missing.
        userTags = new Gson().fromJson(in.readString(), new TypeToken<ArrayList<UserTag>>() {
        }.getType());
        productTags = new Gson().fromJson(in.readString(), new TypeToken<ArrayList<ProductTag>>() {
        }.getType());
    }

    /**
     * Leaves the username empty, which tells HomeFragment to fetch the post by its id. Returns
     * this for chaining with setId.
     */
    public Post initWithBlankData() {
        // Only username is set. Counts, flags and media fields stay null on this placeholder, so
        // code reading them must handle null.
        username = "";
        return this;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Sets postId too, so Realm finds the post by either getter. Returns this for chaining.
     */
    public Post setId(Integer id) {
        // The chained assignment writes the same Integer to both fields, so a null id clears both.
        this.id = postId = id;
        return this;
    }

    /**
     * Copies id into postId first, so a post parsed from JSON is stored with the id it is
     * queried by.
     */
    public Integer getPostId() {
        // The assignment runs on every call, so this getter also writes. For example, a post
        // parsed with id 42 and no postId returns 42 and from then on holds postId 42.
        return postId = id;
    }

    public Integer getPostType() {
        return postType;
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

    public Integer getOwnerUserId() {
        return ownerUserId;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMusicFile() {
        return musicFile;
    }

    public void setMusicFile(String musicFile) {
        this.musicFile = musicFile;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public String getDuration() {
        return duration;
    }

    public String getMusicTitle() {
        return musicTitle;
    }

    public void setMusicTitle(String musicTitle) {
        this.musicTitle = musicTitle;
    }

    public String getMusicArtist() {
        return musicArtist;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(Integer likesCount) {
        this.likesCount = likesCount;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }

    public Integer getListenCount() {
        return listenCount;
    }

    public void setListenCount(Integer listenCount) {
        this.listenCount = listenCount;
    }

    public Integer getVideoViewsCount() {
        return videoViewsCount;
    }

    public void setVideoViewsCount(Integer videoViewsCount) {
        this.videoViewsCount = videoViewsCount;
    }

    public Boolean getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(Boolean isLiked) {
        this.isLiked = isLiked;
    }

    public RealmList<Comment> getComments() {
        return comments;
    }

    public void setComments(RealmList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<UserTag> getUserTags() {
        return userTags;
    }

    public void setUserTags(ArrayList<UserTag> userTags) {
        this.userTags = userTags;
    }

    public ArrayList<ProductTag> getProductTags() {
        return productTags;
    }

    public void setProductTags(ArrayList<ProductTag> productTags) {
        this.productTags = productTags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id is written, not postId; the Parcel constructor restores postId from it. Every
        // write here must match the corresponding read in the Parcel constructor, field for field.
        dest.writeValue(id);
        dest.writeValue(postType);
        dest.writeValue(userId);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeValue(ownerUserId);
        dest.writeString(ownerUsername);
        dest.writeString(caption);
        dest.writeString(image);
        dest.writeString(musicFile);
        dest.writeString(videoFile);
        dest.writeString(duration);
        dest.writeString(musicTitle);
        dest.writeString(musicArtist);
        dest.writeString(createdTime);
        dest.writeValue(likesCount);
        dest.writeValue(commentsCount);
        dest.writeValue(listenCount);
        dest.writeValue(videoViewsCount);
        dest.writeValue(isLiked);
        // writeTypedList writes the size and then each Comment through its own writeToParcel. The
        // reader reverses this with Comment.CREATOR.
        dest.writeTypedList(comments);
        // A new Gson is made on each call. Default Gson settings do not honour @Expose, so every
        // non-transient field of each tag is written, not only the exposed ones.
        dest.writeString(new Gson().toJson(userTags));
        dest.writeString(new Gson().toJson(productTags));
    }

    /**
     * Android looks this field up by name to rebuild a Post from a Parcel, so it must stay public
     * static final.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
