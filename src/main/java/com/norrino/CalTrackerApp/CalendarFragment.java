/*
 * Shows a month calendar of calorie logs and, for the picked day, that day's food and activity
 * entries with a summary of eaten, burned, goal and remaining calories. Each logged day is marked
 * green or red by whether goal plus burned minus eaten stays at zero or more. getSummaryMonthData
 * reads the month on the calling thread (the main thread for the listeners and onResume) and
 * redraws the decorators. loadLogList runs the day's summary, food and activity queries on a
 * single-thread executor into shared fields and buffers, then a main-looper handler copies the
 * rows into the adapter lists and updates the views. The edit dialogs call back into the delete
 * confirmations, which adjust the day's totals in log_main, remove the entry and ask MainActivity
 * to refresh.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.adapter.ActivityDetailAdapter;
import com.norrino.CalTrackerApp.adapter.EatDetailAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.ActivityDetail;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CalendarFragment extends Fragment {

    /**
     * Log tag used by every Log.d call in this class.
     */
    public String TAG = "CalendarFragment";
    /**
     * Month calendar widget; decorCalendar replaces all of its decorators each time month data is
     * read.
     */
    private MaterialCalendarView mcv;
    /**
     * Smile and sad icons loaded in initialAction and shown in the day summary for a day within
     * goal and a day over goal.
     */
    private Drawable im_ok,im_not;
    private ImageView status_im;
    /**
     * Days of the shown month whose remaining calories are zero or more; rebuilt by
     * getSummaryMonthData and painted green by decorCalendar.
     */
    private final List<CalendarDay> dates_ok = new ArrayList<>();
    /**
     * Days of the shown month whose remaining calories are below zero; painted red by
     * decorCalendar.
     */
    private final List<CalendarDay> dates_not = new ArrayList<>();

    /**
     * Both adapters are built over eatList and actList and are handed this fragment, so those
     * lists keep their identity: they are cleared and refilled, never replaced.
     */
    private EatDetailAdapter mAdapter;
    private ActivityDetailAdapter mAdapterAct;

    private RecyclerView recyclerView,recyclerViewAct;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    //database
    private DatabaseHelper dbHelper;

    /**
     * Backing list of the food adapter; changed only on the main thread, in loadLogList and
     * refreshCalendarLog.
     */
    private final List<EatDetail> eatList = new ArrayList<>();

    /**
     * Backing list of the activity adapter, handled the same way as eatList.
     */
    private final List<ActivityDetail> actList = new ArrayList<>();

    /**
     * Rows read by the detail queries on the executor thread; copied into eatList and actList on
     * the main thread.
     */
    private final List<EatDetail> loadedEat = new ArrayList<>();
    private final List<ActivityDetail> loadedAct = new ArrayList<>();

    // One background thread runs the day loads in order.
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Empty-state messages shown in place of each list when the day has no rows.
     */
    private TextView nodata_tv,nodata_act_tv;

    /**
     * Summary views for the picked day, filled by showSummaryDataAsync.
     */
    private TextView sel_act_tv,sel_eat_tv,sel_goal_tv,sel_ramain_tv,remain_status_tv;

    private AdView mAdView;
    /**
     * Root view kept after onCreateView so refreshAds and showSummaryDataAsync can reach views
     * later; null until the first view is created.
     */
    protected View mView;

    /**
     * Day whose month is summarised on resume and refresh; set to today in initialCalendar, then
     * to the picked day or to the day the month listener reports.
     */
    private CalendarDay currentDate;
    /**
     * Today as dd/mm/yyyy text, the same shape as log_date in the tables.
     */
    private String today;
    /**
     * Today's zero-based month as CalendarDay reports it, so January is 0; compared in
     * onMonthChanged.
     */
    private int this_month;

    /**
     * Day shown in the lists, as dd/mm/yyyy. It stays empty until initialCalendar sets it to
     * today. The detail queries rewrite it on the executor thread to the day they loaded, so
     * onResume and refreshCalendarLog reload the last day shown.
     */
    private String selected_date="";

    /**
     * Summary totals for the picked day: written by querySummaryDataAsync on the executor thread
     * and read by showSummaryDataAsync in the callback posted after that query finishes.
     */
    private int totalEat=0;
    private int totalAct=0;
    private int totalGoal=0;
    private int totalRemain=0;

    /**
     * Set by the detail queries: true when the last query for that day returned rows, false when
     * it returned none; showEatData and showActData choose the list or the empty message from
     * these flags.
     */
    private boolean hasData=true;
    private boolean hasDataAct=true;

    //sharedpref
    private SharedPreferences prefs;

    //view model
    private MyViewModel viewModel;

    /**
     * The view model is fetched before anything else calls getMyContext, because getMyContext
     * takes the application context from it. The database helper and preferences come from that
     * context. The preferences file is named after the package and holds the permission_noads flag
     * read by the ad methods.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(this).get(MyViewModel.class);
        dbHelper = DatabaseHelper.getInstance(getMyContext());
        prefs = getMyContext().getSharedPreferences(getMyContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Inflates the normal layout and, when the screen height is below
     * AppParameters.SMALL_SCREEN_HEIGHT, drops it for the small layout. Both layouts must hold the
     * same view ids, because every init method looks views up by id. initialAction must run before
     * initialAds, since initialAds uses the mAdView it finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        int screen_height = AppUtils.getScreenHeight(getMyContext());
        Log.d(TAG,"screen height:"+screen_height);
        if(screen_height < AppParameters.SMALL_SCREEN_HEIGHT){
            Log.d(TAG,"small screen");
            view = inflater.inflate(R.layout.fragment_calendar_small, container, false);
        }

        initialAction(view);

        initialAds(view);

        initialCalendar(view);

        initialRecycleView(view);

        //save view for refreshing ads and summary
        mView = view;
        return view;
    }
    /**
     * Reads every log_main row in the month of cd and sorts each day into dates_ok or dates_not,
     * then redraws the marks. Months are zero-based here, as in Calendar. For example, month index
     * 5 gives a range from midnight on June 1 to 23:59:59.999 on June 30, because getActualMaximum
     * reports 30 for that month.
     */
    private void getSummaryMonthData(CalendarDay cd){
        try{
            int c_month = cd.getMonth();
            int c_year = cd.getYear();

            Calendar firstday = Calendar.getInstance();
            firstday.set(c_year,c_month,1,0,0,0);
            Log.d(TAG,"firstday="+firstday.getTime());
            long date_1 = firstday.getTimeInMillis();

            //set last date
            Calendar lastday = Calendar.getInstance();
            // Taken from firstday, which already holds the target year and month, so February
            // yields 28 or 29 depending on the year.
            int lday = firstday.getActualMaximum(Calendar.DAY_OF_MONTH);
            lastday.set(Calendar.YEAR, c_year);
            lastday.set(Calendar.MONTH, c_month);
            lastday.set(Calendar.DAY_OF_MONTH, lday);
            lastday.set(Calendar.HOUR_OF_DAY,23);
            lastday.set(Calendar.MINUTE,59);
            lastday.set(Calendar.SECOND,59);
            lastday.set(Calendar.MILLISECOND,999);
            Log.d(TAG,"lastday="+lastday.getTime());
            long date_2 = lastday.getTimeInMillis();

            // In the query below, substr counts from 1, so positions 7 to 10 give the year, 4 to 5
            // the month and 1 to 2 the day. A dd/mm/yyyy log_date such as 09/04/yyyy becomes
            // yyyy/04/09, which sorts by date as text. The two bounds must come out of
            // convertTimeToStringDateCompare in that same shape for BETWEEN to work.
            Log.d(TAG,"start="+date_1+"-"+date_2);

            //convert log_date dd/mm/yyyy to yyyy/mm/dd for comparing
            String sql = "select *,substr(log_date, 7,4) || '/' || substr(log_date, 4, 2) || '/' || substr(log_date, 1,2) as fdate  from log_main where (fdate BETWEEN '"+ AppUtils.convertTimeToStringDateCompare(date_1)+"'" +
                    " AND '"+AppUtils.convertTimeToStringDateCompare(date_2)+"') order by fdate";
            Cursor cursor;
            Log.d(TAG,"sql="+sql);
            // query data from database
            if(dbHelper !=null){
                cursor = dbHelper.select(sql);
                Log.d(TAG,"select log summary="+cursor.getCount());
                // Both lists are cleared before any row is read, so a new month never keeps marks
                // from the previous one. decorCalendar still runs when no rows match, which
                // removes every mark.
                dates_ok.clear();
                dates_not.clear();
                if(cursor.getCount()>=1) {
                    // Move to first row
                    if (cursor.moveToFirst()) {

                        do {
                            try{
                                // Each row has its own try block: a row with a non-numeric goal or
                                // a malformed date is logged and skipped, and the loop moves on to
                                // the next row.
                                int columnIndex = cursor.getColumnIndexOrThrow("log_date");
                                String log_date = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("eat_cal");
                                int eat = cursor.getInt(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("burned_cal");
                                int act = cursor.getInt(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("bmr");
                                String bmr = cursor.getString(columnIndex);
                                Log.d(TAG,"bmr str="+bmr);
                                columnIndex = cursor.getColumnIndexOrThrow("goal");
                                String goal_str = cursor.getString(columnIndex);
                                int goal = Integer.parseInt(goal_str);
                                // Same formula as the day summary. Goal 1500, burned 200 and eaten
                                // 1800 give -100, so the day goes to dates_not; exactly 0 counts
                                // as within goal.
                                int remain = goal + act - eat;
                                Log.d(TAG,"goal str="+goal_str+",remain="+remain);

                                //log_date = "01/06/2022" ==> dd/mm/yyyy
                                int yy = Integer.parseInt(log_date.substring(6));
                                int mm = Integer.parseInt(log_date.substring(3,5));
                                int dd = Integer.parseInt(log_date.substring(0,2));

                                mm = mm - 1;//sub 1 for compare with cal

                                Log.d(TAG,"have log data of date = "+dd+"-"+mm+"-"+yy+",remain="+
                                        remain+",eat="+eat+",burned="+act);

                                if(remain < 0){
                                    dates_not.add(CalendarDay.from(yy,mm,dd));
                                }else{
                                    dates_ok.add(CalendarDay.from(yy,mm,dd));
                                }
                            }catch (Exception e) {
                                Log.d(TAG, "Exception:" + e.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Move to next row
                        } while (cursor.moveToNext());
                    }
                }
                //set decorater
                decorCalendar();
                // The cursor is closed only after the decorators are redrawn.
                cursor.close();
            }
        }catch (Exception e){
            Log.d(TAG,"error get monthly data:"+e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Looks up the views used by the summary and the ad banner, and loads the two status icons
     * once per view creation.
     */
    private void initialAction(View view) {
        //not found message
        nodata_tv = view.findViewById(R.id.no_data);
        nodata_act_tv = view.findViewById(R.id.no_data_activity);
        status_im = view.findViewById(R.id.status_image);

        //get drawable for ok,not
        im_ok = ContextCompat.getDrawable(getMyContext(),R.drawable.smile);
        im_not = ContextCompat.getDrawable(getMyContext(),R.drawable.sad);

        //summary
        sel_act_tv = view.findViewById(R.id.select_activity);
        sel_eat_tv = view.findViewById(R.id.select_eat);
        sel_goal_tv = view.findViewById(R.id.select_goal);
        sel_ramain_tv = view.findViewById(R.id.select_remain);
        remain_status_tv = view.findViewById(R.id.remain_status);

        mAdView = view.findViewById(R.id.adView);
    }

    /**
     * Requests a banner only when permission_noads is false. The listener shows the banner when an
     * ad loads and sets it to GONE when a request fails, so a failed banner takes no space.
     * refreshAds calls this again, and each call builds a new request. Exceptions are logged and
     * reported to Crashlytics.
     */
    private void initialAds(View view) {
        try{
            //get sharedpref for remove ads condition
            if (!prefs.getBoolean("permission_noads", false)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        if(mAdView.getVisibility() == View.GONE) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                        Log.d(TAG,"on loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        Log.d(TAG, "Ad error:" + adError.getMessage() + "," + adError.getCode());
                        mAdView.setVisibility(View.GONE);
                    }
                });
            }
        }catch (Exception e){
            Log.d(TAG,"error initial ads:"+e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Re-applies the ad preference after it may have changed: it hides the banner when
     * permission_noads is set, otherwise it requests a new ad through initialAds with the saved
     * root view. It needs onCreateView to have run, because both mAdView and mView come from it.
     */
    public void refreshAds(){
        try{
            Log.d(TAG,"refresh ads:"+prefs.getBoolean("permission_noads", false));
            if(prefs !=null) {
                if (prefs.getBoolean("permission_noads", false)) {
                    mAdView.setVisibility(View.GONE);
                }else{
                    initialAds(mView);
                }
            }
        }catch (Exception e){
            Log.d(TAG,"refresh all:"+e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets up the food and activity lists the same way, each over its backing list. Nested
     * scrolling is turned off so each list hands scrolling to its parent. A swipe runs
     * refreshCalendarLog, and the spinner it starts is stopped by showEatData and showActData.
     */
    private void initialRecycleView(View view) {
        //set eat recyclerview
        recyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = new EatDetailAdapter(eatList,getMyContext(),this);

        //set format list
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getMyContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getMyContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        recyclerView.setNestedScrollingEnabled(false);

        //set activity list
        recyclerViewAct = view.findViewById(R.id.recycler_view_activity);
        mAdapterAct = new ActivityDetailAdapter(actList,getMyContext(),this);

        //set format list
        RecyclerView.LayoutManager mLayoutManagerAct = new LinearLayoutManager(getMyContext());
        recyclerViewAct.setLayoutManager(mLayoutManagerAct);
        recyclerViewAct.setItemAnimator(new DefaultItemAnimator());
        recyclerViewAct.addItemDecoration(new DividerItemDecoration(getMyContext(), DividerItemDecoration.VERTICAL));
        recyclerViewAct.setAdapter(mAdapterAct);

        recyclerViewAct.setNestedScrollingEnabled(false);

        //set swipe for refresh list
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The swipe gesture starts the refresh spinner; showEatData and showActData call
        // setRefreshing(false) when the reload lands.
        mSwipeRefreshLayout.setEnabled(true);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d(TAG, "call get data from swipe,page=");
                        refreshCalendarLog();
                    }
                }
        );
    }

    /**
     * Configures the calendar: fixed English day labels, Sunday first, month mode and today
     * selected. It then wires the day and month listeners and records today and this_month. The
     * day listener and the month listener both turn the zero-based month into a two-digit
     * dd/mm/yyyy month before calling loadLogList.
     */
    private void initialCalendar(View view) {
        //calendar
        mcv = view.findViewById(R.id.calendarView);
        mcv.setWeekDayLabels(new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"});

        mcv.state().edit()
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();

        mcv.setSelectedDate(CalendarDay.today());

        mcv.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // For example, day 5 of month index 0 gives "05/01/" followed by the year. This
                // local name hides the field; the field itself is updated later, when the detail
                // queries run for this day.
                String selected_date = String.format("%02d", date.getDay()) + "/"
                        + String.format("%02d", (date.getMonth() + 1)) + "/"
                        + date.getYear();//dd/mm/yyyy

                //set calenda date for maintain date after user log food
                currentDate = date;

                loadLogList(selected_date);

                AppUtils.logFirebaseClick(getMyContext(),"calendar_select_date","","");
            }
        });

        mcv.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
                Log.d(TAG,"in monthchange");

                // Paging to another month selects its first day, e.g. "01/07/2023". Paging back to
                // the current month selects today instead.
                String selected_date = today;
                // The year is checked against today's year as well, so the same month in another
                // year counts as another month and selects its first day.
                if(date.getMonth() != this_month || date.getYear() != CalendarDay.today().getYear()) {
                    selected_date = "01/" + String.format("%02d", (date.getMonth() + 1))
                            + "/" + date.getYear();
                }else{
                    //set calendar to today (if change month to this = select today)
                    mcv.setSelectedDate(CalendarDay.today());
                }
                // Keeps the day the listener reports, so a later onResume or refreshCalendarLog
                // summarises the month now on screen.
                currentDate = date;

                //get summary data for change month
                getSummaryMonthData(date);

                //load data to show
                loadLogList(selected_date);

                AppUtils.logFirebaseClick(getMyContext(),"calendar_select_month","","");
            }
        });

        //set default selected date to today
        currentDate = CalendarDay.today();
        // Built once per view creation; onMonthChanged falls back to it when paging back to the
        // current month.
        today = String.format("%02d", currentDate.getDay()) + "/"
                + String.format("%02d", (currentDate.getMonth() + 1)) + "/"
                + currentDate.getYear();//dd/mm/yyyy
        this_month = currentDate.getMonth();
        Log.d(TAG,"CurrentDate="+currentDate+","+CalendarDay.today()+","+mcv.getCurrentDate());

        // The field is empty only on the first view of this fragment instance. When the view is
        // recreated, the last day shown is kept.
        if(selected_date.equals("")) {
            selected_date = today;
        }
    }

    /**
     * Takes the helper from the attach context. onCreate fetches it again through getMyContext.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"onAttach");
        super.onAttach(context);
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Re-reads the month marks and reloads the last shown day on every resume, so changes made
     * while the screen was away appear on return. It depends on currentDate and selected_date,
     * which onCreateView has already set by this point. The screen view is also logged to
     * analytics through AppUtils.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume Calendar:"+currentDate);

        //query summary data to show month health status
        getSummaryMonthData(currentDate);

        if(getMyContext() !=null){

            loadLogList(selected_date);

            AppUtils.logFirebaseScreen(getActivity(),getMyContext(),this.getClass().getSimpleName());
        }
    }

    /**
     * Only logs. A load already queued on the executor still runs, and its callback checks isAdded
     * before touching the lists' views.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause Calendar");
    }

    /**
     * Builds one green decorator over dates_ok and one red decorator over dates_not, passing both
     * a ratio derived from the device type. Removing all decorators first keeps repeated calls
     * from stacking marks. It does nothing while no context is available.
     */
    private void decorCalendar() {
        if(getMyContext() !=null){

            double screen_ratio = AppUtils.screenRatio(AppUtils.getDeviceType(getMyContext()));

            int colorRed = ContextCompat.getColor(getMyContext(), R.color.red);
            int colorGreen = ContextCompat.getColor(getMyContext(), R.color.green);

            EventDecoratorOk okDecor = new EventDecoratorOk(colorGreen, dates_ok, screen_ratio, getMyContext());
            EventDecoratorNot notDecor = new EventDecoratorNot(colorRed, dates_not, screen_ratio, getMyContext());

            mcv.removeDecorators();
            mcv.addDecorator(okDecor);
            mcv.addDecorator(notDecor);
        }
    }

    //show alert
    public void showConfirmDeleteFoodLog(String log_id,String food_name,String cal,String log_date,Dialog ed,EatDetail ed_curr){
        // Asks before deleting food entry log_id. On confirm it deletes the entry, then closes
        // both the alert and the calling edit dialog ed; the negative button only closes the
        // alert. Errors while building the dialog are only logged.
        try{
            if(getActivity() != null) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(getResources().getString(R.string.deleteFoodTitle))
                        .setMessage(getResources().getString(R.string.deleteFoodMessage) + " " + food_name)
                        .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Respond to negative button press
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Respond to positive button press
                                deleteFoodLog(log_id,cal,log_date,ed_curr);
                                dialog.dismiss();
                                ed.dismiss();
                            }
                        })
                        .show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"alert error:"+e.getMessage());
        }
    }

    //delete food log from database
    private void deleteFoodLog(String log_id,String cal,String log_date,EatDetail ed_curr){
        // Undoes the entry's effect on the day in log_main: cal is subtracted from both total_cal
        // and eat_cal, so eat_cal 1800 with cal 300 leaves 1500. The log row is then deleted by
        // _id and its image removed. cal and log_date are written straight into the SQL text, so
        // cal must be a number string and log_date a dd/mm/yyyy value.
        AppUtils.logFirebaseClick(getMyContext(),"calendar_delete_log","","");
        String sql = "UPDATE log_main SET total_cal = total_cal - "+cal+" where log_date='"+log_date+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);
        String sql_eat = "UPDATE log_main SET eat_cal = eat_cal - "+cal+" where log_date='"+log_date+"'";
        Log.d(TAG,"sql update cal="+sql_eat);
        dbHelper.sqlCommand(sql_eat);

        Log.d(TAG,"delete log id:"+log_id);
        // Table "log" holds the food entries, the same table getEatDetailDataByDateAsync reads.
        String table = "log";
        String whereClause = "_id="+log_id;
        dbHelper.delete(table,whereClause);

        //delete image log file
        Log.d(TAG,"delete food image");
        // The image path may be null or empty; deleteFoodImage then does nothing.
        deleteFoodImage(ed_curr.getImage_path());

        Toast.makeText(getMyContext(),"ลบรายการบริโภคเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

        //refresh dashboard
        if(getActivity() !=null) {
            ((MainActivity) getActivity()).refreshDashboardCalendar();
            //=> refresh image in calendar page again
            ((MainActivity)getActivity()).refreshGallery();
        }
    }

    private void deleteFoodImage(String image_path){
        if(image_path != null && !image_path.equals("")) {
            if (image_path.contains("external")) {
                Log.d(TAG, "delete media image external");
                Uri del_uri = Uri.parse("content://media/" + image_path);
                Log.d(TAG, "uri path:" + del_uri.getPath());
                try {
                    getMyContext().getContentResolver().delete(del_uri, null, null);
                } catch (Exception e) {
                    Log.d(TAG, "delete image error:" + e.getMessage());
                }
            } else {
                Log.d(TAG, "delete image local file");
                File del_file = new File(image_path);
                Log.d(TAG, "file to delete:" + del_file.getAbsolutePath());
                //checking the file exists or not
                if (del_file.exists()) {
                    Log.d(TAG, "file to delete is exist");
                    if (del_file.delete()) {
                        Log.d(TAG, "file deleted");
                        refreshGallery(del_file);
                        ((MainActivity)getActivity()).refreshGallery();
                    }
                }
            }
        }
    }

    /**
     * Rescans the deleted path so the media store drops its entry; the completion callback only
     * logs.
     */
    private void refreshGallery(File del_file) {
        Log.d(TAG, "refresh gallery after delete file :" + del_file.getAbsolutePath());
        //scan deleted file again so the media store is updated
        MediaScannerConnection.scanFile(getMyContext(), new String[]{del_file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "Scanned complete: " + path + ":" + uri);
                    }
                });
    }

    //show alert
    public void showConfirmDeleteActivityLog(String log_id,String act_name,String cal,String log_date,EditActivityDialog ed){
        // Same flow as the food confirmation, but deletes activity entry log_id and closes the
        // EditActivityDialog that called it.
        try{
            if(getActivity() != null) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(getResources().getString(R.string.deleteActivityTitle))
                        .setMessage(getResources().getString(R.string.deleteActivityMessage) + " " + act_name)
                        .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Respond to negative button press
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Respond to positive button press
                                deleteActivityLog(log_id,cal,log_date);
                                dialog.dismiss();
                                ed.dismiss();
                            }
                        })
                        .show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"alert error:"+e.getMessage());
        }
    }

    //delete activity log from database
    private void deleteActivityLog(String log_id,String cal,String log_date){
        // Burned calories had lowered total_cal, so deleting an activity adds cal back to
        // total_cal and subtracts it from burned_cal. For example, eaten 1800 and burned 300 give
        // total 1500; deleting that 300 activity leaves total 1800 and burned 0. The log_activity
        // row is then deleted by _id.
        AppUtils.logFirebaseClick(getMyContext(),"calendar_delete_activity","","");
        String sql = "UPDATE log_main SET total_cal = total_cal + "+cal+" where log_date='"+log_date+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);
        String sql_burn = "UPDATE log_main SET burned_cal = burned_cal - "+cal+" where log_date='"+log_date+"'";
        Log.d(TAG,"sql update cal="+sql_burn);
        dbHelper.sqlCommand(sql_burn);

        Log.d(TAG,"delete id="+log_id);
        // Table "log_activity" is the one getActivityDetailDataByDateAsync reads.
        String table = "log_activity";
        String whereClause = "_id="+log_id;
        dbHelper.delete(table,whereClause);

        Toast.makeText(getMyContext(),"ลบรายการกิจกรรมเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

        //refresh mainactivity data
        if(getActivity() !=null) {
            ((MainActivity) getActivity()).refreshDashboardCalendar();
        }
    }

    //refresh log after edit record
    public void refreshCalendarLog(){

        // Reloads both the month marks and the last shown day; it is called by the swipe listener
        // and is public. The lists are cleared here without notifying the adapters, because
        // loadLogList notifies them before it queries. A missing currentDate falls back to today.
        // The day reload runs only when a day has been chosen and a context is present.
        try {
            eatList.clear();
            actList.clear();

            //query summary data to show month health status
            if(currentDate == null){
                currentDate = CalendarDay.today();
            }
            getSummaryMonthData(currentDate);

            if(selected_date !=null && !selected_date.equals("")){
                if (getMyContext() != null) {
                    loadLogList(selected_date);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "refresh log:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Passes this fragment to the dialog and shows it on the parent fragment manager under the tag
     * "editLogDialog".
     */
    public void openEditLogDialog(String log_id){
        EditLogDialog ed = EditLogDialog.newInstance(log_id,this);
        ed.show(getParentFragmentManager(), "editLogDialog");
    }
    /**
     * Same as openEditLogDialog, but takes an int id, matching the int _id read in
     * getActivityDetailDataByDateAsync.
     */
    public void openEditActivityDialog(int log_id){
        EditActivityDialog ed = EditActivityDialog.newInstance(log_id,this);
        ed.show(getParentFragmentManager(), "editActivityDialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from other screens from piling up; only the report and graph
        // items are left visible on this screen.
        menu.clear();
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);

        menu.findItem(R.id.m_report).setVisible(true);
        menu.findItem(R.id.m_graph).setVisible(true);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(false);

        //set icon color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the color filter does not tint
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(getMyContext(), R.color.toolBarIcon), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Runs on the executor thread inside loadLogList. It reads the first log_main row for sDate,
     * which is the one with the highest _id because of the DESC order, and sets the four totals
     * from it. When no row exists, all four totals become 0, which makes showSummaryDataAsync show
     * dashes.
     */
    private void querySummaryDataAsync(String sDate) {
        try {
            Log.d(TAG, "query summary data asyn:"+sDate);

            String sql = "select * from log_main where log_date='"+sDate+"' order by _id DESC";
            Cursor cursor;
            // query data from database
            if(dbHelper !=null){
                cursor = dbHelper.select(sql);
                Log.d(TAG,"sql="+sql);
                Log.d(TAG,"select log summary="+cursor.getCount());

                if(cursor.getCount()>=1) {
                    // Move to first row
                    if (cursor.moveToFirst()) {

                        try{
                            int columnIndex = cursor.getColumnIndexOrThrow("eat_cal");
                            int eat = cursor.getInt(columnIndex);
                            columnIndex = cursor.getColumnIndexOrThrow("burned_cal");
                            int act = cursor.getInt(columnIndex);
                            columnIndex = cursor.getColumnIndexOrThrow("goal");
                            String goal_str = cursor.getString(columnIndex);
                            Log.d(TAG,"summary data: goal="+goal_str+",eat="+eat);
                            int goal = Integer.parseInt(goal_str);

                            totalEat = eat;
                            totalAct = act;
                            totalGoal = goal;
                            // For example, goal 2000, burned 250 and eaten 1900 give 350
                            // remaining.
                            totalRemain = goal + act - eat;
                        }catch (Exception e) {
                            Log.d(TAG, "Exception:" + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    }

                }else{
                    totalEat = 0;
                    totalAct = 0;
                    totalGoal = 0;
                    totalRemain = 0;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "error query summary:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on the main thread from the posted callback. The date labels use the field
     * selected_date, which the detail queries updated before the post. A goal above 0 marks that a
     * summary row was found. Otherwise every value shows a dash, the color is reset and the icon
     * is cleared.
     */
    private void showSummaryDataAsync(String sDate) {
        try{
            if (mView != null) {

                ((TextView) mView.findViewById(R.id.eat_date)).setText(selected_date);
                ((TextView) mView.findViewById(R.id.act_date)).setText(selected_date);

                if(totalGoal > 0) {

                    sel_eat_tv.setText(""+totalEat);
                    sel_act_tv.setText(""+totalAct);
                    sel_goal_tv.setText(""+totalGoal);

                    if(totalRemain >= 0){
                        status_im.setImageDrawable(im_ok);
                        remain_status_tv.setText("คงเหลือ");
                        sel_ramain_tv.setText(""+totalRemain);
                        if(getResources() !=null) {
                            sel_ramain_tv.setTextColor(ContextCompat.getColor(getMyContext(),R.color.green));
                        }
                    }else{
                        status_im.setImageDrawable(im_not);
                        remain_status_tv.setText("แคลอรี่เกิน");
                        // Over goal, the remaining value is shown as a positive number in red,
                        // with the sad icon: -250 is shown as 250.
                        sel_ramain_tv.setText(""+totalRemain*-1);
                        if(getResources() !=null) {
                            sel_ramain_tv.setTextColor(ContextCompat.getColor(getMyContext(),R.color.red));
                        }
                    }

                }else{
                    sel_eat_tv.setText("-");
                    sel_act_tv.setText("-");
                    sel_goal_tv.setText("-");
                    sel_ramain_tv.setText("-");
                    if(getResources() !=null) {
                        sel_ramain_tv.setTextColor(ContextCompat.getColor(getMyContext(),R.color.textColorPrimary));
                    }
                    remain_status_tv.setText("");
                    status_im.setImageDrawable(null);
                }

            }
        } catch (Exception e) {
            Log.d(TAG, "error show summary:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Must be called on the main thread: the lists are cleared and the adapters notified here,
     * before the main thread refills them from the background query results.
     */
    private void loadLogList(String selected_date){
        // Clearing and notifying first removes the previous day's rows from the screen before the
        // new query starts.
        if (mAdapter != null && mAdapterAct != null){
            eatList.clear();
            mAdapter.notifyDataSetChanged();
            actList.clear();
            mAdapterAct.notifyDataSetChanged();
        }

        // The shared single-thread executor does the database work; the handler carries the
        // result back to the main looper for the view updates.
        Handler handler = new Handler(Looper.getMainLooper());

        // The executor has one thread, so loads run in the order they were requested and each
        // callback is posted after the previous one. The buffers are cleared at the start of each
        // task. They are copied into eatRows and actRows before posting because the next queued
        // task reuses and clears them. The summary query finishes before the post, so the callback
        // reads this day's totals.
        executor.execute(() -> {
            //Background work here
            Log.d(TAG, "select date=" + selected_date);
            loadedEat.clear();
            loadedAct.clear();

            if (mAdapter != null && mAdapterAct != null) {
                querySummaryDataAsync(selected_date);

                getEatDetailDataByDateAsync(selected_date);
                getActivityDetailDataByDateAsync(selected_date);
            }
            List<EatDetail> eatRows = new ArrayList<>(loadedEat);
            List<ActivityDetail> actRows = new ArrayList<>(loadedAct);

            // On the main looper, this callback replaces the list contents. The show methods then
            // pick list or empty message from the hasData flags that the queries just set.
            handler.post(() -> {
                //UI Thread work here
                eatList.clear();
                eatList.addAll(eatRows);
                actList.clear();
                actList.addAll(actRows);

                showEatData();
                showActData();
                showSummaryDataAsync(selected_date);

            });
        });
    }

    /**
     * Does nothing once the fragment is no longer added, for example after leaving the screen
     * while the query ran. Otherwise it stops the refresh spinner and shows either the list or the
     * empty message.
     */
    private void showEatData(){
        if(mAdapter !=null && isAdded()) {
            //check fragment added
            Log.d(TAG,"fragment added");
            mSwipeRefreshLayout.setRefreshing(false);
            if(hasData) {
                nodata_tv.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }else{
                nodata_tv.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Activity counterpart of showEatData, driven by hasDataAct.
     */
    private void showActData(){
        if(mAdapterAct !=null && isAdded()) {
            //check fragment added
            Log.d(TAG,"fragment added");
            mSwipeRefreshLayout.setRefreshing(false);
            if(hasDataAct) {
                nodata_act_tv.setVisibility(View.GONE);
                recyclerViewAct.setVisibility(View.VISIBLE);
                mAdapterAct.notifyDataSetChanged();
            }else{
                nodata_act_tv.setVisibility(View.VISIBLE);
                recyclerViewAct.setVisibility(View.GONE);
            }
        }
    }

    //get eat detail by date
    private void getEatDetailDataByDateAsync(String select_date) {
        // Runs on the executor thread. It sets the field selected_date to the day being loaded,
        // then appends that day's food rows to loadedEat, newest first by _id. hasData becomes
        // true when the query returns at least one row and false when it returns none.
        try {
            selected_date = select_date;
            Log.d(TAG, "start to get eat detail ASYNC by date="+select_date);

            String sql = "select * from log where log_date='"+select_date+"' order by _id DESC";
            Cursor cursor;
            // query data from database
            if(dbHelper !=null){
                cursor = dbHelper.select(sql);
                Log.d(TAG,"sql="+sql);
                Log.d(TAG,"select log detail="+cursor.getCount());

                if(cursor.getCount()>=1) {
                    // Move to first row
                    if (cursor.moveToFirst()) {
                        hasData = true;
                        do {
                            try{
                                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                                String log_id = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndexOrThrow("food_desc");
                                String food_desc = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("food_amount");
                                String food_amount = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("food_unit");
                                String food_unit = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("food_cal");
                                String food_cal = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("food_total_cal");
                                String food_total_cal = cursor.getString(columnIndex);
                                //skip rows whose total calories is not a number
                                Integer.parseInt(food_total_cal);

                                Log.d(TAG,"eat detail="+food_desc+","+food_amount+","+food_unit+","+food_total_cal);

                                EatDetail ed = new EatDetail(log_id,food_desc,food_cal,food_unit,selected_date,food_amount,food_total_cal);
                                loadedEat.add(ed);
                            }catch (Exception e) {
                                Log.d(TAG, "Exception:" + e.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Move to next row
                        } while (cursor.moveToNext());
                    }
                }else{
                    hasData = false;
                }

                cursor.close();
            }

        } catch (Exception e) {
            Log.d(TAG, "error get eat list:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    //get activity detail by date
    private void getActivityDetailDataByDateAsync(String select_date) {
        // Activity counterpart of the food query: it also rewrites selected_date, fills loadedAct
        // newest first and sets hasDataAct from whether any row came back. The id is read as an
        // int to match openEditActivityDialog.
        try {
            selected_date = select_date;
            Log.d(TAG, "start to get eat detail ASYNC by date="+select_date);

            String sql = "select * from log_activity where log_date='"+select_date+"' order by _id DESC";
            Cursor cursor;
            // query data from database
            if(dbHelper !=null){
                cursor = dbHelper.select(sql);
                Log.d(TAG,"sql="+sql);
                Log.d(TAG,"select log detail="+cursor.getCount());

                if(cursor.getCount()>=1) {
                    // Move to first row
                    if (cursor.moveToFirst()) {
                        hasDataAct = true;
                        do {
                            try{
                                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                                int log_id = cursor.getInt(columnIndex);

                                columnIndex = cursor.getColumnIndexOrThrow("activity_id");
                                String activity_id = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("activity_desc");
                                String activity_desc = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("activity_met");
                                String activity_met = cursor.getString(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("weight");
                                int weight = cursor.getInt(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("duration");
                                int duration = cursor.getInt(columnIndex);
                                columnIndex = cursor.getColumnIndexOrThrow("burned_cal");
                                int burned_cal = cursor.getInt(columnIndex);

                                ActivityDetail ad = new ActivityDetail(log_id,selected_date,activity_id
                                        , activity_desc, activity_met, weight, duration, burned_cal);
                                loadedAct.add(ad);
                            }catch (Exception e) {
                                Log.d(TAG, "Exception:" + e.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Move to next row
                        } while (cursor.moveToNext());
                    }
                }else{
                    hasDataAct = false;
                }

                cursor.close();
            }

        } catch (Exception e) {
            Log.d(TAG, "error get act list:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Returns the application context from the view model once onCreate has set it, and that
     * context outlives this fragment. Before that, it falls back to the fragment's own context,
     * which is null while the fragment is not attached.
     */
    private Context getMyContext(){
        return viewModel !=null ? viewModel.getApplication().getApplicationContext() : getContext();
    }
}
