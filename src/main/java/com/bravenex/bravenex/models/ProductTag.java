/*
 * Pairs a product with where it sits. It is built either directly through the two-argument
 * constructor or by Gson through the empty one. Only the point can change later, through setPoint;
 * the product has no setter.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravenex.bravenex.utility.DoublePoint;

/**
 * Links a ProductForTag to a DoublePoint, filled by Gson from "productForTag" and "point".
 */
public class ProductTag {
    @Expose
    @SerializedName("productForTag")
    private ProductForTag productForTag;
    @Expose
    @SerializedName("point")
    private DoublePoint point;

    public ProductTag(ProductForTag productForTag, DoublePoint point) {
        this.productForTag = productForTag;
        this.point = point;
    }

    public ProductTag() {
    }

    public ProductForTag getProductForTag() {
        return productForTag;
    }

    public DoublePoint getPoint() {
        return point;
    }

    public void setPoint(DoublePoint point) {
        this.point = point;
    }
}
