/*
 * Holds a person's details for a business page request, in the JSON shape Gson reads and writes,
 * with each key equal to its field name. The app sets the first eight fields through the long
 * constructor. The categories and the two image strings are set only by parsed replies.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A real-person business page request. The constructor fields are what the app uploads; the
 * server adds the chosen categories and the image URLs when it sends the request back.
 */
public class BusinessPageRealAccount {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("family")
    private String family;
    @Expose
    @SerializedName("nationalCode")
    private String nationalCode;
    @Expose
    @SerializedName("telephone")
    private String telephone;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("website")
    private String website;
    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("pageName")
    private String pageName;
    @Expose
    @SerializedName("selectedCategories")
    private List<ProductCategory> selectedCategories;
    @Expose
    @SerializedName("nationalCardImage")
    private String nationalCardImage;
    @Expose
    @SerializedName("businessLicenseImage")
    private String businessLicenseImage;

    /**
     * Gson needs this constructor to create the object when parsing.
     */
    public BusinessPageRealAccount() {
    }

    /**
     * All eight arguments are Strings in field order, name through pageName, so the compiler
     * cannot catch two swapped values.
     */
    public BusinessPageRealAccount(String name, String family, String nationalCode, String telephone, String email, String website, String address, String pageName) {
        this.name = name;
        this.family = family;
        this.nationalCode = nationalCode;
        this.telephone = telephone;
        this.email = email;
        this.website = website;
        this.address = address;
        this.pageName = pageName;
    }

    public String getName() {
        return name;
    }

    public String getFamily() {
        return family;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getWebsite() {
        return website;
    }

    public String getAddress() {
        return address;
    }

    public String getPageName() {
        return pageName;
    }

    public List<ProductCategory> getSelectedCategories() {
        return selectedCategories;
    }

    public String getNationalCardImage() {
        return nationalCardImage;
    }

    public String getBusinessLicenseImage() {
        return businessLicenseImage;
    }
}
