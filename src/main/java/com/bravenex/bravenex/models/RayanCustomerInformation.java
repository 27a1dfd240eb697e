package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wallet balance, points and wallet id, all kept as the server's strings.
 */
public class RayanCustomerInformation {
    @Expose
    @SerializedName("wallet")
    private String wallet;
    @Expose
    @SerializedName("point")
    private String point;
    @Expose
    @SerializedName("walletId")
    private String walletId;

    public String getWallet() {
        return wallet;
    }

    public String getPoint() {
        return point;
    }

    public String getWalletId() {
        return walletId;
    }
}
