/*
 * Runs the daily dashboard screen. It reads today's calorie totals and the latest profile from the
 * local database helper, draws proportional goal, activity and eaten bars, lists today's food and
 * activity logs, shows the Google Fit step count, and hosts the delete, share and promotion
 * actions. onCreateView wires views and listeners in a fixed order, and onResume calls refreshAll,
 * which rebuilds the summary, reloads the log lists on a background thread, re-reads the profile,
 * and re-checks fitness and ads. Each log list is kept twice, as a short displayed list and a full
 * list, and the more buttons swap between them. The summary totals are cached in fields for the
 * share methods, and Firestore promotion documents fill the optional shortcut and banner
 * templates, whose rotation timers are cancelled in onDestroyView.
 */
package com.norrino.CalTrackerApp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.norrino.CalTrackerApp.adapter.ActivityDetailAdapter;
import com.norrino.CalTrackerApp.adapter.EatDetailAdapter;
import com.norrino.CalTrackerApp.adapter.ImageBannerAdapter;
import com.norrino.CalTrackerApp.adapter.RecipeIconAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.ActivityDetail;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fragment hosted by MainActivity; many handlers cast getActivity() to MainActivity, so it must be
 * attached to that activity.
 */
public class DashboardFragment extends Fragment {

    private static final String TAG = "DashboardFragment";
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewAct;
    private EatDetailAdapter mAdapter;
    private ActivityDetailAdapter mAdapterAct;
    private boolean eatExpand = false;
    private boolean actExpand = false;
    /**
     * Rows the eat RecyclerView shows; the adapter holds this same list, so it is cleared and
     * refilled in place and never reassigned.
     */
    private final List<EatDetail> eatList = new ArrayList<>();
    /**
     * Every parsed food row for the day, newest first; eatList is either its first showLogLimit
     * entries or a full copy of it.
     */
    private final List<EatDetail> eatListAll = new ArrayList<>();
    /**
     * Activity rows shown by the activity adapter, kept in place like eatList.
     */
    private final List<ActivityDetail> actList = new ArrayList<>();
    /**
     * Every parsed activity row for the day, the source for expanding and collapsing actList.
     */
    private final List<ActivityDetail> actListAll = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DatabaseHelper dbHelper;
    /**
     * Date string for the day the fragment was created; every summary and log query and the share
     * texts use it, and it is not recomputed on refresh.
     */
    private String today;
    private SharedPreferences prefs;
    /**
     * Set by showSummary and read by the three share methods, so the shared text matches the last
     * summary drawn.
     */
    private int today_eat_cal;
    private int today_burned_cal;
    /**
     * Goal minus eaten plus burned; a negative value means the goal was exceeded.
     */
    private int today_net_cal;
    private int today_goal_cal;
    private Profile userProfile;
    private String profileWeight;
    private TextView weight_txt;
    private TextView step_txt;
    private Button more_eat_bt;
    private Button more_act_bt;
    private View mView;
    private TextView eat_empty_txt;
    private TextView act_empty_txt;
    private View eat_space;
    private View act_space;
    private MyViewModel viewModel;
    private FirebaseFirestore db;
    private FitnessOptions fitnessOptions;
    private LinearLayout step_area;
    private LinearLayout start_area;
    private LinearLayout bottom_area;
    private ProgressBar progress_step;
    /**
     * Steps summed by showDataSet; it keeps its last value when a read returns no data points.
     */
    private int totalStep = 0;
    private AdView mAdView;
    /**
     * Once true, initialFitness only redraws totalStep instead of querying Google Fit again; the
     * reload button clears it to force a new read.
     */
    private boolean isFitnessLoaded = false;
    /**
     * Set once Google Fit permission is seen and never cleared here; showFitnessData uses it to
     * choose between the start prompt and the bottom area.
     */
    private boolean hasFitPermission = false;
    /**
     * Shared by every banner timer, so only the first tick of whichever timer runs first skips the
     * page change.
     */
    private boolean firstRunAd = true;
    /**
     * Banner rotation timers, cancelled and dropped in onDestroyView so they stop touching views
     * of a destroyed layout.
     */
    private final List<Timer> bannerTimers = new ArrayList<>();
    /**
     * Number of log rows shown while a list is collapsed.
     */
    private static final int showLogLimit = 2;
    /**
     * Count of food rows parsed for the day, set on the main thread; showEatData compares it with
     * showLogLimit to pick the empty text, the spacer or the more button.
     */
    private int countEat = 0;
    private int countAct = 0;

    // For sharing via Facebook lib
    public CallbackManager callbackManager;
    /**
     * Created in initialFacebookShare; shareToFacebook registers its callback against
     * callbackManager before showing it.
     */
    private ShareDialog shareDialog;

    /**
     * Tag for the Google Fit permission request so the result can be matched to it.
     */
    private static int REQUEST_CODE_GOOGLE_FITNESS  = 1002;

