/*
 * Shows the signed-in user's step history for one week or one calendar month as a bar chart and a
 * per-day list, with back and next arrows to move between periods. Every tap goes through
 * getPeriodData, which works out the start and end times and then either clears everything for a
 * future period or asks the Fitness History API for step and calorie data. The response is split
 * by data type: step points are summed per day into stepList, padded to one entry per day in
 * stepAllList and drawn by drawGraph, while calorie points are summed into calList. stepList is
 * the same list object the StepAdapter shows, so it is only cleared and refilled in place.
 * MainActivity's progress dialog is shown at each request and later hidden by showAlert,
 * showStepLog or drawGraph.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.StepAdapter;
import com.norrino.CalTrackerApp.model.Fitness;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FitnessFragment extends Fragment {

    private static final String TAG = "FitnessFragment";
    private MaterialCardView week_cv, month_cv;
    private TextView week_txt, month_txt;
    private TextView period_tv;
    /**
     * Set in onCreate by casting the host activity, so this fragment can only be hosted by
     * MainActivity; used for the progress dialog and the upgrade dialog.
     */
    private MainActivity mact;

    /**
     * Per-day step totals for days that had data, in the order their points arrived; the same
     * instance is handed to StepAdapter, which is why it is final and only cleared and refilled.
     */
    private final List<Fitness> stepList = new ArrayList<>();
    /**
     * One entry per day of the shown period, zero where no data came back; drawGraph reads it by
     * index, so it must hold at least totalDays entries when the chart is drawn.
     */
    private final List<Fitness> stepAllList = new ArrayList<>();
    /**
     * Maps a date string from AppUtils.convertTimeToStringDate to that day's index in stepList.
     */
    private final HashMap<String, Integer> stepMap = new HashMap<>();
    /**
     * Calorie counterparts of stepList and stepMap, built by prepareCaloriesData; calMap gives the
     * index of a day in calList.
     */
    private final List<Fitness> calList = new ArrayList<>();
    private final HashMap<String, Integer> calMap = new HashMap<>();
    private StepAdapter mAdapter;
    private TextView nodata_tv;
    private CombinedChart chart;
    private RecyclerView recyclerView;
    /**
     * Day offset of the shown week from the Monday of the current week, changed in steps of 7; 0
     * is this week and negative values are past weeks.
     */
    private int adjust_day = 0;
    /**
     * Month offset from the current month, changed by 1 per tap.
     */
    private int adjust_month = 0;
    /**
     * Last chosen period type, "week" or "month"; back and next reuse it so they move within the
     * current tab.
     */
    private String selected_period = "week";

    /**
     * Bar colour for the chart, read in initialPeriod and used by drawGraph.
     */
    private int colorGrey = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu so onPrepareOptionsMenu is called for
        // it.
        setHasOptionsMenu(true);
        mact = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fitness, container, false);
        // initialPeriod starts the first fetch through performClick, while chart, recyclerView and
        // mAdapter, which the result handlers use, are assigned only by the two calls after it.
        initialPeriod(root);
        initialGraph(root);
        initialRecycleView(root);
        return root;
    }

    private void initialPeriod(final View root) {
        // Highlight colour for the selected card; clearHighlight resets both cards before one is
        // set to it.
        final int grey = ContextCompat.getColor(getContext(), R.color.colorOnPrimary);
        colorGrey = ContextCompat.getColor(getContext(), R.color.grey);
        week_cv = root.findViewById(R.id.card_week);
        week_txt = root.findViewById(R.id.text_week);
        week_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The week tab always restarts from the current week by resetting adjust_day, then
                // highlights this card and logs the tap.
                getPeriodData("today","week");
                clearHighlight(root);
                week_cv.setCardBackgroundColor(grey);
                week_txt.setTextColor(Color.WHITE);
                AppUtils.logFirebaseClick(getContext(), "fitness_click_week", "", "");
            }
        });

        month_cv = root.findViewById(R.id.card_month);
        month_txt= root.findViewById(R.id.text_month);

        month_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month tab likewise resets adjust_month to 0 and shows the current month.
                getPeriodData("today","month");
                clearHighlight(root);
                month_cv.setCardBackgroundColor(grey);
                month_txt.setTextColor(Color.WHITE);
                AppUtils.logFirebaseClick(getContext(), "fitness_click_month", "", "");
            }
        });

        // Read once when the view is built, from the app's private shared preferences with a
        // default of false; a change to the flag is seen only when the view is recreated.
        final boolean isAllow = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getBoolean("permission_recipe",false);

        ImageView back = root.findViewById(R.id.back_bt);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the flag, moving between periods opens the upgrade dialog instead, so
                // only the current week or month can be seen.
                if (isAllow){
                    getPeriodData("back",selected_period);
                    AppUtils.logFirebaseClick(getContext(), "fitness_back_period", "permission", "yes");
                }else{
                    mact.openUpgradePremiumDialog();
                    AppUtils.logFirebaseClick(getContext(), "fitness_back_period", "permission", "no");
                }
            }
        });

        ImageView next = root.findViewById(R.id.next_bt);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the back arrow, moving forward instead.
                if (isAllow){
                    getPeriodData("next",selected_period);
                    AppUtils.logFirebaseClick(getContext(), "fitness_next_period", "permission", "yes");
                }else{
                    mact.openUpgradePremiumDialog();
                    AppUtils.logFirebaseClick(getContext(), "fitness_next_period", "permission", "no");
                }
            }
        });

        period_tv = root.findViewById(R.id.period_text);

        // Runs the week listener right away, so the screen opens on the current week; it must come
        // after period_tv is found because getPeriodData writes to it.
        week_cv.performClick();
    }

    private void clearHighlight(View root) {
        // Resets both cards to the surface colour and the primary text colour, so only the card
        // chosen next stays highlighted.
        int grey = ContextCompat.getColor(getContext(), R.color.colorSurface);
        week_cv.setCardBackgroundColor(grey);
        month_cv.setCardBackgroundColor(grey);

        int colorTxt = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
        week_txt.setTextColor(colorTxt);
        month_txt.setTextColor(colorTxt);
    }

    /**
     * Moves the shown period and loads it: para is "today", "back" or "next" and type is "week" or
     * "month"; any other para leaves the offset as it is and reloads the same period.
     */
    private void getPeriodData(String para,String type) {
        // The dialog is later hidden by showAlert, showStepLog or drawGraph.
        mact.showProgressDialog();
        // Stored before the limit check so back and next keep using this tab even when an alert
        // stops the move.
        selected_period = type;
        if (type.equals("week")){
            // check adjust day, if select more than 12 weeks back not show data

            if ((adjust_day <= -84) && para != null && para.equals("back")) {
                // Twelve back taps from this week bring adjust_day to -84; a thirteenth shows this
                // alert and leaves the offset and the shown week unchanged.
                showAlert("\u0e41\u0e2a\u0e14\u0e07\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e44\u0e14\u0e49\u0e44\u0e21\u0e48\u0e40\u0e01\u0e34\u0e19 12 \u0e2a\u0e31\u0e1b\u0e14\u0e32\u0e2b\u0e4c\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e04\u0e48\u0e30");
            }else{
                if (para != null && para.equals("today")) {
                    adjust_day = 0;
                } else if (para != null && para.equals("back")) {

                    Log.d(TAG, "back click");
                    adjust_day -= 7;
                } else if (para != null && para.equals("next")) {
                    Log.d(TAG, "next click");
                    adjust_day += 7;
                }

                long start_time, end_time;

                Calendar calendar = Calendar.getInstance(Locale.GERMANY);       // Set to germany or monday first date
                // With the Monday-first locale this moves the calendar to Monday of the current
                // week; the get call in the DAY_OF_MONTH line below resolves it before adjust_day
                // is added.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Calendar is lenient, so a day number out of range rolls into the neighbouring
                // month: Monday the 3rd with adjust_day -7 becomes day -4, four days before the
                // last day of the previous month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + adjust_day);   // Display date and adjust date for last week
                // show start and end time to check
                start_time = calendar.getTimeInMillis();
                Log.d(TAG, "start time:" + start_time + "," + AppUtils.convertTimeToString(start_time));

                // End is the following Monday at midnight, so the range spans seven calendar days.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 7);

                end_time = calendar.getTimeInMillis();
                Log.d(TAG, "end time:" + end_time + "," + AppUtils.convertTimeToString(end_time));

                // display period
                period_tv.setText(AppUtils.convertTimeToStringDate(start_time) + " - " + AppUtils.convertTimeToStringDate(end_time));

                // A week after the current one has no history, so the lists and chart are cleared
                // and the no-data text shown instead of querying.
                if (adjust_day > 0){
                    getNoStepData();
                    showStepLog();
                }else{
                    // 7 is both the bucket length in days and the number of days padded into
                    // stepAllList.
                    getStepData(start_time, end_time, 7);
                }

            }
        }else if (type.equals("month")){
            // check adjust month, if select more than 6 months back not show data
            if ((adjust_month <= -6) && para != null && para.equals("back")) {
                // Six back taps reach -6; a seventh shows this alert and keeps the shown month.
                showAlert("\u0e41\u0e2a\u0e14\u0e07\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e44\u0e14\u0e49 6 \u0e40\u0e14\u0e37\u0e2d\u0e19\u0e22\u0e49\u0e2d\u0e19\u0e2b\u0e25\u0e31\u0e07\u0e04\u0e48\u0e30");
            }else{
                if (para != null && para.equals("today")) {
                    adjust_month = 0;
                } else if (para != null && para.equals("back")) {
                    Log.d(TAG, "back click");
                    adjust_month -= 1;
                } else if (para != null && para.equals("next")) {
                    Log.d(TAG, "next click");
                    adjust_month += 1;
                }

                long start_time, end_time;

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // move to the first day before shifting the month so a short month does not roll over
                calendar.set(Calendar.DAY_OF_MONTH,1);
                // A lenient MONTH rolls the year as well: January with adjust_month -1 becomes
                // December of the previous year.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + adjust_month);   // Display date and adjust month
                calendar.set(Calendar.DAY_OF_MONTH,1);
                // show start and end time to check
                start_time = calendar.getTimeInMillis();
                Log.d(TAG, "start time:" + start_time + "," + AppUtils.convertTimeToString(start_time));

                // Days in the target month, e.g. 30 for April or 28 or 29 for February; it fixes
                // the end date and is passed to getStepData as the day count.
                int total_day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH,total_day);
                // End is pushed to the last millisecond of the last day so that whole day falls
                // inside the range.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);

                end_time = calendar.getTimeInMillis();
                Log.d(TAG, "end time:" + end_time + "," + AppUtils.convertTimeToString(end_time));

                // display period
                period_tv.setText(AppUtils.convertTimeToStringDate(start_time) + " - " + AppUtils.convertTimeToStringDate(end_time));

                // Future months are cleared without querying, as for weeks.
                if (adjust_month > 0){
                    getNoStepData();
                    showStepLog();
                }else {
                    getStepData(start_time, end_time, total_day);
                }
            }
        }
    }


    /**
     * Hides the progress dialog first because the limit branches start no fetch that would hide
     * it, then shows a one-button notice with the given message.
     */
    private void showAlert(String message) {
        mact.hideProgressDialog();
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19")
                .setMessage(message)
                .setPositiveButton("\u0e1b\u0e34\u0e14", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mact.hideProgressDialog();
                    }
                })
                .show();
    }

    /**
     * Empties the chart and the step lists and map without touching calList; both callers follow
     * it with showStepLog, which then shows the no-data text because stepList is empty.
     */
    private void getNoStepData() {
        chart.clear();
        stepList.clear();
        stepAllList.clear();
        stepMap.clear();
    }

    /**
     * Reads step-count deltas and calories expended for the range start_time to end_time from the
     * Fitness History API with the last signed-in account, and hands each returned data set to a
     * handler chosen by type.
     */
    private void getStepData(final long start_time, final long end_time, final int totalDays) {

        // bucketByTime uses totalDays as the bucket length, the same as the range length in days.
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .read(DataType.TYPE_CALORIES_EXPENDED)
                .setTimeRange(start_time, end_time, TimeUnit.MILLISECONDS)
                .bucketByTime(totalDays, TimeUnit.DAYS)
                .build();

        // When the fragment has no activity nothing else in this method runs and no listener is
        // added.
        if (getActivity() != null) {
            com.google.android.gms.fitness.Fitness.getHistoryClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            Log.d(TAG, "onSuccess()");
                            for (Bucket bucket : dataReadResponse.getBuckets()) {
                                Log.d(TAG, "Data returned for Data type: " + bucket.getDataSets());
                                for (DataSet dataSet : bucket.getDataSets()) {
                                    Log.d(TAG, "dataset:" + dataSet.getDataType());
                                    // Data sets are picked by a substring of the data type name;
                                    // only the step branch goes on to showStepLog and drawGraph,
                                    // which hide the progress dialog.
                                    if (dataSet.getDataType().getName().contains("step")) {
                                        prepareStepData(dataSet, start_time, end_time, totalDays);
                                    } else if (dataSet.getDataType().getName().contains("calorie")) {
                                        prepareCaloriesData(dataSet, start_time, end_time, totalDays);
                                        Log.d(TAG, "found data calories");
                                    } else {
                                        // Any other data type is only written to the log.
                                        showData(dataSet, start_time, end_time, totalDays);
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "onFailure()", e);
                            // A failed read shows the empty state and hides the progress dialog
                            // through showStepLog.
                            getNoStepData();
                            showStepLog();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<DataReadResponse>() {
                @Override
                public void onComplete(@NonNull Task<DataReadResponse> task) {
                    // Runs after either success or failure and only logs.
                    Log.d(TAG, "onComplete()");
                }
            });
        }
    }


    private void showData(DataSet set, long start_time, long end_time, int totalDays) {

        // Writes the end time, field name and value of every field of every point to the log.
        for (DataPoint dp : set.getDataPoints()) {

            for (Field field : dp.getDataType().getFields()) {
                Log.d(TAG, "data:" + AppUtils.convertTimeToString(dp.getEndTime(TimeUnit.MILLISECONDS)) + "Field: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Sums calorie points by calendar day into calList, with calMap pointing from each day string
     * to its index, using the same grouping as prepareStepData.
     */
    private void prepareCaloriesData(DataSet calSet, long start_time, long end_time, int totalDays) {
        // Cleared on each response so calMap indices match calList.
        calList.clear();
        calMap.clear();
        String dateCompare = "";
        double calories = 0;
        Fitness calFitness = null;
        for (DataPoint dp : calSet.getDataPoints()) {
            String date = AppUtils.convertTimeToStringDate(dp.getEndTime(TimeUnit.MILLISECONDS));
            String dateFull = AppUtils.convertTimeToStringDateCompare(dp.getEndTime(TimeUnit.MILLISECONDS));

            double value = 0;
            // value ends as the last field's value; the calories type carries a single field.
            for (Field field : dp.getDataType().getFields()) {
                value = Double.parseDouble(String.valueOf(dp.getValue(field)));
            }

            if (dp.getDataType().getName().contains("calories.expended")) {

                // Points are grouped by runs of equal day strings, so a day's points must arrive
                // next to each other; a day that shows up again after another day gets a second
                // entry and calMap keeps the later index.
                if (!dateCompare.equals(date)) {
                    if (calFitness != null) {
                        calList.add(calFitness);
                        calMap.put(calFitness.getCreated_date(), (calList.size() - 1));
                        Log.d(TAG, "added cal:" + calList.size() + "," + calMap.get(calFitness.getCreated_date()));
                    }
                    // The finished day is stored only when a new day starts, so the last open day
                    // is added after the loop.
                    calFitness = new Fitness("calories.expended", "calories", value, date, dateFull);
                    dateCompare = date;
                    calories = value;
                } else {
                    calories += value;
                    calFitness.setTotal(calories);
                }
            }
        }

        if (calFitness != null) {
            calList.add(calFitness);
            calMap.put(calFitness.getCreated_date(), (calList.size() - 1));
            Log.d(TAG, "added cal:" + calList.size() + "," + calMap.get(calFitness.getCreated_date()));
        }

        mAdapter.notifyDataSetChanged();

        // Walks each day of the range from start_time and looks its total up in calMap, logging
        // the total of each day found.
        for (int i = 0; i < totalDays; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start_time);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + i);
            String day = AppUtils.convertTimeToStringDate(calendar.getTimeInMillis());
            String date = AppUtils.convertTimeToStringDateCompare(calendar.getTimeInMillis());

            Integer findPos = calMap.get(day);

            double total = 0;
            if (findPos != null) {
                calFitness = calList.get(findPos);
                // ---- check exist day in calories list ----//

                total = calFitness.getTotal();

                Log.d(TAG, "found cal:" + calFitness.getCreated_date() + "," + total);
            }
        }
    }

    /**
     * Turns step points into daily totals in stepList, refreshes the list, then builds one padded
     * entry per day in stepAllList and draws the chart from it.
     */
    private void prepareStepData(DataSet stepSet, long start_time, long end_time, int totalDays) {
        stepList.clear();
        stepAllList.clear();
        stepMap.clear();
        String dateCompare = "";
        double steps = 0;
        Fitness stepFitness = null;
        for (DataPoint dp : stepSet.getDataPoints()) {
            String date = AppUtils.convertTimeToStringDate(dp.getEndTime(TimeUnit.MILLISECONDS));
            String dateFull = AppUtils.convertTimeToStringDateCompare(dp.getEndTime(TimeUnit.MILLISECONDS));

            double value = 0;
            for (Field field : dp.getDataType().getFields()) {

                value = Double.parseDouble(String.valueOf(dp.getValue(field)));

            }

            if (dp.getDataType().getName().contains("step_count.delta")) {

                // Points ending at 08:00 with 120 and at 09:00 with 300 on one day, then 50 the
                // next day, give two entries, 420 and 50; this needs a day's points to come in a
                // row.
                if (!dateCompare.equals(date)) {
                    if (stepFitness != null) {
                        stepList.add(stepFitness);
                        // Key is getCreated_date(), which must match the
                        // AppUtils.convertTimeToStringDate string used for the lookups below.
                        stepMap.put(stepFitness.getCreated_date(), (stepList.size() - 1));
                    }
                    stepFitness = new Fitness("step_count.delta", "steps", value, date, dateFull);
                    dateCompare = date;
                    steps = value;
                } else {
                    steps = steps + value;
                    stepFitness.setTotal(steps);
                }
            }
        }

        if (stepFitness != null) {
            stepList.add(stepFitness);
            stepMap.put(stepFitness.getCreated_date(), (stepList.size() - 1));
        }

        // Shows the list or the no-data text before the chart is built.
        showStepLog();

        // Produces exactly totalDays entries from start_time onward, one per calendar day, since
        // the list was cleared above; days with no step entry get 0 so every bar has an x
        // position.
        for (int i = 0; i < totalDays; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start_time);
            // Same lenient day arithmetic as the week start, so day 29 + 3 in a 30-day month
            // becomes the 2nd of the next month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + i);
            String day = AppUtils.convertTimeToStringDate(calendar.getTimeInMillis());
            String date = AppUtils.convertTimeToStringDateCompare(calendar.getTimeInMillis());

            Integer findPos = stepMap.get(day);

            double total = 0;
            if (findPos != null) {
                stepFitness = stepList.get(findPos);
                // ---- check exist day in step list ----//
                total = stepFitness.getTotal();
            }

            // A fresh Fitness is made per day rather than reusing stepList entries, so stepAllList
            // never shares objects with the adapter's list.
            stepFitness = new Fitness("step_count.delta", "steps", total, day, date);
            stepAllList.add(stepFitness);
        }
        drawGraph(totalDays);
    }

    /**
     * Sets fixed chart options once: no zoom or scaling, no legend or right axis, grid lines on
     * the left axis and a left axis starting at 0.
     */
    private void initialGraph(View root) {
        // show chart top

        chart =  root.findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.animateY(500);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setAxisMinimum(0);

    }


    /**
     * Replaces the chart data with one bar per day from stepAllList and hides the progress dialog;
     * totalDay must not exceed stepAllList's size.
     */
    private void drawGraph(final int totalDay) {

        chart.clear();

        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int i = 0; i < totalDay; i++) {
            Fitness step = stepAllList.get(i);
            double steps = step.getTotal();

            long value = Math.round(steps);
            // x runs from 1 to totalDay, so bars line up with day numbers in month view and with
            // AppUtils.getWeekDay positions in week view; steps are rounded to whole numbers.
            entries.add(new BarEntry(i + 1, value));
        }

        BarDataSet barDataSet = new BarDataSet(entries, "step");
        barDataSet.setColor(colorGrey);

        ArrayList<IBarDataSet> sets = new ArrayList<>();
        sets.add(barDataSet);
        BarData stepData = new BarData(sets);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(stepData);

        chart.setData(combinedData);

        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                // More than 7 days means month view, where the label is the day of the month; e.g.
                // x = 15 shows "15".
                if (totalDay > 7) {
                    return String.valueOf((int) value);
                } else {
                    return AppUtils.getWeekDay((int) value);
                }
            }
        });

        // Pads 0.8 on each side so the first and last bars, centred on 1 and totalDay, are not cut
        // at the chart edge.
        xAxis.setAxisMinimum(combinedData.getXMin() - 0.8f);
        xAxis.setAxisMaximum(combinedData.getXMax() + 0.8f);

        // E.g. a top day of 9,800 steps sets the axis maximum to 10,000, leaving room above the
        // tallest bar.
        chart.getAxisLeft().setAxisMaximum(combinedData.getYMax() + (200));// 200 margin to the top
        chart.invalidate();

        mact.hideProgressDialog();
    }

    private void initialRecycleView(View root) {
        recyclerView = root.findViewById(R.id.recycler_view);
        // The adapter is built on stepList itself, so in-place updates followed by
        // notifyDataSetChanged are how the shown list changes.
        mAdapter = new StepAdapter(stepList, getContext(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        nodata_tv = root.findViewById(R.id.no_data);
    }

    /**
     * Switches between the list and the no-data text by whether stepList is empty, then hides the
     * progress dialog.
     */
    private void showStepLog() {
        Log.d(TAG, "step list:" + stepList.size());

        if (stepList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            nodata_tv.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            nodata_tv.setVisibility(View.VISIBLE);
        }
        mact.hideProgressDialog();
    }

    // add custom dialog for step
    public void openAddStep(int steps, String date) {
        // steps and date are passed through to the dialog as received.
        AddStepDialog.newInstance(steps, date).show(getParentFragmentManager(), "addStepDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view with the class name each time the fragment resumes.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item_fav = menu.findItem(R.id.m_favorite);
        item_fav.setVisible(false);
        MenuItem item_share = menu.findItem(R.id.m_share);
        item_share.setVisible(false);
        MenuItem item_more = menu.findItem(R.id.m_more);
        item_more.setVisible(true);
        MenuItem item_noti = menu.findItem(R.id.m_noti);
        item_noti.setVisible(false);
        MenuItem item_search = menu.findItem(R.id.m_search);
        item_search.setVisible(false);
        MenuItem item_sort = menu.findItem(R.id.m_sort);
        item_sort.setVisible(false);
        MenuItem item_filter = menu.findItem(R.id.m_filter);
        item_filter.setVisible(false);
        MenuItem item_graph = menu.findItem(R.id.m_graph);
        item_graph.setVisible(false);
        MenuItem item_calendar = menu.findItem(R.id.m_calendar);
        item_calendar.setVisible(false);
        MenuItem item_report = menu.findItem(R.id.m_report);
        item_report.setVisible(false);

    }
}
