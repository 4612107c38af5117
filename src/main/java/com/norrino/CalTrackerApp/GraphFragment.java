/*
 * Shows calorie intake from the local database as a chart plus averages for a week, a month or a
 * year, and on a tap on a chart value swaps the dashboard for that date's food and activity lists.
 * Period cards and back/next buttons call a prepareEatData method, which rebuilds eatSumList
 * through getEatSumByDate or getEatSumByMonth and sums totals into fields. drawGraph or
 * drawGraphYearly then plot eatSumList, entry j at x = j + 1, and drawSummaryData turns the totals
 * into averages. Date lists load on a worker thread and reach the adapters on the main thread.
 * Views must be bound before the first prepareEatDataWeek call.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.ActivityDetailAdapter;
import com.norrino.CalTrackerApp.adapter.EatDetailAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.ActivityDetail;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.model.EatSummary;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphFragment extends Fragment {
    private final static String TAG = "GraphFragment";
    private CombinedChart chart;
    private RecyclerView recyclerView,recyclerViewAct;
    private EatDetailAdapter mAdapter;
    private ActivityDetailAdapter mAdapterAct;
    /**
     * Backing lists handed to the two adapters; being final, they are cleared and refilled in
     * place, so the adapters keep seeing the same instances.
     */
    private final List<EatDetail> eatList = new ArrayList<>();
    private final List<ActivityDetail> actList = new ArrayList<>();
    /**
     * One summary per chart slot: a day for week and month, a month for year. Index j is drawn at
     * x = j + 1 and the selection handler reads it back with x - 1, so entries must be appended in
     * slot order, one per slot.
     */
    private final List<EatSummary> eatSumList = new ArrayList<>();
    /**
     * Period totals read by drawSummaryData, where total_day is the divisor of every average and
     * count_not counts days whose intake exceeded the need. Each prepareEatData method zeroes them
     * before adding; total_bmr is reset only by the year view and only logged.
     */
    private int total_cal = 0,total_bmr=0, count_not = 0, total_day = 0,total_burned=0,total_goal=0;
    private TextView period_tv, nodata_tv, nodata_act_tv;
    private LinearLayout dashboard_ll, log_ll,remark_ll;
    private MaterialCardView week_cv, month_cv, year_cv;
    private TextView week_txt, month_txt, year_txt,eat_date_tv,act_date_tv;
    private DatabaseHelper dbHelper;
    /**
     * A color resource id, not a color value; each use resolves it with ContextCompat.getColor.
     */
    private final int lineColor = R.color.darkGrey;
    /**
     * selected_date is the date whose lists are shown, set on tap and again on the worker thread;
     * selected_period is one of week, month or year and picks the prepare method for back/next.
     */
    private String selected_date = "", selected_period = "week";
    /**
     * Slot count of the last drawn chart, set by drawGraph and drawGraphYearly and passed to
     * findNextNeed as its scan limit.
     */
    private int count = 7;
    /**
     * Screen y of the last single tap, written by the gesture listener and compared in
     * onValueSelected.
     */
    private float tapY = 0;
    /**
     * Offsets from today in days (steps of 7), months and years for the three periods; each is
     * zeroed by its today/current mode and otherwise kept, so back/next move relative to the
     * period last shown. maxCal is the largest intake found in the period, maxAvg the largest
     * monthly average.
     */
    private int adjust_day = 0, adjust_month = 0, adjust_year = 0, maxCal = 0, maxAvg = 0;
    /**
     * Resolved color value, not a resource id, for the selected period card.
     */
    private int card_hightlight;
    /**
     * Date of the largest intake; written only when a larger value is found.
     */
    private String max_date = "";
    /**
     * Set by the detail queries on the worker thread, true when the query returned rows and false
     * when it returned none, then read by showEatData and showActData on the main thread.
     */
    private boolean hasData =true,hasDataAct=true;
    /**
     * Profile goal as read from preferences, default "0"; parsed with Integer.parseInt as the need
     * for dates and months that have no log_main row.
     */
    private String profileGoal = "0";

    /**
     * Reads the profile goal once, so a later change to the preference is seen only when the
     * fragment is created again. The highlight is resolved to a color value here because the
     * period cards take a color, not an id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        dbHelper = DatabaseHelper.getInstance(getContext());
        SharedPreferences pref = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        profileGoal = pref.getString("profile_goal", "0");
        card_hightlight = ContextCompat.getColor(getContext(), R.color.colorOnPrimary);
    }

    /**
     * Builds the view and draws the current week. The init calls bind the fields that
     * prepareEatDataWeek, drawGraph and drawSummaryData use, so the week load must come last; it
     * also highlights the week card.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        Log.d(TAG, "test context:" + ContextCompat.getColor(getContext(), R.color.green));

        initialPeriod(view);
        initialDashboard(view);
        initialRecycleView(view);
        initialGraph(view);
        prepareEatDataWeek(view, "today");

        return view;
    }

    /**
     * Sets the chart parts that stay fixed across periods. Scaling, pinch and double-tap zoom are
     * off, so a tap only selects a value; the left axis starts at 0 and each draw sets its
     * maximum.
     */
    private void initialGraph(View view) {
        chart = view.findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.animateY(500);
        Legend l = chart.getLegend();
        l.setEnabled(false);//show square&text under graph
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);//remove right axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f); //always start at zero
    }

    /**
     * Plots totalDay slots from eatSumList: a bar at x = j + 1 for each slot with intake above
     * zero, red when intake exceeds the slot's need and green otherwise, and a line point for
     * every slot. eatSumList must hold at least totalDay entries.
     */
    private void drawGraph(final int totalDay) {

        chart.clear();
        count = totalDay;
        LineData d = new LineData();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<BarEntry> entriesBar = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();
        int need_cal = 0, eat_cal = 0, last_goal = 0;
        //line cal
        for (int j = 0; j < count; j++) {
            need_cal = eatSumList.get(j).getNeedCalForGraph();
            eat_cal = eatSumList.get(j).getEat_cal();
            // Colors are added only together with a bar, so colorList stays parallel to
            // entriesBar; a day with zero intake gets neither.
            if (eat_cal > 0) {
                entriesBar.add(new BarEntry(j + 1, eat_cal));
                if (eat_cal > need_cal) {
                    colorList.add(ContextCompat.getColor(getContext(), R.color.redBar));
                } else {
                    colorList.add(ContextCompat.getColor(getContext(), R.color.greenBar));
                }
            }

            // The line has no gaps: a slot without a positive need takes the last goal seen
            // earlier, else the first positive goal later in the period, else 0. With goals 0, 0,
            // 1800, 0 and a positive need only in slot 2, slots 0 and 1 use 1800 from
            // findNextNeed, slot 2 its own need and slot 3 the carried 1800.
            if (need_cal > 0) {

                entries.add(new BarEntry(j + 1, need_cal));

                // Carries the goal, not the plotted need, so later slots without a need continue
                // at the goal level.
                last_goal = Integer.parseInt(eatSumList.get(j).getGoal());
            } else {
                if (last_goal > 0) {
                    entries.add(new BarEntry(j + 1, last_goal));
                } else {
                    int nextNeed = findNextNeed(count, j);
                    entries.add(new BarEntry(j + 1, nextNeed));
                }
            }


        }
        LineDataSet set2 = new LineDataSet(entries,
                "burned");
        set2.setMode(LineDataSet.Mode.LINEAR);
        set2.setDrawValues(false);
        set2.setDrawHighlightIndicators(false);
        set2.setColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setCircleColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setFillColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setValueTextColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        d.addDataSet(set2);

        //Bar cal
        BarDataSet set1 = new BarDataSet(entriesBar, "eat");
        set1.setColors(colorList);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);

        // More than 7 slots means a month: smaller points, a thinner line and no value labels on
        // the bars.
        if (totalDay > 7) {
            set2.setCircleRadius(2);
            set2.setLineWidth(1f);
            set1.setDrawValues(false);
        } else {
            set2.setCircleRadius(4);
            set2.setLineWidth(1.5f);
            set1.setDrawValues(true);
            set1.setValueTextSize(10);
        }

        // Both data sets go into one CombinedData, so getXMin, getXMax and getYMax below cover
        // bars and line together.
        CombinedData finalData = new CombinedData();
        finalData.setData(data);
        finalData.setData(d);
        chart.setData(finalData);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Month slots get the day number, since slot x = j + 1 is day j + 1 of a month
                // that starts on day 1; week slots 1 to 7, starting Monday, get a name from
                // AppUtils.getWeekDay.
                if (totalDay > 7) {
                    return String.valueOf((int)value);
                } else {

                    return AppUtils.getWeekDay((int)value);
                }
            }
        });
        //set min max range to auto adjust position
        xAxis.setAxisMinimum(finalData.getXMin() - 0.8f);
        // Pads the x range by 0.8 on each side so the end bars are drawn whole; a week with points
        // at x 1 to 7 gets an axis from 0.2 to 7.8.
        xAxis.setAxisMaximum(finalData.getXMax() + 0.8f);
        //get max of left yaxis
        Log.d(TAG, "max line=" + d.getYMax() + ",data=" + finalData.getYMax());
        YAxis leftAxis = chart.getAxisLeft();
        // Leaves 200 of headroom above the tallest bar or line point, e.g. a maximum of 2400 sets
        // the axis top to 2600.
        leftAxis.setAxisMaximum(finalData.getYMax()+200); // use finaldata to get max of both line and bar
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                //should call later than onChartGesture
                Log.d(TAG, "clicked tapY=" + tapY + ",h.y=" + h.getYPx());

                // Screen y grows downward, so the selection is accepted only when the tap was at
                // or below the selected value's pixel height, on the bar or under the line point
                // rather than in the space above it.
                if (h.getYPx() <= tapY) {
                    // Slot x = j + 1 maps back to eatSumList index j.
                    EatSummary eatSum = eatSumList.get((int) e.getX() - 1);
                    // Entries with an empty activity field do not open the log view.
                    if (!eatSum.getActivity().equals("")) {
                        // Starts loading that date's lists in the background and shows the log
                        // area in place of the dashboard right away; the lists fill in when the
                        // worker posts back.
                        selected_date = eatSum.getLog_date();
                        loadLogList(selected_date);
                        dashboard_ll.setVisibility(View.GONE);
                        log_ll.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // Stored for onValueSelected, which compares it with the highlight's pixel y.
                tapY = me.getY();
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });
        chart.invalidate();

    }

    /**
     * Yearly variant of drawGraph: 12 monthly averages at x = 1..12, labelled by month name. It
     * sets no value-selected listener.
     */
    private void drawGraphYearly( ) {

        chart.clear();
        count = 12;
        LineData d = new LineData();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<BarEntry> entriesBar = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();
        int need_cal = 0, eat_cal = 0, last_goal = 0;
        //line cal
        for (int j = 0; j < 12; j++) {
            // Reads exactly 12 entries, one per month as appended by prepareEatDataYear; the bar
            // and line rules match drawGraph, with findNextNeed scanning up to index 11.
            need_cal = eatSumList.get(j).getNeedCalForGraph();
            eat_cal = eatSumList.get(j).getEat_cal();
            if (eat_cal > 0) {
                entriesBar.add(new BarEntry(j + 1, eat_cal));
                if (eat_cal > need_cal) {
                    colorList.add(ContextCompat.getColor(getContext(), R.color.redBar));
                } else {
                    colorList.add(ContextCompat.getColor(getContext(), R.color.greenBar));
                }
            }

            if (need_cal > 0) {

                entries.add(new BarEntry(j + 1, need_cal));

                last_goal = Integer.parseInt(eatSumList.get(j).getGoal());
            } else {
                if (last_goal > 0) {
                    entries.add(new BarEntry(j + 1, last_goal));
                } else {
                    int nextNeed = findNextNeed(count, j);
                    entries.add(new BarEntry(j + 1, nextNeed));
                }
            }


        }
        LineDataSet set2 = new LineDataSet(entries,
                "burned");
        set2.setMode(LineDataSet.Mode.LINEAR);
        set2.setDrawValues(false);
        set2.setDrawHighlightIndicators(false);
        set2.setColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setCircleColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setFillColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setValueTextColor(ContextCompat.getColor(getContext(), lineColor));
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        d.addDataSet(set2);

        //Bar cal
        BarDataSet set1 = new BarDataSet(entriesBar, "eat");
        set1.setColors(colorList);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);


        // With only 12 slots, the week-style sizes and bar value labels are always used.
        set2.setCircleRadius(4);
        set2.setLineWidth(1.5f);
        set1.setDrawValues(true);
        set1.setValueTextSize(10);


        CombinedData finalData = new CombinedData();
        finalData.setData(data);
        finalData.setData(d);
        chart.setData(finalData);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                    // Slot x = 1 to 12 is the month number passed to AppUtils.getMonthNameEng.
                    return  AppUtils.getMonthNameEng((int)value);

            }
        });
        //set min max range to auto adjust position
        xAxis.setAxisMinimum(finalData.getXMin() - 0.8f);
        // Same 0.8 padding and 200 headroom as drawGraph, e.g. an x axis from 0.2 to 12.8.
        xAxis.setAxisMaximum(finalData.getXMax() + 0.8f);
        chart.getAxisLeft().setAxisMaximum(finalData.getYMax() + 200);

        chart.invalidate();

    }

    /**
     * Returns the first positive goal after currentIndex and before count, parsed from the goal
     * string, or 0 when there is none. With goals 0, 0, 1500, 1800 and currentIndex 0 it checks
     * indexes 1 and 2 and returns 1500. The pre-increment only changes the local copy.
     */
    private int findNextNeed(int count, int currentIndex) {
        for (int i = ++currentIndex; i < count; i++) {
            int need_cal = Integer.parseInt(eatSumList.get(i).getGoal());
            if (need_cal > 0) {
                return need_cal;
            }

        }
        return 0;
    }

    /**
     * Binds each list to its adapter and keeps the view references that showEatData and
     * showActData toggle. The adapters receive the fragment's final lists, which the detail
     * queries later refill in place.
     */
    private void initialRecycleView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = new EatDetailAdapter(eatList, getContext(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerViewAct = view.findViewById(R.id.recycler_view_activity);
        mAdapterAct = new ActivityDetailAdapter(actList, getContext(), this);
        LinearLayoutManager mLayoutManagerAct = new LinearLayoutManager(getContext());
        recyclerViewAct.setLayoutManager(mLayoutManagerAct);
        recyclerViewAct.setItemAnimator(new DefaultItemAnimator());
        recyclerViewAct.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerViewAct.setAdapter(mAdapterAct);
        recyclerViewAct.setNestedScrollingEnabled(false);

        nodata_tv = view.findViewById(R.id.no_data);
        nodata_act_tv = view.findViewById(R.id.no_data_activity);
    }

    private void initialDashboard(View view) {
        dashboard_ll = view.findViewById(R.id.dashboard_area);
        log_ll = view.findViewById(R.id.log_area);
        remark_ll = view.findViewById(R.id.remark_area);
    }

    /**
     * Binds the period cards, labels and back/next buttons. The listeners capture the root view
     * and pass it on to the prepare methods, which use it to find the dashboard views.
     */
    private void initialPeriod(View view) {

        week_cv = view.findViewById(R.id.card_week);
        month_cv = view.findViewById(R.id.card_month);
        year_cv = view.findViewById(R.id.card_year);
        week_txt = view.findViewById(R.id.week_text);
        month_txt = view.findViewById(R.id.month_text);
        year_txt = view.findViewById(R.id.year_text);
        int width = AppUtils.getScreenWidth(getContext());
        // Each card gets the screen width over 3.5, so the three take about 86% of the width; 1080
        // px gives 308 px per card.
        int card_width = (int) (width / 3.5);
        Log.d(TAG, "card width:" + card_width);
        ViewGroup.LayoutParams params1 = week_cv.getLayoutParams();
        ViewGroup.LayoutParams params2 = month_cv.getLayoutParams();
        ViewGroup.LayoutParams params3 = year_cv.getLayoutParams();
        params1.width = card_width;
        params2.width = card_width;
        params3.width = card_width;

        period_tv = view.findViewById(R.id.period_text);
        nodata_tv = view.findViewById(R.id.no_data);
        eat_date_tv = view.findViewById(R.id.eat_date);
        act_date_tv = view.findViewById(R.id.act_date);


        ImageView backBt = view.findViewById(R.id.back_bt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Steps the period shown while keeping the selected period type.
                handleSelectedPeriod(view, "back");
                AppUtils.logFirebaseClick(getContext(), "graph_back_period", "", "");
            }
        });

        ImageView nextBt = view.findViewById(R.id.next_bt);
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                handleSelectedPeriod(view, "next");
                AppUtils.logFirebaseClick(getContext(), "graph_next_period", "", "");
            }
        });
        week_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                selected_period = "week";
                // Clearing must come before the prepare call, which then highlights this card; the
                // reverse order would leave no card highlighted.
                clearCardHightlight();
                prepareEatDataWeek(view, "today");
                // showEatData hides the remark area, so every period change shows it again.
                remark_ll.setVisibility(View.VISIBLE);
                AppUtils.logFirebaseClick(getContext(), "graph_click_week", "", "");
            }
        });
        month_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                selected_period = "month";
                clearCardHightlight();
                prepareEatDataMonth(view, "current_month");
                remark_ll.setVisibility(View.VISIBLE);
                AppUtils.logFirebaseClick(getContext(), "graph_click_month", "", "");
            }
        });
        year_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                selected_period = "year";
                clearCardHightlight();
                prepareEatDataYear(view, "current_year");
                remark_ll.setVisibility(View.VISIBLE);
                AppUtils.logFirebaseClick(getContext(), "graph_click_year", "", "");
            }
        });

    }

    /**
     * Resets all three cards to white with black text; the prepare methods then highlight one.
     */
    private void clearCardHightlight() {
        week_cv.setCardBackgroundColor(Color.WHITE);
        month_cv.setCardBackgroundColor(Color.WHITE);
        year_cv.setCardBackgroundColor(Color.WHITE);
        week_txt.setTextColor(Color.BLACK);
        month_txt.setTextColor(Color.BLACK);
        year_txt.setTextColor(Color.BLACK);
    }

    /**
     * Routes back/next to the prepare method of the current period, whose mode string moves that
     * period's offset by one step. A selected_period outside the three cases loads nothing but
     * still shows the remark area.
     */
    private void handleSelectedPeriod(View view, String mode) {
        switch (selected_period) {
            case "week":
                prepareEatDataWeek(view, mode);
                break;
            case "month":
                prepareEatDataMonth(view, mode);
                break;
            case "year":
                prepareEatDataYear(view, mode);
                break;
        }
        remark_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Fills eatSumList with the 7 days, Monday to Sunday, of the week adjust_day days from the
     * current one, sums the totals, then draws the chart and summary. A mode other than today,
     * back or next, including null, keeps the current offset.
     */
    private void prepareEatDataWeek(View view,String mode) {
        eatSumList.clear();
        total_goal = 0;
        total_cal = 0;
        total_burned = 0;
        total_day = 0;
        count_not = 0;
        maxCal = 0;

        // A new period always shows the dashboard and hides any open log area.
        dashboard_ll.setVisibility(View.VISIBLE);
        log_ll.setVisibility(View.GONE);
        week_cv.setCardBackgroundColor(card_hightlight);
        week_txt.setTextColor(Color.WHITE);
        //set calendar to the first day of the week (Monday)


        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        // The German locale makes Monday the first day of the week, so setting day of week 2,
        // Calendar.MONDAY, moves to the Monday of the current week, also when today is Sunday.
        cal.set(Calendar.DAY_OF_WEEK, 2);
        if (mode != null && mode.equals("today")) {
            adjust_day = 0;
        } else {
            if (mode != null && mode.equals("back")) {
                Log.d(TAG, "back click");
                adjust_day -= 7;
            } else if (mode != null && mode.equals("next")) {
                Log.d(TAG, "next click");
                adjust_day += 7;
            }
        }
        // The calendar is lenient, so a date below 1 or past the month's end rolls into the
        // adjacent month: from Monday the 3rd with adjust_day -7, day -4 resolves to the Monday a
        // week earlier in the previous month.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + adjust_day);

        String start_date = AppUtils.convertTimeToStringDate(cal.getTimeInMillis());
        String period = start_date + " - ";
        String day;
        int maxEat = 0;


        // getEatSumByDate appends the entries for each day and the loop reads index i, so it
        // counts on one entry per day. Only days with intake or exercise count toward total_day.
        for (int i = 0; i < 7; i++) {
            day = AppUtils.convertTimeToStringDate(cal.getTimeInMillis());
            Log.d(TAG, "today=" + day);
            getEatSumByDate(day);

            int eat_cal = eatSumList.get(i).getEat_cal();
            // Strictly greater, so on a tie the earliest day keeps the maximum date.
            if (eat_cal > maxEat) {
                maxEat = eat_cal;
                max_date = eatSumList.get(i).getLog_date();
            }
            int goal = Integer.parseInt(eatSumList.get(i).getGoal());
            int need_cal = eatSumList.get(i).getNeed_cal();
            int excercise = eatSumList.get(i).getBurned_cal();
            Log.d(TAG, "goal=" + goal + ",need=" + need_cal + ",exercise=" + excercise);
            // count_not counts days whose intake is above the day's need value.
            if (eat_cal > (need_cal)) {
                count_not++;
                Log.d(TAG, "over bmr=" + eatSumList.get(i).getLog_date() + "," + count_not);
            }
            // Lenient rollover moves to the next day across a month end.
            cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 1));
            total_cal += eat_cal;
            total_goal += goal;
            total_burned += excercise;
            if (eat_cal > 0 || excercise > 0) {
                total_day++;
            }


        }
        // The loop leaves the calendar one day past Sunday, so it steps back for the end date of
        // the label.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);
        String end_date = AppUtils.convertTimeToStringDate(cal.getTimeInMillis());
        period += end_date;
        period_tv.setText(period);
        maxCal = maxEat;
        // Always 7 slots, so the x axis gets weekday labels.
        drawGraph(7);
        drawSummaryData(view);
    }

    /**
     * Same flow as the week view for every day of the month adjust_month months from the current
     * one, labelled with the month name and year.
     */
    private void prepareEatDataMonth(View view,String mode) {
        eatSumList.clear();
        total_goal = 0;
        total_cal = 0;
        total_burned = 0;
        total_day = 0;
        count_not = 0;
        maxCal = 0;
        dashboard_ll.setVisibility(View.VISIBLE);
        log_ll.setVisibility(View.GONE);
        month_cv.setCardBackgroundColor(card_hightlight);
        month_txt.setTextColor(Color.WHITE);
        Calendar cal = Calendar.getInstance();
        if (mode != null && mode.equals("current_month")) {
            adjust_month = 0;
        } else {
            if (mode != null && mode.equals("back")) {
                Log.d(TAG, "back click");
                adjust_month -= 1;
            } else if (mode != null && mode.equals("next")) {
                Log.d(TAG, "next click");
                adjust_month += 1;
            }
        }
        // Month and day 1 are both set before the next get, and Calendar resolves deferred fields
        // together, so the date lands on the 1st of the target month; month -1 in January rolls
        // back to December of the previous year.
        cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) + adjust_month));
        //set min date of month
        cal.set(Calendar.DATE, 1);
        // Days in the target month, 28 to 31, which is also the slot count for drawGraph.
        int lastDate = cal.getActualMaximum(Calendar.DATE);
        Log.d(TAG, "last date=" + lastDate);
        String day;
        int maxEat = 0;


        for (int i = 0; i < lastDate; i++) {
            day = AppUtils.convertTimeToStringDate(cal.getTimeInMillis());
            Log.d(TAG, "today=" + day);
            getEatSumByDate(day);
            int eat_cal = eatSumList.get(i).getEat_cal();
            if (eat_cal > maxEat) {
                maxEat = eat_cal;
                max_date = eatSumList.get(i).getLog_date();
            }
            Log.d(TAG, "max=" + maxEat);
            int goal = Integer.parseInt(eatSumList.get(i).getGoal());
            int need_cal = eatSumList.get(i).getNeed_cal();
            int excercise = eatSumList.get(i).getBurned_cal();
            if (eat_cal > (need_cal )) {
                count_not++;
            }
            cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 1));
            total_cal += eat_cal;
            total_burned += excercise;
            total_goal += goal;
            if (eat_cal > 0 || excercise > 0) {
                total_day++;
            }
        }
        // The loop stopped on the 1st of the next month, so this steps back into the target month
        // before its name is read.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);

        period_tv.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));
        maxCal = maxEat;
        // More than 7 slots, so day-number labels and no bar values.
        drawGraph(lastDate);
        drawSummaryData(view);
    }

    /**
     * Builds 12 monthly averages for the chart and, through getTotalDay, per-day totals for the
     * summary, for the year adjust_year years from the current one.
     */
    private void prepareEatDataYear(View view, String mode) {
        eatSumList.clear();
        total_goal = 0;
        total_bmr = 0;
        total_cal = 0;
        total_burned = 0;
        total_day = 0;
        count_not = 0;
        maxCal = 0;
        maxAvg = 0;
        dashboard_ll.setVisibility(View.VISIBLE);
        log_ll.setVisibility(View.GONE);
        year_cv.setCardBackgroundColor(card_hightlight);
        year_txt.setTextColor(Color.WHITE);
        Calendar cal = Calendar.getInstance();
        if (mode != null && mode.equals("current_year")) {
            adjust_year = 0;
        } else {
            if (mode != null && mode.equals("back")) {
                Log.d(TAG, "back click");
                adjust_year -= 1;
            } else if (mode != null && mode.equals("next")) {
                Log.d(TAG, "next click");
                adjust_year += 1;
            }
        }
        // Only the year is read afterwards; setting day 1 and February does not change it.
        cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR) + adjust_year));
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        period_tv.setText(year);


        // Months 1 to 12 in order, so eatSumList index j holds month j + 1 when each call appends
        // one entry.
        for (int i = 1; i <= 12; i++) {
            getEatSumByMonth(String.valueOf(i), year);


        }



        // The totals drawSummaryData needs come from this per-day pass rather than from the
        // monthly averages; the returned count is only logged.
        int count_day = getTotalDay(year);
        drawGraphYearly();
        Log.d(TAG, "year max= " + maxCal + ",count day=" + count_day);
        drawSummaryData(view);
    }

    /**
     * Adds every log_main row of the year to the period totals: each row counts as a day, and a
     * day counts in count_not when intake exceeds goal plus burned. It also raises maxCal and
     * max_date, starting from the maxCal that prepareEatDataYear zeroed.
     */
    private int getTotalDay(String year) {
        // log_date is read by position, substr being 1-based: day in characters 1 to 2, month in 4
        // to 5, year in 7 to 10. SQLite lets the where clause use the year alias.
        String sql = " select substr(log_date, 7,4) as year ,substr(log_date, 4, 2) as month ,goal,total_cal,log_date,eat_cal,burned_cal  from log_main "
                + " where year ='" + year + "'";
        Log.d(TAG, "sql=" + sql);
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG, "select log summary=" + cursor.getCount());
        int count_day = 0;
        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {
                    // A row whose values do not parse is skipped whole, since every parse comes
                    // before any total is updated.
                    try {
                        int burned = cursor.getInt(cursor.getColumnIndexOrThrow("burned_cal"));
                        Log.d(TAG, "goal");
                        int goal = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("goal")));
                        Log.d(TAG, "eat");
                        int eat_cal = cursor.getInt(cursor.getColumnIndexOrThrow("eat_cal"));
                        if (eat_cal > maxCal) {
                            maxCal = eat_cal;
                            max_date = cursor.getString(cursor.getColumnIndexOrThrow("log_date"));
                        }
                        if (eat_cal > (goal + burned)) {
                            count_not++;
                        }
                        total_day++;

                        total_goal += (goal );
                        total_cal += eat_cal;
                        total_burned += burned;

                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }
                } while (cursor.moveToNext());

            }
        }
        cursor.close();

        Log.d(TAG, "max cal year=" + maxCal);
        return count_day;
    }


    /**
     * Appends to eatSumList one summary per log_main row with this date, or a placeholder with the
     * profile goal as need when there is none. For a row the need is goal plus burned, e.g. goal
     * 1800 and burned 300 give 2100.
     */
    private void getEatSumByDate(String date) {
        String selectQuery = "select * from log_main where log_date ='" + date + "'";
        Log.d(TAG, "sql=" + selectQuery);
        Cursor cursor = dbHelper.select(selectQuery);
        // Column positions are looked up once, which also works on an empty cursor.
        int index_date = cursor.getColumnIndexOrThrow("log_date");
        int index_act = cursor.getColumnIndexOrThrow("activity");
        int index_goal = cursor.getColumnIndexOrThrow("goal");
        int index_total_cal = cursor.getColumnIndexOrThrow("total_cal");
        int index_id = cursor.getColumnIndexOrThrow("_id");
        int index_eat_cal = cursor.getColumnIndexOrThrow("eat_cal");
        int index_burned_cal = cursor.getColumnIndexOrThrow("burned_cal");
        Log.d(TAG, "select log summary=" + cursor.getCount());
        int need_cal = Integer.parseInt(profileGoal);

        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {

                    try {
                        Log.d(TAG, "eat summary=" + cursor.getString(index_date) + "," + cursor.getString(index_total_cal) + "," + cursor.getString(index_act) + "," + cursor.getString(index_goal));
                        String _id = cursor.getString(index_id);
                        String log_date = cursor.getString(index_date);
                        String activity = cursor.getString(index_act);
                        String total_cal = cursor.getString(index_total_cal);
                        String goal = cursor.getString(index_goal);
                        int tot_cal = Integer.parseInt(total_cal);
                        int int_goal = Integer.parseInt(goal);
                        // The date parts, with the month made zero-based, are parsed only for the
                        // log line below, but a date that does not parse throws and the row is
                        // skipped.
                        int year = Integer.parseInt(log_date.substring(6));
                        int month = Integer.parseInt(log_date.substring(3, 5)) - 1;
                        int day = Integer.parseInt(log_date.substring(0, 2));
                        Log.d(TAG, "date = " + day + "-" + month + "-" + year);
                        int eat_cal = cursor.getInt(index_eat_cal);
                        int burned_cal = cursor.getInt(index_burned_cal);

                        EatSummary eatSum = new EatSummary(_id, log_date, activity, goal, tot_cal, eat_cal, burned_cal, (int_goal + burned_cal));
                        eatSumList.add(eatSum);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }


                } while (cursor.moveToNext());
            }
        } else {
            //no data and only bmr
            Log.d(TAG, "in no data");
            // The placeholder id is the current time in milliseconds, and its goal string is "0",
            // so the callers parse a goal of 0 for it.
            String _id = String.valueOf(Calendar.getInstance().getTimeInMillis());
            EatSummary eatSum = new EatSummary(_id, date, "", "0", 0, need_cal);
            Log.d(TAG, "need previous=" + need_cal);
            eatSumList.add(eatSum);

        }

        cursor.close();
    }

    /**
     * Appends the averages of one month of the given year: intake, burned and need per logged day,
     * the need being goal plus burned. A month with no rows gets a placeholder with the profile
     * goal as need.
     */
    private void getEatSumByMonth(String month, String selected_year) {
        Log.d(TAG, "getEatSumByMonth selected year=" + selected_year + "," + month);
        // The month is zero-padded to match the two-digit month in log_date, e.g. "3" becomes
        // "03"; filtered to one month and year, the group by yields at most one row.
        String sql = " select substr(log_date, 4, 2)|| '/' || substr(log_date, 7,4) as month_year ,substr(log_date, 7,4) as year ,substr(log_date, 4, 2) as month ,count (*) as count_day ,sum (eat_cal) as eat_total ,sum (burned_cal) as burned_total ,sum (cast (goal as int)) as goal_total from log_main "
                + " where year ='" + selected_year + "' and month='" + String.format("%02d", Integer.parseInt(month)) + "' group by month_year";
        Log.d(TAG, "sql=" + sql);
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG, "select log summary=" + cursor.getCount());
        int need_cal = Integer.parseInt(profileGoal);
        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                Log.d(TAG, "in get data summary");
                do {
                    try {
                        Log.d(TAG, "eat summary=" + cursor.getString(cursor.getColumnIndexOrThrow("month_year")) + "," + cursor.getString(cursor.getColumnIndexOrThrow("eat_total")) + ",");
                        String eat_total_s = cursor.getString(cursor.getColumnIndexOrThrow("eat_total"));
                        int eat_total = Integer.parseInt(eat_total_s);
                        int goal_total = cursor.getInt(cursor.getColumnIndexOrThrow("goal_total"));
                        int burned_total = cursor.getInt(cursor.getColumnIndexOrThrow("burned_total"));
                        Log.d(TAG, "count day=" + cursor.getString(cursor.getColumnIndexOrThrow("count_day")));
                        Log.d(TAG,"total in bymonth="+eat_total_s);
                        int count_day = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("count_day")));
                        // Integer division over the logged days: 45000 eaten over 20 days gives
                        // 2250, and goals of 36000 plus 6000 burned give a need of 2100.
                        int eat_avg = eat_total / count_day;
                        int need_avg = (goal_total+burned_total )/ count_day;
                        Log.d(TAG, "avg=" + eat_avg + "," + need_avg + "," + count_day);
                        int burned_avg = burned_total / count_day;
                        EatSummary eatSum = new EatSummary("10101010", "", "", "", 0, eat_avg, burned_avg, need_avg);

                        eatSumList.add(eatSum);
                        // maxAvg keeps the largest monthly average, intake or need, across the
                        // year.
                        if (eat_avg > maxAvg) {
                            maxAvg = eat_avg;
                        }
                        if (need_avg > maxAvg) {
                            maxAvg = need_avg;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }


                } while (cursor.moveToNext());
            }
        } else {
            //no data and only bmr
            String _id = String.valueOf(Calendar.getInstance().getTimeInMillis());
            EatSummary eatSum = new EatSummary(_id, selected_year, "", "", 0, need_cal);
            Log.d(TAG, "need defaut=" + need_cal);
            eatSumList.add(eatSum);
        }
        cursor.close();
        Log.d(TAG, "sum by month=" + eatSumList.size());


    }

    /**
     * Fills the dashboard from the period totals: average intake, goal, burned and need per
     * counted day, the largest intake and its date, the count of over-need days, and a status
     * image. With total_day 0 all averages stay 0.
     */
    private void drawSummaryData(View view) {
        TextView total_cal_text = view.findViewById(R.id.cal_total);
        TextView total_per_text = view.findViewById(R.id.cal_percent);
        TextView count_day_text = view.findViewById(R.id.count_text);
        CardView count_day_cv = view.findViewById(R.id.count_day);
        ImageView status_img = view.findViewById(R.id.status_img);
        TextView status_text = view.findViewById(R.id.status_text);
        TextView max_text = view.findViewById(R.id.max_date);
        TextView average_text = view.findViewById(R.id.avg_goal);
        TextView burned_text = view.findViewById(R.id.burned_total);
        int avg = 0, avg_need = 0,avg_goal =0, avg_burned = 0;

        if (total_day > 0) {
            // Integer averages, e.g. 14000 eaten over 7 days gives 2000, and goals of 12600 plus
            // 2100 burned give an average need of 2100.
            avg = (total_cal / total_day);
            avg_goal = total_goal/total_day;
            avg_burned = total_burned / total_day;
            avg_need = (total_goal+total_burned)/total_day;


            Log.d(TAG, "total goal=" + total_goal + ",total_day=" + total_day +",total burned="+total_burned);
            Log.d(TAG, "avg goal=" + avg_goal + ",avg eat=" + avg+", burned="+avg_burned + ",avg need=" + avg_need);
        }

        total_cal_text.setText(String.valueOf(avg));
        average_text.setText(""+avg_goal);
        total_per_text.setText(String.valueOf(maxCal));
        // max_date is only overwritten when a larger intake is found and is not cleared by the
        // prepare methods. With no intake in the period, the label is cleared.
        if (maxCal > 0 && !max_date.equals("")) {
            // Shows the date after a fixed label text.
            max_text.setText("เมื่อวันที่ " + max_date + " ");
        } else {
            max_text.setText("");
        }
        count_day_text.setText(""+ count_not);
        burned_text.setText(""+avg_burned);

        // The count card is red when any day went over its need, green otherwise.
        if (count_not > 0) {
            count_day_cv.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.redCard));
        } else {
            count_day_cv.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.greenCard));
        }
        Log.d(TAG, "total burned=" + avg_need + ",bmr=0," + avg_burned + ",eat=" + avg);
        Log.d(TAG, "total day=" + total_day + ",eat=" + total_cal + ",bmr=" + total_bmr + ",burned=" + total_burned);
        Log.d(TAG, "actual=" + total_cal + ",bmr=" + total_goal + "," + total_burned);
        // Average intake above average need picks the sad image and its text, otherwise the smile;
        // with no counted days both averages are 0 and the smile is shown.
        if (avg > avg_need) {
            status_img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sad));
            status_text.setText("กินเฉลี่ยเกินที่ต้องการ");
        } else {
            status_img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.smile));
            status_text.setText("กินเฉลี่ยไม่เกินที่ต้องการ");
        }
    }

    /**
     * Logs a screen view through AppUtils each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

    }

    /**
     * Runs both detail queries for the date on a new single-thread executor, then posts the show
     * methods to the main thread.
     */
    private void loadLogList(String selectedDate) {
        // Clearing and notifying happen on the main thread before the worker starts its
        // queries.
        if (mAdapter != null && mAdapterAct!=null) {
            eatList.clear();
            actList.clear();
            mAdapter.notifyDataSetChanged();
            mAdapterAct.notifyDataSetChanged();
        }
        // A new executor per call; shutdown lets the submitted task finish and then ends the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Log.d(TAG, "select date=" + selectedDate);
            if (mAdapter != null && mAdapterAct!=null) {
                getEatDetailDataByDateAsync(selectedDate);
                getActivityDetailDataByDateAsync(selectedDate);
            }
            // The two queries each post their list refill to the main looper before this post, and
            // posts from one thread run in order, so the show methods see the refilled lists.
            handler.post(() -> {
                showEatData();
                showActData();
            });
        });
        executor.shutdown();
    }
    /**
     * Shows the food list or the no-data label according to hasData and hides the remark area.
     * isAdded guards against the post arriving after the fragment is detached.
     */
    private void showEatData() {
        if (mAdapter != null) {
            if (isAdded()) {
                if (hasData) {
                    nodata_tv.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                } else {
                    nodata_tv.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                remark_ll.setVisibility(View.GONE);
                eat_date_tv.setText(selected_date);

            }

        }
    }
    /**
     * Same as showEatData for the activity list, but leaves the remark area alone.
     */
    private void showActData() {
        if (mAdapterAct != null) {
            if (isAdded()) {
                if (hasDataAct) {
                    nodata_act_tv.setVisibility(View.GONE);
                    recyclerViewAct.setVisibility(View.VISIBLE);
                    mAdapterAct.notifyDataSetChanged();
                } else {
                    nodata_act_tv.setVisibility(View.VISIBLE);
                    recyclerViewAct.setVisibility(View.GONE);
                }

                act_date_tv.setText(selected_date);
            }
        }
    }

    /**
     * Runs on the worker thread: selects the food rows of the date, highest _id first, into a
     * local list, then posts a main-thread swap into eatList, so the adapter's list changes only
     * on the main thread. It also sets selected_date, which the date labels show.
     */
    private void getEatDetailDataByDateAsync(String selected_date) {
        this.selected_date = selected_date;
        Log.d(TAG, "start to get eat detail ASYNC by date=" + selected_date);

        String selectQuery = "select * from log"
                + " where log_date='" + selected_date + "' order by _id DESC";
        List<EatDetail> rows = new ArrayList<>();
        Cursor cursor = dbHelper.select(selectQuery);
        Log.d(TAG, "sql=" + selectQuery);
        Log.d(TAG, "select log detail=" + cursor.getCount());
        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                // hasData reflects whether the query returned rows, even when every row is then
                // skipped.
                hasData = true;
                do {
                    try {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        String desc = cursor.getString(cursor.getColumnIndexOrThrow("food_desc"));
                        String amount = cursor.getString(cursor.getColumnIndexOrThrow("food_amount"));
                        String unit = cursor.getString(cursor.getColumnIndexOrThrow("food_unit"));
                        String cal = cursor.getString(cursor.getColumnIndexOrThrow("food_cal"));
                        String food_total_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_total_cal"));
                        // fails on a non-numeric total so the row is skipped
                        Integer.parseInt(food_total_cal);
                        Log.d(TAG, "eat detail=" + desc + "," + amount + "," + unit + "," + food_total_cal);
                        EatDetail eatDetail = new EatDetail(id, desc, cal, unit, selected_date, amount, food_total_cal);
                        rows.add(eatDetail);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }

                } while (cursor.moveToNext());
            }
        } else {
            hasData = false;
        }
        cursor.close();
        new Handler(Looper.getMainLooper()).post(() -> {
            eatList.clear();
            eatList.addAll(rows);
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Activity counterpart of getEatDetailDataByDateAsync, reading log_activity into actList and
     * setting hasDataAct the same way.
     */
    private void getActivityDetailDataByDateAsync(String selected_date) {
        this.selected_date = selected_date;
        Log.d(TAG, "start to get eat detail ASYNC by date=" + selected_date);

        String selectQuery = "select * from log_activity"
                + " where log_date='" + selected_date + "' order by _id DESC";
        List<ActivityDetail> rows = new ArrayList<>();
        Cursor cursor = dbHelper.select(selectQuery);
        Log.d(TAG, "sql=" + selectQuery);
        Log.d(TAG, "select log detail=" + cursor.getCount());
        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                hasDataAct = true;
                do {
                    try {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String activity_id = cursor.getString(cursor.getColumnIndexOrThrow("activity_id"));
                        String activity_desc = cursor.getString(cursor.getColumnIndexOrThrow("activity_desc"));
                        String activity_met = cursor.getString(cursor.getColumnIndexOrThrow("activity_met"));
                        int weight = cursor.getInt(cursor.getColumnIndexOrThrow("weight"));
                        int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                        int burned_cal = cursor.getInt(cursor.getColumnIndexOrThrow("burned_cal"));

                        ActivityDetail actDetail = new ActivityDetail(id, selected_date, activity_id, activity_desc, activity_met,
                                weight, duration, burned_cal);
                        rows.add(actDetail);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }

                } while (cursor.moveToNext());
            }
        } else {
            hasDataAct = false;
        }
        cursor.close();
        new Handler(Looper.getMainLooper()).post(() -> {
            actList.clear();
            actList.addAll(rows);
            mAdapterAct.notifyDataSetChanged();
        });
    }

}
