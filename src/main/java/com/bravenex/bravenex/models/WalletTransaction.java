/*
 * Holds one wallet transaction as Gson reads it, with every field read-only, and a Parcel form to
 * pass it between components. The only declared constructor reads a Parcel, so code outside the
 * package and its subclasses gets instances from Gson or CREATOR. The reader and writer must stay
 * in the same order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One wallet transaction. The parcel writes a presence byte before the id, then the strings in
 * declaration order.
 */
public class WalletTransaction implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("transactionNumber")
    private String transactionNumber;
    @Expose
    @SerializedName("factorNumber")
    private String factorNumber;
    @Expose
    @SerializedName("amount")
    private String amount;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("createdAt")
    private String createdAt;

    public Integer getId() {
        return id;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getFactorNumber() {
        return factorNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    protected WalletTransaction(Parcel in) {
        // Reads the flag byte first; a 0 means no int follows, so id becomes null. For example, id
        // 12 is stored as byte 1 then int 12, while a null id is the single byte 0.
        id = in.readByte() == 0 ? null : in.readInt();
        transactionNumber = in.readString();
        factorNumber = in.readString();
        amount = in.readString();
        description = in.readString();
        createdAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The null check must come before writeInt, since auto-unboxing a null Integer would throw
        // NullPointerException.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(transactionNumber);
        dest.writeString(factorNumber);
        dest.writeString(amount);
        dest.writeString(description);
        dest.writeString(createdAt);
    }

    public static final Parcelable.Creator<WalletTransaction> CREATOR = new Parcelable.Creator<WalletTransaction>() {
        @Override
        public WalletTransaction createFromParcel(Parcel in) {
            return new WalletTransaction(in);
        }

        @Override
        public WalletTransaction[] newArray(int size) {
            return new WalletTransaction[size];
        }
    };
}
