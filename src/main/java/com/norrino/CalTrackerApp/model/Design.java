/*
 * Holds one design record: its id, name, image name and URL, owning collection id, and an optional
 * list of DesignItem entries plus theme, status, type and logo position strings. Six overloaded
 * constructors each set the first five values and then a different subset of the rest. Any field a
 * constructor does not set stays null (or 0 for the ints) until a setter fills it.
 */
package com.norrino.CalTrackerApp.model;

import java.util.List;

public class Design {

    /**
     * collection_id is set by every constructor; there is no constructor that leaves it at its
     * default.
     */
    private int id,collection_id;
    private String name,image,image_url,theme,status,type,logo_position;
    /**
     * Stored by reference: setDesignItemList and every list-taking constructor keep the caller's
     * list, and getDesignItemList returns that same object, so changes made through either side
     * are visible to both.
     */
    private List<DesignItem> designItemList;

    /**
     * Sets only the five base fields; the item list, theme, status, type and logo position all
     * stay null.
     */
    public Design(int id, String name, String image, String image_url, int collection_id) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
    }

    public Design(int id, String name, String image, String image_url, int collection_id, List<DesignItem> designItemList) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
        this.designItemList = designItemList;
    }

    /**
     * The only constructor that sets type without theme, status or logo_position; note that type
     * comes before the list here.
     */
    public Design(int id, String name, String image, String image_url, int collection_id, String type, List<DesignItem> designItemList) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
        this.type = type;
        this.designItemList = designItemList;
    }


    /**
     * Theme is the last parameter here, after the list, while status, type and logo_position stay
     * null.
     */
    public Design(int id, String name, String image, String image_url, int collection_id, List<DesignItem> designItemList, String theme) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
        this.designItemList = designItemList;
        this.theme = theme;
    }

    /**
     * In this and the next constructor status precedes theme in the parameter list, even though
     * the earlier constructor takes theme alone; swapping the two strings compiles silently.
     */
    public Design(int id, String name, String image, String image_url, int collection_id, List<DesignItem> designItemList, String status, String theme, String logo_position) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
        this.designItemList = designItemList;
        this.theme = theme;
        this.status = status;
        this.logo_position = logo_position;
    }

    /**
     * Sets every field; it has the same order as the previous constructor with type added at the
     * end.
     */
    public Design(int id, String name, String image, String image_url, int collection_id, List<DesignItem> designItemList, String status, String theme, String logo_position, String type) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.image_url = image_url;
        this.collection_id = collection_id;
        this.designItemList = designItemList;
        this.theme = theme;
        this.status = status;
        this.logo_position = logo_position;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }


    public int getCollection_id() {
        return collection_id;
    }

    public void setCollection_id(int collection_id) {
        this.collection_id = collection_id;
    }

    public List<DesignItem> getDesignItemList() {
        return designItemList;
    }

    public void setDesignItemList(List<DesignItem> designItemList) {
        this.designItemList = designItemList;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogo_position() {
        return logo_position;
    }

    public void setLogo_position(String logo_position) {
        this.logo_position = logo_position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
