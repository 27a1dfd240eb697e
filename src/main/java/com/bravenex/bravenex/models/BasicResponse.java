package com.bravenex.bravenex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every server reply. data and meta stay untyped: callers cast them to a map or
 * turn them back into JSON to parse a model.
 */
public class BasicResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("data")
    private Object data;
    @Expose
    @SerializedName("meta")
    private Object meta;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public Object getMeta() {
        return meta;
    }
}
