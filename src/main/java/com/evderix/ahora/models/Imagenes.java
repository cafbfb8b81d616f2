package com.evderix.ahora.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a video's "imagenes" object; medium is the picture's URL.
 */
public class Imagenes {
    @SerializedName("medium")
    @Expose
    private String medium;

    public String getMedium() {
        return medium;
    }
}
