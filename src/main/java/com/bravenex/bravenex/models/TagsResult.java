/*
 * Holds a hashtag name and its count as Gson reads them, with a Parcel form for passing between
 * components. Both fields are read-only. writeToParcel writes name then count, the same order the
 * Parcel constructor reads them.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A hashtag found by search, with the number of its posts.
 */
public class TagsResult implements Parcelable {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("count")
    private Integer count;

    public TagsResult() {
    }

    protected TagsResult(Parcel in) {
        name = in.readString();
        // count uses readValue, so a missing count stays null. A caller unboxing getCount() to int
        // must handle that null.
        count = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public Integer getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(count);
    }

    public static final Creator<TagsResult> CREATOR = new Creator<TagsResult>() {
        @Override
        public TagsResult createFromParcel(Parcel in) {
            return new TagsResult(in);
        }

        @Override
        public TagsResult[] newArray(int size) {
            return new TagsResult[size];
        }
    };
}
