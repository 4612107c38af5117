/*
 * Holds one day's calorie summary: an id, log date, activity and goal strings, and integer totals
 * for eaten, burned and needed calories plus a default BMR. getNeed works out a need from the goal
 * and burned calories. The two graph getters instead return the stored need_cal when it is
 * positive and otherwise fall back to bmr_default.
 */
package com.norrino.CalTrackerApp.model;

public class EatSummary {
    private String id,log_date,activity,goal;
    /**
     * bmr_default has no setter; only the six-value constructor sets it, and every other
     * constructor leaves it 0.
     */
    private int total_cal,eat_cal,burned_cal,need_cal,bmr_default;

    /**
     * Leaves goal null, so getGoal and getNeed throw a NullPointerException until setGoal is
     * called.
     */
    public EatSummary() {
    }

    public EatSummary(String id, String log_date, String activity, String goal, int total_cal) {
        this.id = id;
        this.log_date = log_date;
        this.activity = activity;
        this.goal = goal;
        this.total_cal = total_cal;
    }

    public EatSummary(String id, String log_date, String activity, String goal, int total_cal, int bmr_default) {
        this.id = id;
        this.log_date = log_date;
        this.activity = activity;
        this.goal = goal;
        this.total_cal = total_cal;
        this.bmr_default = bmr_default;
    }

    public EatSummary(String id, String log_date, String activity, String goal, int total_cal, int eat_cal, int burned_cal, int need_cal) {
        this.id = id;
        this.log_date = log_date;
        this.activity = activity;
        this.goal = goal;
        this.total_cal = total_cal;
        this.eat_cal = eat_cal;
        this.burned_cal = burned_cal;
        this.need_cal = need_cal;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLog_date() {
        return log_date;
    }

    public void setLog_date(String log_date) {
        this.log_date = log_date;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getGoal() {
        // An empty goal becomes "0" so that getNeed can parse it; any other value, including
        // spaces, is returned unchanged.
        if(goal.equals("")){
            return "0";
        }else{
            return goal;
        }
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public int getTotal_cal() {
        return total_cal;
    }

    public void setTotal_cal(int total_cal) {
        this.total_cal = total_cal;
    }

    public String getLog_dateShort() {
        // Returns the first five characters of log_date; it throws StringIndexOutOfBoundsException
        // if the date is shorter than five characters.
        return log_date.substring(0, 5);
    }

    public int getEat_cal() {
        return eat_cal;
    }

    public void setEat_cal(int eat_cal) {
        this.eat_cal = eat_cal;
    }

    public int getBurned_cal() {
        return burned_cal;
    }

    public void setBurned_cal(int burned_cal) {
        this.burned_cal = burned_cal;
    }

    public int getNeed() {
        // Integer goal plus burned calories, for example goal "1800" and burned_cal 300 give 2100;
        // a goal that is not an integer, such as "1800.5", throws NumberFormatException.
        return (Integer.parseInt(getGoal()) + burned_cal);
    }

    public int getNeed_cal() {
        return need_cal;
    }

    public void setNeed_cal(int need_cal) {
        this.need_cal = need_cal;
    }

    /**
     * Same logic as getNeedCalForGraph: for example need_cal 0 with bmr_default 1500 returns 1500,
     * while need_cal 2100 returns 2100; a negative need_cal also falls back to bmr_default.
     */
    public int getNeedCalForGraphV2() {
        if(need_cal > 0)
            return need_cal;
        else
            return bmr_default;
    }

    public int getNeedCalForGraph() {
        if(need_cal > 0)
            return need_cal;
        else
            return bmr_default;
    }
}
