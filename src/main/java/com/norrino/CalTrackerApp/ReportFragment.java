/*
 * Shows a calorie report for a week, a month or a year, read from the log_main table. Three period
 * cards pick the kind of range, back and next buttons step through it, a table lists each day or
 * month, and a summary block shows the totals. A tap on a card resets that period's offset and
 * calls its prepare method. That method works out the date range from the current date plus the
 * offset, loads rows into eatSumList and the sum fields, then draws the table and the summary from
 * that shared state. selectedPeriod remembers the last card so back and next call the matching
 * prepare method.
 */
package com.norrino.CalTrackerApp;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.EatSummary;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Keeps view references, the per-period offsets and the totals of the last load as fields, so the
 * click handlers, loaders and drawing methods share them between calls.
 */
public class ReportFragment extends Fragment{

    private static final String TAG = "ReportFragment";

    private MaterialCardView week_cv, month_cv, year_cv;
    private TextView week_txt, month_txt, year_txt;
    private TextView period_tv;
    private TextView sel_act_tv, sel_eat_tv, sel_goal_tv, sel_ramain_tv;
    private TextView remain_status_tv;

    private DatabaseHelper dbHelper;

    /**
     * Rows of the current period: one per logged day for week and month, one per month for year.
     * Each loader clears and refills it, so it never mixes two periods.
     */
    private final List<EatSummary> eatSumList = new ArrayList<>();

    /**
     * Background colour of the selected period card, read once in onCreate.
     */
    private int card_hightlight;

    /**
     * Offsets from the present in days, months and years. They persist across back and next
     * clicks, so each click moves one more step, and a tap on the matching card sets them back to
     * zero.
     */
    private int adjust_day=0, adjust_month=0, adjust_year=0;

    /**
     * Totals of the last load. clearSummaryData resets them, getEatDataByDateRange or
     * getEatDataByMonth adds to them, and showEatSummary reads them.
     */
    private int sum_total_eat=0, sum_total_burned=0, sum_remain=0, sum_total_goal=0;
    private int sum_saved_day =0;

    private final int line_space = 1;

    /**
     * Chooses which prepare method back and next call. It is one of week, month or year, set by
     * the card handlers, and starts as week to match the initial performClick.
     */
    private String selectedPeriod = "week";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // One shared helper from getInstance, used by both loaders to run their queries.
        dbHelper = DatabaseHelper.getInstance(getContext());

