/*
 * Holds a bill's three strings, filled by Gson by their serialized names or rebuilt from a Parcel.
 * billId and payId can be replaced through setters, while amount is read-only. The only declared
 * constructor reads a Parcel, so outside this package and its subclasses an instance comes from
 * Gson or CREATOR.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A bill's ids and amount as the server's strings; the parcel carries them in declaration order.
 */
public class RayanBillInfo implements Parcelable {
    @Expose
    @SerializedName("billId")
    private String billId;
    @Expose
    @SerializedName("payId")
    private String payId;
    @Expose
    @SerializedName("amount")
    private String amount;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Reads the three strings in the order they were written. readString returns null wherever a
     * null string was written.
     */
    protected RayanBillInfo(Parcel in) {
        billId = in.readString();
        payId = in.readString();
        amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billId);
        dest.writeString(payId);
        dest.writeString(amount);
    }

    public static final Parcelable.Creator<RayanBillInfo> CREATOR = new Parcelable.Creator<RayanBillInfo>() {
        @Override
        public RayanBillInfo createFromParcel(Parcel in) {
            return new RayanBillInfo(in);
        }

        @Override
        public RayanBillInfo[] newArray(int size) {
            return new RayanBillInfo[size];
        }
    };
}
