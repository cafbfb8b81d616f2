/*
 * Holds the data for one row of a slide-out menu: a name, a value, an optional sub-value and image
 * string, a row type from the ITEM_ constants, an icon id and a position. The constructors differ
 * only in which of these they take, and every field can be changed later through its setter.
 */
package com.evderix.ahora.models;

public class MenuSlideItem {

    /**
     * Row kinds stored in type: ITEM_FIRST is -1 and the rest run from 0 to 4.
     */
    public static final int ITEM_USER_PROFILE = 0;
    public static final int ITEM_ROW_SIMPLE = 1;
    public static final int ITEM_ROW_CUSTOM = 2;
    public static final int ITEM_SEPARATED = 3;
    public static final int ITEM_FOOTER = 4;
    public static final int ITEM_FIRST = -1;

    private String nameItem;
    private String valueItem;
    /**
     * Only the six-argument constructor sets this. Other constructors leave it null until
     * setSubValueItem is called.
     */
    private String subValueItem;
    private String imageItem;



    private int type;
    /**
     * -1 means no icon. Constructors without an icon argument leave it at -1.
     */
    private int icon = -1;
    /**
     * No constructor sets position, so it stays 0 until setPosition is called.
     */
    private int position;

    public MenuSlideItem(String nameItem, String valueItem, int type){
        this.nameItem = nameItem;
        this.valueItem = valueItem;
        this.imageItem = imageItem;
        this.type = type;
    }

    public MenuSlideItem(String nameItem, String valueItem, int type, int icon){
        this.nameItem = nameItem;
        this.valueItem = valueItem;
        this.imageItem = imageItem;
        this.type = type;
        this.icon = icon;
    }

    public MenuSlideItem(String nameItem, String valueItem, String imageItem, int type){
        this.nameItem = nameItem;
        this.valueItem = valueItem;
        this.imageItem = imageItem;
        this.type = type;
    }

    public MenuSlideItem(String nameItem, String valueItem, String imageItem, int type, int icon){
        this.nameItem = nameItem;
        this.valueItem = valueItem;
        this.imageItem = imageItem;
        this.type = type;
        this.icon = icon;
    }

    public MenuSlideItem(String nameItem, String valueItem, String subValueItem, String imageItem, int type, int icon){
        this.nameItem = nameItem;
        this.valueItem = valueItem;
        this.subValueItem = subValueItem;
        this.imageItem = imageItem;
        this.type = type;
        this.icon = icon;
    }

    public String getNameItem() {
        return nameItem;
    }

    public void setNameItem(String nameItem) {
        this.nameItem = nameItem;
    }

    public String getValueItem() {
        return valueItem;
    }

    public void setValueItem(String valueItem) {
        this.valueItem = valueItem;
    }

    public String getImageItem() {
        return imageItem;
    }

    public void setImageItem(String imageItem) {
        this.imageItem = imageItem;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSubValueItem() {
        return subValueItem;
    }

    public void setSubValueItem(String subValueItem) {
        this.subValueItem = subValueItem;
    }
}
