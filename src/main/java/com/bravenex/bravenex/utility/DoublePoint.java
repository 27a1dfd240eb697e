package com.bravenex.bravenex.utility;

import android.graphics.Point;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A point with double coordinates: pixels on screen, percentages of the image size on the wire.
 */
public class DoublePoint {
    @Expose
    @SerializedName("x")
    private double x;
    @Expose
    @SerializedName("y")
    private double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DoublePoint(Point point) {
        this(point.x, point.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
