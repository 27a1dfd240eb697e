/*
 * Gson target for four JSON keys, id, image, musicFile and haveCover; it holds the values as given
 * and does no work on them.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadFromUrl {
    /**
     * This is an Integer, so an absent or null id stays null rather than becoming 0.
     */
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("musicFile")
    private String musicFile;
    /**
     * This is a primitive boolean: an absent key leaves it false, and it can never hold null.
     */
    @Expose
    @SerializedName("haveCover")
    private boolean haveCover;
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public boolean isHaveCover() {
        return haveCover;
    }

    public void setHaveCover(boolean haveCover) {
        this.haveCover = haveCover;
    }
}
