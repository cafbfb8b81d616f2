package com.evderix.ahora.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one element of the "tags" array.
 */
public class Tags {
    @SerializedName("label")
    @Expose
    private String label;

    public String getLabel() {
        return label;
    }
}
