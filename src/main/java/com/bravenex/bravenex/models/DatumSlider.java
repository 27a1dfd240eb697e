/*
 * Maps an advertisement's id and image string from JSON and carries them through a Parcel. Both
 * methods write and read the two fields in the same order, id then fileName.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An advertisement: fileName is its image URL, id names it in the visit link.
 */
public class DatumSlider implements Parcelable {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("fileName")
    private String fileName;

    public DatumSlider() {
    }

    /**
     * readValue keeps a null id as null, and readString likewise returns a null fileName.
     */
    protected DatumSlider(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        fileName = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(fileName);
    }

    /**
     * Rebuilds instances through the Parcel constructor, while arrays start out empty.
     */
    public static final Creator<DatumSlider> CREATOR = new Creator<DatumSlider>() {
        @Override
        public DatumSlider createFromParcel(Parcel in) {
            return new DatumSlider(in);
        }

        @Override
        public DatumSlider[] newArray(int size) {
            return new DatumSlider[size];
        }
    };
}
