package com.norrino.CalTrackerApp.model;

/**
 * One row of the activity table: id, description, MET value, drawable name and flag ("P" marks a
 * premium activity).
 */
public class Activity {
    private String id,desc,img,flag;
    private float met;

    /**
     * Leaves flag null, so the activity counts as free.
     */
    public Activity(String id, String desc, float met, String img) {
        this.id = id;
        this.desc = desc;
        this.met = met;
        this.img = img;
    }

    public Activity(String id, String desc, float met, String img, String flag) {
        this.id = id;
        this.desc = desc;
        this.met = met;
        this.img = img;
        this.flag = flag;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public float getMet() {
        return met;
    }

    public String getImg() {
        return img;
    }

    public String getFlag() {
        return flag;
    }
}
