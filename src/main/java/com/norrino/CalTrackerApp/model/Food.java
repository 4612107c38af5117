/*
 * Holds one food item: an id, descriptions, calories per unit and unit as strings, image names,
 * type and subtype codes, a status, and a numeric food_id. The helper getters turn these strings
 * into values used elsewhere: a parsed calorie number, an image key, a sort key padded so numeric
 * types order correctly, and a calorie value that depends on premium status. Five constructors
 * fill growing subsets of the fields; totalKcal, totalAmount and firebase_id are set only through
 * setters.
 */
package com.norrino.CalTrackerApp.model;

public class Food {
    /**
     * fcal is a string but is parsed as a double by getFcalNumber and getFcalNumberNoPremium, so
     * it must hold a number for those calls to succeed.
     */
    private String fid,fdesc,fcal,funit,fimg1,fimg2,fdesc2,ftype,fsub,fdesc3,fsub2,status;
    private String totalKcal;
    private String totalAmount;
    private String firebase_id;
    /**
     * An int with default 0 when a constructor that omits it is used.
     */
    private int food_id;

    /**
     * Leaves every String null, so the parsing helpers fail until fcal is set.
     */
    public Food() {

    }

    public Food(String fid, String fdesc, String fcal, String funit) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
    }

    /**
     * Note that fsub comes before ftype in this parameter list, the reverse of the field
     * declaration order.
     */
    public Food(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.fimg1 = fimg1;
        this.fimg2 = fimg2;
        this.fdesc2 = fdesc2;
        this.fsub = fsub;
        this.ftype = ftype;
    }

    public Food(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, int food_id) {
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
     * Adds fsub2, fdesc3 and status but leaves food_id at 0.
     */
    public Food(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, String fsub2, String fdesc3, String status) {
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
     * The only constructor that sets every field it accepts, including food_id and status
     * together.
     */
    public Food(String fid, String fdesc, String fcal, String funit, String fimg1, String fimg2, String fdesc2, String fsub, String ftype, int food_id, String fsub2, String fdesc3, String status) {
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
        // Throws NumberFormatException for non-numeric text and NullPointerException when fcal is
        // null.
        return Double.parseDouble(this.fcal);
    }

    public int getFood_id() {
        return food_id;
    }

    public void setFood_id(int food_id) {
        this.food_id = food_id;
    }

    public String getFoodCatImg() {
        // Joins type and first image name with an underscore, for example ftype "3" and fimg1
        // "rice" give "3_rice"; null parts become "null".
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
            // Pads a numeric type to two digits so that string sorting follows the number: "3"
            // becomes "03", "10" stays "10", and "115" keeps all three digits. Non-numeric or null
            // types throw here, and the catch leaves them unchanged.
            _ftype = String.format("%02d", Integer.parseInt(_ftype));//to format 1,2,3,10,115
        } catch (Exception ex){}

        return _ftype + "_" + this.fimg1;
    }

    // premium-only items ("P") give 0 or 999999 instead of their calories for non-premium users
    public double getFcalNumberNoPremium(boolean premium, boolean needNuke) {
        // fcal is parsed only on the branches that need it, so for a non-premium user a "P" item
        // returns its fixed value even if fcal is not a number. The status check is null-safe, and
        // a null status is treated like any non-"P" item.
        return premium ? Double.parseDouble(this.fcal) : status != null && status.equals("P") ? needNuke ? 0 : 999999 : Double.parseDouble(this.fcal);
    }

    public String getFirebase_id() {
        return firebase_id;
    }

    /**
     * Only settable here; no constructor takes it.
     */
    public void setFirebase_id(String firebase_id) {
        this.firebase_id = firebase_id;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    /**
     * totalAmount and totalKcal are kept as strings and are filled only through their setters.
     */
    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalKcal() {
        return totalKcal;
    }

    public void setTotalKcal(String totalKcal) {
        this.totalKcal = totalKcal;
    }
}
