/*
 * Carries a taggable product through Gson, by the serialized names, and through a Parcel. The
 * seven-argument constructor builds the object the app uploads, and setId can then attach an id in
 * the same expression. The read-only getters serve the values the server filled in. Nothing in the
 * stream labels the fields, so the reader and writer must always change together.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A product that can be tagged on a post. The seven constructor fields are what the app uploads;
 * id, displayText, finalPrice and images come from the server. The parcel writes a presence byte
 * before the id, then the strings in declaration order, then the image list.
 */
public class ProductForTag implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("brand")
    private String brand;
    @Expose
    @SerializedName("model")
    private String model;
    @Expose
    @SerializedName("price")
    private String price;
    @Expose
    @SerializedName("discount")
    private String discount;
    @Expose
    @SerializedName("producingCountry")
    private String producingCountry;
    @Expose
    @SerializedName("websiteLink")
    private String websiteLink;
    @Expose
    @SerializedName("displayText")
    private String displayText;
    @Expose
    @SerializedName("finalPrice")
    private String finalPrice;
    @Expose
    @SerializedName("images")
    private ArrayList<String> images;

    public ProductForTag() {
    }

    /**
     * Leaves id, displayText, finalPrice and images null. getImages on such an object returns
     * null, not an empty list.
     */
    public ProductForTag(String name, String brand, String model, String price, String discount, String producingCountry, String websiteLink) {
        this.name = name;
        this.brand = brand;
        this.model = model;
        this.price = price;
        this.discount = discount;
        this.producingCountry = producingCountry;
        this.websiteLink = websiteLink;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns this, so a caller can write new ProductForTag(...).setId(7) in one expression. A
     * null id is allowed and is parcelled as a 0 presence byte.
     */
    public ProductForTag setId(Integer id) {
        this.id = id;
        return this;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getWebsiteLink() {
        return websiteLink;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getFinalPrice() {
        return finalPrice;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    protected ProductForTag(Parcel in) {
        // The byte read first decides whether an int follows. A 0 means the id was null and no int
        // was written, so reading an int at that point would consume the name's data instead. For
        // example, id 5 arrives as byte 1 followed by int 5.
        id = in.readByte() == 0 ? null : in.readInt();
        name = in.readString();
        brand = in.readString();
        model = in.readString();
        price = in.readString();
        discount = in.readString();
        producingCountry = in.readString();
        websiteLink = in.readString();
        displayText = in.readString();
        finalPrice = in.readString();
        images = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The primitive writeInt cannot hold null, so the byte flag records whether an id is
        // present. Auto-unboxing a null id without this check would throw NullPointerException.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(name);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(price);
        dest.writeString(discount);
        dest.writeString(producingCountry);
        dest.writeString(websiteLink);
        dest.writeString(displayText);
        dest.writeString(finalPrice);
        // writeStringList marks a null list, and createStringArrayList gives null back for it.
        dest.writeStringList(images);
    }

    /**
     * Android rebuilds the object through this field, which it finds by name, so it must remain
     * public static final.
     */
    public static final Parcelable.Creator<ProductForTag> CREATOR = new Parcelable.Creator<ProductForTag>() {
        @Override
        public ProductForTag createFromParcel(Parcel in) {
            return new ProductForTag(in);
        }

        @Override
        public ProductForTag[] newArray(int size) {
            return new ProductForTag[size];
        }
    };
}
