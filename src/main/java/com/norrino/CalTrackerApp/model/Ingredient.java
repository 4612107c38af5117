/*
 * Holds one ingredient with the same identifying, calorie, image, type and status fields as a food
 * item, plus an amount and a total calories string. The helper getters parse calories, build an
 * image key and a padded sort key, and give a premium-dependent calorie value. Its constructors
 * fill different subsets of fields; the largest one also sets amount and total_kcal, which
 * otherwise come only from setters.
 */
package com.norrino.CalTrackerApp.model;

public class Ingredient {
    /**
     * Every value except food_id is a String; fcal must hold a number for the parsing helpers,
     * while amount and total_kcal are never parsed here.
     */
    private String fid,fdesc,fcal,funit,fimg1,fimg2,fdesc2,ftype,fsub,fdesc3,fsub2,status,amount,total_kcal;
    private int food_id;

    /**
     * Leaves every field null and food_id 0.
     */
    public Ingredient() {

    }

    /**
     * Sets every field except amount and total_kcal, which stay null.
     */
    public Ingredient(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, int food_id, String fsub2, String fdesc3, String status) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.fimg1 = fimg1;
        this.fimg2 = fimg2;
        this.fdesc2 = fdesc2;
        this.fsub = fsub;
        this.ftype = ftype;
        this.food_id = food_id;
        this.fsub2 = fsub2;
        this.fdesc3 = fdesc3;
        this.status = status;
    }

    /**
     * Leaves fsub2, fdesc3, status, amount and total_kcal null; a null status makes
     * getFcalNumberNoPremium treat the item as non-premium.
     */
    public Ingredient(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, int food_id) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.fimg1 = fimg1;
        this.fimg2 = fimg2;
        this.fdesc2 = fdesc2;
        this.fsub = fsub;
        this.ftype = ftype;
        this.food_id = food_id;
    }

    /**
     * Leaves food_id at 0 as well as amount and total_kcal null.
     */
    public Ingredient(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, String fsub2, String fdesc3, String status) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.fimg1 = fimg1;
        this.fimg2 = fimg2;
        this.fdesc2 = fdesc2;
        this.fsub = fsub;
        this.ftype = ftype;
        this.fsub2 = fsub2;
        this.fdesc3 = fdesc3;
        this.status = status;
    }

    /**
     * The only constructor that sets amount and total_kcal; they come last, after status.
     */
    public Ingredient(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, int food_id, String fsub2, String fdesc3, String status, String amount, String total_kcal) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.fimg1 = fimg1;
        this.fimg2 = fimg2;
        this.fdesc2 = fdesc2;
        this.fsub = fsub;
        this.ftype = ftype;
        this.food_id = food_id;
        this.fsub2 = fsub2;
        this.fdesc3 = fdesc3;
        this.status = status;
        this.amount = amount;
        this.total_kcal = total_kcal;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFdesc() {
        return fdesc;
    }

    public void setFdesc(String fdesc) {
        this.fdesc = fdesc;
    }

    public String getFcal() {
        return fcal;
    }

    public void setFcal(String fcal) {
        this.fcal = fcal;
    }

    public String getFunit() {
        return funit;
    }

    public void setFunit(String funit) {
        this.funit = funit;
    }

    public String getFimg1() {
        return fimg1;
    }

    public void setFimg1(String fimg1) {
        this.fimg1 = fimg1;
    }

    public String getFimg2() {
        return fimg2;
    }

    public void setFimg2(String fimg2) {
        this.fimg2 = fimg2;
    }

    public String getFdesc2() {
        return fdesc2;
    }

    public void setFdesc2(String fdesc2) {
        this.fdesc2 = fdesc2;
    }

    public String getFsub() {
        return fsub;
    }

    public void setFsub(String fsub) {
        this.fsub = fsub;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public double getFcalNumber() {
        // Throws NumberFormatException for non-numeric text and NullPointerException for a null
        // fcal.
        return Double.parseDouble(this.fcal);
    }

    public int getFood_id() {
        return food_id;
    }

    public void setFood_id(int food_id) {
        this.food_id = food_id;
    }

    public String getFoodCatImg() {
        // Type and first image joined by an underscore, for example "2" and "egg" give "2_egg";
        // null parts print as "null".
        return this.ftype + "_" + this.fimg1;
    }

    public String getFsub2() {
        return fsub2;
    }

    public void setFsub2(String fsub2) {
        this.fsub2 = fsub2;
    }

    public String getFdesc3() {
        return fdesc3;
    }

    public void setFdesc3(String fdesc3) {
        this.fdesc3 = fdesc3;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFoodCatForSort() {
        String _ftype = ftype;
        try {
            // Two-digit padding makes "4" become "04" so it sorts before "12"; values of 100 or
            // more keep all their digits, and non-numeric types are left as they are because the
            // exception is caught.
            _ftype = String.format("%02d", Integer.parseInt(_ftype));//to format 1,2,3,10,115
        } catch (Exception ex){}

        return _ftype + "_" + this.fimg1;
    }

    // premium-only items ("P") give 0 or 999999 instead of their calories for non-premium users
    public double getFcalNumberNoPremium(boolean premium, boolean needNuke) {
        // The status test is null-safe, and fcal is parsed only on the branches that return it, so
        // a non-premium "P" item never parses its calories.
        return premium ? Double.parseDouble(this.fcal) : status != null && status.equals("P") ? needNuke ? 0 : 999999 : Double.parseDouble(this.fcal);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Only the fifteen-value constructor or this setter gives it a value.
     */
    public String getTotal_kcal() {
        return total_kcal;
    }

    public void setTotal_kcal(String total_kcal) {
        this.total_kcal = total_kcal;
    }
}
