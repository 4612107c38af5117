package com.norrino.CalTrackerApp.model;

/**
 * One row of the profile table (one row per save, so the rows are the weight history). Weight,
 * height and age stay as the text the table holds; bmi, bmr, tdee, goal and goal_type are ints.
 */
public class Profile {
    private String name,sex,age,weight,height,activity,profile_date;
    private int bmi,bmr,tdee,goal,goal_type;

    public Profile(String name, String sex, String age, String weight, String height, String activity, int bmi, int bmr, int tdee, int goal, int goal_type, String profile_date) {
        this.name = name;
        this.sex = sex;
        this.age = age;
        this.weight = weight;
        this.height = height;
        this.activity = activity;
        this.bmi = bmi;
        this.bmr = bmr;
        this.tdee = tdee;
        this.goal = goal;
        this.goal_type = goal_type;
        this.profile_date = profile_date;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }

    public String getActivity() {
        return activity;
    }

    public int getBmi() {
        return bmi;
    }

    public int getBmr() {
        return bmr;
    }

    public int getTdee() {
        return tdee;
    }

    public int getGoal() {
        return goal;
    }

    public int getGoal_type() {
        return goal_type;
    }

    public String getProfile_date() {
        return profile_date;
    }
}
