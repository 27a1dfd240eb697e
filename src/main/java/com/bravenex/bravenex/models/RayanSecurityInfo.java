/*
 * Holds the two strings Gson reads from the publicPemKey and token JSON keys. Unlike the models
 * nearby, it has only getters and setters and does not implement Parcelable.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RayanSecurityInfo {
    @Expose
    @SerializedName("publicPemKey")
    private String publicPemKey;
    @Expose
    @SerializedName("token")
    private String token;

    public String getPublicPemKey() {
        return publicPemKey;
    }

    public void setPublicPemKey(String publicPemKey) {
        this.publicPemKey = publicPemKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
