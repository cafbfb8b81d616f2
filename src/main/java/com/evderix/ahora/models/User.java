/*
 * Receives the login reply's user object through Gson: the user_token, logo and nombre keys fill
 * three private fields that are read only through getters, and Expose marks them for Gson's
 * exposed-fields mode.
 */
package com.evderix.ahora.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the "user" object of the login reply.
 */
public class User {
    @SerializedName("user_token")
    @Expose
    private String tokenRudo;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("nombre")
    @Expose
    private String nombre;

    public String getTokenRudo() {
        return tokenRudo;
    }

    public String getLogo() {
        return logo;
    }

    public String getNombre() {
        return nombre;
    }
}
