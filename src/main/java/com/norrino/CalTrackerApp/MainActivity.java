/*
 * Runs the app's main screen: a ViewPager2 of four fixed pages (dashboard, food categories,
 * calendar, gallery), plus one extra slot at index 4 that holds whichever secondary page was
 * opened last. The bottom bar, the side drawer, the toolbar menu, deep links, shortcuts and
 * notification extras all end up calling setCurrentItem or openNewFragment on that pager. onCreate
 * runs a fixed setup order: preferences are loaded before anything reads them, Firebase auth
 * starts an anonymous sign-in when no user exists, and the FAB is found before the bottom bar
 * reads its layout params. Shared state lives mostly in SharedPreferences flags (premium and
 * reward permissions, FCM token, one-time markers) and in the public config booleans that
 * fragments read back from this activity.
 */
package com.norrino.CalTrackerApp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.billing.BillingManager;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.SetAlarm;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the pager and acts as the callback target for its fragments and dialogs, which reach back
 * through the public open*, refresh*, toggleBottomMenu and getter methods.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    /**
     * Parallel to fragmentIdList, index for index. Indices 0-3 are the fixed pages, and index 4,
     * when present, is the single extra page. The adapter holds this same list object, so any
     * change made here changes what the pager shows.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Stable item ids for the pager. The fixed pages get 0-3, and any page placed in the extra
     * slot always gets 4.
     */
    private final List<Long> fragmentIdList = new ArrayList<>();
    private ViewPagerAdapter adapter;
    private BottomNavigationView mBottomNav;
    private DrawerLayout drawLayout;
    private NavigationView navView;
    private BillingManager mBillingManager;
    /**
     * Mirrors the "permission_food" preference. It is reread in initialConfig and again on every
     * onResume.
     */
    private boolean isPremium = false;
    private MyViewModel viewModel;
    /**
     * True for two seconds after the first back press on page 0. A second press inside that window
     * finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private static final String TAG = "MainActivity";
    private DatabaseHelper dbHelper;
    private Profile userProfile;
    private FoodCategoryFragment category_fm;
    public DashboardFragment dashboard_fm;
    private CalendarFragment calendar_fm;
    private GalleryFragment gallery_fm;

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private FirebaseUser currentUser;
    /**
     * Set only when the signed-in user's provider data includes "facebook.com". The logout dialog
     * checks it to also log out of the Facebook SDK.
     */
    private boolean isFacebookLogin = false;
    /**
     * Set when the drawer's sign-out item is chosen. The auth listener consumes it on the next
     * signed-out event to start a fresh anonymous sign-in.
     */
    private boolean isLogoutMain = false;
    private ProgressDialog pd;
    /**
     * True when the screen height is below AppParameters.SMALL_SCREEN_HEIGHT. Only then does
     * toggleBottomMenu hide or show the bottom bar and FAB.
     */
    private boolean isSmall = false;
    private SetAlarm sAlarm;
    private SharedPreferences prefs;
    /**
     * Keeps the notification action from the launching intent from running again.
     * handleNotification runs on every onResume, and the intent stays the same.
     */
    private boolean openNotiYet;
    private FloatingActionButton fab;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * This and the next four flags are filled from the Firestore config document in
     * queryAppConfigFirebase. They stay false until that query succeeds, and fragments read them
     * through the activity.
     */
    public boolean ads_enable1 = false;
    public boolean menu_enable1 = false;
    public boolean ads_enable2 = false;
    public boolean menu_enable2 = false;
    public boolean reward_enable = false;

    /**
     * Exposed through setAllowUpdatePurchased and getAllowUpdatePurchased. Nothing in this class
     * reads it otherwise.
     */
    private boolean updatePurchased = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ใช้เฉพาะกรณี share ViewModel ระหว่าง fragment กับ activity
        viewModel = new ViewModelProvider(this).get(MyViewModel.class);
        // The layout must be inflated first, because the init methods below call findViewById.
        setContentView(R.layout.activity_main);
        initialBilling();
        initialDB();
        // Creates prefs. Every later step that reads or writes preferences depends on this running
        // before it, including checkPremium, the Firebase token, clearGlideCache and the log lines
        // below.
        initialConfig();
        initialFirebase();
        // Needs mAuth from initialFirebase. With no current user it starts an anonymous sign-in,
        // and currentUser stays null until that finishes.
        checkFirebaseAuthentication();
        initialAlarm();
        // Assigns fab. initialBottomNavigation reads fab's layout params on larger screens, so
        // this call must come before it.
        initialToolbar();
        initialViewPager();
        initialBottomNavigation();
        initialNavigationDrawer();
        checkGooglePlay();
        queryAppConfigFirebase();
        getRemoteConfig();
        // Runs after the pager and adapter exist, because most deep-link targets call
        // openNewFragment.
        handleDeeplink();
        clearGlideCache();
        Log.d(TAG,"isPremium main:"+prefs.getBoolean("permission_camera", false));
        Log.d(TAG,"isPremium main:"+prefs.getBoolean("permission_food", false));
    }


    /**
     * Fetches the FCM token only when none is stored yet, and saves it under "firebase_token" for
     * saveUserToServer. A failed task returns without storing anything, so the next successful
     * anonymous sign-in tries again.
     */
    private void initialFirebaseToken() {
        Log.d(TAG, "get firebase token");
        if (prefs.getString("firebase_token", "").equals("")) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.d(TAG, "firebase token = " + token);
                            prefs.edit().putString("firebase_token", token).apply();
                        }
                    });
        }
    }


    /**
     * Creates the auth and Firestore singletons and keeps currentUser in step with auth changes.
     * On a sign-out it re-signs in anonymously only when isLogoutMain is set. The flag is cleared,
     * so the listener call that follows with a signed-in user does not loop. Analytics collection
     * is switched on at the end.
     */
    private void initialFirebase() {
        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                Log.d(TAG, "MainActivity onAuthStateChanged:" + user);
                if (user != null) {
                    // User is signed in
                    currentUser = firebaseAuth.getCurrentUser();
                    Log.d(TAG, "already signed in:" + currentUser.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "logout");
                    currentUser = null;
                    if (isLogoutMain) {
                        loginAnonymous();
                        isLogoutMain = false;
                    }
                }
            }
        });
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Log.d(TAG, "release mode:enable analytic");
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * May return null while the anonymous sign-in started in onCreate is still pending, or if it
     * failed.
     */
    public FirebaseUser getFirebaseUser() {
        return currentUser;
    }

    /**
     * Reads the user synchronously. For an existing user it scans every provider entry and sets
     * isFacebookLogin if any entry is "facebook.com". Otherwise it falls back to loginAnonymous.
     */
    public void checkFirebaseAuthentication() {
        currentUser = mAuth.getCurrentUser();
        Log.d(TAG, "current firebase user:" + currentUser);
        if (currentUser != null) {
            Log.d(TAG, "signed in user:" + currentUser.getEmail() + "," + currentUser.getUid());
            for (UserInfo profile : currentUser.getProviderData()) {
                Log.d(TAG, "user provider:" + profile.getProviderId() + "," + profile.getUid());

                if (profile.getProviderId().equals("facebook.com")) {
                    Log.d(TAG, "User is signed in with Facebook");
                    isFacebookLogin = true;
                }
            }
        } else {
            Log.d(TAG, "start sign in");
            loginAnonymous();
        }
    }

    /**
     * Asynchronous, and bound to this activity's lifecycle through the activity argument. On
     * success it stores the new user and requests the FCM token. On failure it only logs, and
     * currentUser stays null.
     */
    public void loginAnonymous() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success
                            currentUser = mAuth.getCurrentUser();
                            Log.d(TAG, "signInAnonymously:success-" + currentUser.getUid());
                            initialFirebaseToken();
                        } else {
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                        }
                    }
                });
    }


    /**
     * Wires the side drawer. Each item either jumps to page 0, puts a new page into the extra
     * pager slot through openNewFragment or openWebviewFragment, or shows a dialog. Most branches
     * also log a click event and close the drawer.
     */
    private void initialNavigationDrawer() {

        drawLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.nav_view);
        //---- listen for item click in navigation menu ---------
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Handled items return true so the drawer marks them as selected. more_signin and
                // more_signout break to the final return true. The default returns false, which
                // leaves an unknown item unselected.
                switch (item.getItemId()) {
                    case R.id.more_home: {
                        viewPager.setCurrentItem(0, false);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_home", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_profile: {
                        Log.d(TAG, "click profile");
                        ProfileFragment profile = new ProfileFragment();
                        openNewFragment(profile);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_profile", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_setting: {
                        Log.d(TAG, "click setting");
                        SettingFragment fr_setting = new SettingFragment();
                        openNewFragment(fr_setting);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_setting", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_news: {
                        Log.d(TAG, "click news");
                        String url = getResources().getString(R.string.URL_INFO);
                        openWebviewFragment(url, "ข้อมูลน่ารู้/ข่าวสาร");
                        drawLayout.closeDrawers();
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_news", "", "");
                        return true;
                    }
                    case R.id.more_package: {
                        Log.d(TAG, "click package");
                        StoreFragment purchase = new StoreFragment();
                        openNewFragment(purchase);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_package", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_signin:
                        break;
                    case R.id.more_signout: {
                        drawLayout.closeDrawers();
                        showConfirmLogout();
                        // The flag is raised as soon as the dialog is shown, not when the user
                        // confirms. The auth listener acts on it at the next signed-out event.
                        isLogoutMain = true;
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_signout", "", "");
                        break;
                    }
                    case R.id.more_backup_offline: {
                        Log.d(TAG, "click backup");
                        BackupOfflineFragment fr = new BackupOfflineFragment();
                        openNewFragment(fr);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_backup_offline", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_manual: {
                        Log.d(TAG, "click manual");
                        String url = getResources().getString(R.string.URL_MANUAL);
                        openWebviewFragment(url, "คู่มือใช้งาน");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_manual", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_recipe: {
                        Log.d(TAG, "click recipe");
                        RecipeFragment fr_recipe = new RecipeFragment();
                        openNewFragment(fr_recipe);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_menu_recipe", "", "");
                        drawLayout.closeDrawers();
                        return true;
                    }
                    case R.id.more_aboutus: {
                        Log.d(TAG, "click aboutus");
                        drawLayout.closeDrawers();
                        String url = getResources().getString(R.string.URL_ABOUT);
                        openWebviewFragment(url, "เกี่ยวกับเรา");
                        return true;
                    }
                    case R.id.more_report: {
                        Log.d(TAG, "click report");
                        drawLayout.closeDrawers();
                        ReportProblemDialog report = ReportProblemDialog.newInstance();
                        report.show(getSupportFragmentManager(), "reportProblemDialog");
                        return true;
                    }
                    default:
                        return false;
                }
                return true;
            }
        });
        //---- update version code in navigation menu ---------
        Log.d(TAG, "version code1");
        // The version shown in the drawer is the fixed literal 512. It is not read from
        // PackageInfo, unlike checkForceUpdate.
        Log.d(TAG, "version code:" + 512);

        TextView verCodeTxt = (TextView) findViewById(R.id.version_txt);
        verCodeTxt.setText("512");

    }


    /**
     * The confirm button signs out of Firebase, then of Facebook when isFacebookLogin is set. It
     * then returns to page 0 with refresh, which rebinds the adapter and redraws the drawer
     * header. The Firebase sign-out triggers the auth listener, which starts the anonymous
     * re-login when isLogoutMain is set.
     */
    private void showConfirmLogout() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("ต้องการออกจากระบบ?")
                .setMessage("ถ้าออกจากระบบ backup จะไม่ทำงาน, กดยืนยันเพื่อออกจากระบบ")
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        mAuth.signOut();
                        if (isFacebookLogin) {
                            Log.d(TAG, "facebook logout");
                            LoginManager.getInstance().logOut();
                            isFacebookLogin = false;
                        }
                        dialog.dismiss();
                        setActivePage(0, true);
                    }
                });
        builder.show();

    }

    /**
     * Creates the helper only once. getCurrentProfile reuses it on every onResume.
     */
    private void initialDB() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(this);
        }
    }

    private void initialBilling() {

        mBillingManager = new BillingManager(this);
        // Called for its effect on the manager. The returned client is not kept here.
        mBillingManager.getBillingClient();

    }

    /**
     * Recreates the manager lazily if the field has been lost, so callers always get a non-null
     * instance.
     */
    public BillingManager getBillingManager() {
        if (mBillingManager == null) {
            Log.d(TAG, "billingManager=null");
            mBillingManager = new BillingManager(this);
        }
        Log.d(TAG, "billingManager=" + mBillingManager);
        return mBillingManager;
    }

    private void initialConfig() {
        // A private preferences file named after the package. Every preference key in this class
        // lives in this one file.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        checkPremium();
        initialAds();
    }

    private void checkPremium() {
        // Defaults to false when the key has never been written. Because onResume calls this
        // again, a purchase made on another screen shows up on return.
        isPremium = prefs.getBoolean("permission_food", false);
        Log.d(TAG, "food premium:" + isPremium);

    }

    private void initialAds() {
        // Initialization is asynchronous, and the callback only logs the adapter status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "Initialized Ads:" + initializationStatus.toString());
            }
        });
        //config

        List<String> testDeviceIds = Collections.singletonList(getResources().getString(R.string.ads_test_device));
        // Registers the device id from R.string.ads_test_device as a test device, so ad requests
        // from that device are served as test ads.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }



    public void initialAlarm() {
        Log.d(TAG, "initial alarm");
        sAlarm = new SetAlarm(this);
        // Delegates the daily reminder scheduling to SetAlarm on each creation of the activity.
        sAlarm.createDailyAlarm();

    }


    private void initialViewPager() {

        viewPager = findViewById(R.id.viewpager);
        // Keeps up to three pages on each side of the current one alive. With four fixed pages,
        // all of them stay created while the user moves between them.
        viewPager.setOffscreenPageLimit(3);
        // Must run after viewPager is assigned, because it reads fields of that instance.
        fixViewPagerSensitivity();
        adapter = new ViewPagerAdapter(this, fragmentList, fragmentIdList);

        dashboard_fm = new DashboardFragment();
        category_fm = new FoodCategoryFragment();
        calendar_fm = new CalendarFragment();
        gallery_fm = new GalleryFragment();

        // Clearing first keeps the lists at exactly four entries if this method runs again.
        fragmentList.clear();
        fragmentIdList.clear();
        // Each id equals the page's position. This is the ViewPagerAdapter contract: slots 0-3 are
        // fixed, and slot 4 is the extra page.
        fragmentList.add(dashboard_fm);
        fragmentIdList.add(0L);
        fragmentList.add(category_fm);
        fragmentIdList.add(1L);
        fragmentList.add(calendar_fm);
        fragmentIdList.add(2L);
        fragmentList.add(gallery_fm);
        fragmentIdList.add(3L);

        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d(TAG, "Bottom menu select:" + position);

                // The bottom menu has an extra middle item at index 2 with no page behind it.
                // Pages 0 and 1 map to items 0 and 1. Pages 2 and 3 shift by one, so calendar page
                // 2 checks item 3. The extra page at 4 checks the middle item.
                if (position < 4) {
                    if (position >= 2) {
                        mBottomNav.getMenu().getItem(position + 1).setChecked(true);
                    } else {
                        mBottomNav.getMenu().getItem(position).setChecked(true);
                    }
                } else {
                    Log.d(TAG, "page>4,select middle");
                    mBottomNav.getMenu().getItem(2).setChecked(true);
                }
            }
        });
    }


    /**
     * Reaches through reflection into ViewPager2's internal RecyclerView and multiplies its touch
     * slop by four. A drag must then travel four times farther before paging starts: a slop of 8
     * px becomes 32 px, which leaves room for horizontal gestures inside pages. Any reflection
     * failure is swallowed, and the pager keeps its default slop.
     */
    private void fixViewPagerSensitivity() {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, touchSlop * 4);
        } catch (Exception e) {
        }

    }

    /**
     * Maps bottom bar items to the four fixed pages without animation. The middle item breaks to
     * return true without changing the page. Screen height then decides between an unlabeled bar
     * on small screens and removing the coordinator behaviors on larger ones.
     */
    private void initialBottomNavigation() {
        mBottomNav = findViewById(R.id.navigation);

        mBottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Log.d(TAG, "Bottom Bar Click=" + item.getItemId());
                switch (item.getItemId()) {
                    case R.id.navigation_tracker: {
                        viewPager.setCurrentItem(0, false);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_bottom_dashboard", "", "");
                        return true;
                    }
                    case R.id.navigation_food: {
                        viewPager.setCurrentItem(1, false);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_bottom_food", "", "");
                        return true;
                    }
                    case R.id.navigation_middle: {
                        break;
                    }
                    case R.id.navigation_calendar: {
                        viewPager.setCurrentItem(2, false);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_bottom_calendar", "", "");
                        return true;
                    }
                    case R.id.navigation_gallery: {
                        viewPager.setCurrentItem(3, false);
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_bottom_gallery", "", "");
                        return true;
                    }
                    default:
                        return false;
                }
                return true;
            }
        });
        // Raw pixel height of the display, compared against the AppParameters.SMALL_SCREEN_HEIGHT
        // threshold.
        int height = getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "height:" + height);
        //check device height < 1400 to set bottom menu unlabeled
        if (height < AppParameters.SMALL_SCREEN_HEIGHT) {
            Log.d(TAG, "height < 1000 == small device - set to unlabel");
            mBottomNav.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_UNLABELED);
            isSmall = true;

        } else {
            // Clearing both behaviors stops CoordinatorLayout from applying any layout behavior
            // set in XML to the bar and FAB. fab must already be non-null here, which is why
            // initialToolbar runs first in onCreate.
            CoordinatorLayout.LayoutParams param1 = (CoordinatorLayout.LayoutParams) mBottomNav.getLayoutParams();
            CoordinatorLayout.LayoutParams param2 = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            param1.setBehavior(null);
            param2.setBehavior(null);
        }
    }


    /**
     * Installs the layout toolbar as the action bar, switches the status bar to dark icons on a
     * light background, and connects the FAB to the menu dialog.
     */
    private void initialToolbar() {
        //set this toolbar which set in layout as an activity action bar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        //light status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logFirebaseClick(getApplicationContext(), "click_fab_dashboard", "", "");
                openMenuDialog();
            }
        });

    }


    /**
     * Clears Glide's caches at most once per install, and only when "new_user" is true. While
     * "new_user" is false nothing happens and the marker stays unset, so the check repeats on
     * later launches. The marker is written right away, without waiting for the background disk
     * clear.
     */
    private void clearGlideCache() {
        Log.d(TAG, "clear glide cached:" + 512);
        if (!prefs.getBoolean("clear_glide_cache", false)) {
            if (prefs.getBoolean("new_user", false)) {
                // Glide's disk cache clear must not run on the main thread, so it gets its own
                // thread. The memory clear below must run on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        Glide.get(getApplicationContext()).clearDiskCache();
                        Log.d(TAG, "clear glide disk cache");
                    }
                }.start();
                Glide.get(getApplicationContext()).clearMemory();
                prefs.edit().putBoolean("clear_glide_cache", true).apply();
            }
        }
    }

    /**
     * Keeps at most five pages: four fixed ones plus one extra. With four pages the new page is
     * appended (count 4 becomes 5). With five, the old extra page at index 4 is swapped out, and
     * the count stays at 5. The pager then jumps to the last index, and onPageSelected checks the
     * middle bottom item.
     */
    public void openNewFragment(Fragment fragment) {

        Log.d(TAG, "open new fragment:" + adapter.getItemCount());
        //Max 5 fragments (0-4)
        if (adapter.getItemCount() > 4) {
            fragmentList.remove(4);
            fragmentIdList.remove(4);

            fragmentList.add(fragment);
            // The extra slot always reuses id 4, whatever page it holds, so the id alone does not
            // signal that the content changed. This is why the adapter is reattached below.
            fragmentIdList.add(4L);
            toNotifyDatasetChanged();
        } else {
            fragmentList.add(fragment);
            fragmentIdList.add(4L);
            toNotifyDatasetChanged();
        }
        // createFragment only returns the list element, so this log line creates nothing.
        Log.d(TAG, "last item:" + adapter.getItemCount() + "," + (adapter.createFragment(adapter.getItemCount() - 1) instanceof ProfileFragment));
        viewPager.setCurrentItem(adapter.getItemCount() - 1, false);
    }

    /**
     * Detaching and reattaching the same adapter makes the pager rebind every position from the
     * current lists. A plain change notice would not do this, because the replaced page keeps id
     * 4. The null checks make it a no-op before initialViewPager has run.
     */
    private void toNotifyDatasetChanged() {
        //notify updated fragments

        if (viewPager != null && adapter != null) {
            //update PagerAdapter
            viewPager.setAdapter(null);
            viewPager.setAdapter(adapter);
        }
    }

    private void openMenuDialog() {
        MenuDialog menu = new MenuDialog();
        menu.show(getSupportFragmentManager(), "menu");
    }

    /**
     * Used by checkProfile when the database holds no profile row yet.
     */
    private void openProfileActivity() {
        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    public void openProfileFragment() {
        ProfileFragment profile = new ProfileFragment();
        openNewFragment(profile);
    }

    public void openCameraActivity() {
        Log.d(TAG, "open camera activity");
        Intent cam = new Intent(MainActivity.this, CameraActivity.class);
        startActivity(cam);

    }

    /**
     * Always shows the purchase dialog, skipping the reward-ad check done in
     * openUpgradePremiumDialog.
     */
    public void openUpgradeDialogNoReward() {
        UpgradePremiumDialog upgrade = UpgradePremiumDialog.newInstance();
        upgrade.show(getSupportFragmentManager(), "upgradePremiumDialog");
    }

    /**
     * Chooses the reward-ad dialog when the "reward_all_enable" preference is true, and the
     * purchase dialog otherwise. That preference is written from the Firestore config in
     * queryAppConfigFirebase, so until the first successful query it keeps any earlier stored
     * value or false.
     */
    public void openUpgradePremiumDialog() {
        Log.d(TAG, "openUpgradePremiumDialog");
        boolean isReward = prefs.getBoolean("reward_all_enable", false);
        Log.d(TAG, "reward enable:"+isReward);
        if (isReward) {
            RewardAdsDialog reward = RewardAdsDialog.newInstance("");
            reward.show(getSupportFragmentManager(), "RewardAdsDialog");
        } else {
            UpgradePremiumDialog upgrade = UpgradePremiumDialog.newInstance();
            upgrade.show(getSupportFragmentManager(), "upgradePremiumDialog");

        }
    }

    /**
     * Spends the one-time "reward_all" grant by setting it to false, but only when the Firestore
     * reward switch is on for this session and the user is not premium. Before the config query
     * completes, reward_enable is false, so nothing is spent.
     */
    public void useReward() {
        Log.d(TAG,"used reward:"+isPremium+","+reward_enable);
        if (reward_enable && !isPremium) {
            prefs.edit().putBoolean("reward_all", false).apply();
            Toast.makeText(getApplicationContext(), "คุณได้ใช้รางวัลของคุณแล้วค่ะ", Toast.LENGTH_SHORT).show();

        } else {
            Log.d(TAG,"not use reward");
        }
    }

    public void openWebviewDialog(String url, String title) {
        WebviewDialog webview = WebviewDialog.newInstance(url,title);
        webview.show(getSupportFragmentManager(), "webviewDialog");
    }

    /**
     * Passes the URL and title as fragment arguments under "url" and "title", then places the page
     * in the extra pager slot.
     */
    private void openWebviewFragment(String url, String title) {
        WebviewFragment webview = new WebviewFragment();

        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("title", title);
        webview.setArguments(data);
        openNewFragment(webview);
    }

    public void openBrowser(String url) {
        if (url != null && !url.equals("")) {
            String finalUrl = url;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                finalUrl = "http://" + url;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            startActivity(browserIntent);

        }
    }

    /**
     * With refresh, the adapter is also notified and the drawer header redrawn. That redraw reads
     * userProfile, so it needs getCurrentProfile to have loaded a profile first.
     */
    public void setActivePage(int page, boolean refresh) {
        Log.d(TAG, "setActivePage:" + page);

        if (refresh) {
            Log.d(TAG, "refresh page");
            viewPager.setCurrentItem(page, false);
            adapter.notifyDataSetChanged();
            updateDrawerContent();
        } else {
            viewPager.setCurrentItem(page, false);
        }
    }

    /**
     * Acts only on small screens. On larger screens the bar and FAB always stay visible, and the
     * height is read only for the log line.
     */
    public void toggleBottomMenu(boolean display) {
        int height = getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "toggle bottom:" + isSmall + "," + display+","+height);
        if (isSmall) {
            if (display) {
                mBottomNav.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);
            } else {
                mBottomNav.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
            }
        }
    }

    public void refreshDashboard() {
        Log.d(TAG, "refresh from main");
        // Calls the fragments directly through the fields set in initialViewPager. The adapter
        // hands out these same instances, so the refresh reaches the pages on screen.
        dashboard_fm.refreshSummary();
        calendar_fm.refreshCalendarLog();
    }

    /**
     * Refreshes ads on the dashboard, category and calendar pages. The gallery page is not
     * included.
     */
    public void refreshAds() {
        Log.d(TAG, "refresh ads dasboard");
        dashboard_fm.refreshAds();
        category_fm.refreshAds();
        calendar_fm.refreshAds();
    }

    public void refreshDashboardCalendar() {
        Log.d(TAG, "refresh from main");
        dashboard_fm.refreshSummary();
        calendar_fm.refreshCalendarLog();
    }

    public void refreshWeightDashboard() {
        Log.d(TAG, "refresh weight from main");
        dashboard_fm.refreshWeight();
    }

    public void refreshGallery() {
        if (gallery_fm != null) {
            gallery_fm.refreshData();
        }
    }


    /**
     * Reads the newest profile row (highest _id). If the table is empty, the cursor is closed and
     * the previous userProfile is returned, which is null if no profile was ever loaded. A missing
     * column throws from getColumnIndexOrThrow.
     */
    public Profile getCurrentProfile() {
        Cursor cursor = dbHelper.select("select * from profile order by _id DESC");
        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                userProfile = new Profile(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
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
                        cursor.getString(cursor.getColumnIndexOrThrow("profile_date"))
                );

            }
        }
        cursor.close();
        return userProfile;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        //set toolbar bar menu for dashboard page
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Only favorite, share and the drawer button are shown on the main toolbar. The other
        // items in the shared menu resource are hidden here.
        menu.findItem(R.id.m_favorite).setVisible(true);
        menu.findItem(R.id.m_share).setVisible(true);
        menu.findItem(R.id.m_more).setVisible(true);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this menu its own drawable state, so the tint does not change the
                // same icon resource where it is used elsewhere.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.toolBarIcon), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }



    /**
     * Most handled items break to return false, and the sort items return false directly, so the
     * event also reaches the fragments' own handlers. The default returns true, which consumes
     * unknown items here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Log.d(TAG, "on item menu selected=" + item.getItemId());
        switch (item.getItemId()) {
            case R.id.m_calendar: {
                AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_calendar", "", "");
                viewPager.setCurrentItem(2, false);
                return false;
            }
            case R.id.m_report: {

                // Report and graph open when either the one-time reward grant or the
                // "permission_graph" purchase is present. When the reward is what allowed it,
                // useReward is called after opening to spend the grant.
                boolean isReward = prefs.getBoolean("reward_all", false);
                boolean isMonth = prefs.getBoolean("permission_graph", false);
                if (isReward || isMonth) {
                    openNewFragment(new ReportFragment());
                    if (isReward) {
                        useReward();
                    }
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_report", "permission", "yes");

                } else {
                    openUpgradePremiumDialog();

                    AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_report", "permission", "no");

                }
                break;
            }
            case R.id.m_graph: {
                boolean isReward = prefs.getBoolean("reward_all", false);
                boolean isMonth = prefs.getBoolean("permission_graph", false);
                if (isReward || isMonth) {
                    openNewFragment(new GraphFragment());
                    if (isReward) {
                        useReward();
                    }
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_graph", "permission", "yes");

                } else {
                    openUpgradePremiumDialog();

                    AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_graph", "permission", "no");

                }
                break;
            }
            // Falls through into the filter/search break. The share action only logs here, and the
            // actual sharing is handled by the share_* submenu items below.
            case R.id.m_share: {
                AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_share", "", "");
            }
            case R.id.m_filter:
            case R.id.m_search: {
                break;
            }
            case R.id.sort_by_cal:
            case R.id.sort_by_cal_desc:
            case R.id.sort_by_cat:
            case R.id.sort_by_name:
            case R.id.sort_by_name_desc:
                return false;
            case R.id.m_favorite: {
                AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_favorite", "", "");
                SearchFavoriteDialog fav = SearchFavoriteDialog.newInstance("favorite");
                fav.show(getSupportFragmentManager(), "searchFavoriteDialog");
                break;
            }
            case R.id.share_facebook: {
                Log.d(TAG, "call share fb from main");
                dashboard_fm.shareToFacebook();
                AppUtils.logFirebaseClick(getApplicationContext(), "click_share_facebook", "", "");
                break;
            }
            case R.id.share_line: {
                Log.d(TAG, "call share line from main");
                dashboard_fm.shareToLine();
                AppUtils.logFirebaseClick(getApplicationContext(), "click_share_line", "", "");
                break;
            }
            case R.id.share_twitter: {
                Log.d(TAG, "call share twt from main");
                dashboard_fm.shareToTwitter();
                AppUtils.logFirebaseClick(getApplicationContext(), "click_share_twitter", "", "");
                break;
            }
            case R.id.m_noti: {

                break;
            }
            case R.id.m_more: {
                Log.d(TAG, "click menu more");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_topbar_menu", "", "");
                // The drawer is attached to the right edge, so it opens with Gravity.RIGHT.
                drawLayout.openDrawer(Gravity.RIGHT);
                break;
            }
            default:
                return true;
        }
        return false;
    }

    /**
     * Runs on every resume. With no profile row it sends the user to ProfileActivity to create
     * one. Otherwise it loads the profile into userProfile, redraws the drawer, may show the
     * intro, and registers the anonymous user once.
     */
    private void checkProfile() {
        Log.d(TAG, "check profile");
        if (getCurrentProfile() == null) {
            Log.d(TAG, "no profile");
            openProfileActivity();
        } else {
            updateDrawerContent();
            showAppIntroVersion421();
            if(currentUser!=null) {
                Log.d(TAG,"to save user to server");
                saveUserToServer(currentUser.getUid());
            }
        }
    }


    /**
     * Chooses between two intro screens using "new_user". This method never writes
     * "read_intro_v421", so the intro keeps opening on each resume until another screen sets that
     * key.
     */
    private void showAppIntroVersion421() {

        if (!prefs.getBoolean("read_intro_v421", false)) {
            if (prefs.getBoolean("new_user", false)) {
                Log.d(TAG, "show intro421 for new user");
                Intent intent = new Intent(MainActivity.this, IntroActivityForNew421.class);
                startActivity(intent);
            } else {
                Log.d(TAG, "show intro421 for existing user");
                Intent intent = new Intent(MainActivity.this, IntroActivity421.class);
                startActivity(intent);

            }
        }
    }

    private void saveUserToServer(String uid) {
        Log.d(TAG, "save user data no personal info");
        if(prefs.getString("firebase_anonymous_uid","").equals("")) {
            String token = prefs.getString("firebase_token", "");
            Log.d(TAG, "save user data:" + uid + "," + token);
            Map<String, Object> user = new HashMap<>();
            user.put("uid", uid);
            user.put("firebase_token", token);
            user.put("user_type", "anonymous");
            user.put("updated_date", FieldValue.serverTimestamp());

            // Add a new document with a generated ID
            db.collection("user_data")
                    .add(user)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            Log.d(TAG, "DocumentSnapshot written with ID: " + documentReference.getId());
                            prefs.edit().putString("firebase_anonymous_uid", uid).apply();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Error adding document", e);
                        }
                    });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // checkProfile runs first, because it loads userProfile, which updateDrawerContent needs.
        checkProfile();
        checkPremium();
        handleNotification();
    }

    /**
     * Needs userProfile to be non-null. Only a sex value of exactly "Female" picks the female
     * icon, and any other value picks the male one.
     */
    public void updateDrawerContent() {
        Log.d(TAG, "update drawer content:" + currentUser);
        ImageView profileImage = (ImageView) navView.getHeaderView(0).findViewById(R.id.profile_image);

        if (userProfile.getSex().equals("Female")) {
            profileImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_profile_female));
        } else {
            profileImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_profile_male));
        }

    }


    /**
     * Asks Play services to prompt the user to install, update or enable itself where it can. If
     * that task fails, an alert dialog tells the user to update.
     */
    private void checkGooglePlay() {
        Log.d(TAG, "check google play available?");
        GoogleApiAvailability.getInstance()
                .makeGooglePlayServicesAvailable(this)
                .addOnCompleteListener(
                        this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "onComplete: Play Services OK");
                                } else {
                                    Log.d(TAG, "onComplete: Play Services NOT SUPPORT");
                                    AppUtils.showDialogAlert(getString(R.string.dialog_update_googleplay), "", getSupportFragmentManager());
                                }
                            }
                        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * From any page other than 0, including the extra slot at 4, back returns to page 0. On page 0
     * the first press arms the flag and shows a toast. A second press within 2000 ms finishes the
     * activity. For example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only
     * show the toast again.
     */
    @Override
    public void onBackPressed() {
        int active = viewPager.getCurrentItem();
        Log.d(TAG, "on back press:" + active);
        if (active > 0) {
            Log.d(TAG, "back press " + active);
            viewPager.setCurrentItem(0, false);
        } else {
            Log.d(TAG, "back press 0:" + doubleBackToExitPressedOnce);
            if (doubleBackToExitPressedOnce) {
                finish();
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "กรุณากดปุ่ม BACK อีกครั้งเพื่อออกจากระบบ ", Toast.LENGTH_SHORT).show();
            // Disarms the exit flag after two seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    /**
     * Replaces pd with a new dialog each time, so hideProgressDialog dismisses only the most
     * recently shown one.
     */
    public void showProgressDialog() {
        pd = ProgressDialog.newInstance();
        pd.show(getSupportFragmentManager(), "progressDialog");
    }

    /**
     * Errors such as pd being null or an illegal dismiss state are logged instead of thrown.
     */
    public void hideProgressDialog() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error hide progress:" + e.getMessage());
        }
    }

    /**
     * Reads the "action", "url" and "dialog_title" extras from the launching intent, which stays
     * the same on every resume. The openNotiYet flag makes the action run once per activity
     * instance. An unknown action does nothing and leaves the flag false.
     */
    private void handleNotification() {
        //handle from notification
        Intent intent = getIntent();
        String noti_id = intent.getStringExtra("id");
        String action = intent.getStringExtra("action");
        String url = intent.getStringExtra("url");
        Log.d(TAG, "FirebaseMessage Noti action=" + action + "," + noti_id);
        if (action != null && !openNotiYet) {
            switch (action) {
                case "browser": {
                    AppUtils.logFirebaseClickMore(getApplicationContext(), "click_noti", "noti_action", action, "noti_url", url);
                    openBrowser(url);
                    openNotiYet = true;
                    break;
                }
                case "webviewDialog": {
                    Log.d(TAG, "open noti webview dialog:" + url);
                    AppUtils.logFirebaseClickMore(getApplicationContext(), "click_noti", "noti_action", action, "noti_url", url);
                    String title = intent.getStringExtra("dialog_title");
                    openWebviewDialog(url,title);
                    openNotiYet = true;
                    break;
                }
                case "webview": {
                    AppUtils.logFirebaseClickMore(getApplicationContext(), "click_noti", "noti_action", action, "noti_url", url);
                    String title = intent.getStringExtra("dialog_title");
                    openWebviewFragment(url,title);
                    openNotiYet = true;
                    break;
                }
            }
        }
    }


    /**
     * Uses the "page" query parameter of the launch URI to pick a screen. Most targets go into the
     * extra pager slot. An unrecognized page returns to page 0, and a URI without "page" is
     * ignored. This runs only from onCreate.
     */
    private void handleDeeplink() {
        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        Uri intentData = intent.getData();
        if (intentData != null) {
            String page = intentData.getQueryParameter("page");
            if (page != null) {
                Log.d(TAG, "deep link page = " + page);
                switch (page) {
                    case "createown": {
                        Log.d(TAG, "open create own food dialog");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        CreateFoodDialog createDialog = CreateFoodDialog.newInstance();
                        createDialog.show(getSupportFragmentManager(), "createFoodDialog");
                        break;
                    }
                    case "recipe": {
                        Log.d(TAG, "open report page");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openNewFragment(new RecipeFragment());
                        break;
                    }
                    case "report": {
                        Log.d(TAG, "open report page");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openNewFragment(new ReportFragment());
                        break;
                    }
                    case "graph": {
                        Log.d(TAG, "open graph page");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openNewFragment(new GraphFragment());
                        break;
                    }
                    case "calendar": {
                        Log.d(TAG, "open calendar page");
                        openNewFragment(new CalendarFragment());
                        break;
                    }
                    case "profile": {
                        Log.d(TAG, "open profile page");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openNewFragment(new ProfileFragment());
                        break;
                    }
                    case "upgrade": {
                        Log.d(TAG, "open upgrade combo3 dialog");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openUpgradePremiumDialog();
                        break;
                    }
                    case "setting": {
                        Log.d(TAG, "open setting page");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        openNewFragment(new SettingFragment());
                        break;
                    }
                    case "foodlist": {
                        Log.d(TAG, "open foodlist");
                        AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                        // The "cat" parameter must be present, because a null value fails at the
                        // equals call below. "own", "favorite" and "all" become the list action,
                        // and any other value is passed on as a category name.
                        String cat = intentData.getQueryParameter("cat");
                        FoodListFragment foodList = new FoodListFragment();
                        Bundle data = new Bundle();
                        if (cat.equals("own") || cat.equals("favorite") || cat.equals("all")) {
                            data.putString("action", cat);
                        } else {
                            data.putString("action", "category");
                            data.putString("category", cat);
                        }
                        foodList.setArguments(data);
                        openNewFragment(foodList);
                        break;
                    }
                    default: {
                        setActivePage(0, false);
                    }
                }
            }
        }
    }

    /**
     * Public entry point that other screens use, mostly mirroring handleDeeplink. It adds camera,
     * recipe creation and web targets, which take their URL and title from the arguments. A null
     * page does nothing, and an unknown one returns to page 0.
     */
    public void handleShortcut(String page,String url,String title) {
        if (page != null) {
            Log.d(TAG, "shortcut  = " + page);
            switch (page) {
                case "camera": {
                    openCameraActivity();
                    break;
                }
                case "createrecipe": {
                    RecipeNewDialog newRecipe = RecipeNewDialog.newInstance();
                    newRecipe.show(getSupportFragmentManager(), "recipeNewDialog");
                    break;
                }
                case "recipe": {
                    Log.d(TAG, "open recipe page");
                    openRecipeFragment();
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    break;
                }
                case "report": {
                    Log.d(TAG, "open report page");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    openNewFragment(new ReportFragment());
                    break;
                }
                case "graph": {
                    Log.d(TAG, "open graph page");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    openNewFragment(new GraphFragment());
                    break;
                }
                case "calendar": {
                    Log.d(TAG, "open calendar page");
                    openNewFragment(new CalendarFragment());
                    break;
                }
                case "profile": {
                    Log.d(TAG, "open profile page");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    openNewFragment(new ProfileFragment());
                    break;
                }
                case "upgrade": {
                    Log.d(TAG, "open upgrade combo3 dialog");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    openUpgradePremiumDialog();
                    break;
                }
                case "setting": {
                    Log.d(TAG, "open setting page");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    openNewFragment(new SettingFragment());
                    break;
                }
                case "own": {
                    Log.d(TAG, "open own page");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    FoodListFragment own = new FoodListFragment();
                    Bundle data = new Bundle();
                    data.putString("action", "own");
                    own.setArguments(data);
                    openNewFragment(own);
                    break;
                }
                case "createown": {
                    Log.d(TAG, "open create own food dialog");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", page);
                    CreateFoodDialog createDialog = CreateFoodDialog.newInstance();
                    createDialog.show(getSupportFragmentManager(), "createFoodDialog");
                    break;
                }
                case "webview": {
                    Log.d(TAG, "open webview");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", url);
                    openWebviewFragment(url,title);
                    break;
                }
                case "webdialog": {
                    Log.d(TAG, "open webview dialog");
                    AppUtils.logFirebaseClick(getApplicationContext(), "click_shortcut", "link", url);
                    openWebviewDialog(url,title);
                    break;
                }
                default: {
                    setActivePage(0, false);
                }
            }
        }

    }

    public void openRecipeFragment() {
        RecipeFragment recipe = new RecipeFragment();
        openNewFragment(recipe);
    }

    /**
     * Switching on a String throws NullPointerException when page is null, so callers must pass a
     * value. Unknown values return to page 0.
     */
    public void openInternalLink(String page) {

        switch (page) {
            case "createown": {
                Log.d(TAG, "open create own food dialog");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_deeplink", "link", page);
                CreateFoodDialog createDialog = CreateFoodDialog.newInstance();
                createDialog.show(getSupportFragmentManager(), "createFoodDialog");
                break;
            }

            case "report": {
                Log.d(TAG, "open report page");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_infolink", "link", page);
                openNewFragment(new ReportFragment());
                break;
            }
            case "graph": {
                Log.d(TAG, "open graph page");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_infolink", "link", page);
                openNewFragment(new GraphFragment());
                break;
            }
            case "calendar": {
                Log.d(TAG, "open calendar page");
                openNewFragment(new CalendarFragment());
                break;
            }
            case "profile": {
                Log.d(TAG, "open profile page");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_infolink", "link", page);
                openNewFragment(new ProfileFragment());
                break;
            }
            case "upgrade": {
                Log.d(TAG, "open upgrade combo3 dialog");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_infolink", "link", page);
                openUpgradePremiumDialog();
                break;
            }
            case "setting": {
                Log.d(TAG, "open setting page");
                AppUtils.logFirebaseClick(getApplicationContext(), "click_infolink", "link", page);
                openNewFragment(new SettingFragment());
                break;
            }
            default: {
                setActivePage(0, false);
            }
        }
    }


    /**
     * Not cancelable and has no negative button, so the only way out is the store link.
     */
    private void showDialogForceUpdate() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("แจ้งเตือน version ใหม่")
                .setMessage(getString(R.string.dialog_force_update))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        openPlayStore();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void openPlayStore() {
        final String appPackageName = getPackageName();  // getPackageName() from Context or Activity object
        Log.d(TAG,"goto URL="+appPackageName);
        try {
            // Tries the store app's market scheme first. When no activity handles it, the fallback
            // opens the store's web page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +
                    appPackageName)));
        }
    }


    /**
     * Cached values are reused for up to 3600 seconds before another network fetch is made.
     * checkForceUpdate runs whether or not the fetch succeeds, using whatever values are currently
     * active.
     */
    private void getRemoteConfig() {
        Log.d(TAG, "get remote config");
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                        } else {
                            Log.d(TAG, "remote config fetch failed");

                        }
                        checkForceUpdate();
                    }
                });

    }

    /**
     * When the remote force flag is on, the remote version string is parsed as an int and compared
     * with the installed versionCode. For example, remote "13" against installed 12 shows the
     * blocking dialog, while equal or lower values do nothing. Only NameNotFoundException is
     * caught around the parse and lookup.
     */
    private void checkForceUpdate() {

        boolean force_flag = mFirebaseRemoteConfig.getBoolean(getString(R.string.remote_config_force_flag));
        String ver_code = mFirebaseRemoteConfig.getString(getString(R.string.remote_config_force_version));
        Log.d(TAG, "force update:" + force_flag + "," + ver_code);
        if (force_flag) {
            try {
                int ver_code_int = Integer.parseInt(ver_code);
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int verCode = pInfo.versionCode;
                if (ver_code_int > verCode) {
                    Log.d(TAG, "force to update version:" + ver_code_int + ",from prev:" + verCode);
                    showDialogForceUpdate();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void queryAppConfigFirebase() {
        Log.d(TAG, "query config data from firestore");
        try {
            // Needs db from initialFirebase, which runs earlier in onCreate.
            DocumentReference docRef = db.collection("config").document("caltracker_app_config");
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                            // getBoolean returns a boxed Boolean that is auto-unboxed into these
                            // fields. The surrounding try covers only starting the query, not this
                            // later callback.
                            reward_enable = document.getBoolean("all_reward_enable");
                            ads_enable1 = document.getBoolean("dashboard_ads_enable1");
                            menu_enable1 = document.getBoolean("dashboard_menu_enable1");
                            ads_enable2 = document.getBoolean("dashboard_ads_enable2");
                            menu_enable2 = document.getBoolean("dashboard_menu_enable2");
                            Log.d(TAG, "config firebase :" + reward_enable + "," + ads_enable1 + "," + menu_enable1 + "," + ads_enable2 + "," + menu_enable2);
                            // Persists the reward switch so that openUpgradePremiumDialog can read
                            // it without waiting for this query.
                            prefs.edit().putBoolean("reward_all_enable", reward_enable).apply();
                            if (ads_enable1 || ads_enable2) {
                                dashboard_fm.refreshOwnBannerAds();
                            }
                            if (menu_enable1 || menu_enable2) {
                                dashboard_fm.refreshShortcut();
                            }
                        } else {
                            Log.d(TAG, "No such document");
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.getException());
                    }
                }
            });
        }catch (Exception e) {
            Log.d(TAG,"error get config from firestore:"+e.getMessage());
        }
    }

    public void setAllowUpdatePurchased(boolean purchased) {
        updatePurchased = purchased;
    }

    public boolean getAllowUpdatePurchased(){
        return updatePurchased;
    }

    /**
     * Shares the activity's two lists by reference, so adding or removing pages in openNewFragment
     * changes what it reports. getItemCount and getItemId read the outer fields directly, which
     * are the same objects passed to the constructor. The pager uses the ids to match fragments
     * across rebinds, and containsItem to decide which stored fragments to drop.
     */
    class ViewPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> list;
        private final List<Long> fragmentIds;

        ViewPagerAdapter(AppCompatActivity activity, List fragmentList, List fragmentID) {
            // Ties the hosted fragments to the activity's fragment manager and lifecycle.
            super(activity);
            this.list = fragmentList;
            this.fragmentIds = fragmentID;
        }

        @Override
        public int getItemCount() {
            return fragmentList.size();
        }

        @Override
        public boolean containsItem(long itemID) {
            return fragmentIds.contains(itemID);
        }

        @Override
        public long getItemId(int position) {
            Log.d(TAG, "get item id:" + position);
            return fragmentIdList.get(position);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the existing instance from the list instead of building a new one, so the
            // pager shows the same objects that dashboard_fm and the other fields point to.
            return list.get(position);
        }
    }
}
