/*
 * Pairs a User with a DoublePoint under the JSON keys user and point. An instance can be built
 * from both values at once, or built empty for Gson to fill.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravenex.bravenex.utility.DoublePoint;

public class UserTag {
    @Expose
    @SerializedName("user")
    private User user;
    @Expose
    @SerializedName("point")
    private DoublePoint point;

    /**
     * Stores both references as given, with no copying and no null checks.
     */
    public UserTag(User user, DoublePoint point) {
        this.user = user;
        this.point = point;
    }

    public UserTag() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DoublePoint getPoint() {
        return point;
    }

    public void setPoint(DoublePoint point) {
        this.point = point;
    }
}
