/*
 * Carries two card-holder name strings, read by Gson from the fromCardHolderName and
 * toCardHolderName JSON keys, and lets them pass between Android components as a Parcelable.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RayanCardHolderNameForTransfer implements Parcelable {
    @Expose
    @SerializedName("fromCardHolderName")
    private String fromCardHolderName;
    @Expose
    @SerializedName("toCardHolderName")
    private String toCardHolderName;
    public String getFromCardHolderName() {
        return fromCardHolderName;
    }

    /**
     * No-argument constructor, so an instance can be built empty and filled through the setters.
     */
    public RayanCardHolderNameForTransfer() {
    }

    public void setFromCardHolderName(String fromCardHolderName) {
        this.fromCardHolderName = fromCardHolderName;
    }

    public String getToCardHolderName() {
        return toCardHolderName;
    }

    public void setToCardHolderName(String toCardHolderName) {
        this.toCardHolderName = toCardHolderName;
    }
    /**
     * Reads the from name and then the to name, the same order writeToParcel uses. Swapping the
     * order on either side would silently swap the two names. Nulls survive the round trip because
     * Parcel strings can carry null.
     */
    protected RayanCardHolderNameForTransfer(Parcel in) {
        fromCardHolderName = in.readString();
        toCardHolderName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromCardHolderName);
        dest.writeString(toCardHolderName);
    }
    /**
     * Rebuilds instances through the Parcel constructor; newArray gives typed arrays.
     */
    public static final Parcelable.Creator<RayanCardHolderNameForTransfer> CREATOR = new Parcelable.Creator<RayanCardHolderNameForTransfer>() {
        @Override
        public RayanCardHolderNameForTransfer createFromParcel(Parcel in) {
            return new RayanCardHolderNameForTransfer(in);
        }

        @Override
        public RayanCardHolderNameForTransfer[] newArray(int size) {
            return new RayanCardHolderNameForTransfer[size];
        }
    };
}
