/*
 * Carries a recipe in the shape used with Cloud Firestore. Besides the fields of a plain recipe it
 * has three extra image URL strings, a Date update time that Firestore can fill from the server, a
 * recipeId string marked to be skipped by Firestore's mapping, and a list of search strings. Five
 * constructors fill different subsets, from a near-complete record down to a short summary, and
 * every field a constructor does not take keeps its Java default. Getters and setters read and
 * replace each field directly. The class implements Serializable, so it can go through Java
 * serialization as long as the list it holds is serializable too.
 */
package com.norrino.CalTrackerApp.model;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ServerTimestamp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RecipeFirebase implements Serializable{
    private int id;
    /**
     * imageURL1 to imageURL3 are separate from imageURL. Only the 22-argument and 7-argument
     * constructors set them, and the 7-argument one sets imageURL1 alone, so the other
     * constructors leave all three null.
     */
    private String how, infoURL, imageURL, ownerURL, status, ingredient, nutrition, created_by, created_by_id, name, unit, type, imageURL1, imageURL2, imageURL3;
    private int kcal, favorite, priority;
    private long created_date;
    @ServerTimestamp
    private Date updated_date;
    @Exclude
    private String recipeId;
    /**
     * Only the 18-argument constructor or setSearch_list sets this, and the other constructors
     * leave it null. The reference is stored as passed, not copied.
     */
    private List<String> search_list;

    /**
     * Builds a full record without search_list, the extra images or an update time. Unlike Recipe,
     * how is the sixth argument here, right after type.
     */
    public RecipeFirebase(int id, String name, int kcal, String unit, String type, String how, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.how = how;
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
     * Takes the same arguments as the constructor above except the id, so id stays 0.
     */
    public RecipeFirebase(String name, int kcal, String unit, String type, String how, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date){
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.how = how;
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
     * Takes the same fields as the first constructor plus search_list. Because the list is kept by
     * reference, later changes the caller makes to it show through getSearch_list.
     */
    public RecipeFirebase(int id, String name, int kcal, String unit, String type, String how, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date, List<String> search_list){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.how = how;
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
        this.search_list = search_list;
    }

    /**
     * Sets every field except search_list, which stays null. Passing null for updated_date leaves
     * it for Firestore's server timestamp to fill on write.
     */
    public RecipeFirebase(int id, String name, int kcal, String unit, String type, String how, String infoURL, String imageURL, String ownerURL, int favorite, int priority, String status, String ingredient, String nutrition, String created_by, String created_by_id, long created_date, String imageURL1, String imageURL2, String imageURL3, Date updated_date, String recipeId){
        this.id = id;
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.how = how;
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
        this.imageURL1 = imageURL1;
        this.imageURL2 = imageURL2;
        this.imageURL3 = imageURL3;
        this.updated_date = updated_date;
        this.recipeId = recipeId;
    }

    /**
     * Builds a summary form that sets only name, kcal, unit, type, imageURL1, created_by and
     * recipeId. id, favorite, priority and created_date stay 0 and every other reference stays
     * null. Note that imageURL1 comes before created_by in the argument order.
     */
    public RecipeFirebase(String name, int kcal, String unit, String type, String imageURL1, String created_by, String recipeId) {
        this.name = name;
        this.kcal = kcal;
        this.unit = unit;
        this.type = type;
        this.created_by = created_by;
        this.imageURL1 = imageURL1;
        this.recipeId = recipeId;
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

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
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
     * Returns null unless the 22-argument constructor or setUpdated_date supplied a Date.
     */
    public Date getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public String getImageURL1() {
        return imageURL1;
    }

    public void setImageURL1(String imageURL1) {
        this.imageURL1 = imageURL1;
    }

    public String getImageURL2() {
        return imageURL2;
    }

    public void setImageURL2(String imageURL2) {
        this.imageURL2 = imageURL2;
    }

    public String getImageURL3() {
        return imageURL3;
    }

    public void setImageURL3(String imageURL3) {
        this.imageURL3 = imageURL3;
    }

    public String getHow() {
        return how;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public String getRecipeId() {
        return recipeId;
    }

    public void setRecipeId(String recipeId) {
        this.recipeId = recipeId;
    }

    /**
     * Returns the same list object that was stored, not a copy, so changes made through it also
     * change this object's list.
     */
    public List<String> getSearch_list() {
        return search_list;
    }

    public void setSearch_list(List<String> search_list) {
        this.search_list = search_list;
    }
}
