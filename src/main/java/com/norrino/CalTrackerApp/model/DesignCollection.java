package com.norrino.CalTrackerApp.model;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the collection table. It travels in a Bundle, so it is Serializable; designList is
 * passed as null by its callers.
 */
public class DesignCollection implements Serializable {
    private int id;
    private String sku,name,type,status,image;
    private List<Design> designList;

    public DesignCollection(int id, String sku, String name, String type, String status, String image, List<Design> designList) {
        this.id = id;
        this.sku = sku;
        this.name = name;
        this.type = type;
        this.status = status;
        this.image = image;
        this.designList = designList;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
