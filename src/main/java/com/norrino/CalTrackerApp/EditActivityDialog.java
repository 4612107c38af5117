/*
 * Edits or deletes one stored activity log row, chosen by log_id, and moves its burned kcal
 * between the per-day totals in log_main. When the view is created it picks the profile in effect
 * today, loads the row, and shows either the catalogue detail page or, for activity id "999999", a
 * free-entry page. The catalogue page switches among an activity list, a duration picker and
 * itself; all three share the selectAct, selectDuration, selectWeight and selectBurned fields that
 * the save path writes back. A save updates log_activity first, then editLogMain adjusts the old
 * and new dates' log_main rows, and only after that does the dialog dismiss and ask MainActivity
 * to refresh. The window switches between a wrapped height and a fixed screen-based height, and
 * isWrap records which one so onResume can restore it.
 */
package com.norrino.CalTrackerApp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.ActivityAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Activity;
import com.norrino.CalTrackerApp.model.ActivityDetail;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener for the close and cancel controls; every other control gets an
 * anonymous listener.
 */
public class EditActivityDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "EditActivityDialog";
    /**
     * Only one of calendar_fm and dashboard_fm is set, by the matching newInstance, and parent
     * says which one deleteActivity should call.
     */
    private CalendarFragment calendar_fm;
    private DashboardFragment dashboard_fm;
    /**
     * The _id of the log_activity row being edited; every update and the delete confirmation use
     * it.
     */
    private int log_id;
    private String parent = "dashboard";
    private DatabaseHelper dbHelper;
    private ActivityAdapter mAdapter;
    /**
     * actList feeds the adapter. filterList keeps the full catalogue, so each search filters from
     * the whole list rather than from the last result.
     */
    private final List<Activity> actList = new ArrayList<>();
    private final List<Activity> filterList = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * selectDate holds dd/MM/yyyy text. It starts as today, is replaced by the row's date, and is
     * then replaced again by the date picker.
     */
    private String today, selectDate;
    /**
     * np_hour and np_min are null until showDuration looks them up, so reading them needs that
     * page to have been shown first.
     */
    private NumberPicker np_hour;
    private NumberPicker np_min;
    private Activity selectAct;
    private Profile selectProfile;
    private ActivityDetail act;
    /**
     * selectWeight is the kg value used in calculateBurnedKcal. It comes from the profile or the
     * stored row, and defaults to 60 when the profile weight is missing or "0".
     */
    private float selectWeight = 0;
    private int selectDuration = 0, selectBurned=0;
    private int dialogWidth, dialogHeight;
    private boolean isWrap = false;
    public Button cal_bt,save_bt;
    /**
     * Snapshot of the row's burned kcal and date as they were loaded, used to undo the old
     * contribution in log_main when the edit is saved.
     */
    private String old_cal,old_date;

    /**
     * Used when the dialog is opened from the dashboard; a later delete confirmation is routed
     * back to that fragment.
     */
    public static EditActivityDialog newInstance( int log_id, DashboardFragment fm) {
        EditActivityDialog f = new EditActivityDialog();
        f.log_id = log_id;
        f.dashboard_fm = fm;
        f.parent= "dashboard";
        return f;
    }

    /**
     * Used when the dialog is opened from the calendar; a later delete confirmation is routed back
     * to that fragment.
     */
    public static EditActivityDialog newInstance(int log_id, CalendarFragment fm) {
        EditActivityDialog f = new EditActivityDialog();
        f.log_id = log_id;
        f.calendar_fm = fm;
        f.parent= "calendar";
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the add-activity layout, which holds every page this dialog toggles between.
        View view = inflater.inflate(R.layout.dialog_add_activity, container, false);


        dbHelper = DatabaseHelper.getInstance(getContext());
        // Preferences file named after the package; verifyPermission and editActivity read the
        // premium and reward flags from it.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE);
        today = AppUtils.convertTimeToStringDate(Calendar.getInstance().getTimeInMillis());
        selectDate = today;
        // The size must be computed before prepareDialog, because the page switch inside it sizes
        // the window with dialogWidth.
        calculateDialogSize();

        prepareDialog(view);

        return view;
    }

    private void prepareDialog(View view){
        TextView tv = view.findViewById(R.id.dialog_title);
        tv.setText("แก้ไขข้อมูล");

        cal_bt = view.findViewById(R.id.calculate_button);
        cal_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the hour and minute pickers through showUpdatedResult, so this button
                // relies on showDuration having set them up.
                showUpdatedResult(selectAct,"duration");
            }
        });

        save_bt = view.findViewById(R.id.save_button);


        // All three close or cancel controls go to onClick, which hides the keyboard and
        // dismisses.
        view.findViewById(R.id.close_image).setOnClickListener(this);
        view.findViewById(R.id.close_image2).setOnClickListener(this);
        view.findViewById(R.id.cancel_text_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_text_button).setVisibility(View.VISIBLE);
        // Sets selectProfile and selectWeight for today. showActivityDetail then replaces
        // selectWeight with the stored row's weight, while selectProfile stays as today's until a
        // new date is picked.
        checkProfileData(today);
        showActivityDetail(view);
    }

    /**
     * change picks what to refresh. "activity" adopts a, provided verifyPermission allows it.
     * "duration" reads the pickers. Any other value, such as "date", just recomputes the burn from
     * the current fields. After that, the detail page is shown with the new burn.
     */
    public void showUpdatedResult(Activity a,String change){
        View view = getView();
        setDialogWrapContent();
        if(change.equals("activity")){
            if(verifyPermission(a)){
                selectAct = a;
            }else{
                dismiss();
                ((MainActivity)getActivity()).openUpgradePremiumDialog();
            }
        }else if(change.equals("duration")){
            // Converts the pickers to minutes; for example, 1 hour and 15 minutes gives 75.
            selectDuration = (np_hour.getValue()*60)+np_min.getValue();
        }

        view.findViewById(R.id.activityListPage).setVisibility(View.GONE);
        view.findViewById(R.id.minutePage).setVisibility(View.GONE);
        view.findViewById(R.id.detailActivityPage).setVisibility(View.VISIBLE);
        TextInputEditText act_et = view.findViewById(R.id.act_input);
        TextInputEditText dur_et = view.findViewById(R.id.duration_input);
        TextView burned_tv = view.findViewById(R.id.burned_kcal_text);

        Log.d(TAG,"select w="+ selectWeight);
        // The burn is rounded to the nearest whole kcal and kept in selectBurned, which is the
        // value editActivity saves.
        int burned = (int)Math.round(calculateBurnedKcal(selectAct,selectDuration,selectWeight));
        selectBurned = burned;
        act_et.setText(selectAct.getDesc());
        dur_et.setText(selectDuration+" นาที");
        burned_tv.setText(burned+" kcal");

    }

    /**
     * Only activities flagged "P" are gated. They pass when either permission_activity or
     * reward_all is true, and any other flag, including null, passes.
     */
    private boolean verifyPermission(Activity a){
        if(a.getFlag()!=null&&a.getFlag().equals("P")){
            boolean reward = false;
            boolean permission =  prefs.getBoolean("permission_activity",false);
            reward = prefs.getBoolean("reward_all",false);
            if(reward||permission){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    private void showActivityDetail(View view){
        // A null result, meaning no row or a failed column read, leaves every page as the layout
        // shows it and wires no save or delete.
        act = getActivityDetailDataById(log_id);
        Log.d(TAG,"id="+ log_id);
        if(act!=null){
            // The rebuilt Activity gets empty image and flag strings, so the loaded activity is
            // never treated as "P" by verifyPermission or by the reward check in editActivity.
            selectAct =  new Activity(act.getAct_id(),act.getAct_desc(),Float.parseFloat(act.getAct_met()),"","");
            selectDuration = act.getDuration();
            selectDate = act.getAct_date();
            selectWeight = act.getWeight();
            selectBurned = act.getBurned_cal();
            // old_cal and old_date are set only here, so they describe the row as it was loaded,
            // however many times the user changes things before saving.
            old_cal = String.valueOf(act.getBurned_cal());
            old_date = selectDate;
            // Activity id "999999" marks a free-entry row with hand-typed kcal. Such a row goes to
            // the free-entry page instead of the catalogue detail page.
            if(act.getAct_id().equals("999999")){
                showOwnActivityDetail(view,true);
            }else {
                // The pages are siblings in one layout, and only the one set to VISIBLE shows.
                view.findViewById(R.id.activityListPage).setVisibility(View.GONE);
                view.findViewById(R.id.minutePage).setVisibility(View.GONE);
                view.findViewById(R.id.detailActivityPage).setVisibility(View.VISIBLE);
                setDialogWrapContent();
                TextInputEditText act_et = view.findViewById(R.id.act_input);
                TextInputEditText dur_et = view.findViewById(R.id.duration_input);
                TextInputEditText date_et = view.findViewById(R.id.date_input);
                TextView burned_tv = view.findViewById(R.id.burned_kcal_text);
                act_et.setText(act.getAct_desc());
                dur_et.setText(selectDuration + " นาที");
                date_et.setText(selectDate);
                // Shows the stored kcal rather than a recomputed one, so opening the dialog does
                // not change the figure until the user edits something.
                burned_tv.setText(act.getBurned_cal() + " kcal");

                ImageView calendar_img = view.findViewById(R.id.calendar_button_image);
                calendar_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCalendar(date_et);
                    }
                });

                date_et.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCalendar(date_et);
                    }
                });

                // The save button is wired only for catalogue rows; the free-entry page has its
                // own confirm button.
                save_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editActivity();
                    }
                });

                view.findViewById(R.id.edit_act_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActivityList(view);
                    }
                });

                view.findViewById(R.id.edit_duration_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDuration(selectAct);
                    }
                });
                // close_image3 becomes a delete control: its icon is swapped and its click goes to
                // deleteActivity instead of dismissing.
                ImageView img3 = view.findViewById(R.id.close_image3);
                img3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_forever_black_24dp));
                view.findViewById(R.id.close_image3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteActivity();
                    }
                });
            }
        }
    }

    /**
     * isEdit fills the activity, duration and kcal fields from the loaded row; the date field is
     * filled from selectDate in every case.
     */
    private void showOwnActivityDetail(View view,boolean isEdit){
        view.findViewById(R.id.activityListPage).setVisibility(View.GONE);
        view.findViewById(R.id.minutePage).setVisibility(View.GONE);
        view.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);
        view.findViewById(R.id.ownActivityPage).setVisibility(View.VISIBLE);
        setDialogWrapContent();
        TextInputEditText act_oc = view.findViewById(R.id.act_input_own);
        TextInputEditText dur_oc = view.findViewById(R.id.duration_input_own);
        TextInputEditText date_et = view.findViewById(R.id.date_input_own);
        TextInputEditText kcal_et = view.findViewById(R.id.kcal_input_own);
        TextView title = view.findViewById(R.id.dialog_own_title);
        title.setText("แก้ไขข้อมูลกิจกรรม");

        if(isEdit){
            // append adds the description after any text already in the field rather than
            // replacing it.
            act_oc.append(selectAct.getDesc());
            dur_oc.setText(String.valueOf(selectDuration));
            // Uses the stored kcal, because free-entry rows are not recomputed from MET and
            // weight.
            kcal_et.setText(String.valueOf(act.getBurned_cal()));
        }
        date_et.setText(selectDate);
        date_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard from the kcal field before the date picker opens on top of
                // it.
                AppUtils.hideKeyboardDialog(kcal_et);
                showCalendar(date_et);
            }
        });
        ImageView calendar_img = view.findViewById(R.id.calendar_button_image_own);
        calendar_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardDialog(kcal_et);
                showCalendar(date_et);
            }
        });


        Button confirm = view.findViewById(R.id.save_button_own);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"confirm");
                editOwnActivity(view);
            }
        });

        // Pressing the keyboard's done action on the kcal field saves exactly as the confirm
        // button does.
        kcal_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    confirm.performClick();
                    return true;
                }
                return false;
            }
        });
        // Same delete wiring as close_image3, applied to the free-entry page's corner icon.
        ImageView img4 = view.findViewById(R.id.close_image4);
        img4.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_forever_black_24dp));
        view.findViewById(R.id.close_image4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteActivity();
            }
        });
    }

    /**
     * The activity, duration and kcal fields are checked in that order. The first empty one gets
     * an error and focus, and the method returns without saving. The date field is not checked
     * because it is always filled.
     */
    private void editOwnActivity(View view){

        TextInputEditText act_oc = view.findViewById(R.id.act_input_own);
        TextInputEditText dur_oc = view.findViewById(R.id.duration_input_own);
        TextInputEditText date_et = view.findViewById(R.id.date_input_own);
        TextInputEditText kcal_et = view.findViewById(R.id.kcal_input_own);
        String date = date_et.getText().toString();
        String kcalStr = kcal_et.getText().toString();
        String dur = dur_oc.getText().toString();
        String act = act_oc.getText().toString();
        if(TextUtils.isEmpty(act)){
            act_oc.setError(getResources().getString(R.string.error_required));
            act_oc.requestFocus();
            return;
        }else{
            act_oc.setError(null);
        }
        if(TextUtils.isEmpty(dur)){
            dur_oc.setError(getResources().getString(R.string.error_required));
            dur_oc.requestFocus();
            return;
        }else{
            dur_oc.setError(null);
        }
        if(TextUtils.isEmpty(kcalStr)){
            kcal_et.setError(getResources().getString(R.string.error_required));
            kcal_et.requestFocus();
            return;
        }else{
            kcal_et.setError(null);
        }

        // Integer.parseInt throws NumberFormatException if the kcal text is not a whole number.
        int burned = Integer.parseInt(kcalStr);

        ContentValues values = new ContentValues();
        values.put("log_date", date);
        values.put("activity_desc",act);
        // Duration is stored as the raw text from the field; activity id and MET are left
        // unchanged for free-entry rows.
        values.put("duration",dur);
        values.put("burned_cal", burned);
        Log.d(TAG,"update activity own="+values.get("activity_desc")+",="+values.get("burned_cal"));

        String where = "_id="+ log_id;
        dbHelper.update("log_activity", values, where);

        // The per-day totals are adjusted only after the log row is updated, using the old_cal and
        // old_date snapshot.
        editLogMain(date,burned);

        AppUtils.hideKeyboardDialog(getView());
        dismiss();
        ((MainActivity)getActivity()).refreshDashboardCalendar();

    }

    /**
     * Does not delete anything itself. It hands the row's id, description, kcal and date to the
     * parent fragment, which asks for confirmation and is passed this dialog so it can act on it.
     * A parent value other than the two set by newInstance does nothing.
     */
    private void deleteActivity(){
        AppUtils.logFirebaseClick(getContext(),"click_delete_activity","","");
        switch (parent){
            case "dashboard":
                dashboard_fm.showConfirmDeleteActivityLog(String.valueOf(log_id),act.getAct_desc(),String.valueOf(act.getBurned_cal()),selectDate,this);
                break;
            case "calendar":
                calendar_fm.showConfirmDeleteActivityLog(String.valueOf(log_id),act.getAct_desc(),String.valueOf(act.getBurned_cal()),selectDate,this);
                break;
        }

    }

    /**
     * With no activity chosen, an alert is shown and nothing else happens. Otherwise, after the
     * permission check, the picker page opens at the current duration; for example, 135 minutes
     * shows as 2 hours and 15 minutes. A gated activity without permission opens the upgrade
     * dialog instead.
     */
    public void showDuration(Activity activity){
        if(activity==null){
            AppUtils.showDialogAlert("กรุณากดเลือกกิจกรรมที่ทำ","",getParentFragmentManager());
            return;
        }
       if(verifyPermission(activity)){
           View view = getView();
           setDialogWrapContent();
           view.findViewById(R.id.activityListPage).setVisibility(View.GONE);
           view.findViewById(R.id.minutePage).setVisibility(View.VISIBLE);
           view.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);
           this.selectAct = activity;
           int hour = selectDuration/60;
           int minute = selectDuration%60;
           np_hour = view.findViewById(R.id.picker_hour);
           // The pickers span 0 to 23 hours and 0 to 59 minutes.
           np_hour.setMinValue(0);
           np_hour.setMaxValue(23);
           np_hour.setValue(hour);

           np_min = view.findViewById(R.id.picker_min);
           np_min.setMinValue(0);
           np_min.setMaxValue(59);
           np_min.setValue(minute);
       }else{
           ((MainActivity)getActivity()).openUpgradePremiumDialog();
       }
    }

    /**
     * Writes every selected field back to the row. selectBurned is the figure last computed by
     * showUpdatedResult, or the stored one if nothing was recomputed.
     */
    public void editActivity(){

        AppUtils.logFirebaseClick(getContext(),"edit_activity_log","","");
        Log.d(TAG,"burned cal in edit="+selectBurned+","+selectDuration+","+selectWeight+","+selectAct.getMet());
        ContentValues values = new ContentValues();
        values.put("log_date", selectDate);
        values.put("activity_id",selectAct.getId());
        values.put("activity_desc",selectAct.getDesc());
        values.put("activity_met",selectAct.getMet());
        values.put("duration",selectDuration);
        values.put("burned_cal", selectBurned);
        Log.d(TAG,"add log="+values.get("activity_desc")+",="+values.get("burned_cal"));

        String where = "_id="+ log_id;
        dbHelper.update("log_activity", values, where);

        editLogMain(selectDate,selectBurned);
        // The reward is consumed only when reward_all is on and the saved activity is flagged "P".
        if(prefs.getBoolean("reward_all",false)&&(selectAct.getFlag()!=null&&selectAct.getFlag().equals("P"))){
            ((MainActivity)getActivity()).useReward();
        }


        AppUtils.hideKeyboardDialog(getView());
        dismiss();
        ((MainActivity)getActivity()).refreshDashboardCalendar();

    }

    /**
     * Moves the burn into the log_main row for date. total_cal is treated as net calories, so a
     * burn is subtracted from it and added to burned_cal. When the date changed, the old burn is
     * also reversed on the old date's row. Example with a changed date: a target row with total
     * 1200 and burned 0 takes a new burn of 150 and becomes 1050 and 150, while the old row gets
     * back its old burn.
     */
    public void editLogMain(String date,int burned_cal){
        int old_burned = 0;
        // A missing or empty old_cal counts as zero.
        if(old_cal!=null&&!old_cal.equals("")){
            old_burned = Integer.parseInt(old_cal);
        }
        // Matches log_date as dd/MM/yyyy text, the same form that selectDate and the insert below
        // use.
        String sql= "select * from log_main where log_date = '"+date+"'";
        Cursor c = dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);
        if(c.getCount()>0){
            c.moveToFirst();
            String totalCalStr = c.getString(c.getColumnIndexOrThrow("total_cal"));
            String burn = c.getString(c.getColumnIndexOrThrow("burned_cal"));

            int total = Integer.parseInt(totalCalStr)-burned_cal;
            int burnedcal=0;
            // A null or empty burned_cal in the row counts as zero.
            if(burn!=null&&!burn.equals("")){
                burnedcal = Integer.parseInt(burn);
            }
            burnedcal=burnedcal+burned_cal;

            Log.d(TAG,"total burned="+burnedcal+",current burne="+burn);
            Log.d(TAG,"same date"+old_date+","+date);
            Log.d(TAG,"old cal="+old_cal+","+old_burned);
            // When the date is unchanged, the old burn is still counted in this row and is taken
            // back out here: added back to total_cal and taken out of burned_cal. For example, a
            // stored burned 300 with an old 100 and a new 150 gives 350.
            if(old_date.equals(date)){
                total= total+old_burned;
                burnedcal=burnedcal-old_burned;
            }else{
                // The date changed, so this row receives only the new burn, and the old date's row
                // has its old burn reversed separately.
                updateCalOfOldDate();
            }

            Log.d(TAG,"Summary cal ="+total+","+burnedcal+","+totalCalStr+","+burn);

            ContentValues values = new ContentValues();
            values.put("total_cal", total);
            values.put("burned_cal", burnedcal);
            String where ="log_date='"+date+"'";
            dbHelper.update("log_main", values, where);
        }else{
            // No row exists for the target date yet, so one is created with the profile chosen by
            // checkProfileData for that date. burned_cal starts at the new burn, total_cal at minus
            // the burn and eat_cal at 0. selectProfile must be non-null here.
            ContentValues values = new ContentValues();
            values.put("log_date", date);
            values.put("activity", selectProfile.getActivity());
            values.put("bmr", selectProfile.getBmr());
            values.put("goal", selectProfile.getGoal());
            values.put("weight", selectProfile.getWeight());
            values.put("total_cal", -1*burned_cal);
            values.put("burned_cal", burned_cal);
            values.put("eat_cal", 0);
            dbHelper.insert("log_main", values);

            // The old date's row still counts the old burn, so it is reversed here as well.
            updateCalOfOldDate();

        }
        c.close();

    }

    /**
     * Two in-place updates on the old date's row: old_cal is added back to total_cal and taken out
     * of burned_cal. If no row has that date, nothing changes.
     */
    private void updateCalOfOldDate(){
        String osql = "UPDATE log_main SET total_cal = total_cal + "+ old_cal +" where log_date='"+ old_date+"'";
        Log.d(TAG,"sql update cal="+osql);
        dbHelper.sqlCommand(osql);

        String oburnsql = "UPDATE log_main SET burned_cal = burned_cal - "+ old_cal +" where log_date='"+ old_date+"'";
        Log.d(TAG,"sql update cal="+oburnsql);
        dbHelper.sqlCommand(oburnsql);
    }

    /**
     * Returns null when no row has this _id, or when any column read throws; the exception is
     * logged and act stays null.
     */
    private ActivityDetail getActivityDetailDataById(int id) {
        ActivityDetail act = null;
        String sql= "select * from log_activity where _id="+id;
        Cursor c = dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);
        Log.d(TAG,"select log detail="+c.getCount());
        if(c.getCount()<1){
            c.close();
            return null;
        }else if (c.moveToFirst()) {

            try{
                String log_date = c.getString(c.getColumnIndexOrThrow("log_date"));
                String act_id = c.getString(c.getColumnIndexOrThrow("activity_id"));
                String act_desc = c.getString(c.getColumnIndexOrThrow("activity_desc"));
                String act_met = c.getString(c.getColumnIndexOrThrow("activity_met"));
                // Weight is read as an int, so a fractional stored weight is truncated when it
                // becomes selectWeight.
                int weight = c.getInt(c.getColumnIndexOrThrow("weight"));
                int duration = c.getInt(c.getColumnIndexOrThrow("duration"));
                int burned_cal = c.getInt(c.getColumnIndexOrThrow("burned_cal"));
                Log.d(TAG,"act detail="+act_desc+","+act_met+","+weight+","+burned_cal);
                act = new ActivityDetail(id,log_date,act_id,act_desc,act_met,weight,duration,burned_cal);

            }catch (Exception e){
                Log.d(TAG,"Exception:"+e.getMessage());
            }
        }
        c.close();

        return act;
    }

    /**
     * Styles the platform SearchView by looking up its inner views by their framework id names. It
     * then hooks live filtering of the activity list on each text change.
     */
    private void initialSearch(View view){
        SearchView sv = view.findViewById(R.id.search_bar);

        Log.d(TAG,"searchView="+sv.getId()+","+sv);
        // getIdentifier turns the framework id name into a numeric id at runtime, since these
        // inner ids are not exposed as constants.
        int searchPlateId = sv.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View v = sv.findViewById(searchPlateId);
        v.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));

        ImageView icon = sv.findViewById(sv.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
        // hide the search icon by giving it zero size
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(0, 0);
        icon.setLayoutParams(iconLayout);


        Typeface typeface = ResourcesCompat.getFont(getContext(),R.font.mitr_light);
        int id = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = sv.findViewById(id);
        textView.setTypeface(typeface);
        textView.setTextSize(14);
        textView.setHintTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));
        textView.setTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));
        // Sets the cursor drawable through a private TextView field. Any failure, such as the
        // field not existing, is logged and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(textView, R.drawable.cursor_primary);
        } catch(Exception e){
            Log.d(TAG,"error:"+e.getMessage());
        }

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default SearchView handling; filtering
                // already happens while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Always filters from the full filterList, so deleting characters widens the
                // results again.
                List<Activity> filteredModelList = filterByDesc(filterList, newText);
                mAdapter.setFilter(filteredModelList);
                Log.d(TAG,"search :"+newText);
                return false;
            }
        });
        // Keeps the search box from taking focus by itself when the list page opens.
        sv.setFocusable(false);

    }

    /**
     * Case-insensitive substring match; for example, "run" matches "Running". An empty query
     * matches every entry, and null entries are skipped.
     */
    private List<Activity> filterByDesc(List<Activity> modellist,String str) {
        String newtext=str.toLowerCase();
        List<Activity> filteredModelist = new ArrayList<>();
        for (Activity a : modellist) {
            if(a!=null) {
                String desc = a.getDesc().toLowerCase();
                if (desc.contains(newtext)) {
                    filteredModelist.add(a);
                    Log.d(TAG, "add found food1=" + desc);
                }
            }
        }
        return filteredModelist;
    }

    private void showActivityList(View view){
        // The list page uses the fixed dialog height, not the wrapped height the other pages use.
        setDialogHeight();
        view.findViewById(R.id.activityListPage).setVisibility(View.VISIBLE);
        view.findViewById(R.id.minutePage).setVisibility(View.GONE);
        view.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = new ActivityAdapter(actList,getContext(),this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is made on each visit, but the divider is added only once so repeated
        // visits do not stack dividers.
        if(recyclerView.getItemDecorationCount()==0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(mAdapter);
        // The free-entry shortcut is hidden, because an edit cannot turn a catalogue row into a
        // free-entry row here.
        view.findViewById(R.id.own_act_button).setVisibility(View.GONE);
        // Must follow setAdapter, because getActivityList ends by notifying mAdapter.
        getActivityList();
        initialSearch(view);

    }

    /**
     * Opens a date picker at the date shown in td. On confirm, it writes dd/MM/yyyy into
     * selectDate and td, reloads the profile in effect on that date, and, unless the free-entry
     * page is showing, recomputes the burn. Free-entry kcal is typed by hand, so it is not
     * recomputed.
     */
    private void showCalendar(final TextView td) {
        long date = AppUtils.convertDateStringToTime(td.getText().toString());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        int thisYear = c.get(Calendar.YEAR);
        int thisMonth = c.get(Calendar.MONTH);
        int thisDate = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog popUpDate = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker p, int y, int m, int d) {
                Calendar c2 = Calendar.getInstance();
                // Only the date part of c2 is set; its time of day stays at now, and the format
                // below drops it anyway.
                c2.set(Calendar.YEAR, y);
                c2.set(Calendar.MONTH, m);
                c2.set(Calendar.DAY_OF_MONTH, d);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
                selectDate = sdf.format(c2.getTime());

                td.setText(selectDate);
                Log.d(TAG,"select date="+selectDate+",w="+selectProfile.getWeight());
                // selectProfile and selectWeight now follow the profile in effect on the picked
                // date, so the burn recomputed below uses that weight.
                checkProfileData(selectDate);
                Log.d(TAG,"profile data changed=,new weight="+selectProfile.getWeight()+",selectWeight="+selectWeight);
                View view = getView();
                if(view.findViewById(R.id.ownActivityPage).getVisibility()==View.GONE) {
                    showUpdatedResult(selectAct, "date");
                }
            }
        }, thisYear, thisMonth, thisDate);

        popUpDate.show();

    }

    /**
     * Loads every catalogue activity into both actList and filterList as the same objects. An
     * empty table gives a single placeholder with id "00" in actList only.
     */
    private void getActivityList() {
        String sql ="select * from activity";
        Log.d(TAG,"sql="+sql);
        Cursor c = dbHelper.select(sql);

        int id_col = c.getColumnIndexOrThrow("_id");
        int activity_desc_col = c.getColumnIndexOrThrow("activity_desc");
        int activity_met_col = c.getColumnIndexOrThrow("activity_met");
        int activity_image_col = c.getColumnIndexOrThrow("activity_image");
        int activity_flag_col = c.getColumnIndexOrThrow("activity_flag");
        Log.d(TAG,"count="+c.getCount());
        if(c.getCount()<1){
            actList.clear();
            Activity a = new Activity("00","ไม่พบข้อมูล",0,"");
            actList.add(a);
        }else {

            actList.clear();
            filterList.clear();
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    Log.d(TAG,"act i"+i+","+c.getString(activity_desc_col));
                    Activity e = new Activity(c.getString(id_col),c.getString(activity_desc_col),c.getFloat(activity_met_col),c.getString(activity_image_col),c.getString(activity_flag_col));
                    i++;
                    actList.add(e);
                    filterList.add(e);
                } while (c.moveToNext());
            }
        }
        c.close();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Multiplies MET by 3.5, by weight in kg and by minutes, then divides by 200. For example, 30
     * minutes at MET 8 for 70 kg gives 30*8*3.5*70/200 = 294.
     */
    public double calculateBurnedKcal(Activity act, int duration, float weight){
        double burned = (duration*act.getMet()*3.5*weight)/200;
        Log.d(TAG,"burned cal = "+burned);
        return burned;
    }

    /**
     * Finds the profile in effect on date, meaning the latest profile_date on or before it. Ties
     * go to the highest _id. If none exists, the latest profile overall is used. An empty profile
     * table leaves selectProfile and selectWeight unchanged.
     */
    private void checkProfileData(String date){
        // Rearranges dd/MM/yyyy into yyyyMMdd, using characters 6 onward, then 3 to 5, then 0 to
        // 2. In that order, plain text comparison orders the dates correctly.
        String proDateDB = date.substring(6)+date.substring(3,5)+date.substring(0,2);
        // The SQL does the same rearranging on profile_date with substr, so both sides compare as
        // yyyyMMdd.
        String sql =  "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate  from profile where pdate<='"+proDateDB+"' order by pdate DESC,_id DESC limit 1";
        Cursor c = dbHelper.select(sql);

        if(c.getCount()<1||!c.moveToFirst()) {
            Log.d(TAG,"not found profile record before selected date, will get latest record :"+"select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");
            Cursor c2 = dbHelper.select("select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");
            if (c2.getCount() >= 1 && c2.moveToFirst()) {
                Log.d(TAG,"found latest profile" );
                selectProfile = new Profile(c2.getString(c2.getColumnIndexOrThrow("name")),
                        c2.getString(c2.getColumnIndexOrThrow("sex")),
                        c2.getString(c2.getColumnIndexOrThrow("age")),
                        c2.getString(c2.getColumnIndexOrThrow("weight")),
                        c2.getString(c2.getColumnIndexOrThrow("height")),
                        c2.getString(c2.getColumnIndexOrThrow("activity")),
                        c2.getInt(c2.getColumnIndexOrThrow("bmi")),
                        c2.getInt(c2.getColumnIndexOrThrow("bmr")),
                        c2.getInt(c2.getColumnIndexOrThrow("tdee")),
                        c2.getInt(c2.getColumnIndexOrThrow("goal")),
                        c2.getInt(c2.getColumnIndexOrThrow("goal_type")),
                        c2.getString(c2.getColumnIndexOrThrow("profile_date")));
                // A null or "0" weight falls back to 60 kg; other text goes through
                // Float.parseFloat, which throws if it is not a number.
                if (selectProfile.getWeight() != null && !selectProfile.getWeight().equals("0")) {
                    selectWeight = Float.parseFloat(selectProfile.getWeight());
                } else {
                    selectWeight = 60;
                }
            }
            c2.close();
        }else {
            selectProfile = new Profile(c.getString(c.getColumnIndexOrThrow("name")),
                    c.getString(c.getColumnIndexOrThrow("sex")),
                    c.getString(c.getColumnIndexOrThrow("age")),
                    c.getString(c.getColumnIndexOrThrow("weight")),
                    c.getString(c.getColumnIndexOrThrow("height")),
                    c.getString(c.getColumnIndexOrThrow("activity")),
                    c.getInt(c.getColumnIndexOrThrow("bmi")),
                    c.getInt(c.getColumnIndexOrThrow("bmr")),
                    c.getInt(c.getColumnIndexOrThrow("tdee")),
                    c.getInt(c.getColumnIndexOrThrow("goal")),
                    c.getInt(c.getColumnIndexOrThrow("goal_type")),
                    c.getString(c.getColumnIndexOrThrow("profile_date"))
            );
            if (selectProfile.getWeight() != null && !selectProfile.getWeight().equals("0")) {
                selectWeight = Float.parseFloat(selectProfile.getWeight());
            } else {
                selectWeight = 60;
            }
        }
        c.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background lets the layout's own background shape show.
        // requestFeature has to run before the dialog's content is set, which is why it is done
        // here.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;

    }

    @Override
    public void onResume() {
        super.onResume();
        if(isWrap) {
            setDialogWrapContent();
        }else{
            setDialogHeight();
        }

        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());

    }


    private void calculateDialogSize() {
        // Both sizes are screen fractions set by AppParameters; the width is used in both layout
        // modes.
        dialogWidth = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        dialogHeight = (int) (AppUtils.getScreenHeight(getContext()) * AppParameters.DIALOG_HEIGHT_RATIO);
    }

    /**
     * Width stays fixed while the height follows the visible page. isWrap is recorded so onResume
     * can restore this mode.
     */
    private void setDialogWrapContent(){
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        isWrap = true;
    }

    /**
     * Fixed width and height, used by the activity list page; it clears isWrap.
     */
    private void setDialogHeight(){
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        isWrap = false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any of these ids hides the keyboard and dismisses without saving.
        if(id == R.id.close_image || id == R.id.close_image2 || id == R.id.close_image3 || id == R.id.close_image4 || id == R.id.cancel_text_button ){
            AppUtils.hideKeyboardDialog(view);
            dismiss();
        }
    }
}
