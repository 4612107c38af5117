/*
 * Plain holder for one logged activity record, built in a single step by the constructor and then
 * read or changed through getters and setters. It has no logic of its own: every value is stored
 * and returned exactly as given.
 */
package com.norrino.CalTrackerApp.model;

public class ActivityDetail {
    /**
     * Weight, duration and burned calories are whole numbers here, unlike the activity code,
     * description and MET value, which are strings.
     */
    private int id,weight,duration,burned_cal;
    private String act_date,act_id,act_desc,act_met;

    /**
     * The parameter order differs from the field declaration order: the three strings act_id,
     * act_desc and act_met come between act_date and weight, so callers must pass them in that
     * sequence.
     */
    public ActivityDetail(int id, String act_date, String act_id, String act_desc, String act_met, int weight, int duration, int burned_cal) {
        this.id = id;
        this.act_date = act_date;
        this.act_id = act_id;
        this.act_desc = act_desc;
        this.act_met = act_met;
        this.weight = weight;
        this.duration = duration;
        this.burned_cal = burned_cal;
    }

    public String getAct_date() {
        return act_date;
    }

    public void setAct_date(String act_date) {
        this.act_date = act_date;
    }

    public String getAct_id() {
        return act_id;
    }

    public void setAct_id(String act_id) {
        this.act_id = act_id;
    }

    public String getAct_desc() {
        return act_desc;
    }

    public void setAct_desc(String act_desc) {
        this.act_desc = act_desc;
    }

    public String getAct_met() {
        return act_met;
    }

    public void setAct_met(String act_met) {
        this.act_met = act_met;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getBurned_cal() {
        return burned_cal;
    }

    public void setBurned_cal(int burned_cal) {
        this.burned_cal = burned_cal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
