package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The bottom bar, the drawer (with reporting a problem) and the deep links of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Set by start and read later for strings and the cache directory, so every test must call
     * start before using it.
     */
    private Application app;

    /** A user who has filled in the profile; MainActivity shows the dashboard. */
    private MainActivity start(Intent intent) throws Exception {
        // The order matters: AppHost.install, then signUp, then launch. Each call to start
        // rebuilds the environment, which lets the deep link test launch a fresh activity for
        // every link.
        app = AppHost.install();
        AppHost.signUp("Malee", false, "35", "58", "162", 2);
        return AppHost.launch(MainActivity.class, intent);
    }

    private static Fragment shown(MainActivity main) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so this
        // lookup finds the page at the current index while ids equal positions.
        int page = ((ViewPager2) main.findViewById(R.id.viewpager)).getCurrentItem();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + page);
        // The page must also be resumed, so a page that is attached but off screen fails here
        // instead of passing as the visible one.
        assertTrue(f + " is on screen", f != null && f.isResumed());
        return f;
    }

    @Test
    public void bottomBarAndSwipesSwitchTheFourPages() throws Exception {
        MainActivity main = start(null);
        BottomNavigationView bar = main.findViewById(R.id.navigation);
        ViewPager2 pager = main.findViewById(R.id.viewpager);
        // items and pages are parallel arrays: selecting items[i] must put an instance of pages[i]
        // on screen.
        int[] items = {R.id.navigation_food, R.id.navigation_calendar, R.id.navigation_gallery, R.id.navigation_tracker};
        Class<?>[] pages = {FoodCategoryFragment.class, CalendarFragment.class, GalleryFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            bar.setSelectedItemId(items[i]);
            // Idling runs the bar's listener, the pager change and the fragment transactions
            // before the check.
            AppHost.idle();
            assertTrue(pages[i].isInstance(shown(main)));
        }
        // a swipe to a page checks its item; the FAB's slot sits between food and calendar
        pager.setCurrentItem(3, false);
        AppHost.idle();
        assertTrue(bar.getMenu().findItem(R.id.navigation_gallery).isChecked());
        pager.setCurrentItem(1, false);
        AppHost.idle();
        assertTrue(bar.getMenu().findItem(R.id.navigation_food).isChecked());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity main = start(null);
        // The drawer's version label is compared with a fixed string, so a change to that shown
        // value breaks this assertion.
        assertEquals("512", ((TextView) main.findViewById(R.id.version_txt)).getText().toString());
        // Calls the toolbar handler directly with the m_more item instead of clicking, to open the
        // drawer.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.m_more));
        // the drawer slides in over the frames the screen draws
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Thirty steps of 20 ms move the main looper 600 ms in all. A draw at each step lets the
        // slide animation advance before isDrawerOpen is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(screen);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Each row holds the menu id, the fragment class it must show, and the expected "url"
        // argument or null when none is checked.
        Object[][] items = {
                {R.id.more_profile, ProfileFragment.class, null},
                {R.id.more_recipe, RecipeFragment.class, null},
                {R.id.more_package, StoreFragment.class, null},
                {R.id.more_backup_offline, BackupOfflineFragment.class, null},
                {R.id.more_setting, SettingFragment.class, null},
                {R.id.more_news, WebviewFragment.class, app.getString(R.string.URL_INFO)},
                {R.id.more_manual, WebviewFragment.class, app.getString(R.string.URL_MANUAL)},
                {R.id.more_aboutus, WebviewFragment.class, app.getString(R.string.URL_ABOUT)},
        };
        for (Object[] item : items) {
            // With flags 0, performIdentifierAction runs the NavigationView's item listener as a
            // tap would.
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            AppHost.idle();
            Fragment f = shown(main);
            assertEquals(item[1], f.getClass());
            if (item[2] != null) {
                assertEquals(item[2], f.getArguments().getString("url"));
            }
        }
        // Home must bring back the dashboard after the pages above.
        drawer.getMenu().performIdentifierAction(R.id.more_home, 0);
        AppHost.idle();
        assertTrue(shown(main) instanceof DashboardFragment);

        drawer.getMenu().performIdentifierAction(R.id.more_report, 0);
        AppHost.idle();
        // Reporting a problem opens a dialog fragment found by tag, not a pager page.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("reportProblemDialog") instanceof ReportProblemDialog);

        drawer.getMenu().performIdentifierAction(R.id.more_signout, 0);
        AppHost.idle();
        // Sign-out only shows a confirmation dialog. The test never confirms it, so the user stays
        // signed in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(FirstRunTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ต้องการออกจากระบบ?"));
    }

    @Test
    public void deepLinksOpenTheirPages() throws Exception {
        // These entries are parallel to screens. The "&cat=" entries add a second query parameter
        // to the link, such as cat=own or cat=3.
        String[] pages = {"recipe", "report", "graph", "calendar", "profile", "setting", "foodlist&cat=own", "foodlist&cat=3"};
        Class<?>[] screens = {RecipeFragment.class, ReportFragment.class, GraphFragment.class, CalendarFragment.class,
                ProfileFragment.class, SettingFragment.class, FoodListFragment.class, FoodListFragment.class};
        for (int i = 0; i < pages.length; i++) {
            MainActivity main = start(link(pages[i]));
            Fragment f = shown(main);
            // Every linked page appears at pager index 4, past the pages the bar selects.
            assertEquals(pages[i], 4, ((ViewPager2) main.findViewById(R.id.viewpager)).getCurrentItem());
            assertEquals(pages[i], screens[i], f.getClass());
            // Index 6 is "foodlist&cat=own", which becomes action "own". Index 7 is
            // "foodlist&cat=3", which becomes action "category" with category "3".
            if (i == 6) {
                assertEquals("own", f.getArguments().getString("action"));
            } else if (i == 7) {
                assertEquals("category", f.getArguments().getString("action"));
                assertEquals("3", f.getArguments().getString("category"));
            }
        }
        // createown and upgrade open dialogs by tag instead of a page.
        assertTrue(start(link("createown")).getSupportFragmentManager().findFragmentByTag("createFoodDialog") instanceof CreateFoodDialog);
        // billing answers unpaid and no reward is offered: the upgrade page is the store's dialog
        assertTrue(start(link("upgrade")).getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog") instanceof UpgradePremiumDialog);
        // An unknown page name falls back to the dashboard.
        assertTrue(shown(start(link("nothing"))) instanceof DashboardFragment);
    }

    /** The link as a browser hands it on; the manifest routes it to MainActivity. */
    private static Intent link(String page) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("caltracker://open?page=" + page));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager exercises the manifest's intent filter for a
        // browsable view link. The intent is then made explicit so AppHost.launch starts exactly
        // that activity.
        ResolveInfo target = RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void aProblemReportIsSentWithItsPicture() throws Exception {
        MainActivity main = start(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.more_report, 0);
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("reportProblemDialog");
        // Going to the root view from a known child reaches the whole dialog layout, including the
        // send, attach and image views.
        View v = dialog.getDialog().findViewById(R.id.report_desc).getRootView();
        EditText desc = v.findViewById(R.id.report_desc);
        // Sending with an empty description must set the required error on the field and write no
        // report.
        v.findViewById(R.id.report_send).performClick();
        AppHost.idle();
        assertEquals(app.getString(R.string.error_required), String.valueOf(desc.getError()));
        assertTrue(reports().isEmpty());

        // A real 4×4 PNG in the cache directory backs the file URI returned as the picked picture.
        File picture = new File(app.getCacheDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        v.findViewById(R.id.report_attach).performClick();
        // The attach button starts an ACTION_GET_CONTENT request for a result. receiveResult then
        // answers it with the file URI as if the user had picked the picture.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.idle();
        // The preview turning visible shows that the picked result was handled.
        assertEquals(View.VISIBLE, v.findViewById(R.id.report_image).getVisibility());

        desc.setText("บันทึกอาหารไม่ได้");
        ((EditText) v.findViewById(R.id.report_email)).setText("malee@example.com");
        v.findViewById(R.id.report_send).performClick();
        DocumentSnapshot report = null;
        // The loop polls up to 100 times, idling the main looper and sleeping 20 ms each time. It
        // stops once a report exists and its imageURL1 no longer equals "", because the upload
        // finishes asynchronously after the document is written.
        for (int i = 0; i < 100 && (report == null || "".equals(report.getString("imageURL1"))); i++) {
            AppHost.idle();
            Thread.sleep(20);
            List<DocumentSnapshot> all = reports();
            report = all.isEmpty() ? null : all.get(0);
        }
        assertNotNull(report);
        // A successful send removes the dialog.
        assertFalse(dialog.isAdded());
        assertEquals("บันทึกอาหารไม่ได้", report.getString("description"));
        assertEquals("malee@example.com", report.getString("email"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), report.getString("uid"));
        File stored = new File(Uri.parse(report.getString("imageURL1")).getPath());
        // The picture's path must end in report_problem/ followed by the report's document id, so
        // the image is stored under that report's id.
        assertEquals("report_problem/" + report.getId(), stored.getParentFile().getName() + "/" + stored.getName());
        assertTrue(stored.length() > 0);
    }

    private static List<DocumentSnapshot> reports() {
        // Takes the task's result at once, so this relies on the query having completed by the
        // time it is called.
        return FirebaseFirestore.getInstance().collection("report_problem").get().getResult().getDocuments();
    }
}