        card_hightlight = ContextCompat.getColor(getContext(), R.color.colorOnPrimary);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_report, container, false);
        // initialPeriod must run first. initialAction attaches listeners to the cards it looks up,
        // and its final performClick draws the week report, which writes to period_tv.
        initialPeriod(v);
        initialAction(v);

        return v;
    }

    private void initialPeriod(View v) {
        week_cv = (MaterialCardView) v.findViewById(R.id.card_week);
        month_cv = (MaterialCardView) v.findViewById(R.id.card_month);
        year_cv = (MaterialCardView) v.findViewById(R.id.card_year);

        week_txt = (TextView) v.findViewById(R.id.week_text);
        month_txt = (TextView) v.findViewById(R.id.month_text);
        year_txt = (TextView) v.findViewById(R.id.year_text);

        // Each card gets the screen width divided by 3.5, truncated to int: a width of 1080 gives
        // 308, so the three cards take about 924. The existing LayoutParams objects are changed in
        // place before the freshly inflated view is laid out.
        int card_width = (int) (AppUtils.getScreenWidth(getContext()) / 3.5);
        Log.d(TAG, "card width:"+card_width);

        ViewGroup.LayoutParams layoutParams = week_cv.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = month_cv.getLayoutParams();
        ViewGroup.LayoutParams layoutParams3 = year_cv.getLayoutParams();
        layoutParams.width = card_width;
        layoutParams2.width = card_width;
        layoutParams3.width = card_width;

        period_tv = (TextView) v.findViewById(R.id.period_text);
    }

    /**
     * Resets all three cards to white with black text. Each card handler calls this before its
     * prepare method highlights the chosen card, so only one card stays highlighted.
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
     * Looks up the summary text views and wires the cards and the back and next buttons. Every
     * handler captures the root view v, which the prepare methods pass on to find the table and
     * the status image.
     */
    private void initialAction(View v) {
        sel_act_tv = (TextView) v.findViewById(R.id.select_activity);
        sel_eat_tv = (TextView) v.findViewById(R.id.select_eat);
        sel_goal_tv = (TextView) v.findViewById(R.id.select_goal);
        sel_ramain_tv = (TextView) v.findViewById(R.id.select_remain);
        remain_status_tv = (TextView) v.findViewById(R.id.remain_status);

        week_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPeriod = "week";
                clearCardHightlight();
                // Passing today resets the week offset to zero, giving the current week.
                prepareEatDataWeek(v, "today");
                AppUtils.logFirebaseClick(getContext(), "report_click_week", "", "");
            }
        });

        month_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPeriod = "month";
                clearCardHightlight();
                prepareEatDataMonth(v, "current_month");
                AppUtils.logFirebaseClick(getContext(), "report_click_month", "", "");
            }
        });

        year_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPeriod = "year";
                clearCardHightlight();
                prepareEatDataYear(v, "current_year");
                AppUtils.logFirebaseClick(getContext(), "report_click_year", "", "");
            }
        });

        ImageView back_iv = (ImageView) v.findViewById(R.id.back_bt);
        back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logFirebaseClick(getContext(), "report_back_period", "", "");

                // Passes back to the prepare method of the selected kind, which steps seven days,
                // one month or one year earlier. A selectedPeriod outside the three cases does
                // nothing.
                switch (selectedPeriod) {
                    case "week":
                        prepareEatDataWeek(v, "back");
                        break;
                    case "month":
                        prepareEatDataMonth(v, "back");
                        break;
                    case "year":
                        prepareEatDataYear(v, "back");
                        break;
                };



            }
        });

        ImageView next_iv = (ImageView) v.findViewById(R.id.next_bt);
        next_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logFirebaseClick(getContext(), "report_next_period", "", "");

                // Same dispatch as the back button, moving one period forward.
                switch (selectedPeriod) {
                    case "week":
                        prepareEatDataWeek(v, "next");
                        break;
                    case "month":
                        prepareEatDataMonth(v, "next");
                        break;
                    case "year":
                        prepareEatDataYear(v, "next");
                        break;
                };

            }
        });



        // Simulates a tap on the week card so the report opens on the current week; this also
        // sends the week click event through AppUtils.
        week_cv.performClick();
    }

    /**
     * Shows the Monday-to-Sunday week at adjust_day days from the current week. today resets the
     * offset, back and next move it by seven, and any other value or null keeps it.
     */
    private void prepareEatDataWeek(View view, String para) {
        week_cv.setCardBackgroundColor(card_hightlight);
        week_txt.setTextColor(Color.WHITE);

        // In the German locale the week starts on Monday, so setting DAY_OF_WEEK to Monday moves
        // back to this week's Monday even on a Sunday. With a Sunday-first locale, a Sunday would
        // jump forward to the next day instead.
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        Log.d(TAG, "today="+calendar.get(Calendar.DAY_OF_MONTH)+","+calendar.get(Calendar.DAY_OF_WEEK));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        Log.d(TAG, "first day="+calendar.get(Calendar.DAY_OF_MONTH)+","+calendar.get(Calendar.DAY_OF_WEEK));

        if(para!=null && para.equals("today")) {
            adjust_day = 0;
        } else if(para!=null && para.equals("back")) {
            Log.d(TAG, "back click");
            adjust_day = adjust_day - 7;
        } else if(para!=null && para.equals("next")) {
            Log.d(TAG, "next click");
            adjust_day = adjust_day + 7;
        }

        // The calendar is lenient, so a day number outside the month rolls over. From Monday the
        // 3rd with adjust_day -7, the day becomes -4, which resolves to a date in the previous
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + adjust_day );

        String start_eatDate = AppUtils.convertTimeToStringDate(calendar.getTimeInMillis());
        // A copy of the start is kept because the calendar itself moves on to the end date next,
        // while showEatData and showEatSummary need the start.
        Calendar c_start = (Calendar) calendar.clone();
        String thai_start_date = AppUtils.convertTimeToThaiDate(calendar);

        // Adds six days to reach Sunday, e.g. Monday the 10th gives Sunday the 16th, so the range
        // covers seven days inclusive.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) +1 +5); // end date week
        String end_eatDate = AppUtils.convertTimeToStringDate(calendar.getTimeInMillis());
        String thai_end_date = AppUtils.convertTimeToThaiDate(calendar);

        // The label joins the start and end strings from convertTimeToThaiDate with a dash.
        String thai_week_date = thai_start_date + " - " + thai_end_date;
        period_tv.setText(thai_week_date);

        // Must run before the two show calls, because it refills eatSumList and the totals they
        // read.
        getEatDataByDateRange(start_eatDate, end_eatDate);

        Log.d(TAG, "calendar start week="+c_start.get(Calendar.DAY_OF_MONTH));
        showEatData(view, c_start, 7);
        showEatSummary(view, start_eatDate, end_eatDate, c_start, 7);
    }

    /**
     * Shows the whole month at adjust_month months from the current one. current_month resets the
     * offset, and back and next move it by one month.
     */
    private void prepareEatDataMonth(View view, String para) {
        month_cv.setCardBackgroundColor(card_hightlight);
        month_txt.setTextColor(Color.WHITE);

        Calendar calendar = Calendar.getInstance();

        if(para!=null && para.equals("current_month")) {
            adjust_month = 0;
        } else if(para!=null && para.equals("back")) {
            Log.d(TAG, "back click");
            adjust_month = adjust_month - 1;
        } else if(para!=null && para.equals("next")) {
            Log.d(TAG, "next click");
            adjust_month = adjust_month + 1;
        }

        // Month and day are both set before the calendar recomputes, so the day is already 1 when
        // the new month is resolved. An out-of-range month rolls into the adjacent year: December
        // with an offset of +1 gives MONTH 12, which resolves to January of the next year.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + adjust_month );
        calendar.set(Calendar.DATE, 1);

        // Calendar months are zero based, hence the +1 for the two-digit month number.
        String month_number = String.format("%02d", (calendar.get(Calendar.MONTH)+1) );
        String start_eatDate = AppUtils.convertTimeToStringDate(calendar.getTimeInMillis());
        // The end is the month's last day in padded day/month/year order, e.g. February 2024 gives
        // 29/02/2024. The start comes from AppUtils, and the loader passes both through
        // convertCompareDate, so they are expected to share this shape.
        String end_eatDate = String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) + "/" + month_number + "/" + calendar.get(Calendar.YEAR);
        Log.d(TAG, "start-" + start_eatDate + ","+end_eatDate);

        // The label is the short month name from getMonthStringShort followed by the four-digit
        // year.
        String thai_start_date = AppUtils.getMonthStringShort(String.format("%02d", (calendar.get(Calendar.MONTH) + 1))) + " " + calendar.get(Calendar.YEAR);
        period_tv.setText(thai_start_date);

        getEatDataByDateRange(start_eatDate, end_eatDate);

        Log.d(TAG, "calendar start="+calendar.get(Calendar.DAY_OF_MONTH));
        // Passing the month length draws one table row per day. showEatData works on a clone, so
        // the calendar still points at day 1 for showEatSummary.
        showEatData(view, calendar, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        showEatSummary(view, start_eatDate, end_eatDate, calendar, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }


    /**
     * Shows the twelve months of the year at adjust_year years from the current one. current_year
     * resets the offset, and back and next move it by one year.
     */
    private void prepareEatDataYear(View view, String para) {
        year_cv.setCardBackgroundColor(card_hightlight);
        year_txt.setTextColor(Color.WHITE);

        Calendar calendar = Calendar.getInstance();

        if(para!=null && para.equals("current_year")) {
            adjust_year = 0;
        } else if(para!=null && para.equals("back")) {
            Log.d(TAG, "back click");
            adjust_year = adjust_year - 1;
        } else if(para!=null && para.equals("next")) {
            Log.d(TAG, "next click");
            adjust_year = adjust_year + 1;
        }

        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + adjust_year );
        calendar.set(Calendar.DATE, 1);
        // Calendar months are zero based, so this selects February of that year.
        calendar.set(Calendar.MONTH, 1);

        String tyear = calendar.get(Calendar.YEAR) + "";
        period_tv.setText(tyear);

        int cur_year = calendar.get(Calendar.YEAR);

        // getActualMinimum gives day 1 and month index 0, so the start string is 01/01 of the
        // year, e.g. 01/01/2024.
        String start_eatDate = String.format("%02d", calendar.getActualMinimum(Calendar.DAY_OF_MONTH)) + "/"
                +String.format("%02d", (calendar.getActualMinimum(Calendar.MONTH)+1) ) + "/" +
                +cur_year;

        String end_eatDate = String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) + "/"
                + String.format("%02d", (calendar.getActualMaximum(Calendar.MONTH) + 1) ) + "/" +
                + cur_year;

        Log.d(TAG, "start-" + start_eatDate+","+end_eatDate);

        // Loads one summary per month of cur_year; showEatDataYear then draws all twelve months
        // from it.
        getEatDataByMonth(cur_year);

        showEatDataYear(view, cur_year);
        showEatSummary(view, start_eatDate, end_eatDate, calendar, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
    }

    /**
     * Fills the summary block from the totals of the last load. The remainder is goal plus burned
     * minus eaten: goal 14000, burned 1500 and eaten 16000 give -500, shown as 500 in red with the
     * sad image. A remainder of zero or more is shown in green with the smile image.
     */
    private void showEatSummary(View view, String start_date, String end_date, Calendar c, int total_day) {
        sum_remain = sum_total_goal + sum_total_burned - sum_total_eat;
        // A goal total of zero or less, as after a load with no rows, shows dashes and clears the
        // image instead of numbers.
        if(sum_total_goal > 0) {
            sel_eat_tv.setText(sum_total_eat + "");
            sel_act_tv.setText(sum_total_burned + "");
            sel_goal_tv.setText(sum_total_goal + "");

            if(sum_remain >= 0) {
                ((ImageView)view.findViewById(R.id.sum_status_image)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.smile));
                remain_status_tv.setText("คงเหลือ");
                sel_ramain_tv.setText(sum_remain+"");
                sel_ramain_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.green));

            } else {

                ((ImageView)view.findViewById(R.id.sum_status_image)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sad));
                remain_status_tv.setText("แคลอรี่เกิน");
                int overKcal = sum_remain * (-1);
                sel_ramain_tv.setText(overKcal + "");
                sel_ramain_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }


        } else {

            sel_eat_tv.setText("-");
            sel_act_tv.setText("-");
            sel_goal_tv.setText("-");
            sel_ramain_tv.setText("-");
            sel_ramain_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
            remain_status_tv.setText("");
            ((ImageView)view.findViewById(R.id.sum_status_image)).setImageDrawable(null);

        }
    }

    /**
     * Loads every log_main row whose date falls in the inclusive range into eatSumList and adds
     * its values to the totals. start_d and end_d are day/month/year strings, turned by
     * convertCompareDate into the form compared in the query.
     */
    private void getEatDataByDateRange(String start_d, String end_d) {
        Log.d(TAG, "get eatData=" + start_d + "-" + end_d);

        String compareStart = AppUtils.convertCompareDate(start_d);
        String compareEnd = AppUtils.convertCompareDate(end_d);
        Log.d(TAG, "sdate="+compareStart+","+compareEnd);

        // fdate rearranges log_date, whose characters 1-2, 4-5 and 7-10 hold day, month and year,
        // into year/month/day. BETWEEN compares text, which follows calendar order only because
        // the year comes first and the fields are padded, so convertCompareDate must yield the
        // same shape. ORDER BY fdate returns the days in date order.
        String sql_calco = "select *,substr(log_date, 7,4) || '/' || substr(log_date, 4, 2) || '/' || substr(log_date, 1,2) as fdate "
                + " from log_main where (fdate BETWEEN '" + compareStart + "' AND '" + compareEnd + "')"
                +" order by fdate";

        Cursor cursor = dbHelper.select(sql_calco);
        Log.d(TAG, "sql="+sql_calco);

        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so all six
        // columns must exist in the result.
        int date_index = cursor.getColumnIndexOrThrow("log_date");
        int total_index = cursor.getColumnIndexOrThrow("total_cal");
        int eat_index = cursor.getColumnIndexOrThrow("eat_cal");
        int burned_index = cursor.getColumnIndexOrThrow("burned_cal");
        int goal_index = cursor.getColumnIndexOrThrow("goal");
        int id_index = cursor.getColumnIndexOrThrow("_id");

        Log.d(TAG, "select log summary=" + cursor.getCount());
        // Totals and list are reset on every load, so values from earlier periods never add up
        // across clicks.
        clearSummaryData();
        eatSumList.clear();
        // With no rows, the list stays empty and the totals zero; the table then keeps its dashes
        // and the summary shows dashes.
        if(cursor.getCount() >= 1) {

            if (cursor.moveToFirst()) {
                do {

                    // A row whose total_cal or goal is not an integer string makes parseInt throw.
                    // The row is logged and skipped before it is added, so it counts neither in
                    // the list nor in the totals.
                    try {

                        String tid = cursor.getString(id_index);
                        String tdate = cursor.getString(date_index);
                        String ttotal = cursor.getString(total_index);
                        String goal = cursor.getString(goal_index);
                        int total = Integer.parseInt(ttotal);
                        int goal_int = Integer.parseInt(goal);
                        int burned = cursor.getInt(burned_index);
                        int eat = cursor.getInt(eat_index);

                        String temp_date = cursor.getString(cursor.getColumnIndexOrThrow("fdate"));

                        Log.d(TAG, "fdate="+temp_date);

                        // The last argument is the day's goal plus the calories burned.
                        EatSummary eatSum = new EatSummary(tid, tdate, "", goal, total, eat, burned, goal_int + burned);
                        eatSumList.add(eatSum);
                        // Counts each accepted row.
                        sum_saved_day = sum_saved_day + 1;

                        sum_total_eat = sum_total_eat + eat;
                        sum_total_goal = sum_total_goal + goal_int;
                        sum_total_burned = sum_total_burned + burned;

                    } catch (Exception ex) {
                        Log.d(TAG, "Exception:" + ex.getMessage());
                    }

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        Log.d(TAG, "EatSummarySize=" + eatSumList.size());
    }

    /**
     * Loads one summary per month of the given year into eatSumList and the totals. Eaten, burned
     * and goal are summed over that month's rows.
     */
    private void getEatDataByMonth(int year) {
        Log.d(TAG, "year="+year);

        // year and month are cut from log_date as in the range query, and rows are grouped by
        // month. Bare columns from select *, such as _id, come from one row of each group, as
        // SQLite does for non-aggregated columns. count_day is the number of rows in the month.
        String sql_calco = "select *,substr(log_date, 7,4) as year, substr(log_date, 4, 2) as month " +
                " ,sum(eat_cal) as sum_eat, sum(burned_cal) as sum_burned, sum(cast (goal as int)) as sum_goal ,count(log_date) as count_day " +
                " from log_main where year = '" + year + "'" +
                " group by month";

        Cursor cursor = dbHelper.select(sql_calco);
        Log.d(TAG, "sql="+sql_calco);

        int eat_index = cursor.getColumnIndexOrThrow("sum_eat");
        int burned_index = cursor.getColumnIndexOrThrow("sum_burned");
        int goal_index = cursor.getColumnIndexOrThrow("sum_goal");
        int id_index = cursor.getColumnIndexOrThrow("_id");

        Log.d(TAG, "select log summary=" + cursor.getCount());
        clearSummaryData();
        eatSumList.clear();
        // An empty result leaves the list empty and the totals zero, so the year table shows
        // twelve empty rows and the summary shows dashes.
        if(cursor.getCount() >= 1) {

            if (cursor.moveToFirst()) {
                do {

                    try {

                        String tid = cursor.getString(id_index);
                        String goal = cursor.getString(goal_index);
                        int goal_int = Integer.parseInt(goal);
                        int burned = cursor.getInt(burned_index);
                        int eat = cursor.getInt(eat_index);

                        // Built as month-year, e.g. 03-2024; showEatDataYear reads the month from
                        // the first two characters.
                        String tdate = cursor.getString(cursor.getColumnIndexOrThrow("month")) + "-" +
                                cursor.getString(cursor.getColumnIndexOrThrow("year"));

                        Log.d(TAG, "year data="+cursor.getString(cursor.getColumnIndexOrThrow("year"))+","+
                                cursor.getString(cursor.getColumnIndexOrThrow("sum_eat"))+","+
                                cursor.getString(cursor.getColumnIndexOrThrow("sum_burned"))+","+
                                cursor.getString(cursor.getColumnIndexOrThrow("month"))+","+
                                cursor.getString(cursor.getColumnIndexOrThrow("eat_cal")));

                        // The total is passed as 0 for month rows; the last argument is goal plus
                        // burned, as in the daily loader.
                        EatSummary eatSum = new EatSummary(tid, tdate, "", goal,  0, eat, burned, goal_int + burned);
                        eatSumList.add(eatSum);

                        int count_day = cursor.getInt(cursor.getColumnIndexOrThrow("count_day"));
                        Log.d(TAG, "count day in year="+count_day);
                        sum_saved_day = count_day;

                        sum_total_eat = sum_total_eat + eat;
                        sum_total_goal = sum_total_goal + goal_int;
                        sum_total_burned = sum_total_burned + burned;

                    } catch (Exception ex) {
                        Log.d(TAG, "Exception:" + ex.getMessage());
                    }

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        Log.d(TAG, "EatSummarySize=" + eatSumList.size());
    }


    /**
     * Draws one table row per month, January to December, for the given year. Months without an
     * entry get a row with only the month label; the others show goal, burned, eaten and
     * remainder. eatSumList must be in ascending month order for the gap filling to work.
     */
    private void showEatDataYear(View view, int year) {
        TableLayout table = (TableLayout) view.findViewById(R.id.eatSumDayTable);
        table.removeAllViews();

        TextView hdate = (TextView) view.findViewById(R.id.header_date);
        hdate.setText("เดือน");

        // Holds the next month still to draw; after each data row it moves to the month after that
        // row's month.
        int last_month = 1;

        if(eatSumList.size() > 0) {

            for (int a = 0; a < eatSumList.size(); a++) {

                EatSummary eatSum = eatSumList.get(a);
                String temp_date = eatSum.getLog_date();

                int temp_month = Integer.parseInt(temp_date.substring(0, 2));
                Log.d(TAG, "eat month=" + temp_month + ",prev=" + last_month + ",");

                // fill the months without data before this one
                if(temp_month > last_month) {

                    // With entries for March and July: January and February get empty rows, then
                    // the March row, empty rows for April to June, and the July row. The loop
                    // after the list then fills August to December, twelve rows in all.
                    for (int x = last_month; x < temp_month; x++) {

                        TableRow trow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_summary_row, null);

                        String tmonth = AppUtils.getMonthStringShort(String.format("%02d", x));
                        Log.d(TAG, "create empty row=" + tmonth);

                        TextView tv_date = (TextView) trow.findViewById(R.id.row_date);
                        // The label adds the last two digits of the year, e.g. 2024 gives 24.
                        tv_date.setText(tmonth + " " + String.valueOf(year).substring(2,4));


                        table.addView(trow);
                        // Each row is followed by a divider view one pixel high and as wide as the
                        // table.
                        View view2 = new View(getContext());
                        view2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
                        view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        table.addView(view2);

                    }

                }

                String sgoal = eatSum.getGoal();
                int goal = Integer.parseInt(sgoal);
                int burned = eatSum.getBurned_cal();
                int eat = eatSum.getEat_cal();
                // Same remainder as in the summary. A negative value is shown as its absolute
                // value in red with the sad image.
                int remain = goal + burned - eat;
                String row_date = AppUtils.getMonthStringShort(String.format("%02d", temp_month));

                TableRow trow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_summary_row, null);
                TextView tv_date = (TextView) trow.findViewById(R.id.row_date);
                tv_date.setText(row_date + " " + String.valueOf(year).substring(2,4));

                TextView tv_goal = (TextView) trow.findViewById(R.id.row_goal);
                tv_goal.setText(AppUtils.numberFormatterDouble(goal));

                TextView tv_burned = (TextView) trow.findViewById(R.id.row_burned);
                tv_burned.setText(AppUtils.numberFormatterDouble(burned));


                TextView tv_eat = (TextView) trow.findViewById(R.id.row_eat);
                tv_eat.setText(AppUtils.numberFormatterDouble(eat));

                TextView tv_remain = (TextView) trow.findViewById(R.id.row_remain);


                if(remain < 0) {
                    tv_remain.setText("" + AppUtils.numberFormatterDouble(remain*-1));
                    tv_remain.setTextColor(ContextCompat.getColor(getContext(), R.color.redBar));

                    ((ImageView)trow.findViewById(R.id.row_image)).setImageResource(R.drawable.sad);
                } else {
                    tv_remain.setText("" + AppUtils.numberFormatterDouble(remain));
                    tv_remain.setTextColor(ContextCompat.getColor(getContext(), R.color.green));

                    ((ImageView)trow.findViewById(R.id.row_image)).setImageResource(R.drawable.smile);
                }

                table.addView(trow);

                View view2 = new View(getContext());
                view2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
                view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                table.addView(view2);

                last_month = temp_month + 1;
            }

        }

        // Draws the months after the last entry. With an empty list, last_month is still 1, so all
        // twelve months appear as empty rows.
        for (int x = last_month; x <= 12; x++) {

            TableRow trow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_summary_row, null);

            String tmonth = AppUtils.getMonthStringShort(String.format("%02d", x));
            Log.d(TAG, "create empty row=" + tmonth);

            TextView tv_date = (TextView) trow.findViewById(R.id.row_date);
            tv_date.setText(tmonth + " " + String.valueOf(year).substring(2, 4));


            table.addView(trow);
            View view2 = new View(getContext());
            view2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            table.addView(view2);

        }

        // Two blank rows close the table, as in showEatData.
        addEmptyRow(table);
        addEmptyRow(table);


        table.requestLayout();
    }


    // total eat
    private void showEatData(View view, Calendar calen_start, int add_day) {
        // Draws add_day dated rows from calen_start with dashes in every value cell. A second pass
        // overwrites the cells of the rows that have an entry in eatSumList.
        Log.d(TAG, "calendar start="+calen_start.get(Calendar.DAY_OF_MONTH));
        TableLayout table = (TableLayout) view.findViewById(R.id.eatSumDayTable);
        table.removeAllViews();

        TextView hdate = (TextView) view.findViewById(R.id.header_date);
        hdate.setText("วันที่");

        Log.d(TAG, "prev cstart="+calen_start.get(Calendar.DAY_OF_MONTH));

        // Works on a clone so the caller's calendar keeps the start date.
        Calendar cc = (Calendar) calen_start.clone();

        for(int a=0; a<add_day; a++) {

            Log.d(TAG, "the date="+AppUtils.convertTimeToStringDate(cc.getTimeInMillis()));
            String temp_month = AppUtils.getMonthStringShort(String.format("%02d", (cc.get(Calendar.MONTH) + 1)));
            String temp_day = String.format("%02d", cc.get(Calendar.DAY_OF_MONTH));
            int row_no = Integer.parseInt(AppUtils.convertTimeToStringDateCompareNoDash(cc.getTimeInMillis()));

            TableRow trow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_summary_row, null);
            // the numeric date is the row id, so the data rows can be found below
            trow.setId(row_no);
            TextView tv_date = (TextView) trow.findViewById(R.id.row_date);
            tv_date.setText(temp_day+" "+temp_month);

            TextView tv_goal = (TextView) trow.findViewById(R.id.row_goal);
            tv_goal.setText("-");

            TextView tv_burned = (TextView) trow.findViewById(R.id.row_burned);
            tv_burned.setText("-");

            TextView tv_eat = (TextView) trow.findViewById(R.id.row_eat);
            tv_eat.setText("-");

            TextView tv_remain = (TextView) trow.findViewById(R.id.row_remain);
            tv_remain.setText("-");

            Log.d(TAG, "row id="+trow.getId());
            table.addView(trow);

            View view2 = new View(getContext());
            view2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            table.addView(view2);

            // Lenient rollover moves past month ends, e.g. 31 January plus one becomes 1 February,
            // so a range crossing months draws consecutive dates.
            cc.set(Calendar.DAY_OF_MONTH, cc.get(Calendar.DAY_OF_MONTH)+1);
            Log.d(TAG, "cc="+cc);
        }

        if(eatSumList.size() > 0) {
            for (int a = 0; a < eatSumList.size(); a++) {

                EatSummary eatSum = eatSumList.get(a);
                // convertCompareDateNoDash must turn log_date into the same integer that
                // convertTimeToStringDateCompareNoDash gives for the row's date. An entry with no
                // matching row gets null from findViewById and is skipped.
                String row_date = AppUtils.convertCompareDateNoDash(eatSum.getLog_date());
                Log.d(TAG, "eat date="+eatSum.getLog_date());
                int row_id = Integer.parseInt(row_date);

                TableRow trow1 = (TableRow) table.findViewById(row_id);
                Log.d(TAG, "find row="+row_id+","+table.findViewById(row_id));
                Log.d(TAG, "not found="+table.findViewById(999));

                if(trow1 != null) {

                    String sgoal = eatSum.getGoal();
                    int goal = Integer.parseInt(sgoal);
                    int burned = eatSum.getBurned_cal();
                    int eat = eatSum.getEat_cal();
                    // Remainder as in the summary; negative values are shown without the sign, in
                    // red with the sad image.
                    int remain = goal + burned - eat;

                    TextView tv_goal = (TextView) trow1.findViewById(R.id.row_goal);
                    tv_goal.setText(AppUtils.numberFormatterDouble(goal));

                    TextView tv_burned = (TextView) trow1.findViewById(R.id.row_burned);
                    tv_burned.setText(AppUtils.numberFormatterDouble(burned));

                    TextView tv_eat = (TextView) trow1.findViewById(R.id.row_eat);
                    tv_eat.setText(AppUtils.numberFormatterDouble(eat));

                    TextView tv_remain = (TextView) trow1.findViewById(R.id.row_remain);
                    if(remain < 0) {
                        tv_remain.setText("" + AppUtils.numberFormatterDouble(remain * -1));
                        tv_remain.setTextColor(ContextCompat.getColor(getContext(), R.color.redBar));

                        ((ImageView)trow1.findViewById(R.id.row_image)).setImageResource(R.drawable.sad);
                    } else {
                        tv_remain.setText("" + AppUtils.numberFormatterDouble(remain));
                        tv_remain.setTextColor(ContextCompat.getColor(getContext(), R.color.green));

                        ((ImageView)trow1.findViewById(R.id.row_image)).setImageResource(R.drawable.smile);
                    }


                }
            }
        }
        addEmptyRow(table);
        addEmptyRow(table);


        table.requestLayout();
    }

    /**
     * Appends a row whose five text cells are set to empty strings, without the divider the other
     * rows get. Both table builders add two of these at the end.
     */
    private void addEmptyRow(TableLayout table) {
        TableRow trow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_summary_row, null);
        TextView tv_date = (TextView) trow.findViewById(R.id.row_date);
        tv_date.setText("");

        TextView tv_goal = (TextView) trow.findViewById(R.id.row_goal);
        tv_goal.setText("");

        TextView tv_burned = (TextView) trow.findViewById(R.id.row_burned);
        tv_burned.setText("");

        TextView tv_eat = (TextView) trow.findViewById(R.id.row_eat);
        tv_eat.setText("");

        TextView tv_remain = (TextView) trow.findViewById(R.id.row_remain);
        tv_remain.setText("");

        table.addView(trow);
    }

    /**
     * Zeroes every total, including the saved-day count; both loaders call it before adding up
     * rows.
     */
    private void clearSummaryData() {
        sum_total_eat = 0;
        sum_total_burned = 0;
        sum_remain = 0;
        sum_total_goal = 0;
        sum_saved_day = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view through AppUtils under the class's simple name on every resume.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
    }

}
