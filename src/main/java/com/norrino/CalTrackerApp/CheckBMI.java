/*
 * Holds a person's weight, height, age and sex, and derives their BMR, their TDEE and their BMI
 * from them. Height is in centimetres, since calculateBMI divides it by 100 to get metres. Any sex
 * other than exactly "Male" uses the female constants. Each calculation passes its result through
 * a US-locale NumberFormat round trip and then rounds it to a whole number. checkBMIStandard maps
 * a BMI value to a Thai category label.
 */
package com.norrino.CalTrackerApp;

import android.util.Log;

import java.text.NumberFormat;
import java.util.Locale;

public class CheckBMI {
    String sex = "";
    double age = 0.0;
    double height = 0.0;
    double weight = 0.0;
    private static final String TAG = "CheckBMI";

    public CheckBMI() {

    }

    /**
     * parseDouble throws on null or non-numeric text, so all three number strings must be valid.
     */
    public CheckBMI(String w, String h, String a, String s) {
        weight = Double.parseDouble(w);
        height = Double.parseDouble(h);
        age = Double.parseDouble(a);
        sex = s;
    }

    public double calculateBMR() {
        double bmr = 0;
        if (sex.equals("Male")) {
            bmr = (13.7 * weight) + 66 + (5 * height) - (6.8 * age);    //BMR
        } else { // Female
            bmr = (9.6 * weight) + 665 + (1.8 * height) - (4.7 * age);  //BMR
        }
        // If the parse fails, d stays 0 and the method returns 0. Example, male, 70 kg, 175 cm, 30
        // years: 959 + 66 + 875 − 204 = 1696.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        double d = 0.0;
        try {
            d = formatter.parse(String.valueOf(bmr)).doubleValue();
            Log.d(TAG,"bmr formated="+d);
        } catch (Exception e) {
            Log.d(TAG,"parse error:"+e.getMessage());
        }

        return Math.round(d);
    }

    public double calculateTDEE(int activity) {
        double tdee;
        if (sex.equals("Male")) {
            tdee = (13.7 * weight) + 66 + (5 * height) - (6.8 * age);    //BMR
        } else { // Female
            tdee = (9.6 * weight) + 665 + (1.8 * height) - (4.7 * age);  //BMR
        }
        Log.v("bmr,sex", tdee + "," + sex);
        // Activity levels 1 to 5 pick the multipliers 1.2 to 1.9; any other value leaves the plain
        // BMR. Example: 1696 × 1.55 = 2628.8, rounded to 2629.
        switch (activity) {
            case 1:
                tdee = tdee * 1.2;
                break;
            case 2:
                tdee = tdee * 1.375;
                break;
            case 3:
                tdee = tdee * 1.55;
                break;
            case 4:
                tdee = tdee * 1.725;
                break;
            case 5:
                tdee = tdee * 1.9;
                break;
        }
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        double d = 0.0;
        try {
            d = formatter.parse(String.valueOf(tdee)).doubleValue();
            Log.d(TAG,"bmr formated="+d);
        } catch (Exception e) {
            Log.d(TAG,"parse error:"+e.getMessage());
        }

        return Math.round(d);
    }

    public double calculateBMI() {
        // Example: 70 / (1.75 × 1.75) = 22.86, which is returned rounded to 23.
        double bmi = weight / ((height / 100) * (height / 100));
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        double d = 0.0;
        try {
            d = formatter.parse(String.valueOf(bmi)).doubleValue();
            Log.d(TAG,"bmi formated="+d);
        } catch (Exception e) {
            Log.d(TAG,"parse error:"+e.getMessage());
        }
        return Math.round(d);
    }

    /**
     * The bands are meant for the rounded whole values from calculateBMI; null comes back only for
     * NaN or for values in the tiny gaps just below 23, 25 and 30.
     */
    public String checkBMIStandard(double bmi) {
            if (bmi < 18.5)
            return "น้ำหนักน้อยกว่ามาตรฐาน";
        else if (bmi>= 18.5 && bmi <= 22.9999)
            return "ปกติ";
        else if (bmi >=23 && bmi <= 24.9999)
            return "น้ำหนักเกิน\n(อ้วนระดับ 1)";
        else if (bmi >= 25 && bmi <= 29.9999)
            return "อ้วนปานกลาง\n(อ้วนระดับ 2)";
        else if (bmi >= 30)
            return "อ้วนมาก\n(อ้วนระดับ 3)";
        return null;
    }
}
