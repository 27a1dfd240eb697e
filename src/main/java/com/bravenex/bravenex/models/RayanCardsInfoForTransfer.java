/*
 * Groups eight string values, panFrom, panTo, pin2, cvv2, expDate, the two holder names and
 * amount, and moves them between Android components as a Parcelable. Unlike its neighbours it has
 * no Gson annotations; its values come in through the setters or from a Parcel.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RayanCardsInfoForTransfer implements Parcelable {
    /**
     * Every value, amount included, is kept as text; this class does not validate, trim or parse
     * any field.
     */
    private String panFrom;
    private String panTo;
    private String pin2;
    private String cvv2;
    private String expDate;
    private String fromCardHolderName;
    private String toCardHolderName;
    private String amount;

    public String getPanFrom() {
        return panFrom;
    }

    public void setPanFrom(String panFrom) {
        this.panFrom = panFrom;
    }

    public String getPanTo() {
        return panTo;
    }

    public void setPanTo(String panTo) {
        this.panTo = panTo;
    }

    public String getPin2() {
        return pin2;
    }

    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    public String getCvv2() {
        return cvv2;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getFromCardHolderName() {
        return fromCardHolderName;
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

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Empty constructor; every field stays null until it is set.
     */
    public RayanCardsInfoForTransfer() {
    }

    /**
     * Reads the eight strings in the order writeToParcel writes them. All of them share one type,
     * so a reordering on one side would not fail; it would instead put, say, the panTo value into
     * pin2.
     */
    protected RayanCardsInfoForTransfer(Parcel in) {
        panFrom = in.readString();
        panTo = in.readString();
        pin2 = in.readString();
        cvv2 = in.readString();
        expDate = in.readString();
        fromCardHolderName = in.readString();
        toCardHolderName = in.readString();
        amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight strings. A null field is written as a null string and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(panFrom);
        dest.writeString(panTo);
        dest.writeString(pin2);
        dest.writeString(cvv2);
        dest.writeString(expDate);
        dest.writeString(fromCardHolderName);
        dest.writeString(toCardHolderName);
        dest.writeString(amount);
    }

    /**
     * Lets Android rebuild instances from a Parcel and allocate typed arrays.
     */
    public static final Parcelable.Creator<RayanCardsInfoForTransfer> CREATOR = new Parcelable.Creator<RayanCardsInfoForTransfer>() {
        @Override
        public RayanCardsInfoForTransfer createFromParcel(Parcel in) {
            return new RayanCardsInfoForTransfer(in);
        }

        @Override
        public RayanCardsInfoForTransfer[] newArray(int size) {
            return new RayanCardsInfoForTransfer[size];
        }
    };
}
