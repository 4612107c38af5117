/*
 * A dialog for logging exercise into the local database. The user picks an activity from a
 * searchable list, sets a duration on hour and minute pickers, and sees a calorie estimate. The
 * estimate uses the activity's MET value and the weight from the profile in effect on the chosen
 * date. A second path saves a user-typed activity with a typed kcal value. Both paths add a row to
 * log_activity, fold the burned calories into that date's log_main row, then dismiss and refresh
 * the host MainActivity. Pages are swapped by toggling the visibility of sections in one inflated
 * layout.
 */
package com.norrino.CalTrackerApp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import androidx.annotation.NonNull;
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
 * Handles clicks for the four close icons itself; every other control gets its own anonymous
 * listener.
 */
public class AddActivityDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "AddActivityDialog";
    private ActivityAdapter mAdapter;
    /**
     * Backs the RecyclerView adapter. It is refilled from the activity table by getActivityList.
     */
    private final List<Activity> actList= new ArrayList<>();
    /**
     * Holds the full unfiltered activity list that search queries filter against, so clearing the
     * query restores every row.
     */
    private final List<Activity> filterList = new ArrayList<>();
    /**
     * Total minutes from the pickers, hour times 60 plus minute, computed in showResult.
     */
    private int selectDuration=0;
    /**
     * Body weight in kg used for the calorie formula. checkProfileData sets it from the matching
     * profile, or to 60 when that profile has no usable weight.
     */
    private float selectWeight=0;
    /**
     * Tracks which window sizing was applied last, so onResume can apply the same one again.
     */
    private boolean isWrap=false;
    /**
     * Set by the edit-activity icon so the next nextPage call goes straight back to the result
     * page instead of the duration page; showResult clears it.
     */
    private boolean isUpdateAct = false;
    /**
     * Set by the edit-duration icon so nextPage keeps the pickers' current values instead of
     * resetting them to 0h30; showResult clears it.
     */
    private boolean isUpdateDuration = false;
    public Button cal_bt;
    public Button save_bt;
    private NumberPicker np_hour,np_min;
    /**
     * The activity chosen in nextPage. showResult and addActivity read it and assume it is
     * non-null by then.
     */
    private Activity selectAct;
    private DatabaseHelper dbHelper;
    /**
     * Date string in dd/MM/yyyy form, starting as today. showCalendar updates it and showResult
     * displays it.
     */
    private String selectDate;
    private int dialogWidth;
    private int dialogHeight;
    private String today;
    /**
     * When true the dialog opens directly on the own-activity entry page instead of the list.
     */
    private boolean openOwn=false;
    /**
     * Lets the duplicate-calorie warning appear at most once per dialog instance; the save handler
     * clears it after showing the warning.
     */
    private boolean showWarning = true;
    /**
     * Read from the "permission_activity" preference in onCreateView. It gates the own-activity
     * page and decides whether a reward is consumed on save.
     */
    private boolean isPremium=false;
    /**
     * Profile row in effect for the selected date, loaded by checkProfileData; addLogMain copies
     * its fields into new log_main rows.
     */
    private Profile selectProfile;
    private SharedPreferences prefs;
    public AddActivityDialog(){
    }

    public static AddActivityDialog newInstance() {
        AddActivityDialog fragment = new AddActivityDialog();
        return fragment;
    }

    /**
     * Sets openOwn on the new instance so prepareDialog routes to the own-activity page.
     */
    public static AddActivityDialog newInstance(boolean openOwn) {
        AddActivityDialog fragment = new AddActivityDialog();
        fragment.openOwn = openOwn;
        return fragment;
    }


    /**
     * Database helper, preferences and the premium flag must be ready before prepareDialog,
     * because checkProfileData and openAddOwnActivity use them. calculateDialogSize must also run
     * first, because the page methods size the window with dialogWidth and dialogHeight.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root =inflater.inflate(R.layout.dialog_add_activity, container, false);

        dbHelper = DatabaseHelper.getInstance(getContext());
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        isPremium = prefs.getBoolean("permission_activity",false);

        today = AppUtils.convertTimeToStringDate(Calendar.getInstance().getTimeInMillis());
        selectDate = today;

        calculateDialogSize();
        prepareDialog(root);

        return root;
    }
    /**
     * Wires the buttons and pickers and loads the profile for today, then opens either the
     * own-activity page or the activity list.
     */
    private void prepareDialog(View root){
        cal_bt = root.findViewById(R.id.calculate_button);
        // Computes and shows the result from the current picker values and the selected activity.
        cal_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResult();
            }

        });
        save_bt = root.findViewById(R.id.save_button);


        // All four close icons share this class's onClick, which hides the keyboard and dismisses.
        root.findViewById(R.id.close_image).setOnClickListener(this);
        root.findViewById(R.id.close_image2).setOnClickListener(this);
        root.findViewById(R.id.close_image3).setOnClickListener(this);
        root.findViewById(R.id.close_image4).setOnClickListener(this);
        // Returns to the list without reloading it, and hides the own-activity area so a tap only
        // replaces the activity.
        root.findViewById(R.id.edit_act_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isUpdateAct = true;
                showActivityListForUpdate(root);
            }
        });
        // Goes back to the duration page for the already selected activity, keeping the current
        // picker values.
        root.findViewById(R.id.edit_duration_image).setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View view) {
                isUpdateDuration = true;
                nextPage(selectAct);
            }
        });

        np_hour = root.findViewById(R.id.picker_hour);
        np_min = root.findViewById(R.id.picker_min);

        // Loads the profile for today before any page is shown, so selectWeight and selectProfile
        // are set before any calculation or save.
        checkProfileData(today);

        // The search box is set up only on the list path, because it needs mAdapter, which
        // showActivityList creates.
        if(openOwn){
            openAddOwnActivity(root);
        }else {

            showActivityList(root);
            initialSearch(root);
        }
    }

    /**
     * Without a context both sizes stay 0, which the later setLayout calls would then apply.
     */
    private void calculateDialogSize(){
        if(getContext() != null) {
            dialogWidth = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
            dialogHeight = (int) (AppUtils.getScreenHeight(getContext()) * AppParameters.DIALOG_HEIGHT_RATIO);
        }
    }


    /**
     * Restyles the platform SearchView by looking up its internal views through framework id
     * names, then hooks text changes to filter the list.
     */
    private void initialSearch(View root){
        SearchView searchView = root.findViewById(R.id.search_bar);
        Log.d(TAG,"searchView="+searchView.getId()+","+searchView);

        //Remove search icon and change txt color in SearchView
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        searchPlateView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        // A zero-by-zero layout hides the magnifier icon without removing it from the view tree.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        searchIcon.setLayoutParams(params);

        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mitr_light);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(id);
        searchText.setTypeface(typeface);
        searchText.setTextSize(14);
        searchText.setHintTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));
        searchText.setTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));


        //change color of cursor
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText, R.drawable.cursor_primary);
        } catch (Exception e) {
            Log.d(TAG,"error:"+e.getMessage());
        }



        // Filtering runs on every keystroke; submit returns false so the SearchView keeps its
        // default submit handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Filters filterList, not the adapter's current contents, so deleting characters
                // widens the results again.
                List<Activity> found = filterByDesc(filterList,s);
                mAdapter.setFilter(found);
                Log.d(TAG,"search :"+s);
                return false;
            }
        });

        // Turns off focus so the keyboard does not pop up when the dialog opens.
        searchView.setFocusable(false);
    }

    /**
     * Case-insensitive substring match on the description, skipping null entries. An empty search
     * matches every item because every string contains "".
     */
    private List<Activity> filterByDesc(List<Activity> actList,String search){
        search = search.toLowerCase();
        List<Activity> found = new ArrayList<>();
        for (Activity act: actList){
            if(act!=null){
                if(act.getDesc().toLowerCase().contains(search) ){
                    found.add(act);
                    Log.d(TAG,"add found food1="+act.getDesc().toLowerCase());
                }
            }
        }
        return found;

    }

    /**
     * Creates the adapter over actList, passing this dialog to it, and wires the own-activity
     * button. It then shows the list page at full dialog height and loads rows from the database.
     */
    private void showActivityList(View root){
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        mAdapter = new ActivityAdapter(actList,getContext(),this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        root.findViewById(R.id.own_act_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logFirebaseClick(getContext(), "click_create_own_activity","","");
                openAddOwnActivity(root);
            }
        });


        // Only the detail page is hidden here; the minute and own pages are left to their layout
        // defaults.
        root.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);
        root.findViewById(R.id.activityListPage).setVisibility(View.VISIBLE);
        setDialogHeight();
        // Must run after mAdapter exists, since it ends with notifyDataSetChanged on it.
        getActivityList();
    }

    /**
     * Reuses the adapter and loaded rows from the first visit, so the database is not queried
     * again.
     */
    private void showActivityListForUpdate(View root){
        root.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);
        root.findViewById(R.id.activityListPage).setVisibility(View.VISIBLE);
        root.findViewById(R.id.addOwnArea).setVisibility(View.GONE);
        setDialogHeight();
    }

    /**
     * Opens the own-activity page only if the premium flag or the "reward_all" preference is set.
     * Otherwise it dismisses this dialog and asks MainActivity to show its upgrade dialog.
     */
    private void openAddOwnActivity(View root){
        Log.d(TAG,"openAddOwnActivity");

        boolean isReward = prefs.getBoolean("reward_all",false);
        Log.d(TAG,"isReward:"+isReward+","+isPremium);
        if(!isPremium && !isReward) {
            dismiss();
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
        }else{
            showAddOwnActivity(root);
        }

    }

    /**
     * Switches to the own-activity form with wrap-content height and pre-fills the date with
     * today. The date field opens a date picker on focus or click, and the keyboard's done action
     * triggers save.
     */
    private void showAddOwnActivity(View root){
        setDialogWrapContent();
        root.findViewById(R.id.activityListPage).setVisibility(View.GONE);
        root.findViewById(R.id.minutePage).setVisibility(View.GONE);
        root.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);
        root.findViewById(R.id.ownActivityPage).setVisibility(View.VISIBLE);

        TextInputEditText date_et_own = root.findViewById(R.id.date_input_own);
        TextInputEditText kcal_et_own = root.findViewById(R.id.kcal_input_own);
        ImageView date_img_own = root.findViewById(R.id.calendar_button_image_own);

        date_img_own.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar(date_et_own);
            }
        });

        // Prefilled with today rather than selectDate, so a date picked earlier on the detail page
        // is not carried over here.
        date_et_own.setText(today);

        // Focus opens the picker as well as click, so reaching the field with the keyboard also
        // shows the calendar.
        date_et_own.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if(focus){
                   showCalendar(date_et_own);
                }
            }
        });
        // Hides the keyboard first, using the kcal field as the anchor, so it does not sit over
        // the date picker.
        date_et_own.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardDialog(kcal_et_own);
                showCalendar(date_et_own);
            }
        });

        final Button save_own_bt = root.findViewById(R.id.save_button_own);
        save_own_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"confirm");
                AppUtils.logFirebaseClick(getContext(), "create_own_activity","","");
                saveOwnActivity(root);
            }
        });
        // Pressing done on the kcal field acts like tapping save; other IME actions are not
        // consumed.
        kcal_et_own.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save_own_bt.performClick();
                    return true;
                }
                return false;
            }
        });


    }
    /**
     * Checks the activity, duration and kcal fields in that order. At the first empty one it sets
     * an error, focuses that field and stops, so nothing is saved. The date field is not checked
     * because it is prefilled.
     */
    private void saveOwnActivity(View root){
        TextInputEditText act_et_own = root.findViewById(R.id.act_input_own);
        TextInputEditText duration_et_own = root.findViewById(R.id.duration_input_own);
        TextInputEditText date_et_own = root.findViewById(R.id.date_input_own);
        TextInputEditText kcal_et_own = root.findViewById(R.id.kcal_input_own);



        String date = date_et_own.getText().toString();
        String kcalStr = kcal_et_own.getText().toString();
        String duration = duration_et_own.getText().toString();
        String act = act_et_own.getText().toString();

        if(TextUtils.isEmpty(act)){
            act_et_own.setError(getResources().getString(R.string.error_required));
            act_et_own.requestFocus();
            return;
        }else{
            act_et_own.setError(null);
        }
        if(TextUtils.isEmpty(duration)){
            duration_et_own.setError(getResources().getString(R.string.error_required));
            duration_et_own.requestFocus();
            return;
        }else{
            duration_et_own.setError(null);
        }

        if(TextUtils.isEmpty(kcalStr)){
            kcal_et_own.setError(getResources().getString(R.string.error_required));
            kcal_et_own.requestFocus();
            return;
        }else{
            kcal_et_own.setError(null);
        }



        // The typed kcal is stored as-is. No MET calculation applies, which is why activity_met is
        // written as 0.
        int kcal = Integer.parseInt(kcalStr);
        ContentValues values;
        values = new ContentValues();
        values.put("log_date",date);
        // A fixed activity_id is used for every user-typed activity, since it has no row in the
        // activity table.
        values.put("activity_id", "999999");
        values.put("activity_desc", act);
        values.put("activity_met", 0);
        // Weight comes from the profile loaded by the last checkProfileData call, which the date
        // picker refreshes.
        values.put("weight", selectWeight);
        values.put("duration", duration);
        values.put("burned_cal", kcal);
        Log.d(TAG, "add log=" + values.get("activity_desc") + ",=" + values.get("burned_cal"));
        dbHelper.insert("log_activity", values);


        //add main
        addLogMain(date,kcal);

        // Here a reward is consumed for every non-premium save. That differs from addActivity,
        // which consumes one only for flagged activities.
        if(!isPremium){
            ((MainActivity)getActivity()).useReward();
        }

        AppUtils.hideKeyboardDialog(root);
        // Dismisses the dialog and refreshes the dashboard in MainActivity.
        refreshPage();
    }

    /**
     * Opens a date picker starting at the date already in the field. On selection it stores the
     * new date in selectDate, writes it back to the field, reloads the profile for that date, and
     * recomputes the result when on the detail page.
     */
    private void showCalendar(final TextView td){
        long timeInMili = AppUtils.convertDateStringToTime(td.getText().toString());
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(timeInMili);
        final int theYear = calNow.get(Calendar.YEAR);
        final int theMonth = calNow.get(Calendar.MONTH);
        final int theDay = calNow.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.set(Calendar.YEAR, i);
                        calendar1.set(Calendar.MONTH, i1);
                        calendar1.set(Calendar.DAY_OF_MONTH, i2);
                        // English locale keeps the digits ASCII and fixed-width, which the
                        // substring offsets in checkProfileData rely on.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                        selectDate = sdf.format(calendar1.getTime());
                        td.setText(selectDate);
                        Log.d(TAG,"select date="+selectDate+",w="+selectProfile.getWeight());

                        // The profile and weight can differ by date, so the calorie estimate must
                        // be recomputed for the new date.
                        checkProfileData(selectDate);

                        Log.d(TAG,"profile data changed="+",new weight="+selectProfile.getWeight()+",selectWeight="+selectWeight);

                        // Only the detail page shows a computed result. On the own-activity page
                        // the date is just written to the field.
                        if(getView().findViewById(R.id.ownActivityPage).getVisibility()==View.GONE) {
                            showResult();
                        }

                    }
                }, theYear, theMonth, theDay);
        dialog.show();
    }

    /**
     * Reads every row of the activity table into actList and filterList, then refreshes the
     * adapter.
     */
    private void getActivityList(){
        String sql = "select * from activity";
        Log.d(TAG,"sql="+sql);
        Cursor cursor = dbHelper.select(sql);

        int columnIndexId = cursor.getColumnIndexOrThrow("_id");
        int columnIndexDesc = cursor.getColumnIndexOrThrow("activity_desc");
        int columnIndexMet = cursor.getColumnIndexOrThrow("activity_met");
        int columnIndexImg = cursor.getColumnIndexOrThrow("activity_image");
        int columnIndexFlag = cursor.getColumnIndexOrThrow("activity_flag");


        Log.d(TAG,"count="+cursor.getCount());
        // With no rows a single placeholder item is shown. filterList is not touched in this
        // branch.
        if(cursor.getCount()<1){
            actList.clear();
            Activity act = new Activity("00","ไม่พบข้อมูล",0,"");
            actList.add(act);
        }else{
            //show data
            int i=0;
            actList.clear();
            filterList.clear();

            if (cursor.moveToFirst()) {
                do {
                    Log.d(TAG,"act i"+i+","+cursor.getString(columnIndexDesc));
                    Activity act = new Activity(cursor.getString(columnIndexId)
                            ,cursor.getString(columnIndexDesc)
                            ,cursor.getFloat(columnIndexMet)
                            ,cursor.getString(columnIndexImg)
                            ,cursor.getString(columnIndexFlag));
                    i++;
                    actList.add(act);
                    filterList.add(act);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // The adapter holds actList, so refreshing it after the refill is enough to show the new
        // rows.
        mAdapter.notifyDataSetChanged();

    }


    /**
     * Public entry for choosing an activity, also reached from the edit-duration icon with
     * selectAct. A null activity shows an alert. An activity flagged "P" needs the
     * "permission_activity" or "reward_all" preference, otherwise the upgrade dialog opens.
     */
    public void nextPage(Activity act){
        Log.d(TAG,"in next page to show duration");
        if(act==null){
            AppUtils.showDialogAlert("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e14\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e01\u0e34\u0e08\u0e01\u0e23\u0e23\u0e21\u0e17\u0e35\u0e48\u0e17\u0e33","",getParentFragmentManager());
        }else{
            boolean isAllow = true;
            // Activities with no flag, or any flag other than "P", are always allowed.
            if(act.getFlag()!=null && act.getFlag().equals("P") && !prefs.getBoolean("permission_activity",false))isAllow= false;

            boolean isReward = prefs.getBoolean("reward_all",false);

            if(!isAllow && !isReward) {
                ((MainActivity)getActivity()).openUpgradePremiumDialog();
            }else{
                View root = getView();
                setDialogWrapContent();

                selectAct = act;

                // When the activity is being replaced, the duration is kept and the result is
                // recomputed at once.
                if(isUpdateAct){
                    showResult();
                }else {

                    root.findViewById(R.id.activityListPage).setVisibility(View.GONE);
                    root.findViewById(R.id.minutePage).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.detailActivityPage).setVisibility(View.GONE);



                    // Editing the duration keeps the current picker values; a fresh selection
                    // starts at 0 hours 30 minutes.
                    if(isUpdateDuration){
                        showDurationPicker(np_hour.getValue(), np_min.getValue());
                    }else{
                        showDurationPicker(0,30);
                    }
                }

            }

        }

    }

    /**
     * Hours are limited to 0..23 and minutes to 0..59, so the longest duration is 23*60+59 = 1439
     * minutes.
     */
    private void showDurationPicker(int hour, int min){
        np_hour.setMinValue(0);
        np_hour.setMaxValue(23);
        np_hour.setValue(hour);
        np_min.setMinValue(0);
        np_min.setMaxValue(59);
        np_min.setValue(min);
    }

    /**
     * Sets wrap-content before dismissing, then asks MainActivity to refresh its dashboard
     * calendar and switch to page 0.
     */
    private void refreshPage(){
        setDialogWrapContent();
        dismiss();
        MainActivity main = ((MainActivity)getActivity());
        main.refreshDashboardCalendar();
        main.setActivePage(0,false);
    }

    /**
     * Computes minutes from the pickers, rejects zero with an alert, and otherwise shows the
     * detail page. That page holds the activity, duration, date and rounded kcal estimate, and a
     * save handler bound to these values.
     */
    private void showResult(){
        View root = getView();

        // For example, 1 hour and 15 minutes gives 1*60 + 15 = 75 minutes.
        selectDuration = (np_hour.getValue() * 60) + np_min.getValue();

        if(selectDuration<=0){
            AppUtils.showDialogAlert("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e30\u0e1a\u0e38\u0e23\u0e30\u0e22\u0e30\u0e40\u0e27\u0e25\u0e32\u0e17\u0e35\u0e48\u0e17\u0e33\u0e01\u0e34\u0e08\u0e01\u0e23\u0e23\u0e21","",getParentFragmentManager());
        }else {

            root.findViewById(R.id.activityListPage).setVisibility(View.GONE);
            root.findViewById(R.id.minutePage).setVisibility(View.GONE);
            root.findViewById(R.id.detailActivityPage).setVisibility(View.VISIBLE);

            // The formula result is rounded to the nearest whole kcal; 252.4 is shown and saved as
            // 252.
            int burnedCal = (int)Math.round(calculateBurnedKcal(selectAct,selectDuration,selectWeight));



            TextInputEditText act_et = root.findViewById(R.id.act_input);
            TextInputEditText duration_et = root.findViewById(R.id.duration_input);
            TextInputEditText date_et = root.findViewById(R.id.date_input);
            TextView burned_kcal_text = root.findViewById(R.id.burned_kcal_text);
            ImageView date_img = root.findViewById(R.id.calendar_button_image);

            act_et.setText(selectAct.getDesc());
            // Each call replaces the previous handlers, so only the latest computed burnedCal and
            // duration are saved.
            duration_et.setText(selectDuration+" นาที");
            date_et.setText(selectDate);
            burned_kcal_text.setText(burnedCal+" kcal");

            date_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCalendar(date_et);
                }
            });
            date_et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalendar(date_et);
                }
            });

            save_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String date = date_et.getText().toString();
                    // The first tap may only show the warning and clear showWarning. The next tap
                    // then saves.
                    if(needWarning()){
                        showWarningActivity();
                        showWarning = false;
                    }else {
                        addActivity(burnedCal,selectWeight, selectDuration, date);
                    }
                }
            });
            // Both edit modes end once a result is shown, so the next selection follows the normal
            // path.
            isUpdateAct = false;
            isUpdateDuration = false;
        }
    }

    /**
     * Shows a LandingDialog with fixed message text and an info icon. It is used once before the
     * first save under certain profile settings.
     */
    private void showWarningActivity(){
        LandingDialog landingDialog = LandingDialog.newInstance("ข้อมูลแคลอรี่เผาผลาญอาจจะซ้ำซ้อน"
                ,"ถ้าคุณต้องการบันทึกแคลอรี่เผาผลาญเองทั้งหมด<br>กรุณาระบุพฤติกรรมออกกำลังเป็น<br><u><b>ไม่ออกกำลังหรือน้อยมาก</b></u>"
                ,R.drawable.ic_info_black_24dp
                ,true
                ,"ดำเนินการต่อ");
        landingDialog.show(getParentFragmentManager(),"landingDialog");
    }

    /**
     * True only while the warning has not been shown yet, the current profile exists with an
     * activity level other than "1", and log_activity has no rows at all. Otherwise it returns
     * false.
     */
    private boolean needWarning(){
        Log.d(TAG,"Need warning?");
        if(!showWarning)return false;

        Profile profile = ((MainActivity)getActivity()).getCurrentProfile();

        if(profile!=null){
            String act = profile.getActivity();
            Log.d(TAG,"activity="+act);
            // An activity level of "1" never triggers the warning.
            if(!act.equals("1")){
                Log.d(TAG,"not no activity");
            }else{
                return false;
            }
        }else{
            return false;
        }

        //check if first time add activity will show warning
        String sql = "select * from log_activity";
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG,"act count:"+cursor.getCount());
        if(cursor.getCount()<1) {
            Log.d(TAG,"first time add act");
            cursor.close();
            return true;
        }
        cursor.close();

        return false;
    }

    /**
     * Standard MET formula: minutes times MET times 3.5 times kg, divided by 200. For example, 30
     * minutes at MET 8 and 60 kg gives 30*8*3.5*60/200 = 252.
     */
    public double calculateBurnedKcal(Activity act, int duration, float weight){
        double burnedCal = (duration * act.getMet() * 3.5 * weight)/200;
        Log.d(TAG,"burned cal = "+burnedCal);
        return burnedCal;
    }

    /**
     * Inserts a log_activity row for selectAct with the given values and updates that date's
     * log_main totals. It consumes a reward only for non-premium users on "P" activities, then
     * closes the dialog.
     */
    public void addActivity(int burnedCal, float weight, int duration, String date){

        AppUtils.logFirebaseClick(getContext(), "add_activity_log","","");
        Log.d(TAG,"addActivity date="+date+","+weight);
        ContentValues values;
        values = new ContentValues();
        values.put("log_date",date);
        values.put("activity_id", selectAct.getId());
        values.put("activity_desc", selectAct.getDesc());
        values.put("activity_met", selectAct.getMet());
        values.put("weight", weight);
        values.put("duration", duration);
        values.put("burned_cal", burnedCal);
        Log.d(TAG, "add log=" + values.get("activity_desc") + ",=" + values.get("burned_cal"));
        dbHelper.insert("log_activity", values);
        //add main
        addLogMain(date,burnedCal);

        Log.d(TAG,"to use reward:"+selectAct.getFlag());
        if(!isPremium) {
            if (selectAct.getFlag() != null && selectAct.getFlag().equals("P")) {
                ((MainActivity) getActivity()).useReward();
            }
        }

        refreshPage();
    }

    /**
     * Keeps one log_main row per date in step with saved activity. It either creates the row from
     * selectProfile or subtracts the kcal from total_cal and adds it to burned_cal.
     */
    public void addLogMain(String date, int burnedCal){

        Log.d(TAG,"addLogMain="+date+",burned="+burnedCal);
        String sql = "select * from log_main"
                +" where log_date = "+DatabaseUtils.sqlEscapeString(date);
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);
        // A new day's row starts with eat_cal 0 and total_cal equal to minus the burned kcal, for
        // example -252. It takes activity, bmr, goal and weight from the profile for that date.
        if(cursor.getCount()<=0){
            Log.d(TAG,"no log main record==insert");
            int totalCal = -1*burnedCal;
            ContentValues values = new ContentValues();
            values.put("log_date",date);
            values.put("activity",selectProfile.getActivity());
            values.put("bmr",selectProfile.getBmr());
            values.put("goal",selectProfile.getGoal());
            values.put("total_cal",totalCal);
            values.put("eat_cal",0);
            values.put("burned_cal",burnedCal);
            values.put("weight",selectProfile.getWeight());

            dbHelper.insert("log_main",values);

        }else{
            Log.d(TAG,"has log main record : update");
            cursor.moveToFirst();

            String dbTotalCal = cursor.getString(cursor.getColumnIndexOrThrow("total_cal"));
            // Null or empty stored values count as 0, so the parseInt calls below have a number to
            // parse.
            if(dbTotalCal==null || dbTotalCal.equals(""))dbTotalCal="0";
            String dbBurnedCal = cursor.getString(cursor.getColumnIndexOrThrow("burned_cal"));
            if(dbBurnedCal==null || dbBurnedCal.equals("")) dbBurnedCal="0";

            // For example, a stored total_cal of 500 and burned_cal of 100 plus 252 new kcal gives
            // total 248 and burned 352.
            int totalCal = Integer.parseInt(dbTotalCal) - burnedCal;
            int burned = Integer.parseInt(dbBurnedCal) + burnedCal;

            Log.d(TAG,"Update cal:"+burnedCal+",total="+totalCal+",w="+selectWeight);
            ContentValues values = new ContentValues();
            values.put("total_cal",totalCal);
            values.put("burned_cal",burned);

            dbHelper.update("log_main"
                    ,values
                    ,"log_date="+DatabaseUtils.sqlEscapeString(date));

        }
        cursor.close();
    }

    /**
     * Finds the profile in effect on a dd/MM/yyyy date, meaning the newest profile dated on or
     * before it. If there is none, it falls back to the newest profile overall. It then sets
     * selectProfile and selectWeight from that row.
     */
    private void checkProfileData(String date){
        // Reorders DD/MM/YYYY into YYYYMMDD so dates can be compared as strings.
        String dateStr = date.substring(6)+date.substring(3,5)+date.substring(0,2);

        // Builds the same YYYYMMDD key from profile_date in SQL. Because both keys are fixed-width
        // digits, string comparison and ordering match date order.
        String sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate "
                  +" from profile"
                  +" where pdate<="+DatabaseUtils.sqlEscapeString(dateStr)+" "
                  +"order by pdate DESC,_id DESC limit 1";
        Cursor cursor = dbHelper.select(sql);
        if(cursor.getCount()>=1) {
            if (cursor.moveToFirst()) {
                selectProfile = new Profile(cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("sex"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("age"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("weight"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("height"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("activity"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("bmi"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("bmr"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("tdee"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("goal"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("goal_type"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("profile_date")));

                // A missing weight or "0" falls back to 60 kg so the formula still gets a positive
                // weight.
                if(selectProfile.getWeight()!=null && !selectProfile.getWeight().equals("0"))
                    selectWeight = Float.parseFloat(selectProfile.getWeight());
                else
                    selectWeight = 60.0f;
            }
        }else{
            //not found record before date, will get the newest one
            String sql2 = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate"
                                 +" from profile"
                                 +" order by pdate DESC,_id DESC";
            Log.d(TAG,"not found profile record before selected date, will get latest record :"+sql2);
            Cursor cursor2 = dbHelper.select(sql2);
            if(cursor2.getCount()>=1) {
                if (cursor2.moveToFirst()) {
                    Log.d(TAG,"found latest profile");
                    selectProfile = new Profile(cursor2.getString(cursor2.getColumnIndexOrThrow("name"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("sex"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("age"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("weight"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("height"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("activity"))
                            , cursor2.getInt(cursor2.getColumnIndexOrThrow("bmi"))
                            , cursor2.getInt(cursor2.getColumnIndexOrThrow("bmr"))
                            , cursor2.getInt(cursor2.getColumnIndexOrThrow("tdee"))
                            , cursor2.getInt(cursor2.getColumnIndexOrThrow("goal"))
                            , cursor2.getInt(cursor2.getColumnIndexOrThrow("goal_type"))
                            , cursor2.getString(cursor2.getColumnIndexOrThrow("profile_date")));
                    if(selectProfile.getWeight()!=null && !selectProfile.getWeight().equals("0"))
                        selectWeight = Float.parseFloat(selectProfile.getWeight());
                    else
                        selectWeight = 60.0f;
                }
            }
            cursor2.close();

        }
        // The first cursor is closed on both branches; the fallback's cursor is closed inside its
        // branch.
        cursor.close();

    }


    /**
     * Makes the window background transparent so the layout's own shape shows, and requests no
     * title bar. That request must happen before the dialog gets its content.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // the content
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // hide action bar title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Reapplies whichever window size the current page last chose, since the window layout can be
     * reset when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());

        if(isWrap){
            setDialogWrapContent();
        }else {
            setDialogHeight();
        }
    }
    /**
     * Width stays at the computed dialogWidth while height follows the content; used for the
     * duration, detail and own-activity pages.
     */
    private void setDialogWrapContent(){
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        isWrap = true;
    }
    /**
     * Fixed height for the list page, so the RecyclerView has a bounded area to scroll in.
     */
    private void setDialogHeight(){

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        isWrap = false;
    }

    /**
     * Only the four close icons are routed here; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.close_image
                || id==R.id.close_image2
                || id==R.id.close_image3
                || id==R.id.close_image4){
            AppUtils.hideKeyboardDialog(v);
            dismiss();
        }
    }
}
