/*
 * Holds a suggested user's id, name and picture, filled by Gson from JSON and able to cross a
 * Parcel. All three fields are read-only after creation. The Parcel constructor reads them in the
 * same order writeToParcel writes them.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A suggested user in the strip of the home feed header.
 */
public class SuggestionDatum implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar")
    private String avatar;

    public SuggestionDatum() {
    }

    /**
     * id goes through readValue, the partner of writeValue, so a null id stays null rather than
     * becoming 0.
     */
    protected SuggestionDatum(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        avatar = in.readString();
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag with the Integer, and the reader relies on that tag to tell
        // null from a number.
        dest.writeValue(id);
        dest.writeString(username);
        dest.writeString(avatar);
    }

    public static final Creator<SuggestionDatum> CREATOR = new Creator<SuggestionDatum>() {
        @Override
        public SuggestionDatum createFromParcel(Parcel in) {
            return new SuggestionDatum(in);
        }

        @Override
        public SuggestionDatum[] newArray(int size) {
            return new SuggestionDatum[size];
        }
    };
}
