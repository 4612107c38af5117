/*
 * Holds one eaten food entry: food id, description, calories per unit, unit, date, amount, total
 * calories, an oil deduction value, an air fryer flag and an image path. Every value is kept as a
 * String, so any arithmetic is left to callers. It can be built empty and filled by setters, or
 * built from seven or nine values.
 */
package com.norrino.CalTrackerApp.model;

import java.io.Serializable;

/**
 * Being Serializable, every String field is written out in serialized form. No serialVersionUID is
 * declared, so the runtime computes one from the class shape, and adding or removing fields
 * changes it for data already stored in that form.
 */
public class EatDetail implements Serializable {
    private String fid,fdesc,fcal,funit,eat_date,eat_amount,cal_total;
    private String oil_deduct;
    private String is_airfryer;
    /**
     * No constructor sets image_path; only setImage_path fills it, so it is null until then.
     */
    private String image_path;

    /**
     * The empty constructor leaves every field null, so readers must expect nulls until the
     * setters run.
     */
    public EatDetail() {

    }

    /**
     * Leaves oil_deduct, is_airfryer and image_path null.
     */
    public EatDetail(String fid, String fdesc, String fcal, String funit, String eat_date, String eat_amount, String cal_total) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.eat_date = eat_date;
        this.eat_amount = eat_amount;
        this.cal_total = cal_total;
    }

    /**
     * Same as the seven-value constructor plus oil_deduct and is_airfryer, which are stored as
     * strings rather than a number and a boolean.
     */
    public EatDetail(String fid, String fdesc, String fcal, String funit, String eat_date, String eat_amount, String cal_total, String oil_deduct, String is_airfryer) {
        this.fid = fid;
        this.fdesc = fdesc;
        this.fcal = fcal;
        this.funit = funit;
        this.eat_date = eat_date;
        this.eat_amount = eat_amount;
        this.cal_total = cal_total;
        this.oil_deduct = oil_deduct;
        this.is_airfryer = is_airfryer;
    }

    public String getEat_amount() {
        return eat_amount;
    }

    public void setEat_amount(String eat_amount) {
        this.eat_amount = eat_amount;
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

    public String getCal_total() {
        return cal_total;
    }

    public void setCal_total(String cal_total) {
        this.cal_total = cal_total;
    }

    public String getEat_date() {
        return eat_date;
    }

    public void setEat_date(String eat_date) {
        this.eat_date = eat_date;
    }

    public String getOil_deduct() {
        return oil_deduct;
    }

    public void setOil_deduct(String oil_deduct) {
        this.oil_deduct = oil_deduct;
    }

    public String getIs_airfryer() {
        return is_airfryer;
    }

    public void setIs_airfryer(String is_airfryer) {
        this.is_airfryer = is_airfryer;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }
}
