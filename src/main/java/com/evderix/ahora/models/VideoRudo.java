/*
 * Gson-mapped holder for four strings read from the JSON keys key_video, type, idv and slug. The
 * field names match the keys exactly. Each field has a plain getter and setter with no checks or
 * conversion.
 */
package com.evderix.ahora.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoRudo {
    @Expose
    @SerializedName("key_video")
    private String key_video;
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("idv")
    private String idv;

    @Expose
    @SerializedName("slug")
    private String slug;


    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getIdv() {
        return idv;
    }

    public void setIdv(String idv) {
        this.idv = idv;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey_video() {
        return key_video;
    }

    public void setKey_video(String key_video) {
        this.key_video = key_video;
    }

}
