/*
 * Describes one item with eleven string fields as Gson reads it from JSON, and carries it between
 * Android components as a Parcelable. The JSON keys start with a capital letter, so each field's
 * @SerializedName is what links it to the payload. The Parcel constructor and writeToParcel share
 * one field order, running from Id to Order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RayanChargeInternetPackage implements Parcelable {
    /**
     * The key is "Id" with a capital I. Changing the annotation to match the lower-case field name
     * would stop Gson from filling this field from that key.
     */
    @Expose
    @SerializedName("Id")
    private String id;
    @Expose
    @SerializedName("OperatorType")
    private String operatorType;
    @Expose
    @SerializedName("SimType")
    private String simType;
    @Expose
    @SerializedName("ChargePeriod")
    private String chargePeriod;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("ChargeType")
    private String chargeType;
    @Expose
    @SerializedName("ChargeExpDate")
    private String chargeExpDate;
    /**
     * Both amounts stay as the strings received. Any arithmetic needs parsing first, and nothing
     * here checks that the values are numeric.
     */
    @Expose
    @SerializedName("AmountOrg")
    private String amountOrg;
    @Expose
    @SerializedName("AmountAff")
    private String amountAff;
    @Expose
    @SerializedName("ChargeTraffic")
    private String chargeTraffic;
    /**
     * Held as text, so comparing two values as strings orders them by character: "10" comes before
     * "9" unless both are parsed as numbers first.
     */
    @Expose
    @SerializedName("Order")
    private String order;

    /**
     * No-argument constructor for building an instance and filling it through setters; Gson can
     * also use it.
     */
    public RayanChargeInternetPackage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(String operatorType) {
        this.operatorType = operatorType;
    }

    public String getSimType() {
        return simType;
    }

    public void setSimType(String simType) {
        this.simType = simType;
    }

    public String getChargePeriod() {
        return chargePeriod;
    }

    public void setChargePeriod(String chargePeriod) {
        this.chargePeriod = chargePeriod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChargeType() {
        return chargeType;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public String getChargeExpDate() {
        return chargeExpDate;
    }

    public void setChargeExpDate(String chargeExpDate) {
        this.chargeExpDate = chargeExpDate;
    }

    public String getAmountOrg() {
        return amountOrg;
    }

    public void setAmountOrg(String amountOrg) {
        this.amountOrg = amountOrg;
    }

    public String getAmountAff() {
        return amountAff;
    }

    public void setAmountAff(String amountAff) {
        this.amountAff = amountAff;
    }

    public String getChargeTraffic() {
        return chargeTraffic;
    }

    public void setChargeTraffic(String chargeTraffic) {
        this.chargeTraffic = chargeTraffic;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
    /**
     * Reads the eleven strings in the order writeToParcel writes them, id first and order last.
     * Every field is a String, so a mismatch in order would not throw; it would move values into
     * the wrong fields.
     */
    protected RayanChargeInternetPackage(Parcel in) {
        id = in.readString();
        operatorType = in.readString();
        simType = in.readString();
        chargePeriod = in.readString();
        name = in.readString();
        chargeType = in.readString();
        chargeExpDate = in.readString();
        amountOrg = in.readString();
        amountAff = in.readString();
        chargeTraffic = in.readString();
        order = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eleven fields in the constructor's read order; a null field travels as a null
     * string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(operatorType);
        dest.writeString(simType);
        dest.writeString(chargePeriod);
        dest.writeString(name);
        dest.writeString(chargeType);
        dest.writeString(chargeExpDate);
        dest.writeString(amountOrg);
        dest.writeString(amountAff);
        dest.writeString(chargeTraffic);
        dest.writeString(order);
    }

    /**
     * Android's hook for recreating instances from a Parcel and for allocating typed arrays.
     */
    public static final Parcelable.Creator<RayanChargeInternetPackage> CREATOR = new Parcelable.Creator<RayanChargeInternetPackage>() {
        @Override
        public RayanChargeInternetPackage createFromParcel(Parcel in) {
            return new RayanChargeInternetPackage(in);
        }

        @Override
        public RayanChargeInternetPackage[] newArray(int size) {
            return new RayanChargeInternetPackage[size];
        }
    };
}
