/*
 * Holds one fitness reading: its data type, field name, numeric total and two date strings, all
 * set once by the constructor and reachable through getters and setters.
 */
package com.norrino.CalTrackerApp.model;

public class Fitness {
    private String data_type,field,created_date,compared_date;
    /**
     * The only numeric value; it is a double, so it can hold fractional readings.
     */
    private double total;

    /**
     * The total is the third parameter, between field and created_date, which is not the order in
     * which the fields are declared.
     */
    public Fitness(String data_type, String field, double total, String created_date, String compared_date) {
        this.data_type = data_type;
        this.field = field;
        this.total = total;
        this.created_date = created_date;
        this.compared_date = compared_date;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getCompared_date() {
        return compared_date;
    }

    public void setCompared_date(String compared_date) {
        this.compared_date = compared_date;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
