/*
 * Holds one recipe as a plain mutable value: an int id, name, calorie count with its unit and
 * type, several URL strings, favorite and priority integers, a status string, ingredient and
 * nutrition text, the creator's name and id, and a numeric creation time, plus an optional update
 * date string, how text and firebase_id string. Three constructors fill growing subsets of these
 * fields. Each getter and setter reads or replaces its field with no checks or conversion, so any
 * value passed in, null included, is kept exactly as given.
 */
package com.norrino.CalTrackerApp.model;

public class Recipe {
    private int id;
    /**
     * Every String field starts null. The shortest constructor leaves updated_date, how and
     * firebase_id unset, so code that reads them must allow for null.
     */
    private String name, unit, type, infoURL, imageURL, ownerURL, status, ingredient, nutrition, created_by, created_by_id, updated_date, how, firebase_id;
    /**
     * Every constructor sets these three, and after that only their setters change them. No range
     * is enforced, so a negative kcal or any favorite or priority number is stored unchanged.
     */
    private int kcal, favorite, priority;
    /**
     * created_date is a long while updated_date is a String, so the two dates are kept in
     * different forms and this class never converts or compares them.
     */
    private long created_date;

    /**
     * Builds a recipe without update information. updated_date, how and firebase_id stay null
     * until their setters are called.
     */
    public Recipe(int id, String name, int kcal, String unit, String type, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.infoURL = infoURL;
        this.imageURL = imageURL;
        this.ownerURL = ownerURL;
        this.favorite = favorite;
        this.priority = priority;
        this.status = status;
        this.ingredient = ingredient;
        this.nutrition = nutrition;
        this.created_by = created_by;
        this.created_by_id = created_by_id;
        this.created_date = created_date;
    }

    /**
     * Takes the first constructor's arguments plus updated_date and how, while firebase_id stays
     * null. With 18 arguments, Java tells this form apart from the 19-argument one by count alone.
     */
    public Recipe(int id, String name, int kcal, String unit, String type, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date, String updated_date, String how){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.infoURL = infoURL;
        this.imageURL = imageURL;
        this.ownerURL = ownerURL;
        this.favorite = favorite;
        this.priority = priority;
        this.status = status;
        this.ingredient = ingredient;
        this.nutrition = nutrition;
        this.created_by = created_by;
        this.created_by_id = created_by_id;
        this.created_date = created_date;
        this.updated_date = updated_date;
        this.how = how;
    }
    /**
     * Sets every field. The last three arguments come in the order updated_date, firebase_id, how.
     * All three are Strings, so swapping them still compiles but stores each value in the wrong
     * field.
     */
    public Recipe(int id, String name, int kcal, String unit, String type, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date, String updated_date, String firebase_id, String how){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.infoURL = infoURL;
        this.imageURL = imageURL;
        this.ownerURL = ownerURL;
        this.favorite = favorite;
        this.priority = priority;
        this.status = status;
        this.ingredient = ingredient;
        this.nutrition = nutrition;
        this.created_by = created_by;
        this.created_by_id = created_by_id;
        this.created_date = created_date;
        this.updated_date = updated_date;
        this.firebase_id = firebase_id;
        this.how = how;
    }

    public int getKcal() {
        return kcal;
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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public void setInfoURL(String infoURL) {
        this.infoURL = infoURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getOwnerURL() {
        return ownerURL;
    }

    public void setOwnerURL(String ownerURL) {
        this.ownerURL = ownerURL;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getCreated_by_id() {
        return created_by_id;
    }

    public void setCreated_by_id(String created_by_id) {
        this.created_by_id = created_by_id;
    }

    /**
     * Returns whatever long a constructor or setCreated_date stored. This class fixes no unit or
     * epoch for it.
     */
    public long getCreated_date() {
        return created_date;
    }

    public void setCreated_date(long created_date) {
        this.created_date = created_date;
    }

    public String getIngredient() {
        return ingredient;
    }

    public void setIngredient(String ingredient) {
        this.ingredient = ingredient;
    }

    public String getNutrition() {
        return nutrition;
    }

    public void setNutrition(String nutrition) {
        this.nutrition = nutrition;
    }

    /**
     * Returns null for objects built with the 16-argument constructor unless setUpdated_date was
     * called afterwards.
     */
    public String getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(String updated_date) {
        this.updated_date = updated_date;
    }

    /**
     * Only the 19-argument constructor or setFirebase_id gives this a value. Otherwise it returns
     * null.
     */
    public String getFirebase_id() {
        return firebase_id;
    }

    public void setFirebase_id(String firebase_id) {
        this.firebase_id = firebase_id;
    }

    public String getHow() {
        return how;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }
}
