/*
 * Shows the user's weight history for a chosen period (one, three or six months, or a year) as a
 * line chart, a day-by-day log list and a start-versus-current summary, all read from the profile
 * table. Each period selection goes through showData, which works out the window and its day
 * count, then loadProfileList. That fills profileList with one slot per day and logList with one
 * row per recorded day, then refreshes the list, the summary and the chart in that order.
 * currentProfile, startProfile, radius and totalDay are fields shared by these steps, so each step
 * depends on the ones run before it. Longer periods need premium access or a stored reward flag.
 */
package com.norrino.CalTrackerApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.WeightAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.graph.CustomMarkerView;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WeightFragment extends Fragment {
    private static final String TAG = "WeightFragment";
    private DatabaseHelper dbHelper;
    private TextView nodata_tv, start_tv, current_tv, diff_tv, diff_text;
    private ImageView diff_iv;
    /**
     * One slot per day of the current window, with index 0 as the first day after the window start
     * and the last index as today; a slot is null when that day has no record. The field is
     * replaced, not cleared in place, each time getProfileData runs.
     */
    private List<Profile> profileList = new ArrayList<>();
    /**
     * Number of whole days in the current window; it sets the size of profileList, the chart
     * labels and the x range.
     */
    private int totalDay;
    private RecyclerView recyclerView;
    /**
     * Final and only cleared and refilled, never reassigned, so the adapter built in
     * initialRecycleView keeps working on this same list; holds one entry per recorded day, newest
     * first.
     */
    private final List<Profile> logList = new ArrayList<>();
    private WeightAdapter mAdapter;
    /**
     * currentProfile is the newest profile row overall and startProfile is the oldest recorded day
     * inside the window; showSummary compares their weights.
     */
    private Profile currentProfile, startProfile;
    private CombinedChart chart;
    private MainActivity mact;
    private SharedPreferences prefs;
    /**
     * Doubles as a mode switch for drawGraph: above zero the chart draws points of this radius and
     * shows a date marker on tap; zero hides points and turns tapping off.
     */
    private float radius = 4f;

    /**
     * The init calls must all run before showData, because showData ends in showLog, showSummary
     * and drawGraph, which use the list, summary views and chart found here. prefs and dbHelper
     * come from onCreate, which runs earlier.
     */
    @SuppressLint("MissingInflatedId")
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.fragment_weight, container, false);

        // Without a context nothing is wired up and the bare inflated view is returned.
        if(getContext() != null){
            initialPeriod(view);

            initialGraph(view);

            initialRecycleView(view);

            initialSummary(view);

            initialAds(view);

            // Loads the newest row first, so getProfileData, which only fills currentProfile when
            // it is null, keeps this overall latest profile.
            getCurrentProfile();
            showData("1m",1,0);
        }
        return view;
    }

    private void initialAds(View root) {

        // Ads load only when the stored "permission_noads" flag is false or missing.
        if(!prefs.getBoolean("permission_noads",false)){

            AdView mAdView = root.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);

            // The ad view is shown again on a later successful load and hidden on failure, so a
            // failed request leaves no empty space.
            mAdView.setAdListener( new AdListener() {
                @Override
                public void onAdLoaded() {
                    if(mAdView.getVisibility()==View.GONE){
                        mAdView.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG,"on loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.d(TAG,"Ad error:"+adError);
                    mAdView.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Loads the newest profile row of the whole table into currentProfile. When the table is empty
     * the field is left as it was, which is null after refresh.
     */
    private void getCurrentProfile(){
        String orderBy = " order by pdate DESC,_id DESC";

        // pdate rebuilds profile_date as year, month and day digits, taking characters 7 to 10,
        // then 4 to 5, then 1 to 2. The stored text must keep that fixed layout for the DESC sort
        // to be chronological. _id DESC picks the most recently inserted row among same-day
        // entries.
        String sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile"+orderBy;

        Cursor cursor = dbHelper.select(sql);

        if(cursor.getCount() >=1){
            if(cursor.moveToFirst()){
                /* latest profile row */
                currentProfile = new Profile(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sex")),
                        cursor.getString(cursor.getColumnIndexOrThrow("age")),
                        cursor.getString(cursor.getColumnIndexOrThrow("weight")),
                        cursor.getString(cursor.getColumnIndexOrThrow("height")),
                        cursor.getString(cursor.getColumnIndexOrThrow("activity")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("bmi")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("bmr")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("tdee")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("goal")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("goal_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("profile_date")));
            }
        }
        cursor.close();
    }

    /**
     * Wires the four period cards. The one-month card is always open. The other three open when
     * the premium flag or the "reward_all" flag is set, and otherwise open the upgrade dialog.
     */
    private void initialPeriod(View root) {

        int highlight_color = ContextCompat.getColor(getContext(),R.color.colorOnPrimary);

        // FREE or PREMIUM USER?
        boolean isAllow = prefs.getBoolean("permission_food",false);

        // isAllow is read once when the listeners are set up, while the reward flag is read again
        // on every click.
        root.findViewById(R.id.card_1month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // radius has to be set before showData, because showData ends in drawGraph, which
                // reads it.
                radius = 4f;

                showData("1m",1,0);
                // All cards are reset first and then only the tapped card is highlighted, so
                // exactly one card looks selected.
                clearHighlight(root);

                MaterialCardView month = root.findViewById(R.id.card_1month);
                month.setCardBackgroundColor(highlight_color);
                TextView month_text = root.findViewById(R.id.text_1month);
                month_text.setTextColor(Color.WHITE);
                AppUtils.logFirebaseClick(getContext(),"weight_click_1month","","");
            }
        });
        root.findViewById(R.id.card_3month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check reward
                boolean isUseReward =prefs.getBoolean("reward_all",false);

                // if isPreminum or use reward
                if(isAllow || isUseReward){

                    radius = 4f;

                    showData("3m",3,0);
                    clearHighlight(root);
                    MaterialCardView three_month = root.findViewById(R.id.card_3month);
                    three_month.setCardBackgroundColor(highlight_color);
                    TextView three_month_text = root.findViewById(R.id.text_3month);
                    three_month_text.setTextColor(Color.WHITE);
                    AppUtils.logFirebaseClick(getContext(),"weight_click_3month","","");

                    // if use reward, set remove after use
                    if(isUseReward){
                        // Consumes the reward only when the reward flag, not premium, opened this
                        // period.
                        mact.useReward();
                    }
                }else{
                    mact.openUpgradePremiumDialog();
                }
            }
        });
        root.findViewById(R.id.card_6month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check reward
                boolean isUseReward =prefs.getBoolean("reward_all",false);

                // if isPreminum or use reward
                if(isAllow || isUseReward){

                    // Six months and a year are drawn as a plain line, with no points and no tap
                    // markers.
                    radius = 0f;

                    showData("6m",6,0);
                    clearHighlight(root);
                    MaterialCardView six_month = root.findViewById(R.id.card_6month);
                    six_month.setCardBackgroundColor(highlight_color);
                    TextView six_month_text = root.findViewById(R.id.text_6month);
                    six_month_text.setTextColor(Color.WHITE);
                    AppUtils.logFirebaseClick(getContext(),"weight_click_6month","","");

                    // if use reward, set remove after use
                    if(isUseReward){
                        mact.useReward();
                    }
                }else{
                    mact.openUpgradePremiumDialog();
                }
            }
        });
        root.findViewById(R.id.card_1year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check reward
                boolean isUseReward =prefs.getBoolean("reward_all",false);

                // if isPreminum or use reward
                if(isAllow || isUseReward){

                    radius = 0f;

                    // Zero months and one year, so the window starts on the same date one year
                    // back.
                    showData("1y",0,1);
                    clearHighlight(root);
                    MaterialCardView year = root.findViewById(R.id.card_1year);
                    year.setCardBackgroundColor(highlight_color);
                    TextView year_text = root.findViewById(R.id.text_1year);
                    year_text.setTextColor(Color.WHITE);
                    AppUtils.logFirebaseClick(getContext(),"weight_click_1year","","");

                    mact.useReward();
                }else{
                    mact.openUpgradePremiumDialog();
                }
            }
        });
    }

    /**
     * Resets all four period cards and their labels to the unselected surface and text colours.
     */
    private void clearHighlight(View root) {

        int plain_color = ContextCompat.getColor(getContext(),R.color.colorSurface);
        int text_color = ContextCompat.getColor(getContext(),R.color.textColorPrimary);

        MaterialCardView one_month = root.findViewById(R.id.card_1month);
        one_month.setCardBackgroundColor(plain_color);
        MaterialCardView three_month = root.findViewById(R.id.card_3month);
        three_month.setCardBackgroundColor(plain_color);
        MaterialCardView six_month = root.findViewById(R.id.card_6month);
        six_month.setCardBackgroundColor(plain_color);
        MaterialCardView year = root.findViewById(R.id.card_1year);
        year.setCardBackgroundColor(plain_color);

        TextView one_month_text = root.findViewById(R.id.text_1month);
        one_month_text.setTextColor(text_color);
        TextView three_month_text = root.findViewById(R.id.text_3month);
        three_month_text.setTextColor(text_color);
        TextView six_month_text = root.findViewById(R.id.text_6month);
        six_month_text.setTextColor(text_color);
        TextView year_text = root.findViewById(R.id.text_1year);
        year_text.setTextColor(text_color);

    }

    /**
     * One-time chart setup: zoom, scaling, legend and right axis are off, and the left axis starts
     * at zero. Data is set later by drawGraph.
     */
    private void initialGraph(View root) {

        chart = root.findViewById(R.id.chart);

        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        chart.getAxisLeft().setDrawGridLines(true);

        chart.animateY(500);

        Legend l = chart.getLegend();
        l.setEnabled(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

    }

    /**
     * Builds the weight line from profileList, which must hold at least totalDay slots. Days
     * without a record are skipped, so the line joins the recorded days directly. Padding points
     * at x = -1 and x = totalDay carry the line to both chart edges. The points are added in
     * rising x order, which the line data set relies on.
     */
    private void drawGraph(int totalDay) {
        Log.d(TAG,"draw graph profile:" + totalDay);
        // Removes the previous period's data so sets from an earlier selection are not drawn
        // again.
        chart.clear();

        LineData data = new LineData();

        XAxis xAxis = chart.getXAxis();
        String[] labels = new String[totalDay];

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> values2 = new ArrayList<>();
        Log.d(TAG,"profile totalday="+totalDay+","+labels.length);

        // val ends the loop holding the newest recorded weight, because i runs forward in time.
        // max sets the top of the y axis.
        float val=0f,max=0f,first=0f;

        Log.d(TAG,"profile list size:"+profileList.size());
        for(int i=0;i<totalDay;i++){
            Profile profile = profileList.get(i);
            Log.d(TAG,"profile i:"+profile+","+i);
            if(profile != null){
                Log.d(TAG,"profile:"+profile.getWeight()+","+i+","+first);
                val = Float.parseFloat(profile.getWeight());

                if(val>max){
                    max = val;
                }
                Log.d(TAG,"profile weight:"+val+",max:"+max);

                // extend the line to the left edge from the first recorded weight
                if(values.isEmpty() && i>0){
                    // Only added when the first record is not in slot 0. The copy at x = -1 lies
                    // left of the axis minimum set below, so the line enters flat from the left
                    // edge. For example, a first record in slot 5 with 70 kg draws a flat line
                    // from the edge to x = 5.
                    values.add(new Entry( -1, val));
                    xAxis.setAxisMinimum(0f);
                    Log.d(TAG,"profile first:"+val);
                    first = val;
                }

                values.add(new Entry(i, val));
            }else{
                // Empty days go into a hidden set as zero points, so they never bend the visible
                // weight line.
                values2.add(new Entry(i, 0f));
            }
            // Slot i counted back from today; label index totalDay-1 is today and index 0 is
            // totalDay-1 days ago, matching the slot order of profileList.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.DATE,date.get(Calendar.DATE)-i);
            labels[labels.length - i - 1] = AppUtils.convertTimeToStringDateNoYear(date.getTimeInMillis());
        }

        Log.d(TAG,"profile last:"+val);
        // When today has no record, the newest weight is repeated at x = totalDay and the axis
        // stops at totalDay-1. The line then runs flat off the right edge up to today.
        if(profileList.get(totalDay-1) == null)
        {
            values.add(new Entry(totalDay, val)); // add last value for user didn't add weight
            xAxis.setAxisMaximum(totalDay-1);         // include last value
        }
        else
        {
            xAxis.resetAxisMaximum();
        }

        LineDataSet set2 = new LineDataSet(values2, "");
        // Hidden, so only set1 is drawn.
        set2.setVisible(false);


        LineDataSet set1 = new LineDataSet(values, "weight");

        set1.setMode(LineDataSet.Mode.LINEAR);
        set1.setDrawValues(false);
        set1.setDrawHighlightIndicators(false);
        set1.setColor(ContextCompat.getColor(getContext(),R.color.darkGrey));
        set1.setCircleColor(ContextCompat.getColor(getContext(),R.color.colorSecondaryVariant));
        set1.setCircleHoleColor(ContextCompat.getColor(getContext(),R.color.colorSecondaryVariant));
        set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chart_color));
        set1.setDrawFilled(true);

        set1.setValueTextColor(ContextCompat.getColor(getContext(),R.color.darkGrey));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setLineWidth(2f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Up to ten labels are drawn, turned upright, so a 30- or 365-day window stays readable.
        xAxis.setLabelCount(10);
        xAxis.setLabelRotationAngle(90);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels) {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Turns an x value into a label index. Values outside the array, such as the
                // padding at -1 or totalDay, throw, and the catch turns that into an empty label.
                int index = (int) value;
                String mLabel ="";
                try{
                    mLabel = labels[index];
                }catch (Exception e){
                    Log.d(TAG,"error weight get axis:"+e.getMessage());
                }
                return mLabel;
            }
        });

        YAxis yAxis = chart.getAxisLeft();
        // Five evenly spaced labels from 0 to max + 10. For example, a peak of 72.5 gives a top of
        // 82.5 and labels 20.625 apart.
        yAxis.setLabelCount(5,true);
        yAxis.setAxisMaximum(max+10f);
        yAxis.setAxisMinimum(0f);

        data.addDataSet(set1);
        data.addDataSet(set2);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(data);

        chart.setData(combinedData);

        // short periods: draw points & tap to show date
        if(radius > 0f){
            // Point size and tap handling are set after setData on the same set1 object held in
            // the chart's data; the invalidate at the end redraws with them.
            set1.setCircleRadius(radius);

            chart.setHighlightPerTapEnabled(true);
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    Log.d(TAG,"clicked:"+ e.getX() +","+ e.getY());
                    // Only x from 0 up to totalDay-1 is looked up in profileList. The padding
                    // points at -1 and totalDay fall outside the list.
                    if(e.getX()>=0f && e.getX() < totalDay){
                        Profile profile = profileList.get((int) e.getX());
                        if(profile != null){
                            // A new marker showing the tapped day's profile_date is built on each
                            // tap on a recorded day.
                            IMarker marker = new CustomMarkerView(getContext(),
                                    R.layout.custom_marker_view,profile.getProfile_date());
                            chart.setMarker(marker);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });

        }else{
            // not show point
            Log.d(TAG,"disable onclick");
            // Points off and taps off for long periods, so no marker can appear.
            set1.setDrawCircles(false);

            chart.setHighlightPerTapEnabled(false);

        }

        chart.invalidate();

    }

    /**
     * Works out the window for a period and loads it. The window starts at midnight monthField
     * months and yearField years before now, and ends today. The start day itself is excluded by
     * the query.
     */
    private void showData(String select,int monthField,int yearField) {
        Calendar date = Calendar.getInstance();
        String currentDate = AppUtils.convertTimeToStringDateCompareNoDash(date.getTimeInMillis());

        Calendar date2 = Calendar.getInstance();
        // Calendar is lenient by default, so a month that goes below January rolls back into the
        // previous year, for example January minus 1 becomes December.
        date2.set(Calendar.MONTH,date2.get(Calendar.MONTH)-monthField);
        date2.set(Calendar.YEAR,date2.get(Calendar.YEAR)-yearField);

        // Cutting the start to midnight makes the day count and the slot offsets in getProfileData
        // count from a day boundary.
        date2.set(Calendar.HOUR_OF_DAY,0);
        date2.set(Calendar.MINUTE,0);
        date2.set(Calendar.SECOND,0);
        date2.set(Calendar.MILLISECOND,0);

        String diffDate = AppUtils.convertTimeToStringDateCompareNoDash(date2.getTimeInMillis());

        // For example, at 15:00 today with a start of midnight 30 days ago, diff is 30 days and 15
        // hours, and calculateDays gives 30 slots.
        long diff = date.getTimeInMillis() - date2.getTimeInMillis();
        totalDay = calculateDays(diff);

        Log.d(TAG,"profile data:"+diffDate+"-"+currentDate+","+totalDay);

        // pdate and the two bound strings are compared as text, so they must share the same
        // year-month-day digit order for the range to be chronological. Same-day rows come newest
        // first, which getProfileData relies on to keep only one row per day.
        String sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate, substr(profile_date, 7,4) as pday"+
                " from profile "+
                " where pdate > '"+diffDate+"' and pdate <= '"+currentDate+"'"+
                " order by pdate DESC,_id DESC";

        Log.d(TAG,"sql profile:"+sql);
        long startDate = date2.getTimeInMillis();
        // The start time sets the slot offsets, and diffDate is the bound for the fallback query
        // when the window is empty.
        loadProfileList(sql,startDate,diffDate);
    }

    /**
     * The long division drops any partial day before Math.round runs, so 2.9 days gives 2; the
     * result is a whole-day count truncated toward zero.
     */
    private int calculateDays(long diff) {
         return Math.round(diff/86400000L);
    }

    /**
     * Sets up the log list over logList, the no-data text, and the add button that opens
     * SaveWeightDialog.
     */
    private void initialRecycleView(View root) {

        recyclerView = root.findViewById(R.id.recycler_view);

        mAdapter = new WeightAdapter(logList,getContext());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        nodata_tv = root.findViewById(R.id.no_data);

        View add = root.findViewById(R.id.weight_add_image);
        // Keeps the fragment reference, because inside the anonymous listener this refers to the
        // listener.
        WeightFragment fragment = this;
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logFirebaseClick(getContext(),"weight_click_add","","");
            // currentProfile is passed as it stands and can be null when no profile row exists.
            SaveWeightDialog dialogFragment = SaveWeightDialog.newInstance(currentProfile,fragment);
                dialogFragment.show(getParentFragmentManager(), "saveWeightDialog");
            }
        });
    }


    /**
     * Shows the list when logList has entries and the no-data text otherwise; the adapter is
     * notified only in the first case.
     */
    private void showLog(){
        Log.d(TAG,"log list:"+logList.size());
        if(logList.size()>0){
            recyclerView.setVisibility(View.VISIBLE);
            nodata_tv.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }else{
            recyclerView.setVisibility(View.GONE);
            nodata_tv.setVisibility(View.VISIBLE);
        }
    }

    private void initialSummary(View root) {
        start_tv = root.findViewById(R.id.start_weight);
        current_tv = root.findViewById(R.id.current_weight);
        diff_tv = root.findViewById(R.id.diff_weight);
        diff_text = root.findViewById(R.id.diff_text);
        diff_iv = root.findViewById(R.id.diff_icon);
    }

    /**
     * profileList always has totalDay slots, so the size check passes whenever the window has at
     * least one day; with no profile row currentProfile is null and the summary is skipped.
     */
    private void showSummary() {
        // if have data
        if(profileList.size()>0 && currentProfile != null && getContext() != null) {
            // Both weights are rounded to one decimal first, so the difference is taken from the
            // displayed values.
            double current_weight = AppUtils.roundWithDecimal(Float.parseFloat(currentProfile.getWeight()), 1);
            double start_weight = AppUtils.roundWithDecimal(Float.parseFloat(startProfile.getWeight()), 1);

            double diff_wieght = current_weight - start_weight;

            double diff_display = AppUtils.roundWithDecimal(diff_wieght, 1);

            // Percent change against the start weight. For example, 70.0 to 68.5 gives a diff of
            // -1.5 and a percent of -2.1; the diff is shown as 1.5 with the down icon.
            double diff_percent = AppUtils.roundWithDecimal((diff_display / start_weight) * 100, 1);

            int lose_color = ContextCompat.getColor(getContext(), R.color.green);
            int gain_color = ContextCompat.getColor(getContext(), R.color.red);

            // The sign decides the text, colour and icon. A zero difference takes the else branch.
            if (diff_wieght < 0) { // lose weight
                diff_text.setText("ลดลง");
                diff_tv.setTextColor(lose_color);
                diff_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_down));
                diff_iv.setImageTintList(ColorStateList.valueOf(lose_color));

                // set all data to positive number
                diff_display *= -1;
                // Magnitudes only, since the direction is already given by the text and the icon.
                diff_percent *= -1;

            } else { // more weight
                diff_text.setText("เพิ่มขึ้น");
                diff_tv.setTextColor(gain_color);
                diff_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_up));
                diff_iv.setImageTintList(ColorStateList.valueOf(gain_color));
            }

            Log.d(TAG, "summart:" + start_weight + "," + current_weight + "," + diff_wieght + "," + diff_percent + ",round=" + AppUtils.roundWithDecimal(15.56, 1));

            start_tv.setText("" + start_weight);
            current_tv.setText("" + current_weight);
            diff_tv.setText("" + diff_display);
        }
    }
    // reload all data
    public void refresh(){
        Log.d(TAG,"refresh data");
        // Everything is cleared and both profiles are nulled, so getCurrentProfile and
        // getProfileData fill them from scratch. Adapter calls require onCreateView to have run.
        logList.clear();
        profileList.clear();

        currentProfile = null;
        startProfile = null;
        mAdapter.notifyDataSetChanged();

        // Goes back to the one-month view with points, matching the card highlighted below.
        radius = 4f;
        getCurrentProfile();
        showData("1m",1,0);

        // getView is null when the fragment has no view, and then the card highlight is skipped.
        View root = getView();
        if(root != null){
            clearHighlight(root);
            MaterialCardView month = root.findViewById(R.id.card_1month);
            month.setCardBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorOnPrimary));
            TextView month_text = root.findViewById(R.id.text_1month);
            month_text.setTextColor(Color.WHITE);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Assumes the host activity is MainActivity; the period cards call its reward and upgrade
        // methods.
        mact = (MainActivity) getActivity();

        dbHelper = DatabaseHelper.getInstance(getContext());
        // Preferences file named after the package, private to the app; it holds the permission
        // and reward flags read here.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(),Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {

        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());
    }

    /**
     * Of the menu items handled here, only the "more" item stays visible while this screen is
     * shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);

    }

    /**
     * Clears the old period's data, fills profileList and logList, then updates the list, the
     * summary and the chart. The summary needs startProfile and the chart needs profileList, so
     * both must come after getProfileData.
     */
    private void loadProfileList(String sql,long startDate,String startDatePeriod) {
        if(mAdapter != null){
            profileList.clear();
            logList.clear();
            mAdapter.notifyDataSetChanged();
        }
        getProfileData(sql,startDate,totalDay,startDatePeriod);
        showLog();
        showSummary();
        drawGraph(totalDay);
    }

    @SuppressLint("Range")
    private void getProfileData(String sql, long startDate, int totalDay,String startDateFilter) {
        Log.d(TAG,"get profile data:"+startDate+","+totalDay);
        // One slot per day of the window. Slots with no record stay null and become nulls in
        // profileList.
        Profile[] result = new Profile[totalDay];
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG,"Total profile:"+cursor.getCount());

        Profile start = null;

        Profile first = null;

        // if found data
        if(cursor.getCount()>0) {
            if (cursor.moveToFirst()) {

                String pdate_tmp = "";

                // loop by day
                do {
                    Profile profile = new Profile(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("sex")),
                            cursor.getString(cursor.getColumnIndexOrThrow("age")),
                            cursor.getString(cursor.getColumnIndexOrThrow("weight")),
                            cursor.getString(cursor.getColumnIndexOrThrow("height")),
                            cursor.getString(cursor.getColumnIndexOrThrow("activity")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("bmi")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("bmr")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("tdee")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("goal")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("goal_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("profile_date")));

                    String pdate = cursor.getString(cursor.getColumnIndexOrThrow("pdate"));

                    Log.d(TAG,"result profile:"+profile.getProfile_date()+","+pdate);

                    // Rows come newest first within a date, so only the first row of each date is
                    // kept and later same-day rows are skipped.
                    if (!pdate.equals(pdate_tmp)) {
                        // fill profile data to result list
                        long datetime = AppUtils.convertDateStringToTime(profile.getProfile_date());

                        Log.d(TAG, "profile diff day:" + datetime + "-" + startDate);
                        // Offset from the window start, minus one because the start day is
                        // excluded. If the converted time is midnight, a record one day after the
                        // start goes to slot 0 and today's record to slot totalDay-1.
                        int diff = calculateDays(datetime - startDate) - 1;
                        Log.d(TAG, "new profile date:" + pdate + "," + diff);

                        result[diff] = profile;
                        // add to recycle view log
                        logList.add(profile);
                        // set latest profile if have mutiple profile in same day
                        if (currentProfile == null) {
                            currentProfile = profile;
                        }

                        // Rows are in descending date order, so after the loop first holds the
                        // oldest recorded day in the window.
                        first = profile;
                        pdate_tmp = pdate;
                    } else {
                        Log.d(TAG, "already have:" + pdate_tmp);
                    }
                } while (cursor.moveToNext());

            }
        }else{ // if not found data in period
            // With no record in the window, the newest earlier row is put in slot 0 and in the
            // log. The chart then shows the last known weight carried forward.
            cursor.close();
            sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate "+
                    "from profile where pdate <'"+ startDateFilter +"' order by pdate DESC,_id DESC";

            Log.d(TAG,"sql profile2:"+sql);
            cursor = dbHelper.select(sql);
            Log.d(TAG,"Total profile nearest:"+cursor.getCount());

            if(cursor.getCount()>=1) {
                if(cursor.moveToFirst()) {
                    start = new Profile(cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("sex")),
                            cursor.getString(cursor.getColumnIndexOrThrow("age")),
                            cursor.getString(cursor.getColumnIndexOrThrow("weight")),
                            cursor.getString(cursor.getColumnIndexOrThrow("height")),
                            cursor.getString(cursor.getColumnIndexOrThrow("activity")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("bmi")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("bmr")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("tdee")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("goal")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("goal_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("profile_date")));

                    result[0] = start;

                    logList.add(start);
                }
            }
        }

        cursor.close();

        // The array is copied into a new list, so null slots become null list entries and the
        // field points to a fresh list.
        profileList = new ArrayList<>(Arrays.asList(result));

        Log.d(TAG,"profileList size:"+profileList.size()+","+logList.size());

        // if not found first record
        if(first==null){
            // With no record inside the window, the start falls back to currentProfile, so the
            // summary shows no change.
            startProfile = currentProfile;
        }else{
            startProfile = first;
        }

        Log.d(TAG,"profile after:"+profileList.size());
    }
}
