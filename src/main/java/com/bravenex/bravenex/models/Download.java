/*
 * Carries three ints for a download and moves them through a Parcel. A sender fills a fresh
 * instance with the setters, writeToParcel flattens the three values, and CREATOR rebuilds them on
 * the other side through the protected constructor, reading in the same order.
 */
package com.bravenex.bravenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Download progress sent from DownloadService in a broadcast: sizes in megabytes, progress 0-100.
 */
public class Download implements Parcelable {
    private int totalFileSize;
    private int currentFileSize;
    private int progress;

    public Download() {
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Reads total, current and progress in the order writeToParcel wrote them. All three are ints,
     * so swapping two reads here would not fail; it would silently mix the values.
     */
    protected Download(Parcel in) {
        totalFileSize = in.readInt();
        currentFileSize = in.readInt();
        progress = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalFileSize);
        dest.writeInt(currentFileSize);
        dest.writeInt(progress);
    }

    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
