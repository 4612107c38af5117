/*
 * Lets the user pick a new weight on a slider ranged around the current profile weight, then saves
 * it. prepareDialog builds the slider from the profile and wires the buttons. saveWeight
 * recomputes BMI, BMR and TDEE from the chosen weight, inserts a new profile row and updates
 * today's row in log_main. It then refreshes the main dashboard and, when one was given, the
 * weight fragment.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.xw.repo.BubbleSeekBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SaveWeightDialog extends DialogFragment {

    private final static String TAG = "SaveWeightDialog";
    private TextInputLayout weight_layout;
    private TextInputEditText weight_et;
    private BubbleSeekBar seek;
    private DatabaseHelper dbHelper;
    private Profile userProfile;
    /**
     * Optional; only the two-argument newInstance sets it, and saveWeight refreshes it when
     * present.
     */
    private WeightFragment weight_fm;

    public static SaveWeightDialog newInstance(Profile profile) {
        SaveWeightDialog frag = new SaveWeightDialog();
        frag.userProfile = profile;
        return frag;
    }

    public static SaveWeightDialog newInstance(Profile profile, WeightFragment fm) {
        SaveWeightDialog frag = new SaveWeightDialog();
        frag.userProfile = profile;
        frag.weight_fm = fm;
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_save_weight, container, false);
        dbHelper = DatabaseHelper.getInstance(getContext());
        prepareDialog(view);

        return view;

    }

    /**
     * Sets the slider range by taking the current weight, adding a 15 kg margin on each side and
     * rounding out to tens.
     */
    private void prepareDialog(View view) {
        try {

            // The profile weight is stored as text. A parse failure is caught at the end of the
            // method, which closes the dialog.
            float weight = Float.parseFloat(userProfile.getWeight());
            // For a weight of 63, (63-15)/10 = 4.8 floors to 40, and (63+15)/10 = 7.8 ceils to 80.
            // That gives count = (80-40)/10 = 4 sections, one per 10 kg. Math.abs matters only for
            // weights below 15.
            float wmin = (float) (Math.floor(Math.abs((weight - 15)/10)) * 10);
            float wmax = (float) (Math.ceil(Math.abs((weight + 15)/10)) * 10);
            int count = (int) ((wmax - wmin)/10);

            weight_layout = view.findViewById(R.id.weight_layout);
            weight_et = view.findViewById(R.id.weight_input);
            // append adds to any text already in the field, so a fresh field reads like "63.0
            // kg".
            weight_et.append(weight + "  kg");

            Log.d(TAG, "min,max="+wmin + ","+wmax +"," +count);
            seek =  view.findViewById(R.id.weight_seek);
            seek.getConfigBuilder()
                    .min(wmin)
                    .max(wmax)
                    .progress(weight)
                    .trackSize(2)
                    .trackColor(ContextCompat.getColor(getContext(),R.color.darkGrey))
                    .secondTrackColor(ContextCompat.getColor(getContext(),R.color.colorSecondary))
                    .secondTrackSize(3)
                    .thumbRadius(8)
                    .thumbRadiusOnDragging(12)
                    .thumbColor(ContextCompat.getColor(getContext(),R.color.colorSecondary))
                    .showSectionText()
                    .sectionTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary))
                    .sectionTextSize(14)
                    .sectionTextPosition(2)
                    .sectionCount(count)
                    .hideBubble()
                    .build();

            seek.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
                    // Each slider move rewrites the field and clears the error hint set by
                    // saveWeight.
                    weight_et.setText(v + "  kg");
                    weight_layout.setHelperText("");
                }

                @Override
                public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {

                }

                @Override
                public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {

                }
            });



            final Button save_button = view.findViewById(R.id.save_button);
            final View closeDialog = view.findViewById(R.id.close_image);

            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboardDialog(v);
                    dismiss();
                }
            });

            save_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboardDialog(v);
                    AppUtils.logFirebaseClick(getContext(), "add_weight", "", "");
                    saveWeight();
                }
            });


            Log.d(TAG, "user profile:"+userProfile.getWeight() +",tdee:"+userProfile.getTdee()+","+userProfile.getBmr());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error:"+e.getMessage());
            // Without a profile (as after the activity is recreated) the form has no slider or
            // buttons that work, so the dialog closes.
            dismiss();
        }

    }

    /**
     * Reads the slider, not the text field, so the saved weight is a slider value.
     */
    private void  saveWeight() {

        Log.d(TAG, "save profile");
        float weight_f = seek.getProgressFloat();
        String weight_s = String.valueOf(weight_f);
        Log.d(TAG, "weight="+weight_f + "," + weight_s );

        // Rejects zero or negative weights with a hint and saves nothing.
        if (weight_f <= 0) {
            weight_layout.setHelperText("กรุณาระบุข้อมูลมากกว่า 0");
            return;
        }

        String sex = userProfile.getSex();
        String name = userProfile.getName();
        String age = userProfile.getAge();
        String height = userProfile.getHeight();
        String activity = userProfile.getActivity();
        int goal_type = userProfile.getGoal_type();

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("sex", sex);
        cv.put("age", age);
        cv.put("weight", weight_s);
        cv.put("height", height);
        cv.put("activity", activity);

        // BMI, BMR and TDEE are recomputed from the new weight and the stored height, age and sex.
        // activity must be an integer string for the TDEE step.
        CheckBMI check = new CheckBMI(weight_s, height, age, sex);
        double bmi = check.calculateBMI();
        double bmr = check.calculateBMR();
        double tdee = check.calculateTDEE(Integer.parseInt(activity));
        Log.d(TAG, "cal="+bmr + ","+tdee);
        String goal = Integer.toString(userProfile.getGoal());

        // Goal type 0 follows TDEE: a TDEE of 2150.7 gives the goal "2150". Other goal types keep
        // the stored goal.
        if (goal_type == 0) {
            goal = (int)tdee + "";
        }

        // Values are truncated to int for the profile row, while log_main below keeps bmr as the
        // full double text.
        cv.put("bmi", (int)bmi);
        cv.put("bmr", (int)bmr);
        cv.put("tdee", (int)tdee);
        cv.put("goal", goal);
        cv.put("goal_type", goal_type);

        Calendar ntime = Calendar.getInstance();
        // Formatted as dd/MM/yyyy in the default locale. The same string selects the log_main row,
        // so only a row with exactly this log_date is changed.
        String today_date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(ntime.getTime());

        cv.put("profile_date", today_date);

        Log.d(TAG, "save data:"+cv);
        // A new row is inserted rather than the old one updated, and each row carries its own
        // profile_date.
        dbHelper.insert("profile", cv);

        //save log main
        ContentValues logCV = new ContentValues();
        logCV.put("bmr", String.valueOf(bmr));
        logCV.put("goal",goal);
        logCV.put("weight", weight_s);
        // If log_main has no row for today, this update changes nothing.
        dbHelper.update("log_main", logCV, "log_date='" + today_date + "'");


        // The dialog is dismissed before the host is refreshed, and the host has to be a
        // MainActivity.
        this.dismiss();
        ((MainActivity)getActivity()).refreshWeightDashboard();
        if (weight_fm != null) {
            weight_fm.refresh();
        }



    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());
        // Width is screen width times DIALOG_WIDTH_RATIO and height wraps the content, applied
        // once the window exists.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
}
