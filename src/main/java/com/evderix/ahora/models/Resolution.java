/*
 * Turns a profile code into a fixed frame size chosen once in the constructor. The getters return
 * that size, and the setters overwrite either side without any check.
 */
package com.evderix.ahora.models;

/**
 * Fixed width/height pairs keyed by network profile constants 0 to 8, in groups of three per
 * network.
 */
public class Resolution {
    public final static int _3G = 0;
    public final static int _3G_DEFAULT = 1;
    public final static int _3G_MAX = 2;

    public final static int _4G = 3;
    public final static int _4G_DEFAULT = 4;
    public final static int _4G_MAX = 5;

    public final static int _WIFI = 6;
    public final static int _WIFI_DEFAULT = 7;
    public final static int _WIFI_MAX = 8;

    private int width;
    private int height;

    /**
     * Any code outside 0 to 8 falls to the default case, 320x240. For example, new
     * Resolution(Resolution._WIFI_MAX) yields 1280x720. _3G_MAX, _4G_DEFAULT and _WIFI_DEFAULT all
     * give the same 480x320, so different codes can share one size.
     */
    public  Resolution(int type){
        switch (type){
            case _3G:
                this.width =  384;
                this.height =  288;
                break;
            case _3G_DEFAULT:
                this.width =  352;
                this.height =  288;
                break;
            case _3G_MAX:
                this.width =  480;
                this.height =  320;
                break;

            case _4G:
                this.width =  640;
                this.height =  480;
                break;
            case _4G_DEFAULT:
                this.width =  480;
                this.height =  320;
                break;
            case _4G_MAX:
                this.width =  720;
                this.height =  480;
                break;

            case _WIFI:
                this.width =  576;
                this.height =  432;
                break;
            case _WIFI_DEFAULT:
                this.width =  480;
                this.height =  320;
                break;
            case _WIFI_MAX:
                this.width =  1280;
                this.height =  720;
                break;
            default:
                this.width =  320;
                this.height =  240;
                break;


        }

    }

    public int getHeight() {
        return height;
    }

    /**
     * Changes only this object; other instances built from the same code keep the table value.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
