package com.norrino.CalTrackerApp.model;

/**
 * One food category tile: a drawable resource id, the shown name and the food_type it opens.
 */
public class FoodCategory {
    private int catDrawable;
    private String catName,catId;

    public FoodCategory(Integer catDrawable, String catName, String catId) {
        this.catDrawable = catDrawable;
        this.catName = catName;
        this.catId = catId;
    }

    public int getCatDrawable() {
        return catDrawable;
    }

    public String getCatName() {
        return catName;
    }

    public String getCatId() {
        return catId;
    }
}
