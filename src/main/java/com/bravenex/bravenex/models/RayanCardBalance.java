/*
 * Wraps one balance string that Gson fills by its serialized name. The only constructor reads a
 * Parcel, and amount has no setter, so the value stays as it was received.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card balance kept as the server's string; the parcel carries only this one string.
 */
public class RayanCardBalance implements Parcelable {
    @Expose
    @SerializedName("amount")
    private String amount;

    public String getAmount() {
        return amount;
    }

    /**
     * A null amount written by writeString comes back here as null.
     */
    protected RayanCardBalance(Parcel in) {
        amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
    }

    public static final Parcelable.Creator<RayanCardBalance> CREATOR = new Parcelable.Creator<RayanCardBalance>() {
        @Override
        public RayanCardBalance createFromParcel(Parcel in) {
            return new RayanCardBalance(in);
        }

        @Override
        public RayanCardBalance[] newArray(int size) {
            return new RayanCardBalance[size];
        }
    };
}
