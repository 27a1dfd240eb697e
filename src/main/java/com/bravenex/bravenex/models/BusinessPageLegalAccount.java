/*
 * Holds a company's details for a business page request, in the shape Gson maps to and from JSON.
 * Each field is serialized under its own Java name, so the JSON keys match the field names
 * exactly. The app fills the object through the long constructor. No constructor or setter touches
 * the category list or the three image strings, so only Gson sets them when a reply is parsed.
 */
package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A company business page request; companyType is 1 to 4 (see types/CompanyTypes). The constructor
 * fields are what the app uploads; the server adds the chosen categories and the image URLs when
 * it sends the request back.
 */
public class BusinessPageLegalAccount {
    @Expose
    @SerializedName("companyType")
    private int companyType;
    @Expose
    @SerializedName("companyName")
    private String companyName;
    @Expose
    @SerializedName("registrationNumber")
    private String registrationNumber;
    /**
     * The signature group holds a name, family, national code and position, while the interface
     * group below holds a name, family and mobile.
     */
    @Expose
    @SerializedName("signatureName")
    private String signatureName;
    @Expose
    @SerializedName("signatureFamily")
    private String signatureFamily;
    @Expose
    @SerializedName("signatureNationalCode")
    private String signatureNationalCode;
    @Expose
    @SerializedName("signaturePosition")
    private String signaturePosition;
    @Expose
    @SerializedName("interfaceName")
    private String interfaceName;
    @Expose
    @SerializedName("interfaceFamily")
    private String interfaceFamily;
    @Expose
    @SerializedName("interfaceMobile")
    private String interfaceMobile;
    @Expose
    @SerializedName("economicCode")
    private String economicCode;
    @Expose
    @SerializedName("nationalIdentity")
    private String nationalIdentity;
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
    /**
     * Stays null after the long constructor and is filled only when a reply is parsed.
     */
    @Expose
    @SerializedName("selectedCategories")
    private List<ProductCategory> selectedCategories;
    /**
     * This image field and the two after it are plain strings, set only by parsing.
     */
    @Expose
    @SerializedName("signatureNationalCardImage")
    private String signatureNationalCardImage;
    @Expose
    @SerializedName("foundedAdImage")
    private String foundedAdImage;
    @Expose
    @SerializedName("brandRegistrationImage")
    private String brandRegistrationImage;

    /**
     * Gson uses this no-argument constructor when it builds the object from JSON.
     */
    public BusinessPageLegalAccount() {
    }

    /**
     * Arguments follow the field order from companyType to pageName. Swapping two adjacent String
     * arguments still compiles, so callers must keep this order.
     */
    public BusinessPageLegalAccount(int companyType, String companyName, String registrationNumber, String signatureName, String signatureFamily, String signatureNationalCode, String signaturePosition, String interfaceName, String interfaceFamily, String interfaceMobile, String economicCode, String nationalIdentity, String telephone, String email, String website, String address, String pageName) {
        this.companyType = companyType;
        this.companyName = companyName;
        this.registrationNumber = registrationNumber;
        this.signatureName = signatureName;
        this.signatureFamily = signatureFamily;
        this.signatureNationalCode = signatureNationalCode;
        this.signaturePosition = signaturePosition;
        this.interfaceName = interfaceName;
        this.interfaceFamily = interfaceFamily;
        this.interfaceMobile = interfaceMobile;
        this.economicCode = economicCode;
        this.nationalIdentity = nationalIdentity;
        this.telephone = telephone;
        this.email = email;
        this.website = website;
        this.address = address;
        this.pageName = pageName;
    }

    /**
     * companyType is a primitive int, so a reply without it parses as 0.
     */
    public int getCompanyType() {
        return companyType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public String getSignatureFamily() {
        return signatureFamily;
    }

    public String getSignatureNationalCode() {
        return signatureNationalCode;
    }

    public String getSignaturePosition() {
        return signaturePosition;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceFamily() {
        return interfaceFamily;
    }

    public String getInterfaceMobile() {
        return interfaceMobile;
    }

    public String getEconomicCode() {
        return economicCode;
    }

    public String getNationalIdentity() {
        return nationalIdentity;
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

    public String getSignatureNationalCardImage() {
        return signatureNationalCardImage;
    }

    public String getFoundedAdImage() {
        return foundedAdImage;
    }

    public String getBrandRegistrationImage() {
        return brandRegistrationImage;
    }
}
