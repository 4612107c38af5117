package com.norrino.CalTrackerApp.model;

/**
 * The app's own ad shown in the food list: type "image" shows img as a banner, any other type
 * shows desc, cal and unit as a food row. Both open url.
 */
public class Ads {
    private String type,img,url,desc,cal,unit;

    public String getType() {
        return type;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public String getCal() {
        return cal;
    }

    public String getUnit() {
        return unit;
    }
}
