/*
 * Shows a dialog prefilled with a step count and date, estimates the burned kilocalories as steps
 * times 0.04, and on save records them as an exercise entry. The caller passes the values through
 * newInstance, and onCreateView reads them back before prepareDialog fills the fields. Saving
 * writes one log_activity row, then adds the burn to that date's log_main row, inserting the row
 * if none exists. Finally it closes the dialog and asks MainActivity to refresh its dashboard.
 * addLogMain reads currentProfile, which addStepToActivity sets, so it expects to run after that.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

public class AddStepDialog extends DialogFragment {
    private static final String TAG = "AddStepDialog";

    private int step;
    private String act_date;
    private DatabaseHelper dbHelper;
    private Profile currentProfile;

    /**
     * The values travel in the arguments bundle rather than constructor parameters, so they are
     * still there when the framework re-creates the fragment.
     */
    public static AddStepDialog newInstance(int s, String date) {
        AddStepDialog p = new AddStepDialog();
        Bundle args = new Bundle();
        args.putInt("step", s);
        args.putString("act_date", date);
        p.setArguments(args);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_step, container, false);
        dbHelper = DatabaseHelper.getInstance(getContext());
        // Without arguments, step stays 0 and act_date stays null, so the dialog would offer a
        // zero-kcal entry.
        if (getArguments() != null) {
            step = getArguments().getInt("step");
            act_date = getArguments().getString("act_date");
        }
        prepareDialog(rootView);

        return rootView;
    }

    private void prepareDialog(View view) {

        ((TextInputEditText) view.findViewById(R.id.activity_name)).setText("เดิน - ข้อมูลจาก Google Fit");

        ((TextInputEditText) view.findViewById(R.id.step_count)).setText("" + step);

        ((TextInputEditText) view.findViewById(R.id.activity_date)).setText(act_date);

        // Math.round returns a long, hence the cast; for example 5,000 steps give 200 kcal and
        // 1,234 steps give 49.36, rounded to 49.
        int kcal = (int) Math.round(step * 0.04);
        ((TextInputEditText) view.findViewById(R.id.activity_kcal)).setText("" + kcal);

        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardDialog(v);
                // The save uses the kcal computed above and the fields captured from the
                // arguments; any text the user edits in the form is not read back.
                addStepToActivity(kcal, "เดิน - ข้อมูลจาก Google Fit");
            }
        });

        view.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardDialog(v);
                dismiss();
            }
        });

    }

    private void addStepToActivity(int skcal, String desc) {
        //log_activity
        MainActivity mainActivity = (MainActivity) getActivity();
        // Kept in a field because addLogMain needs the profile's activity, BMR, goal and weight
        // when it has to insert a new log_main row.
        currentProfile = mainActivity.getCurrentProfile();

        // The profile stores weight as a string, so a non-numeric value makes parseFloat throw
        // here; the step count is saved as the duration.
        addActivity(skcal, Float.parseFloat(currentProfile.getWeight()), step, act_date, desc);
    }

    private void addActivity(int skcal,float weight, int duration, String selectDateStr, String desc) {
        AppUtils.logFirebaseClick(getContext(), "add_activity_from_step", "", "");

        Log.d(TAG,"addActivity date="+selectDateStr+","+weight);
        ContentValues values = new ContentValues();
        values.put("log_date", selectDateStr);
        // Every step entry gets this same fixed activity id and a MET of 0, since the burn comes
        // from the step estimate, not a MET calculation.
        values.put("activity_id", "888888");
        values.put("activity_desc", desc);
        values.put("activity_met", 0);
        values.put("weight", weight);
        values.put("duration", duration);
        values.put("burned_cal", skcal);

        Log.d(TAG,"add log="+values.get("activity_desc")+",="+values.get("burned_cal"));

        // insert to database
        dbHelper.insert("log_activity", values);

        //bring step to main
        addLogMain(selectDateStr, skcal);
        // Runs only after both tables are written, so the refreshed dashboard already includes the
        // new burn.
        refreshPage();
    }

    private void refreshPage() {
        dismiss();

        Toast.makeText(getContext(), "เพิ่มรายการออกกำลังเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.refreshDashboard();
        mainActivity.setActivePage(0, false);
    }
    /**
     * Adds burnedCal to the day's summary: a new row starts with total_cal of minus burnedCal and
     * eat_cal 0, while an existing row has burnedCal subtracted from total_cal and added to
     * burned_cal. Example: total 1500 and burned 100, plus 200, become total 1300 and burned 300.
     */
    public void addLogMain(String selectDateStr , int burnedCal) {
        Log.d(TAG,"addLogMain="+selectDateStr+",burned="+burnedCal);

        // quotes doubled so the date stays inside the SQL literal
        String safeDateStr = selectDateStr == null ? null : selectDateStr.replace("'", "''");

        //log_main
        String sql = "select * from log_main where " +
                "log_date = '" + safeDateStr + "'";
        Cursor cursor = dbHelper.select(sql);
        int totalCal = 0;
        int eatCal = 0;
        int burnCal = 0;
        Log.d(TAG,"sql="+sql);
        if (cursor.getCount() <= 0) {
            Log.d(TAG,"no log main record==insert");

            ContentValues values = new ContentValues();
            values.put("log_date", selectDateStr);
            values.put("activity", currentProfile.getActivity());
            values.put("bmr", currentProfile.getBmr());
            values.put("goal", currentProfile.getGoal());
            values.put("total_cal",  -1*burnedCal);
            values.put("eat_cal", eatCal);
            values.put("burned_cal", burnedCal);
            values.put("weight", currentProfile.getWeight());

            dbHelper.insert("log_main", values);
        } else {
            Log.d(TAG,"has log main record : update");
            // Only the first matching row is read, though the later update's where clause touches
            // every row with this date.
            cursor.moveToNext();

            String totalStr = cursor.getString(cursor.getColumnIndexOrThrow("total_cal"));
            // Null or empty columns count as 0 so that parseInt does not throw.
            if (totalStr == null || totalStr.equals("")) {
                totalStr = "0";
            }
            String burned_cal = cursor.getString(cursor.getColumnIndexOrThrow("burned_cal"));
            if (burned_cal == null || burned_cal.equals(""))
                burned_cal = "0";
            totalCal = Integer.parseInt(totalStr);
            burnCal = Integer.parseInt(burned_cal);

            totalCal = totalCal - burnedCal;
            burnCal = burnCal + burnedCal;
            Log.d(TAG,"Update cal:" + burnedCal + ",total="+totalCal);
            ContentValues cv = new ContentValues();
            cv.put("total_cal", totalCal);
            cv.put("burned_cal", burnCal);

            dbHelper.update("log_main", cv, "log_date='" + safeDateStr + "'");
        }
        // Reached from both branches, so the cursor is closed whether the row was inserted or
        // updated.
        cursor.close();
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background lets the layout's own background show; the title
        // feature is dropped before the dialog shows its content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());

        // Window attributes are set in onResume, when the dialog and its window exist; the width
        // is the screen width times the configured ratio.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }
}