    // activity recognition permission result
    ActivityResultLauncher<String[]> mPermissionResult = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Log.d(TAG,"Launcher result activity: " + result.toString());
                    // Only activity recognition is requested, so any granted entry means it was
                    // granted and the flow moves on to the Google Fit permission; a denial just
                    // logs and waits for the next tap.
                    if (result.containsValue(true)) {
                        Log.d(TAG,"permission activity granted");
                        requestFitPermission();
                    } else {
                        Log.d(TAG, "Permissions was not granted, request again");
                    }
                }});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu below to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // Created before getMyContext is first used, so from here on getMyContext returns the
        // application context held by the view model.
        viewModel = new ViewModelProvider(this).get(MyViewModel.class);
        dbHelper = DatabaseHelper.getInstance(getMyContext());
        Log.d(TAG, "onCreate dbHelper");
        prefs = getMyContext().getSharedPreferences(getMyContext().getPackageName(), Context.MODE_PRIVATE);

        Calendar c1 = Calendar.getInstance();
        long reload_time = c1.getTimeInMillis();
        // The date string is built once here and reused by every later query for this fragment
        // instance.
        today = AppUtils.convertTimeToStringDate(reload_time);
        db = FirebaseFirestore.getInstance();
    }

    /**
     * Inflates the layout, then runs the setup steps in order; initialAction must come before
     * initialFitness and initialAds because it assigns progress_step, the step areas and mAdView
     * that those two use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // for small screen
        int screenHeight = AppUtils.getScreenHeight(getMyContext());
        // Below the small-screen height the compact layout replaces the first inflation, which is
        // discarded before any view lookup.
        if (screenHeight < AppParameters.SMALL_SCREEN_HEIGHT) {
            Log.d(TAG,"small screen");
            rootView = inflater.inflate(R.layout.fragment_dashboard_small, container, false);
        }
        Log.d(TAG,"onCreateView");
        // showSummary looks up its own views, so it can run before the other setup steps.
        showSummary(rootView);
        initialAction(rootView);
        initialWeightData(rootView);
        initialRecycleView(rootView);
        initialAds(rootView);
        // For sharing via Facebook lib
        initialFacebookShare();
        // For step count
        initialFitness(rootView);
        initialFixShortcut(rootView);
        initialOwnBannerAds1(rootView);
        initialOwnShortcut1(rootView);
        initialOwnBannerAds2(rootView);
        initialOwnShortcut2(rootView);

        // Kept so refresh methods called after creation can look up views and re-run the setup
        // helpers.
        mView = rootView;
        return rootView;
    }

    /**
     * Links containing "http" open in MainActivity's web view dialog; any other string is handed
     * to its internal link handler. Nothing happens when the fragment is detached.
     */
    private void openInfoLink(String link) {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null) {
            if (link.contains("http")) {
                mainActivity.openWebviewDialog(link, null);
            } else {
                mainActivity.openInternalLink(link);
            }
        }
    }

    /**
     * Shows steps from Google Fit in one of three states: a start prompt when Google Fit
     * permission is missing, a "-" when the activity preference flag is off, or a history read
     * when both are present. Any exception is logged and sent to Crashlytics instead of reaching
     * the caller.
     */
    private void initialFitness (View v) {
        if(v != null) {
            try {
                step_txt = v.findViewById(R.id.today_step);

                // A cached result is redrawn without a new query; refreshAll reaches this branch
                // on every resume after the first successful load.
                if (isFitnessLoaded) {
                    // no need to reload
                    Log.d(TAG, "fitness not reloaded");
                    showFitnessData();
                } else {
                    Log.d(TAG, "connecting fitness");
                    // Built only on the load path; requestFitPermission reads this field, so a
                    // permission request needs initialFitness to have run this branch first.
                    fitnessOptions = FitnessOptions.builder()
                            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                            .build();
                    if (getMyContext() != null) {
                        // Account carrying the requested fitness scopes; hasPermissions then
                        // checks whether both step data types were granted for reading.
                        GoogleSignInAccount googleAccount = GoogleSignIn.getAccountForExtension(getMyContext(), fitnessOptions);
                        Log.d(TAG, "account:" + googleAccount.getAccount() + "," + googleAccount.getEmail());
                        // check whether have Google Fit permission
                        if (!GoogleSignIn.hasPermissions(googleAccount, fitnessOptions)) {
                            // show prompt to request permission
                            Log.d(TAG, "no fit permission");
                            start_area.setVisibility(View.VISIBLE);
                            bottom_area.setVisibility(View.GONE);
                            progress_step.setVisibility(View.GONE);
                        } else {
                            // have Google Fit permission
                            Log.d(TAG, "have fit permission");
                            Log.d(TAG, "activity permission:" + prefs.getBoolean("permission_activity", false));
                            // From here the start prompt is hidden whenever showFitnessData runs.
                            hasFitPermission = true;
                            // The stored activity flag decides whether step data is read at all;
                            // without it the step area shows "-" and no query is made.
                            if (prefs.getBoolean("permission_activity", false)) {
                                start_area.setVisibility(View.GONE);
                                bottom_area.setVisibility(View.VISIBLE);
                                Log.d(TAG, "show bottom area1");
                                step_area.setVisibility(View.VISIBLE);
                                // connect to Google Fit only when have activity permission
                                accessGoogleFit();
                            } else {
                                // if no activity permission, not show step data
                                step_txt.setText("-");
                                step_area.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG,"error initial fitness:" + ex.getMessage());
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Gated on the activity preference flag; without it MainActivity's upgrade dialog opens
     * instead. On API 29 and up, activity recognition is requested first through mPermissionResult
     * when it is missing, otherwise the flow goes straight to the Google Fit permission request.
     */
    public void requestPermission(){
        if(prefs.getBoolean("permission_activity", false)) {
            // Before API 29 ACTIVITY_RECOGNITION is not a runtime permission, so only the Google
            // Fit permission is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Need to request activity recognition for Android 10 = Q
                if (ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                    // You can directly ask for the permission.
                    Log.d(TAG, ">=Q request act recognition permisison");
                    String[] requestList = {Manifest.permission.ACTIVITY_RECOGNITION};
                    // The launcher callback continues with requestFitPermission once the user
                    // grants the permission.
                    mPermissionResult.launch(requestList);
                } else {
                    requestFitPermission();
                }
            } else {
                // no need to request activity recognition for Android 9 = Pie
                Log.d(TAG, "<Q no need to request act recognition permisison");
                requestFitPermission();
            }
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.openUpgradeDialogNoReward();
        }
    }

    /**
     * Asks Google Sign-In for the scopes in fitnessOptions, using this fragment as the caller and
     * REQUEST_CODE_GOOGLE_FITNESS as the tag.
     */
    private void requestFitPermission() {
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(getMyContext(), fitnessOptions);
        GoogleSignIn.requestPermissions(
                this,
                // The request code
                REQUEST_CODE_GOOGLE_FITNESS,
                // Your Google account
                account,
                // Fitness options
                fitnessOptions);
    }

    /**
     * Reads today's step deltas from local midnight up to now, grouped into one-day buckets, and
     * writes the sum into totalStep via showDataSet. The complete listener runs after success or
     * failure, so the step area is always redrawn, showing the previous totalStep if the read
     * failed.
     */
    private void accessGoogleFit() {
        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        // Turns the calendar back to 00:00:00.000 of the current day for the start of the range;
        // endTime was captured before the change.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();

        Log.d(TAG, "start time:" + startTime + "," + AppUtils.convertTimeToString(startTime));
        Log.d(TAG, "end time:" + endTime + "," + AppUtils.convertTimeToString(endTime));

        // With a range inside one day and one-day buckets, the response normally holds a single
        // bucket for today.
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .bucketByTime(1, TimeUnit.DAYS)
                .build();

        // Uses the last signed-in account for the history client, while the permission check above
        // used the extension account built from fitnessOptions.
        Fitness.getHistoryClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getMyContext()))
                .readData(readRequest)
                .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                    @Override
                    public void onSuccess(DataReadResponse dataReadResponse) {
                        Log.d(TAG, "onSuccess()");
                        // Each data set of each bucket goes through showDataSet, which overwrites
                        // totalStep, so the last data set containing step points decides the
                        // value.
                        for (Bucket bucket : dataReadResponse.getBuckets()) {
                            Log.d(TAG, "Data returned for Data type: " + bucket.getDataSets());
                            for (DataSet dataSet : bucket.getDataSets()) {
                                showDataSet(dataSet);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure path only hides the spinner; the complete listener still
                        // redraws the step area afterwards.
                        Log.d(TAG, "onFailure()", e);
                        progress_step.setVisibility(View.GONE);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<DataReadResponse>() {
                    @Override
                    public void onComplete(Task<DataReadResponse> task) {
                        Log.d(TAG, "onComplete()");
                        // Runs on both outcomes and marks fitness as loaded, so a failed read is
                        // not retried until the reload button or a new load clears
                        // isFitnessLoaded.
                        showFitnessData();
                    }
                });

    }

    /**
     * Writes totalStep into the step text, hides the spinner and chooses the start prompt or the
     * bottom area by hasFitPermission.
     */
    private void showFitnessData() {
        Log.d(TAG,"show fitness data:" + totalStep);
        step_area.setVisibility(View.VISIBLE);
        step_txt.setText(totalStep+"");
        // Makes later initialFitness calls redraw this value instead of querying again.
        isFitnessLoaded = true;
        progress_step.setVisibility(View.GONE);

        // Without Google Fit permission the start prompt replaces the bottom area even after a
        // redraw.
        if(hasFitPermission) {
            start_area.setVisibility(View.GONE);
            bottom_area.setVisibility(View.VISIBLE);
        } else {
            start_area.setVisibility(View.VISIBLE);
            bottom_area.setVisibility(View.GONE);
        }
    }

    /**
     * Sums every field value of every data point in the set into a running total and copies it
     * into totalStep after each step-count point. For two points of 1200 and 800 steps, totalStep
     * becomes 1200 and then 2000; an empty set leaves totalStep unchanged.
     */
    private void showDataSet(DataSet dataSet) {
        double tmp_total = 0;
        List<DataPoint> dataPoints = dataSet.getDataPoints();
        for (DataPoint dataPoint : dataPoints) {
            for (Field field : dataPoint.getDataType().getFields()) {
                // The value is converted through its string form, so integer step fields and float
                // fields are both summed as doubles.
                double tmp_cal = Double.parseDouble(String.valueOf(dataPoint.getValue(field)));
                tmp_total = tmp_total + tmp_cal;
            }
            // Only points whose type name contains step_count.delta update totalStep; other types
            // still add to the running total.
            if(dataPoint.getDataType().getName().contains("step_count.delta")){
                totalStep = (int)Math.round(tmp_total);
                Log.d(TAG,"total step:" + totalStep);
            }
        }
    }

    /**
     * Builds the calorie summary for today: the goal and weight come from the newest profile row,
     * eaten and burned calories from the log_main row for today, and from these it draws the
     * numbers, the percent, the status image and three bar weights. The results are also cached in
     * the today_* fields and the goal and weight are stored in prefs. Any failure, such as a goal
     * that is not a number, is logged and sent to Crashlytics.
     */
    private void showSummary(View v) {
        try {
            // dbHelper can be null if this runs before onAttach or onCreate set it; it is fetched
            // again when a context is available, and the summary is skipped if it stays null.
            if(dbHelper == null) {
                if(getMyContext() != null) {
                    dbHelper = DatabaseHelper.getInstance(getMyContext());
                }
                Log.d(TAG,"recreate dbHelper=" + dbHelper);
            }
            if(dbHelper != null) {
                // profile_date is reordered from DD?MM?YYYY into YYYYMMDD so that the text sort
                // puts the newest profile first, with the highest _id breaking ties on the same
                // date.
                String sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC";
                Cursor profileSelect = dbHelper.select(sql);
                // Stays "0" when no profile exists, which leads to a zero goal in the math below.
                String todayGoal = "0";
                if (profileSelect.getCount() >= 1) {
                    if (profileSelect.moveToFirst()) {
                        todayGoal = profileSelect.getString(profileSelect.getColumnIndexOrThrow("goal"));
                        profileWeight = profileSelect.getString(profileSelect.getColumnIndexOrThrow("weight"));
                        String goal_type = profileSelect.getString(profileSelect.getColumnIndexOrThrow("goal_type"));
                        Log.d(TAG, "goal=" + todayGoal + ",goal type=" + goal_type);
                    }
                }
                // The cursor is closed before the next query; profileWeight keeps its earlier
                // value if there was no row.
                profileSelect.close();

                // save goal and weight to prefs
                prefs.edit().putString("profile_goal", todayGoal).apply();
                // Stored so other screens can read the latest goal and weight without querying the
                // profile table; without a profile the weight stored is whatever profileWeight
                // held.
                prefs.edit().putString("profile_weight", profileWeight).apply();

                // Both totals stay 0 when today has no log_main row.
                int logBurned = 0;
                int todayEat = 0;
                sql = "select * from log_main" +
                        " where log_date = '" + today + "'";
                Cursor logSelect = dbHelper.select(sql);
                Log.d(TAG, "log_main:" + logSelect.getCount() + "," + sql);
                // Only the first log_main row for the date is read.
                if (logSelect.getCount() >= 1) {
                    logSelect.moveToFirst();
                    logBurned = logSelect.getInt(logSelect.getColumnIndexOrThrow("burned_cal"));
                    todayEat = logSelect.getInt(logSelect.getColumnIndexOrThrow("eat_cal"));
                    String mainGoal = logSelect.getString(logSelect.getColumnIndexOrThrow("goal"));
                    Log.d(TAG, "Test goal of log_main:" + mainGoal);
                }
                logSelect.close();

                TextView eat_txt = v.findViewById(R.id.today_eat);
                TextView activity_txt = v.findViewById(R.id.today_activity);
                TextView goal_txt = v.findViewById(R.id.today_goal);
                TextView remain_txt = v.findViewById(R.id.today_remain);
                TextView status_txt = v.findViewById(R.id.remain_status);
                TextView eat_text = v.findViewById(R.id.eat_text);
                TextView goal_text = v.findViewById(R.id.goal_text);
                TextView activity_text = v.findViewById(R.id.activity_text);
                TextView eat_percent = v.findViewById(R.id.eat_percent);

                LinearLayout eat_bar = v.findViewById(R.id.eat_bar);
                LinearLayout goal_bar = v.findViewById(R.id.goal_bar);
                LinearLayout activity_bar = v.findViewById(R.id.activity_bar);

                // A goal that is not an integer throws here, and the outer catch then leaves the
                // rest of the summary undrawn.
                int goal_int = Integer.parseInt(todayGoal);
                // Example: goal 2000, eaten 1500, burned 300 gives 2000 - 1500 + 300 = 800
                // calories left.
                int net_cal = goal_int - todayEat + logBurned;
                // The eaten share of the goal plus burned calories; for the example above 1500 /
                // 2300 * 100 = 65.2. With goal and burned both zero the divisor is 0.0, so the
                // double division gives infinity or NaN instead of throwing.
                double eat_percent_int =  todayEat / ((goal_int + logBurned)*1.0) *100.0;
                Log.d(TAG,"summary :" + net_cal + "," + eat_percent_int);

                eat_txt.setText(todayEat+"");
                activity_txt.setText(logBurned+"");
                goal_txt.setText(todayGoal);
                activity_text.setText(logBurned+"");
                goal_text.setText(todayGoal);
                // Rounded to a whole percent, so 65.2 shows as 65%.
                eat_percent.setText((int)Math.round(eat_percent_int)+"%");

                // image smile/sad
                ImageView smile_image = v.findViewById(R.id.smile_image);
                // Tapping the status image opens the profile screen through MainActivity.
                smile_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.openProfileFragment();
                    }
                });

                float eat_bar_ratio;
                // At 100% or more the eat bar fills completely, turns red, shows the sad image and
                // prints the excess as a positive number; eaten 2500 with goal 2000 and no burn
                // gives net -500, printed as 500.
                if(eat_percent_int >= 100.0) {
                    eat_bar_ratio = 1;
                    // eat bar
                    eat_bar.setBackgroundResource(R.drawable.bar_red);
                    // smile / sad image
                    smile_image.setImageDrawable(ContextCompat.getDrawable(getMyContext(), R.drawable.sad));
                    //remain
                    remain_txt.setText((net_cal*-1)+"");
                    status_txt.setText("แคลอรี่เกิน");
                    remain_txt.setTextColor(ContextCompat.getColor(getMyContext(), R.color.red));
                } else {
                    // Below 100% the bar length is the percent as a fraction, 65.2% becoming a
                    // weight of 0.652.
                    eat_bar_ratio = (float) (eat_percent_int/100.0) ;
                    eat_bar.setBackgroundResource(R.drawable.bar_green);
                    // smile / sad image
                    smile_image.setImageDrawable(ContextCompat.getDrawable(getMyContext(), R.drawable.smile));
                    // remain
                    status_txt.setText("คงเหลือ");
                    remain_txt.setText((net_cal)+"");
                    remain_txt.setTextColor(ContextCompat.getColor(getMyContext(), R.color.green));
                }
                Log.d(TAG,"eat ratio="+ eat_bar_ratio + "," + eat_percent_int);

                // Goal and activity weights split the combined budget; for goal 2000 and burned
                // 300 they are 0.870 and 0.130.
                float goal_bar_ratio = (float) (goal_int/((goal_int + logBurned)*1.0));
                float activity_bar_ratio = (float) (logBurned/((goal_int + logBurned)*1.0));
                // An activity share under 0.22 with any burn is raised to 0.22 and the goal share
                // set to 0.78, so the example 0.130 becomes 0.22 and stays readable.
                Log.d(TAG,"ration act=" + activity_bar_ratio);
                // for too small bar
                if(activity_bar_ratio < 0.22 && logBurned > 0) {
                    activity_bar_ratio = 0.22F;
                    goal_bar_ratio = 0.78F;
                }
                Log.d(TAG,"ratio=" + goal_bar_ratio + "," + activity_bar_ratio + ",eat=" + eat_bar_ratio);
                // goal bar
                LinearLayout.LayoutParams param_goal = (LinearLayout.LayoutParams) goal_bar.getLayoutParams();
                // The bars are children of LinearLayouts, so these weights set their relative
                // lengths.
                param_goal.weight = goal_bar_ratio;
                goal_bar.setLayoutParams(param_goal);
                // activity bar
                if(activity_bar_ratio > 0) {
                    // With no burned calories the activity bar is hidden and the goal bar takes
                    // the row.
                    activity_bar.setVisibility(View.VISIBLE);
                } else {
                    activity_bar.setVisibility(View.GONE);
                }
                LinearLayout.LayoutParams param_activity = (LinearLayout.LayoutParams) activity_bar.getLayoutParams();
                param_activity.weight = activity_bar_ratio;
                activity_bar.setLayoutParams(param_activity);
                // eat bar
                LinearLayout.LayoutParams param_eat = (LinearLayout.LayoutParams) eat_bar.getLayoutParams();
                // for too small bar
                if(todayEat > 0) {
                    eat_text.setText(todayEat+"");
                    eat_text.setVisibility(View.VISIBLE);
                    // Any eaten amount gets at least a 0.3 weight so the eat bar is wide enough
                    // for its label; a weight of 0.15 is raised to 0.3.
                    if (eat_bar_ratio < 0.3F) {
                        eat_bar_ratio = 0.3F;
                    }
                } else {
                    eat_text.setVisibility(View.GONE);
                }
                Log.d(TAG,"revise eat ratio:" + eat_bar_ratio);
                param_eat.weight = eat_bar_ratio;
                eat_bar.setLayoutParams(param_eat);

                // Cached for the share methods, which send whatever the last successful summary
                // computed.
                today_eat_cal = todayEat;
                today_burned_cal = logBurned;
                today_net_cal = net_cal;
                today_goal_cal = goal_int;

                goal_txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.openProfileFragment();
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(TAG,"error:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Both RecyclerViews use vertical linear layouts, dividers and adapters bound to eatList and
     * actList; the adapters also receive this fragment.
     */
    private void initialRecycleView(View v) {
        recyclerView = v.findViewById(R.id.recycler_view);
        mAdapter = new EatDetailAdapter(eatList, getMyContext(), this);
        LinearLayoutManager manager = new LinearLayoutManager(getMyContext());
        recyclerView.setLayoutManager(manager);  // LinearLayoutManager
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getMyContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        // Disabled so the lists scroll with the enclosing layout rather than on their own.
        recyclerView.setNestedScrollingEnabled(false);

        recyclerViewAct = v.findViewById(R.id.recycler_view_activity);
        mAdapterAct = new ActivityDetailAdapter(actList, getMyContext(), this);
        LinearLayoutManager manager_act = new LinearLayoutManager(getMyContext());
        recyclerViewAct.setLayoutManager(manager_act);
        recyclerViewAct.setItemAnimator(new DefaultItemAnimator());
        recyclerViewAct.addItemDecoration(new DividerItemDecoration(getMyContext(), DividerItemDecoration.VERTICAL));
        recyclerViewAct.setAdapter(mAdapterAct);
        recyclerViewAct.setNestedScrollingEnabled(false);

        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh runs refreshAll; showEatData stops the spinner when the reloaded lists
        // are drawn.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d(TAG, "call get data from swipe,page=");
                        refreshAll();
                    }
                }
        );
    }

    /**
     * Looks up the buttons and areas the other setup methods rely on and attaches their click
     * handlers; each handler also logs a named click event to Firebase.
     */
    private void initialAction(View v) {
        more_eat_bt = v.findViewById(R.id.more_eat_button);
        more_eat_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG,"clicked more eat");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_more_eat", "", "");
                showMoreEatLog();
            }
        });

        more_act_bt = v.findViewById(R.id.more_act_button);
        more_act_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG,"clicked more act");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_more_activity", "", "");
                showMoreActLog();
            }
        });

        // The empty-list text for food doubles as an add button, opening the same food search
        // dialog as the add image.
        eat_empty_txt = v.findViewById(R.id.eat_empty);
        eat_empty_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchFoodDialog searchFoodDialog = SearchFoodDialog.newInstance();
                searchFoodDialog.show(getParentFragmentManager(), "searchFoodDialog");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_add_log_text", "", "");
            }
        });

        act_empty_txt = v.findViewById(R.id.act_empty);
        act_empty_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddActivityDialog addActivityDialog = AddActivityDialog.newInstance();
                addActivityDialog.show(getParentFragmentManager(), "addActivityDialog");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_add_activity_text", "", "");
            }
        });

        eat_space = v.findViewById(R.id.eat_space);
        act_space = v.findViewById(R.id.act_space);

        v.findViewById(R.id.eat_add_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchFoodDialog searchFoodDialog = SearchFoodDialog.newInstance();
                searchFoodDialog.show(getParentFragmentManager(), "searchFoodDialog");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_add_log_button", "", "");
            }
        });

        v.findViewById(R.id.act_add_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddActivityDialog addActivityDialog = AddActivityDialog.newInstance();
                addActivityDialog.show(getParentFragmentManager(), "addActivityDialog");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_add_activity_button", "", "");
            }
        });

        // Must be assigned before initialFitness and the reload handler use it.
        progress_step = v.findViewById(R.id.progress_step);

        v.findViewById(R.id.reload_fitness).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                // Reload clears the cache flag and shows the spinner before loading again; without
                // the activity flag it opens MainActivity's premium upgrade dialog.
                if(prefs.getBoolean("permission_activity", false)) {
                    progress_step.setVisibility(View.VISIBLE);
                    isFitnessLoaded = false;
                    // The click parameter is named v1, so v here is the root view passed to
                    // initialAction.
                    initialFitness(v);
                    // log firebase
                    AppUtils.logFirebaseClick(getMyContext(),"dashboard_reload_step", "permission", "yes");
                } else {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.openUpgradePremiumDialog();
                    AppUtils.logFirebaseClick(getMyContext(),"dashboard_reload_step", "permission", "no");
                }
            }
        });

        // Re-reads the newest profile and updates the weight text.
        v.findViewById(R.id.reload_weight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getCurrentUserProfile();
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_reload_weight", "", "");
            }
        });

        // These three areas are toggled by initialFitness and showFitnessData, so they must be
        // found before either runs.
        step_area = v.findViewById(R.id.step_area);
        start_area = v.findViewById(R.id.start_area);
        bottom_area = v.findViewById(R.id.bottom_area);

        v.findViewById(R.id.step_log_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSeeFitnessLog();
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_see_step", "", "");
            }
        });

        v.findViewById(R.id.start_link).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPermission();
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_googlefit_text", "", "");
            }
        });

        v.findViewById(R.id.start_fit_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPermission();
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_googlefit_image", "", "");
            }
        });

        // Must be assigned before initialAds runs.
        mAdView = v.findViewById(R.id.adView);
    }

    /**
     * Opens FitnessFragment through MainActivity only when the activity flag is set; otherwise
     * MainActivity's upgrade dialog opens.
     */
    private void handleSeeFitnessLog() {
        if(prefs.getBoolean("permission_activity", false)) {
            FitnessFragment fragment = new FitnessFragment();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.openNewFragment(fragment);
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.openUpgradeDialogNoReward();
        }
    }

    /**
     * Loads a banner unless the no-ads flag is set; the listener shows the view once an ad loads
     * and hides it on failure. With the flag set nothing is done here, and refreshAds hides the
     * view instead.
     */
    private void initialAds(View v) {
        try {
            if (!prefs.getBoolean("permission_noads", false)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // The request starts before the listener is attached, and the listener is replaced
                // each time this runs.
                mAdView.loadAd(adRequest);
                // listener code
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // show the ad after load
                        if (mAdView.getVisibility() == View.GONE) {
                            // The view is made visible only if it was GONE, undoing an earlier
                            // failure or hide.
                            mAdView.setVisibility(View.VISIBLE);
                        }
                        Log.d(TAG, "on loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Code to be executed when an ad request fails.
                        Log.d(TAG, "Ad error:" + error);
                        // Hiding on failure keeps an empty ad slot from taking space.
                        mAdView.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(TAG, "error initial ads:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Creates the callback manager and share dialog that shareToFacebook uses; it needs the
     * fragment to be attached so getActivity is not null.
     */
    private void initialFacebookShare() {
        // Initial Facebook share
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
    }

    /**
     * Finds the weight text before getCurrentUserProfile writes to it, then wires the weight
     * history and weight entry buttons.
     */
    private void initialWeightData(View v) {
        weight_txt = v.findViewById(R.id.today_weight);
        // Fills userProfile so the weight entry dialog below can start from the newest profile.
        getCurrentUserProfile();

        v.findViewById(R.id.weight_log_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WeightFragment fragment = new WeightFragment();
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.openNewFragment(fragment);
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_add_weight", "", "");
            }
        });

        v.findViewById(R.id.weight_manage_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // userProfile is null here when no profile row was ever found.
                SaveWeightDialog addWeightDialog = SaveWeightDialog.newInstance(userProfile);
                addWeightDialog.show(getParentFragmentManager(), "saveWeightDialog");
                AppUtils.logFirebaseClick(getMyContext(),"dashboard_see_weight", "", "");
            }
        });
    }

    /**
     * Toggles the food list: when collapsed it copies every entry of eatListAll into eatList, and
     * when expanded it keeps only the first showLogLimit entries. The button label and eatExpand
     * change with it.
     */
    private void showMoreEatLog() {
        // eatExpand false means the list is collapsed, so this branch expands it.
        if(!eatExpand) {
            Log.d(TAG, "to show all eat");

            eatList.clear();
            eatList.addAll(eatListAll);
            Log.d(TAG, "eatList=" + eatList.size());
            mAdapter.notifyDataSetChanged();
            more_eat_bt.setText("ดูน้อยลง");
            eatExpand = true;
        } else {
            eatList.clear();
            // Each index is fetched inside a try, so a full list shorter than showLogLimit just
            // yields fewer rows; with one entry, index 1 throws and is logged.
            for (int i = 0; i < showLogLimit; i++) {
                try {
                    eatList.add(eatListAll.get(i));
                } catch (Exception ex) {
                    Log.d(TAG, "get eatListAll error:" + ex.getMessage());
                }
            }
            mAdapter.notifyDataSetChanged();
            more_eat_bt.setText("ดูทั้งหมด");
            eatExpand = false;
        }
    }

    /**
     * Same toggle as showMoreEatLog for the activity list.
     */
    private void showMoreActLog() {
        if(!actExpand) {
            Log.d(TAG, "to show all activity");

            actList.clear();
            actList.addAll(actListAll);
            Log.d(TAG, "actList=" + actList.size());
            mAdapterAct.notifyDataSetChanged();
            more_act_bt.setText("ดูน้อยลง");
            actExpand = true;
        } else {
            actList.clear();
            // No bounds guard here; this branch is reached only after expanding, through the
            // button that showActData shows only when more than showLogLimit activities were
            // parsed.
            for (int i = 0; i < showLogLimit; i++) {
                actList.add(actListAll.get(i));
                Log.d(TAG, "add act:"+actListAll.get(i));
            }
            mAdapterAct.notifyDataSetChanged();
            more_act_bt.setText("ดูทั้งหมด");
            actExpand = false;
        }
    }

    /**
     * Opens the food edit dialog for one log row, passing this fragment so the dialog can call
     * back into it.
     */
    public void openEditLogDialog(String log_id) {
        EditLogDialog editDialog = EditLogDialog.newInstance(log_id, this);
        editDialog.show(getParentFragmentManager(), "editLogDialog");
    }

    /**
     * Asks for confirmation before deleting a food row; confirming deletes it through
     * deleteFoodLog and closes both the alert and the calling edit dialog ed. Nothing shows when
     * the fragment is detached.
     */
    public void showConfirmDeleteFoodLog(String _id, String this_desc, String this_cal, String this_date, Dialog ed, EatDetail eatDetail) {
        try {
            // The alert needs a host activity, so detached calls do nothing.
            if(getActivity() != null) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(getResources().getString(R.string.deleteFoodTitle))
                        .setMessage(getResources().getString(R.string.deleteFoodMessage) + " " + this_desc)
                        .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Handle cancel
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the delete before dismissing either dialog.
                                deleteFoodLog(_id, this_cal, this_date, eatDetail);
                                dialog.dismiss();
                                ed.dismiss();
                            }
                        })
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG,"alert error:"+ex.getMessage());
        }
    }

    /**
     * Removes a food log and reverses its calories: this_cal is subtracted from total_cal and from
     * eat_cal of the row for this_date, the log row is deleted, and its image is removed. this_cal
     * is placed into the SQL text as is, so it must be a plain number.
     */
    private void deleteFoodLog(String _id, String this_cal, String this_date, EatDetail eatDetail) {
        String update_log_main = "UPDATE log_main"
                + " SET total_cal = total_cal - " + this_cal
                + " where log_date='" + this_date + "'";
        Log.d(TAG, "sql update cal=" + update_log_main);
        // Example: with total_cal 1800 and a 400 calorie item, total_cal becomes 1400.
        dbHelper.sqlCommand(update_log_main);

        String eat_log_main = "UPDATE log_main"
                + " SET eat_cal = eat_cal - " + this_cal
                + " where log_date='" + this_date + "'";
        Log.d(TAG, "sql update cal=" + eat_log_main);
        // Eaten calories for the day drop by the same amount, so the next summary shows the lower
        // intake.
        dbHelper.sqlCommand(eat_log_main);

        Log.d(TAG,"delete log id:" +_id);
        // Deletes the row by its primary key.
        dbHelper.delete("log", "_id=" +_id);

        // delete food image from storage
        Log.d(TAG,"delete food image");
        // The image path comes from the same EatDetail row that is being deleted.
        deleteFoodImage(eatDetail.getImage_path());

        Toast.makeText(getMyContext(), "ลบรายการบริโภคเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

        // refresh dashboard calendar and galery
        if(getActivity() != null) {
            // MainActivity refreshes its dashboard calendar and gallery so they stop showing the
            // deleted item.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.refreshDashboardCalendar();
            mainActivity.refreshGallery();
        }
    }

    /**
     * Deletes the image for a food row: paths containing "external" are treated as media store
     * paths and deleted through the content resolver, other paths as local files. A null or empty
     * path does nothing.
     */
    private void deleteFoodImage(String path) {
        if(path != null && !path.equals("")) {
            if (path.contains("external")) {
                Log.d(TAG, "delete media image external");
                Uri deleteUri = Uri.parse("content://media/"+path);
                Log.d(TAG, "uri path:"+deleteUri.getPath());
                try {
                    getMyContext().getContentResolver().delete(deleteUri, null, null);
                } catch (Exception ex) {
                    Log.d(TAG, "delete image error:" + ex.getMessage());
                }
            } else {
                Log.d(TAG, "delete image local file");
                // A local file is deleted only if it exists, and the media rescan and gallery
                // refresh happen only after a successful delete.
                File f = new File(path);
                Log.d(TAG, "file to delete:"+f.getAbsolutePath());
                if(f.exists()) {
                    Log.d(TAG, "file to delete is exist");
                    if (f.delete()) {
                        Log.d(TAG, "file deleted");
                        // refresh scan
                        refreshGallery(f);
                        // send delete image event to gallery
                        ((MainActivity)getActivity()).refreshGallery();
                    }
                }
            }
        }
    }

    /**
     * Asks the media scanner to rescan the deleted file's path so media indexes drop it; the
     * callback only logs.
     */
    private void refreshGallery(File file) {
        Log.d(TAG, "refresh gallery after delete file :"+file.getAbsolutePath());
        MediaScannerConnection.scanFile(getMyContext(), new String[] {file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "Scanned complete: " + path + ":" + uri);
                    }
                });
    }

    /**
     * Opens the activity edit dialog for one row id, passing this fragment for callbacks.
     */
    public void openEditActivityDialog(int _id) {
        EditActivityDialog editDialog = EditActivityDialog.newInstance(_id, this);
        editDialog.show(getParentFragmentManager(), "editActivityDialog");
    }

    /**
     * Confirmation for deleting an activity row; confirming calls deleteActivityLog and closes
     * both the alert and the edit dialog ed.
     */
    public void showConfirmDeleteActivityLog(String _id, String this_desc, String this_cal, String this_date, EditActivityDialog ed) {
        try {
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getResources().getString(R.string.deleteActivityTitle))
                    .setMessage(getResources().getString(R.string.deleteActivityMessage) + " " + this_desc)
                    .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Handle cancel
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteActivityLog(_id, this_cal, this_date);
                            dialog.dismiss();
                            ed.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG,"confirm delete error:" + ex.getMessage());
        }
    }

    /**
     * Removes an activity log and reverses its burn: this_cal is added back to total_cal and
     * subtracted from burned_cal for this_date, then the row is deleted. Example: total_cal 1200
     * and burned_cal 300 with a 300 calorie activity become 1500 and 0.
     */
    private void deleteActivityLog(String _id, String this_cal, String this_date) {
        String update_log_main = "UPDATE log_main"
                + " SET total_cal = total_cal + " + this_cal
                + " where log_date='" + this_date + "'";
        Log.d(TAG, "sql update cal=" + update_log_main);
        // total_cal moves in the opposite direction here to the food delete, which subtracts from
        // it.
        dbHelper.sqlCommand(update_log_main);

        String update_burned = "UPDATE log_main"
                + " SET burned_cal = burned_cal - " + this_cal
                + " where log_date='" + this_date + "'";
        Log.d(TAG, "sql update cal=" + update_burned);
        // this_cal is placed into the SQL text as is, so it must be a plain number.
        dbHelper.sqlCommand(update_burned);

        Log.d(TAG,"delete id=" +_id);
        dbHelper.delete("log_activity", "_id=" +_id);

        Toast.makeText(getMyContext(), "ลบรายการกิจกรรมเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

        // refresh dashboard calendar
        if(getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.refreshDashboardCalendar();
        }
    }

    /**
     * Builds a summary from the cached today_* totals, URL-encodes it and opens the tweet intent
     * URL in whatever app handles ACTION_VIEW for it.
     */
    public void shareToTwitter() {
        Log.d(TAG, "sharing to twitter");
        String summary_text = "บันทึกแคลอรี่ประจำวันที่ " + this.today + " : "+ " กิน " + today_eat_cal + " kcal";
        // The exercise part is included only when calories were burned.
        if(today_burned_cal > 0) {
            summary_text = summary_text + ", ออกกำลังกาย " + today_burned_cal + " kcal";
        }
        summary_text = summary_text + ", พลังงานเป้าหมาย " + today_goal_cal + " kcal";
        // A negative net is printed as its magnitude in the other phrase, so -350 appears as 350.
        if(today_net_cal >= 0) {
            summary_text = summary_text + ", สรุปแคลอรี่คงเหลือ " + today_net_cal + " kcal";
        } else {
            summary_text = summary_text + ", สรุปกินเกินไป " + (today_net_cal*-1) + " kcal";
        }

        //*** add for twitter
        summary_text = summary_text + " #CalTracker ";

        try{
            // Encoding as UTF-8 makes the Thai text and spaces safe in the query string; on
            // failure the raw text is used.
            summary_text = URLEncoder.encode(summary_text, "UTF-8");
        } catch (Exception ex) {
            Log.d(TAG,"encode error:"+ex.getMessage());
        }

        // The download link comes from the URL_DOWNLOAD_SHORT string resource and is appended
        // unencoded as the url parameter.
        String tweetURL = "https://twitter.com/intent/tweet?text=" + summary_text + "&url=" + this.getResources().getString(R.string.URL_DOWNLOAD_SHORT);
        Log.d(TAG, "tweetURL="+ tweetURL);
        Uri uri = Uri.parse(tweetURL);
        Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
        webPageIntent.setData(uri);
        startActivity(webPageIntent);
    }

    /**
     * Shares the cached totals as the quote of a link post through the Facebook share dialog;
     * nothing happens when the dialog cannot show link content.
     */
    public void shareToFacebook() {
        Log.d(TAG,"sharing to facebook");
        // Unlike the tweet text, the exercise line is always included, even when burned is 0.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            String summary_text = "บันทึกแคลอรี่ประจำวันที่ : " + this.today + "\n กิน : " + today_eat_cal + " kcal";
            summary_text = summary_text + "\n ออกกำลังกาย : " + today_burned_cal + " kcal";
            summary_text = summary_text + "\n พลังงานเป้าหมาย : " + today_goal_cal + " kcal";
            if(today_net_cal >= 0) {
                summary_text = summary_text + "\n สรุปแคลอรี่คงเหลือ : " + today_net_cal + " kcal";
            } else {
                summary_text = summary_text + "\n สรุปกินเกินไป : " + (today_net_cal*-1) + " kcal";
            }

            // The quote carries the summary, while the link points to the app's download page.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://calapp.example/caltracker/v400/download.html"))
                    .setQuote(summary_text)
                    .build();

            // The callback is registered again on every share and only shows or logs the outcome.
            shareDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.d(TAG, "shared FACEBOOK success:" + result.getPostId());
                            Toast.makeText(getMyContext(), "แชร์ข้อมูลการกินไป Facebook เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "Share Facebook user cancelled");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Toast.makeText(getMyContext(), "พบปัญหาในการแชร์ข้อมูลไป Facebook กรุณาลองใหม่อีกครั้ง:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
            // AUTOMATIC lets the SDK pick how the dialog is presented.
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Builds a message for the LINE app URL scheme and opens it, or shows an alert through
     * AppUtils when no app can handle the URL.
     */
    public void shareToLine() {
        String urlScheme;
        // Line breaks are written as the already-encoded %0A because this text is not passed
        // through URLEncoder.
        String summary_text = "บันทึกแคลอรี่ประจำวันที่ : " + this.today + "%0A กิน : " + today_eat_cal + " kcal";
        summary_text = summary_text + "%0A ออกกำลังกาย : " + today_burned_cal + " kcal";
        summary_text = summary_text + "%0A พลังงานเป้าหมาย : " + today_goal_cal + " kcal";
        if(today_net_cal >= 0) {
            summary_text = summary_text + "%0A สรุปแคลอรี่คงเหลือ : " + today_net_cal + " kcal";
        } else {
            summary_text = summary_text + "%0A สรุปกินเกินไป : " + (today_net_cal*-1) + " kcal";
        }

        // The trailing link is pre-encoded too, with %2F for each slash.
        String text = summary_text + "%0A%0APowered by CalTracker" +  "%0Ahttps:%2F%2Fcalapp.example%2Fcaltracker%2Fv400%2Fdownload.html";
        urlScheme = "line://msg/text/?" + text;

        Intent lineIntent = new Intent(Intent.ACTION_VIEW);
        lineIntent.setData(Uri.parse(urlScheme));
        // NEW_TASK starts the handling app in its own task.
        lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(getActivity() != null) {
            if (lineIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(lineIntent);
            } else {
                AppUtils.showDialogAlert("พบปัญหาในการแชร์ไปยัง LINE", "กรุณาลงโปรแกรม LINE ก่อนใช้งานเมนูนี้", getParentFragmentManager());
            }
        }
    }

    /**
     * Reads the newest profile row with the same date-reordering query as showSummary, builds a
     * Profile from its columns and writes its weight into weight_txt. Without a row userProfile
     * keeps its previous value, and errors are logged and sent to Crashlytics.
     */
    private void getCurrentUserProfile() {
        try{
            // The query is built even when dbHelper is null, but it only runs when a helper
            // exists.
            String sql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC";
            Log.d(TAG, "latest profile :" + sql);
            if(dbHelper != null) {
                Cursor profileSelect = dbHelper.select(sql);
                if (profileSelect.getCount() >= 1) {
                    if (profileSelect.moveToFirst()) {
                        Log.d(TAG, "found latest profile");
                        String name = profileSelect.getString(profileSelect.getColumnIndexOrThrow("name"));
                        String sex = profileSelect.getString(profileSelect.getColumnIndexOrThrow("sex"));
                        String age = profileSelect.getString(profileSelect.getColumnIndexOrThrow("age"));
                        String weight = profileSelect.getString(profileSelect.getColumnIndexOrThrow("weight"));
                        String height = profileSelect.getString(profileSelect.getColumnIndexOrThrow("height"));
                        String activity = profileSelect.getString(profileSelect.getColumnIndexOrThrow("activity"));
                        int bmi = profileSelect.getInt(profileSelect.getColumnIndexOrThrow("bmi"));
                        int bmr = profileSelect.getInt(profileSelect.getColumnIndexOrThrow("bmr"));
                        int tdee = profileSelect.getInt(profileSelect.getColumnIndexOrThrow("tdee"));
                        int goal = profileSelect.getInt(profileSelect.getColumnIndexOrThrow("goal"));
                        int goal_type = profileSelect.getInt(profileSelect.getColumnIndexOrThrow("goal_type"));
                        String profile_date = profileSelect.getString(profileSelect.getColumnIndexOrThrow("profile_date"));

                        // Replaces the cached profile used by the weight entry dialog.
                        userProfile = new Profile(name, sex, age, weight, height, activity, bmi, bmr, tdee, goal, goal_type, profile_date);
                        Log.d(TAG, "profile:" + userProfile.getActivity());
                    }
                }
                profileSelect.close();

                // weight_txt must already be assigned; initialWeightData and refreshAll both set
                // it before calling here.
                if (userProfile != null) {
                    weight_txt.setText(userProfile.getWeight());
                }
            }
        } catch (Exception ex) {
            Log.d(TAG,"error get profile:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Hides the ad view when the no-ads flag is set, otherwise runs initialAds again so a new ad
     * is requested.
     */
    public void refreshAds() {
        try {
            Log.d(TAG, "refresh ads:" + prefs.getBoolean("permission_noads", false));
            if (prefs != null) {
                // Re-checking on refresh lets a change to the no-ads flag take effect without
                // recreating the view.
                if (prefs.getBoolean("permission_noads", false)) {
                    mAdView.setVisibility(View.GONE);
                } else {
                    initialAds(mView);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG,"refresh ads:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Clears the displayed lists, redraws the summary from the database and starts the background
     * reload of today's logs.
     */
    public void refreshSummary() {
        try{
            Log.d(TAG,"refresh summary from dashboard");
            // loadLogList clears all four lists again; clearing here first empties the displayed
            // lists before the summary redraw.
            eatList.clear();
            actList.clear();
            //setup summary
            showSummary(mView);
            // load logList
            loadLogList(today);
        } catch (Exception ex) {
            Log.d(TAG,"refresh summary:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Full reload run on every resume and on pull to refresh: summary and lists, profile weight,
     * fitness and ads, in that order. An exception in any step stops the steps after it and is
     * logged.
     */
    public void refreshAll() {
        try{
            // weight_txt is looked up here if still null, because getCurrentUserProfile writes to
            // it.
            if(weight_txt == null) {
                Log.d(TAG, "intial weight_txt");
                weight_txt = mView.findViewById(R.id.today_weight);
            }
            // summary
            refreshSummary();
            // weight
            getCurrentUserProfile();
            // fitness
            initialFitness(mView);
            // ads
            refreshAds();
        } catch (Exception ex) {
            Log.d(TAG,"refresh all:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void refreshWeight() {
        Log.d(TAG,"refresh weight from dashboard");
        try {
            // weight in profile
            getCurrentUserProfile();
            // refresh summary for goal changing
            showSummary(mView);
        } catch (Exception ex) {
            Log.d(TAG,"refresh weight:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void refreshFit() {
        Log.d(TAG,"refresh fit");
        initialFitness(mView);
    }

    /**
     * Sets dbHelper from the attaching context so the database is available before onCreate and
     * onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Because onResume follows onCreateView, the first load of the log lists and the fitness query
     * happen here, and each later resume repeats them.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume from dashboard:"+getClass().getSimpleName());
        refreshAll();
        AppUtils.logFirebaseScreen(getActivity(), getMyContext(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause Dashboard");
    }

    /**
     * Cancels every banner timer before the views go away, so no scheduled page change touches a
     * destroyed ViewPager.
     */
    @Override
    public void onDestroyView() {
        for (Timer timer : bannerTimers) {
            timer.cancel();
        }
        bannerTimers.clear();
        super.onDestroyView();
    }

    /**
     * Empties the four lists, then on a single background thread queries food and activity rows
     * for search_date; each query posts its results to the main thread, and a final post draws
     * both lists. Nothing is queried when either adapter is missing.
     */
    private void loadLogList(String search_date) {
        // Clearing and notifying on the calling thread removes old rows from view before the query
        // results arrive.
        if(mAdapter != null && mAdapterAct != null) {
            eatList.clear();
            eatListAll.clear();
            mAdapter.notifyDataSetChanged();
            actList.clear();
            actListAll.clear();
            mAdapterAct.notifyDataSetChanged();
        }

        // A new executor per call; shutdown below still lets the one submitted task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            Log.d(TAG,"select date="+search_date);

            // The adapters are checked again on the background thread before querying.
            if(mAdapter != null && mAdapterAct != null) {
                getEatDetailDataByDate(search_date);

                getActivityDetailDataByDate(search_date);
            }

            // countEat and countAct are set on the main thread by posts queued ahead of this
            // one.
            handler.post(() -> {
                //UI Thread work here
                Log.d(TAG,"update data in handler");
                showEatData();
                showActData();
            });
        });
        // Stops the executor from taking new work; the running task is unaffected.
        executor.shutdown();
    }

    /**
     * Draws the food list after loading: it stops the refresh spinner, chooses the empty text,
     * spacer or more button from countEat, and leaves the list collapsed. Nothing is drawn when
     * the fragment is no longer added.
     */
    private void showEatData() {
        if (mAdapter != null && isAdded()) {
            Log.d(TAG,"fragment added");
            // Only this method stops the pull-to-refresh spinner, so it ends when the food list is
            // drawn.
            mSwipeRefreshLayout.setRefreshing(false);
            recyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();

            // With 0 rows the empty text shows; with 1 or 2 rows the spacer shows; with 3 or more
            // the more button shows.
            if(countEat <= showLogLimit) {
                more_eat_bt.setVisibility(View.GONE);
                if(countEat == 0) {
                    eat_space.setVisibility(View.GONE);
                    eat_empty_txt.setVisibility(View.VISIBLE);
                } else {
                    eat_space.setVisibility(View.VISIBLE);
                    eat_empty_txt.setVisibility(View.GONE);
                }
            } else {
                more_eat_bt.setVisibility(View.VISIBLE);
                eat_space.setVisibility(View.GONE);
                eat_empty_txt.setVisibility(View.GONE);
            }
            more_eat_bt.setText("ดูทั้งหมด");
            // Setting eatExpand to true makes showMoreEatLog take its collapse branch, trimming
            // eatList to the first showLogLimit rows and setting eatExpand back to false.
            eatExpand = true;
            showMoreEatLog();
        }
    }

    /**
     * Activity counterpart of showEatData, choosing the empty text, spacer or more button from
     * countAct; actList already holds at most showLogLimit rows, so no collapse call is needed.
     */
    private void showActData() {
        if (mAdapterAct != null && isAdded()) {
            recyclerViewAct.setVisibility(View.VISIBLE);
            mAdapterAct.notifyDataSetChanged();

            if(countAct <= showLogLimit) {
                more_act_bt.setVisibility(View.GONE);
                if(countAct == 0) {
                    act_space.setVisibility(View.GONE);
                    act_empty_txt.setVisibility(View.VISIBLE);
                } else {
                    act_space.setVisibility(View.VISIBLE);
                    act_empty_txt.setVisibility(View.GONE);
                }
            } else {
                more_act_bt.setVisibility(View.VISIBLE);
                act_space.setVisibility(View.GONE);
                act_empty_txt.setVisibility(View.GONE);
            }
            more_act_bt.setText("ดูทั้งหมด");
            // Marks the list as collapsed so the next tap on the more button expands it.
            actExpand = false;
        }
    }

    /**
     * Runs on the loader's background thread: it reads the date's food rows newest first, builds
     * EatDetail objects, and posts the first showLogLimit rows, the full list and the count to the
     * main thread so the shared lists are changed only there.
     */
    private void getEatDetailDataByDate(String selectDate) {
        try {
            Log.d(TAG, "start to get eat detail by date=" + selectDate);
            // selectDate is placed into the SQL text as is, so it must be a date string without
            // quotes.
            String sql = "select * from log where log_date='" + selectDate + "' order by _id DESC";
            if(dbHelper != null) {
                Cursor eatSelect = dbHelper.select(sql);
                Log.d(TAG, "sql=" + sql);
                Log.d(TAG, "select log detail=" + eatSelect.getCount());
                final List<EatDetail> eatPart = new ArrayList<>();
                final List<EatDetail> eatAll = new ArrayList<>();
                int count = 0;
                if (eatSelect.getCount() >= 1) {
                    if (eatSelect.moveToFirst()) {
                        do {
                            try {
                                String _id = eatSelect.getString(eatSelect.getColumnIndexOrThrow("_id"));
                                String food_desc = eatSelect.getString(eatSelect.getColumnIndexOrThrow("food_desc"));
                                String food_amount = eatSelect.getString(eatSelect.getColumnIndexOrThrow("food_amount"));
                                String food_unit = eatSelect.getString(eatSelect.getColumnIndexOrThrow("food_unit"));
                                String food_cal = eatSelect.getString(eatSelect.getColumnIndexOrThrow("food_cal"));
                                String food_total_cal = eatSelect.getString(eatSelect.getColumnIndexOrThrow("food_total_cal"));
                                // skip rows whose total calories are not a number
                                Integer.parseInt(food_total_cal);

                                Log.d(TAG, "eat detail=" + food_desc + "," + food_amount + "," + food_unit + "," + food_total_cal);
                                EatDetail eatDetail = new EatDetail(_id, food_desc, food_cal, food_unit, selectDate, food_amount, food_total_cal);
                                // Only the first showLogLimit parsed rows go into the displayed
                                // list; skipped rows do not take a slot.
                                if(count < showLogLimit) {
                                    // add only the first logs up to the limit
                                    eatPart.add(eatDetail);
                                }
                                // add all
                                eatAll.add(eatDetail);

                                count++; // for check need button

                            } catch (Exception ex) {
                                // A failing row is logged, recorded and skipped without being
                                // counted, so countEat can be lower than the number of rows in the
                                // table.
                                Log.d(TAG, "Exception:" + ex.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        } while (eatSelect.moveToNext());
                    }
                }
                // The cursor is closed on the background thread before the post.
                eatSelect.close();
                final int total = count;
                // The lists are swapped on the main thread because the adapter reads them there;
                // this post is queued before the drawing post made by loadLogList.
                new Handler(Looper.getMainLooper()).post(() -> {
                    eatList.clear();
                    eatList.addAll(eatPart);
                    eatListAll.clear();
                    eatListAll.addAll(eatAll);
                    countEat = total;
                    mAdapter.notifyDataSetChanged();
                });
            }
        } catch (Exception ex) {
            Log.d(TAG,"error load eat list:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Activity counterpart of getEatDetailDataByDate, reading log_activity rows for the date
     * newest first and posting the short list, full list and count to the main thread.
     */
    private void getActivityDetailDataByDate(String selectDate) {
        try {
            Log.d(TAG, "start to get eat detail by date=" + selectDate);
            String sql = "select * from log_activity where log_date='" + selectDate + "' order by _id DESC";
            if(dbHelper != null) {
                Cursor actSelect = dbHelper.select(sql);
                Log.d(TAG, "sql=" + sql);
                Log.d(TAG, "select log detail=" + actSelect.getCount());
                final List<ActivityDetail> actPart = new ArrayList<>();
                final List<ActivityDetail> actAll = new ArrayList<>();
                int count = 0;
                if (actSelect.getCount() >= 1) {
                    Log.d(TAG, "act count=" + actSelect.getCount());
                    if (actSelect.moveToFirst()) {
                        do {
                            try {
                                // The activity id is read as an int, unlike the string id used for
                                // food rows.
                                int _id = actSelect.getInt(actSelect.getColumnIndexOrThrow("_id"));
                                String activity_id = actSelect.getString(actSelect.getColumnIndexOrThrow("activity_id"));
                                String activity_desc = actSelect.getString(actSelect.getColumnIndexOrThrow("activity_desc"));
                                String activity_met = actSelect.getString(actSelect.getColumnIndexOrThrow("activity_met"));
                                int weight = actSelect.getInt(actSelect.getColumnIndexOrThrow("weight"));
                                int duration = actSelect.getInt(actSelect.getColumnIndexOrThrow("duration"));
                                int burned_cal = actSelect.getInt(actSelect.getColumnIndexOrThrow("burned_cal"));

                                ActivityDetail actDetail = new ActivityDetail(_id, selectDate, activity_id, activity_desc, activity_met, weight, duration, burned_cal);
                                Log.d(TAG, "activity id=" + _id + "," + activity_desc + "," + burned_cal);

                                Log.d(TAG, "before add actList:" + actList.size());
                                if (count < showLogLimit) {
                                    // add only the first logs up to the limit
                                    actPart.add(actDetail);
                                }
                                // add all
                                actAll.add(actDetail);

                                count++; // for check need button

                            } catch (Exception ex) {
                                Log.d(TAG, "Exception:" + ex.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        } while (actSelect.moveToNext());
                    }
                }
                actSelect.close();
                final int total = count;
                // Swaps the activity lists and count on the main thread ahead of the drawing post.
                new Handler(Looper.getMainLooper()).post(() -> {
                    actList.clear();
                    actList.addAll(actPart);
                    actListAll.clear();
                    actListAll.addAll(actAll);
                    countAct = total;
                    mAdapterAct.notifyDataSetChanged();
                });
            }
            Log.d(TAG,"date="+selectDate);
        } catch (Exception ex) {
            Log.d(TAG,"error load act list:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Fixed shortcuts
    public void initialFixShortcut(View v) {
        // Wires the four fixed shortcut images to the recipe screen, the new recipe dialog, the
        // create food dialog and the camera screen.
        Log.d(TAG,"initial fix shortcuts");
        v.findViewById(R.id.shortcut_img1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.openRecipeFragment();
            }
        });

        v.findViewById(R.id.shortcut_img2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecipeNewDialog newDialog = RecipeNewDialog.newInstance();
                newDialog.show(getParentFragmentManager(), "recipeNewDialog");
            }
        });

        v.findViewById(R.id.shortcut_img3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateFoodDialog newFood = CreateFoodDialog.newInstance();
                newFood.show(getParentFragmentManager(), "createFoodDialog");
            }
        });

        v.findViewById(R.id.shortcut_img4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.openCameraActivity();
            }
        });

    }

    // Editable shortcut
    public void initialOwnShortcut1(View v) {
        Log.d(TAG,"initial shortcuts");
        // The first editable shortcut row is shown only when MainActivity's menu_enable1 flag is
        // set and the fragment is attached.
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && mainActivity.menu_enable1) {
            Log.d(TAG,"own banner ads is enable");
            LinearLayout template_layout = v.findViewById(R.id.shortcut_layout1);
            template_layout.setVisibility(View.VISIBLE);

            // A fresh template is inflated and appended to the container on each call, then filled
            // from Firestore.
            LinearLayout template = (LinearLayout) LayoutInflater.from(getMyContext()).inflate(R.layout.dashboard_shortcut_template_banner, null);
            template.setId(5678);
            template_layout.addView(template);

            // The title passed is empty, so the topic text is shown with no text.
            handleBannerShortcut("dashboard_shortcut1","", template);
        } else {
            Log.d(TAG,"shortcut is disable");
        }
    }

    /**
     * Same as initialOwnShortcut1 for the second row, gated by menu_enable2.
     */
    public void initialOwnShortcut2(View v) {
        Log.d(TAG,"initial shortcuts");
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && mainActivity.menu_enable2) {
            Log.d(TAG,"own banner ads is enable");
            LinearLayout template_layout = v.findViewById(R.id.shortcut_layout2);
            template_layout.setVisibility(View.VISIBLE);

            LinearLayout template = (LinearLayout) LayoutInflater.from(getMyContext()).inflate(R.layout.dashboard_shortcut_template_banner, null);
            template.setId(5678);
            template_layout.addView(template);

            handleBannerShortcut("dashboard_shortcut2","", template);
        } else {
            Log.d(TAG,"shortcut is disable");
        }
    }

    /**
     * Runs both shortcut setups again against the current root view.
     */
    public void refreshShortcut() {
        initialOwnShortcut1(mView);
        initialOwnShortcut2(mView);
    }

    /**
     * Fills one shortcut template with an icon grid from Firestore: it queries one active icon
     * document for this subtype on the dashboard page, copies its lists into the adapter's lists
     * and refreshes the grid. The spinner is hidden on every outcome.
     */
    private void handleBannerShortcut(String subtype, String title, LinearLayout template) {
        Log.d(TAG,"initial shortcut:"+subtype);

        ProgressBar progress = template.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        // for display all data
        Log.d(TAG, "in handle icon recipe1");
        // The adapter holds these same lists, so filling them in the Firestore callback and
        // notifying is enough to show the icons.
        final List<String> url_list = new ArrayList<>();
        final List<String> image_list= new ArrayList<>();
        final List<String> name_list = new ArrayList<>();
        final List<String> action_list = new ArrayList<>();
        final List<String> deep_link_list = new ArrayList<>();
        final List<String> title_list = new ArrayList<>();

        Log.d(TAG, "in handle icon shortcut");
        // Icons are laid out four per row.
        GridLayoutManager iconLayoutManager = new GridLayoutManager(getMyContext(), 4);
        RecyclerView ad_recycler = template.findViewById(R.id.recycler_view);
        ad_recycler.setLayoutManager(iconLayoutManager);
        RecipeIconAdapter mAdapter = new RecipeIconAdapter(url_list, image_list, name_list, action_list, deep_link_list, title_list, getMyContext(), this);
        ad_recycler.setAdapter(mAdapter);

        Log.d(TAG, "in handle icon recipe3");
        TextView title_tv = template.findViewById(R.id.topic);

        Log.d(TAG, "in handle icon recipe4");
        // Matches documents in the promotion collection by name, page, type and status, keeping at
        // most one.
        db.collection("promotion").whereEqualTo("name", subtype).whereEqualTo("page", "dashboard").whereEqualTo("type","icon").whereEqualTo("status","active")
                .limit(1).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "result icon = "+task.getResult().size()+","+subtype);
                            if(task.getResult().size() > 0) {
                                // icon
                                for (DocumentSnapshot document : task.getResult()) {
                                    try {
                                        // Fields are cast straight to string lists; a missing or
                                        // differently typed field throws, and the catch skips the
                                        // rest of that document.
                                        image_list.addAll((List<String>) document.get("image_url"));
                                        url_list.addAll((List<String>) document.get("info_url"));
                                        name_list.addAll((List<String>) document.get("image_name"));
                                        String action = document.getString("action");
                                        action_list.add(action);

                                        // Deep links and page titles are read only for the
                                        // openDeepLink action.
                                        if(action.equals("openDeepLink")) {
                                            deep_link_list.addAll((List<String>) document.get("deeplink"));
                                            title_list.addAll((List<String>) document.get("page_title"));
                                        }
                                    } catch (Exception ex) {
                                        Log.d(TAG, "error icon:"+ex.getMessage());
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                                // for show icon
                                title_tv.setVisibility(View.VISIBLE);
                                title_tv.setText(title);
                                // updateAction is called after the lists are filled so the adapter
                                // can use the action list.
                                mAdapter.notifyDataSetChanged();
                                mAdapter.updateAction();
                            } else {
                                Log.d(TAG, "show no data");
                            }
                            // The spinner is hidden whether or not a document matched.
                            progress.setVisibility(View.GONE);
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            progress.setVisibility(View.GONE);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Error get property list", e);
                // The failure listener also hides the spinner, so a failed query does not leave it
                // spinning.
                progress.setVisibility(View.GONE);
            }
        });

    }


    // Editable banner
    public void initialOwnBannerAds1(View v) {
        // Adds the first promotional banner template when MainActivity's ads_enable1 flag is set
        // and the fragment is attached, then fills it from Firestore.
        Log.d(TAG,"initial own banner ads");
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && mainActivity.ads_enable1) {
            Log.d(TAG,"own banner ads1 is enable");
            LinearLayout template_layout = v.findViewById(R.id.ad_layout1);
            template_layout.setVisibility(View.VISIBLE);

            // Each call inflates and appends a new template to the container.
            LinearLayout template = (LinearLayout) LayoutInflater.from(getMyContext()).inflate(R.layout.dashboard_ads_template_banner, null);
            template.setId(1234);
            template_layout.addView(template);

            handleBannerAds("dashboard_ad1","", template);
        } else {
            Log.d(TAG,"own banner ads is disable");
        }
    }

    /**
     * Same as initialOwnBannerAds1 for the second slot, gated by ads_enable2.
     */
    public void initialOwnBannerAds2(View v) {
        Log.d(TAG,"initial own banner ads");
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null && mainActivity.ads_enable2) {
            Log.d(TAG,"own banner ads2 is enable");
            LinearLayout template_layout = v.findViewById(R.id.ad_layout2);
            template_layout.setVisibility(View.VISIBLE);

            LinearLayout template = (LinearLayout) LayoutInflater.from(getMyContext()).inflate(R.layout.dashboard_ads_template_banner, null);
            template.setId(1234);
            template_layout.addView(template);

            handleBannerAds("dashboard_ad2","", template);
        } else {
            Log.d(TAG,"own banner ads is disable");
        }
    }

    /**
     * Runs both banner setups again against the current root view.
     */
    public void refreshOwnBannerAds() {
        initialOwnBannerAds1(mView);
        initialOwnBannerAds2(mView);
    }

    /**
     * Fills a banner template from one active Firestore banner document: the images and links go
     * to an ImageBannerAdapter in the template's ViewPager, the size field can enlarge the top
     * layout, and two or more images start a timer that rotates the pages.
     */
    private void handleBannerAds(String subtype, String icon_layout_name, LinearLayout template) {
        Log.d(TAG,"initial banner:"+subtype);

        // for display all data
        final List<String> url_list = new ArrayList<>();
        final List<String> image_list= new ArrayList<>();
        DashboardFragment dashboardFragment = this;
        // Same promotion query as the shortcuts, with type banner.
        db.collection("promotion").whereEqualTo("name", subtype).whereEqualTo("page", "dashboard").whereEqualTo("type","banner").whereEqualTo("status","active")
                .limit(1).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "result banner="+task.getResult().size());
                            if(task.getResult().size() > 0) {
                                // Defaults used only if the loop does not overwrite them; each
                                // matched document replaces both values with its own fields.
                                String action = "openBrowser";
                                String size = "small";
                                // banner
                                for (DocumentSnapshot document : task.getResult()) {
                                    image_list.addAll((List<String>) document.get("image_url"));
                                    url_list.addAll((List<String>) document.get("info_url"));
                                    action = document.getString("action");
                                    size = document.getString("size");
                                }
                                // for show info banner
                                if(size.equals("big")) {
                                    Log.d(TAG, "set banner big size");
                                    // A big banner gets a 100 dp top layout; the height is changed
                                    // on the existing layout params object.
                                    int newHeight = AppUtils.dpToPx(100);
                                    RelativeLayout top_layout = template.findViewById(R.id.top_layout);
                                    ViewGroup.LayoutParams params = top_layout.getLayoutParams();
                                    params.height = newHeight;
                                }
                                Log.d(TAG, "image banner list:"+image_list.size()+","+(image_list.size() > 0 ? image_list.get(0) : ""));
                                // Without images the template stays empty and no adapter is set.
                                if(image_list.size() > 0) {
                                    Log.d(TAG, "add banner template");
                                    ViewPager imagebanner_viewpager = template.findViewById(R.id.viewPager);
                                    // The adapter gets the fragment and the action so taps can be
                                    // routed through it.
                                    imagebanner_viewpager.setAdapter(new ImageBannerAdapter(getMyContext(), url_list, image_list, dashboardFragment, action));

                                    TabLayout tabLayout = template.findViewById(R.id.tabDots);
                                    tabLayout.setupWithViewPager(imagebanner_viewpager,true);
                                    // One image needs neither dots nor rotation, so the tab dots
                                    // are hidden and no timer is created.
                                    if(image_list.size() <= 1) {
                                        // no show tab entry
                                        tabLayout.setVisibility(View.GONE);
                                    } else {
                                        // setup auto run viewpager
                                        Log.d(TAG, "set up auto rotate");
                                        // Added to bannerTimers before scheduling, so
                                        // onDestroyView cancels it.
                                        Timer swipeTimer = new Timer();
                                        bannerTimers.add(swipeTimer);
                                        // First tick after 1 second, then every 60 seconds; the
                                        // tick runs on the timer's own thread.
                                        swipeTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if(getActivity() != null) {
                                                    // The page change is moved to the UI thread because
                                                    // views can only be changed there; ticks while
                                                    // detached do nothing.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The first tick only clears firstRunAd, so the
                                                            // first page stays for about a full minute.
                                                            if (!firstRunAd) {
                                                                int currentPage = imagebanner_viewpager.getCurrentItem();
                                                                Log.d(TAG, "run current:" + currentPage + "," + image_list.size());
                                                                int newPage = currentPage + 1;
                                                                // The last page wraps to the first: with 3 images,
                                                                // page 2 moves to 0, otherwise the page advances by
                                                                // one.
                                                                if (currentPage >= (image_list.size() - 1)) {
                                                                    Log.d(TAG, "run >" + image_list.size());
                                                                    newPage = 0;
                                                                }
                                                                Log.d(TAG, "run :" + newPage);
                                                                imagebanner_viewpager.setCurrentItem(newPage);
                                                            } else {
                                                                // first time skip rotate
                                                                firstRunAd = false;
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        },1000, 60000);
                                    }
                                }
                            } else {
                                Log.d(TAG, "show no data");
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Error get property list", e);
            }
        });
    }

    /**
     * Shows only the favorite, share and more items for this screen; every id looked up must exist
     * in the inflated menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item_report = menu.findItem(R.id.m_report);
        MenuItem item_graph = menu.findItem(R.id.m_graph);
        MenuItem item_calendar = menu.findItem(R.id.m_calendar);
        MenuItem item_favorite = menu.findItem(R.id.m_favorite);
        MenuItem item_share = menu.findItem(R.id.m_share);
        MenuItem item_noti = menu.findItem(R.id.m_noti);
        MenuItem item_more = menu.findItem(R.id.m_more);

        item_report.setVisible(false);
        item_graph.setVisible(false);
        item_calendar.setVisible(false);
        item_favorite.setVisible(true);
        item_share.setVisible(true);
        item_noti.setVisible(false);
        item_more.setVisible(true);
    }

    /**
     * Repeats the same visibility each time the menu is prepared, so changes made elsewhere are
     * overridden while this fragment is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item_report = menu.findItem(R.id.m_report);
        MenuItem item_graph = menu.findItem(R.id.m_graph);
        MenuItem item_calendar = menu.findItem(R.id.m_calendar);
        MenuItem item_favorite = menu.findItem(R.id.m_favorite);
        MenuItem item_share = menu.findItem(R.id.m_share);
        MenuItem item_noti = menu.findItem(R.id.m_noti);
        MenuItem item_more = menu.findItem(R.id.m_more);

        item_report.setVisible(false);
        item_graph.setVisible(false);
        item_calendar.setVisible(false);
        item_favorite.setVisible(true);
        item_share.setVisible(true);
        item_noti.setVisible(false);
        item_more.setVisible(true);
    }

    /**
     * Returns the application context from the view model once onCreate has created it, and the
     * fragment's context before that, which is null while detached.
     */
    private Context getMyContext() {
        if(viewModel != null) {
            return viewModel.getApplication().getApplicationContext();
        } else {
            return getContext();
        }
    }

}
