/*
 * Robolectric tests that drive MainActivity's calendar, graph, report, share and gallery screens
 * against rows written straight into the app database. Each test first calls signUp, which
 * installs the app host and reads the profile goal into the goal field. The eat and burn helpers
 * then add log or log_activity rows and fold their calories into the day's log_main row through
 * day, so signUp must run before any logging. The activity is launched only after the data exists;
 * a bottom-navigation or toolbar item opens the screen, and until idles the main looper while the
 * screen's background queries fill the views. Chart, calendar and report values are read back
 * through view ids and reflection, then compared with totals worked out from goal.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/**
 * The overview screens: the calendar history, the calorie graph and report, sharing today's summary
 * and the food-photo gallery. The log rows are written with DatabaseHelper.insert as AddLogDialog,
 * AddActivityDialog and CameraActivity write them (log / log_activity row, then the day's log_main).
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * Captured when JUnit builds the test instance, so every date a test writes and expects is
     * taken from the same moment.
     */
    private final Calendar now = Calendar.getInstance();
    /**
     * In the dd/MM/yyyy form that date produces, matching the log_date the helpers write and the
     * date labels the screens show.
     */
    private final String today = date(now);
    /**
     * Daily calorie goal of the newest profile; zero until signUp reads it, and many expected
     * strings are built from it.
     */
    private int goal;

    @Test
    public void calendarShowsThePickedDaysFoodAndActivityAndMarksDaysByRemaining() throws Exception {
        Calendar other = (Calendar) now.clone();
        // Day 1 of this month, or day 2 when today is the 1st, so this day never collides with
        // today and stays in the month the calendar opens on.
        other.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Calendar empty = (Calendar) now.clone();
        // Day 3, or day 4 when today is the 3rd; it never equals the other day (1 or 2) and has no
        // logs, so its cell should carry no mark.
        empty.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 3 ? 4 : 3);
        signUp();
        logToday();
        // Three pieces at half the goal each make 3 × (goal / 2) kcal, above the goal; with a goal
        // of 2000 that is 3000 kcal, so the day must be marked red.
        eat(date(other), "Cake", 3, "piece", goal / 2, null);
        MainActivity main = launch();

        View v = open(main, R.id.navigation_calendar, CalendarFragment.class);
        // The screen loads on a background thread; waiting for both the date label and the food
        // list avoids reading the views half filled.
        until(() -> today.equals(text(v, R.id.eat_date)) && "Soup Rice".equals(rows(v, R.id.recycler_view)));
        assertEquals("Running", rows(v, R.id.recycler_view_activity));
        // Today 600 + 150 is eaten and 250 burned, so the remainder is goal - 750 + 250 = goal -
        // 500, shown with the label for a non-negative remainder.
        assertEquals("750 250 " + goal + " คงเหลือ " + (goal - 500), summary(v));
        // Today stays under its goal, the other day goes over, and the empty day has no log_main
        // row, so mark returns 0 for it.
        assertEquals(R.drawable.circle_green, mark(v, now));
        assertEquals(R.drawable.circle_red, mark(v, other));
        assertEquals(0, mark(v, empty));

        // Clicking the cell found in the view tree selects the day the way a user tap does.
        dayView(v, CalendarDay.from(other)).performClick();
        until(() -> date(other).equals(text(v, R.id.eat_date)));
        assertEquals("Cake", rows(v, R.id.recycler_view));
        // No activity was logged on the other day, so the placeholder shows and the activity list
        // is hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.no_data_activity).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.recycler_view_activity).getVisibility());
        int over = 3 * (goal / 2);
        // With a goal of 2000: 3000 eaten and 0 burned, shown with the over label and 3000 - 2000
        // = 1000.
        assertEquals(over + " 0 " + goal + " แคลอรี่เกิน " + (over - goal), summary(v));
    }

    @Test
    public void calendarPagedToTheSameMonthOfAnotherYearShowsThatMonthAndKeepsItOnRefresh() throws Exception {
        Calendar lastYear = (Calendar) now.clone();
        lastYear.add(Calendar.YEAR, -1);
        // Day 1 of this month a year back; paging lands on the first of each month, so the food
        // logged here is what shows after the twelfth step.
        lastYear.set(Calendar.DAY_OF_MONTH, 1);
        Calendar second = (Calendar) lastYear.clone();
        second.set(Calendar.DAY_OF_MONTH, 2);
        signUp();
        logToday();
        // Three pieces of goal kcal each, so that day is over its goal and marked red.
        eat(date(lastYear), "Cake", 3, "piece", goal, null);
        MainActivity main = launch();
        View v = open(main, R.id.navigation_calendar, CalendarFragment.class);
        MaterialCalendarView mcv = v.findViewById(R.id.calendarView);

        // Twelve goToPrevious calls walk back one month at a time, and each step waits until the
        // date label shows the first of the month reached; starting from month 3 of this year, the
        // last wait is for 01/03 of last year.
        for (int i = 1; i <= 12; i++) {
            Calendar month = (Calendar) now.clone();
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, -i);
            mcv.goToPrevious();
            until(() -> date(month).equals(text(v, R.id.eat_date)));
        }
        assertEquals("Cake", rows(v, R.id.recycler_view));
        assertEquals(R.drawable.circle_red, mark(v, lastYear));

        // a food logged on another day of the shown month, then the refresh that AddLogDialog asks for
        eat(date(second), "Rice", 1, "plate", 300, null);
        main.refreshDashboardCalendar();
        // The list still showing the cake from the 1st proves the refresh kept last year's month
        // on screen rather than jumping back to today.
        until(() -> "Cake".equals(rows(v, R.id.recycler_view)));
        // One plate of 300 kcal stays under the goal, so the newly logged day gets a green mark.
        assertEquals(R.drawable.circle_green, mark(v, second));
    }

    @Test
    public void graphDrawsEachDaysEatenBarAgainstItsNeedAndOpensATappedDay() throws Exception {
        Calendar weekAgo = (Calendar) now.clone();
        // Seven days back is the same weekday of the previous week, the page the back button
        // opens.
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        MainActivity main = openFromCalendarWithLastWeekLogged(weekAgo, R.id.m_graph);
        View v = page(main, GraphFragment.class).getView();
        CombinedChart chart = v.findViewById(R.id.chart);
        // Monday-based position of today in the week chart: DAY_OF_WEEK runs from Sunday = 1 to
        // Saturday = 7, so Monday (2) gives (2 + 5) % 7 + 1 = 1 and Sunday (1) gives 7.
        int x = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        String week = "";
        // Expected need line: every day needs goal and today adds its 250 burned kcal; with a goal
        // of 2000 and today at position 3 it reads 1:2000 2:2000 3:2250 and so on up to 7:2000.
        for (int d = 1; d <= 7; d++) {
            week += " " + d + ":" + (d == x ? goal + 250 : goal);
        }
        int green = color(R.color.greenBar);
        int red = color(R.color.redBar);

        // Only today has food this week, so there is one green bar of 750 kcal; the need line is
        // drawn in dark grey.
        assertEquals(x + ":750 [" + green + "]", entries(chart, "barData"));
        assertEquals(week.trim() + " [" + color(R.color.darkGrey) + "]", entries(chart, "lineData"));
        // The week's eaten total is 750 and no day went over, so the count is 0 and the status
        // shown is the one for staying within the need.
        assertEquals("750 0 กินเฉลี่ยไม่เกินที่ต้องการ", text(v, R.id.cal_total) + " " + text(v, R.id.count_text) + " " + text(v, R.id.status_text));

        // The chart's private selection listener is called directly, as a tap on today's bar would
        // call it.
        OnChartValueSelectedListener tap = (OnChartValueSelectedListener) field(chart, "selectionListener");
        tap.onValueSelected(new BarEntry(x, 750), new Highlight(x, 750, 0));
        // The tap opens the day's log in the same view; both the food date and the activity date
        // must reach today.
        until(() -> today.equals(text(v, R.id.eat_date)) && today.equals(text(v, R.id.act_date)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.log_area).getVisibility());
        assertEquals("Soup Rice", rows(v, R.id.recycler_view));
        assertEquals("Running", rows(v, R.id.recycler_view_activity));

        v.findViewById(R.id.back_bt).performClick();
        // On the previous week the cake day ate 2 × goal, twice its need, so its bar is red and
        // one day is counted over.
        assertEquals(x + ":" + 2 * goal + " [" + red + "]", entries(chart, "barData"));
        assertEquals("1 กินเฉลี่ยเกินที่ต้องการ", text(v, R.id.count_text) + " " + text(v, R.id.status_text));

        // Recorded first so the year expectation fits whether or not last week's cake falls inside
        // this month.
        boolean sameMonth = weekAgo.get(Calendar.MONTH) == now.get(Calendar.MONTH);
        v.findViewById(R.id.card_month).performClick();
        // The month view places bars by day of month, so today's bar sits at its date with 750.
        assertTrue(entries(chart, "barData").contains(now.get(Calendar.DAY_OF_MONTH) + ":750 "));
        // The last token of entries is the colour list, so subtracting one counts the line
        // entries: one per day of this month, e.g. 31 for a 31-day month.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), entries(chart, "lineData").split(" ").length - 1);

        v.findViewById(R.id.card_year).performClick();
        int month = now.get(Calendar.MONTH) + 1;
        String bars = entries(chart, "barData");
        // The year view has one bar per month. When both logged days fall in this month the bar is
        // their average, (750 + 2 × goal) / 2, which is 2375 for a goal of 2000; otherwise it is
        // today's 750.
        assertTrue(bars, bars.contains(month + ":" + (sameMonth ? (750 + 2 * goal) / 2 : 750) + " "));
        // Twelve monthly need points.
        assertEquals(12, entries(chart, "lineData").split(" ").length - 1);
    }

    @Test
    public void reportTabulatesEachDayAndThePeriodsTotals() throws Exception {
        Calendar weekAgo = (Calendar) now.clone();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        MainActivity main = openFromCalendarWithLastWeekLogged(weekAgo, R.id.m_report);
        View v = page(main, ReportFragment.class).getView();
        // Report cells use grouping separators in the default locale, e.g. 2000 as 2,000, while
        // the totals strip shows plain numbers.
        String g = String.format("%,d", goal);

        // Today's row: goal, 250 burned, 750 eaten and goal - 500 left.
        assertEquals(g + " 250 750 " + String.format("%,d", goal - 500), row(v, now));
        assertEquals(goal + " 250 750 คงเหลือ " + (goal - 500), total(v));

        v.findViewById(R.id.back_bt).performClick();
        // In the week-ago row the remaining cell shows goal - 2 × goal without its sign, i.e.
        // goal, while the totals strip pairs it with the over label.
        assertEquals(g + " 0 " + String.format("%,d", 2 * goal) + " " + g, row(v, weekAgo));
        assertEquals(goal + " 0 " + 2 * goal + " แคลอรี่เกิน " + goal, total(v));

        // goal, burned and eaten over one day (today) or two (with the week-ago day), then the remainder
        IntFunction<int[]> sums = days -> new int[]{days * goal, 250, days == 2 ? 750 + 2 * goal : 750, days * goal + 250 - (days == 2 ? 750 + 2 * goal : 750)};
        // The month and year totals include the week-ago day only when it falls in the same month
        // or year as today.
        int[] month = sums.apply(weekAgo.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? 2 : 1);
        int[] year = sums.apply(weekAgo.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? 2 : 1);
        v.findViewById(R.id.card_month).performClick();
        assertEquals(g + " 250 750 " + String.format("%,d", goal - 500), row(v, now));
        assertEquals(totals(month), total(v));

        v.findViewById(R.id.card_year).performClick();
        assertEquals(totals(year), total(v));
        ViewGroup table = v.findViewById(R.id.eatSumDayTable);
        // Year rows are labelled by the short month name and a space; children without a row_date
        // are skipped, and the last matching row is kept.
        String name = AppUtils.getMonthStringShort(String.format("%02d", now.get(Calendar.MONTH) + 1));
        String shown = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            View r = table.getChildAt(i);
            if (r.findViewById(R.id.row_date) != null && text(r, R.id.row_date).startsWith(name + " ")) {
                shown = rowText(r);
            }
        }
        // The month row prints its remainder without a sign, e.g. -500 as 500.
        assertEquals(String.format("%,d 250 %,d %,d", month[0], month[2], Math.abs(month[3])), shown);
    }

    /**
     * Builds the totals strip: plain numbers, then either the non-negative label with the
     * remainder or the over label with its negation, e.g. -500 gives the over label and 500.
     */
    private static String totals(int[] sums) {
        return sums[0] + " 250 " + sums[2] + (sums[3] >= 0 ? " คงเหลือ " + sums[3] : " แคลอรี่เกิน " + -sums[3]);
    }

    @Test
    public void graphAndReportOpenOnlyWithTheGraphPermissionOrAReward() throws Exception {
        signUp();
        Map<String, Object> config = new HashMap<>();
        // Only all_reward_enable is true; the four dashboard ad and menu switches are set false,
        // and the map is written to caltracker_app_config in the config collection before launch.
        for (String key : new String[]{"all_reward_enable", "dashboard_ads_enable1", "dashboard_menu_enable1", "dashboard_ads_enable2", "dashboard_menu_enable2"}) {
            config.put(key, key.equals("all_reward_enable"));
        }
        FirebaseFirestore.getInstance().collection("config").document("caltracker_app_config").set(config);
        MainActivity main = launch();
        open(main, R.id.navigation_calendar, CalendarFragment.class);

        // Without permission_graph the graph item shows the reward-ad dialog instead of the graph.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_graph));
        main.getSupportFragmentManager().executePendingTransactions();
        // looked for before the looper runs: the dialog closes itself once its ad has loaded
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RewardAdsDialog"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_report));
        AppHost.idle();
        // After idling, neither toolbar item has opened its page.
        assertNull(page(main, GraphFragment.class));
        assertNull(page(main, ReportFragment.class));

        // A granted reward opens the report once; reading the flag back with default true passes
        // only when it was written false.
        prefs().edit().putBoolean("reward_all", true).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_report));
        AppHost.idle();
        assertNotNull(page(main, ReportFragment.class));
        assertFalse(prefs().getBoolean("reward_all", true));

        // With rewards turned off, the graph item shows the upgrade dialog instead.
        prefs().edit().putBoolean("reward_all_enable", false).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_graph));
        AppHost.idle();
        assertNull(page(main, GraphFragment.class));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog"));
    }

    @Test
    public void shareSendsTodaysSummaryToFacebookLineAndTwitter() throws Exception {
        signUp();
        logToday();
        MainActivity main = launch();
        ShadowActivity shadow = shadowOf(main);
        // Drops intents started during launch, so getNextStartedActivity returns the share intent.
        shadow.clearNextStartedActivities();
        // Pieces every share text must hold: 750 eaten, 250 burned, the goal heading and value,
        // the remainder heading with goal - 500, and today's date.
        String[] parts = {"750 kcal", "250 kcal", "พลังงานเป้าหมาย", goal + " kcal", "สรุปแคลอรี่คงเหลือ", (goal - 500) + " kcal", today};

        // Twitter is reached through a web intent URL whose query holds the download link and the
        // text.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.share_twitter));
        Uri tweet = shadow.getNextStartedActivity().getData();
        assertEquals("twitter.com", tweet.getHost());
        assertEquals("/intent/tweet", tweet.getPath());
        assertEquals(main.getString(R.string.URL_DOWNLOAD_SHORT), tweet.getQueryParameter("url"));
        assertContains(tweet.getQueryParameter("text"), parts);
        assertContains(tweet.getQueryParameter("text"), "#CalTracker");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.share_facebook));
        // The Facebook share starts the SDK's activity for a result; the link and the quote travel
        // in the params bundle of the method args.
        Intent facebook = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        android.os.Bundle args = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://calapp.example/caltracker/v400/download.html", args.getString("link"));
        assertContains(args.getString("quote"), parts);
        // Empties the queue so the LINE checks see only what the next item starts.
        shadow.clearNextStartedActivities();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.share_line));
        AppHost.idle();
        // With no app handling line: links, nothing is started and an alert dialog is shown
        // instead.
        assertNull(shadow.getNextStartedActivity());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("alertDialog"));

        // LINE installed: an app that opens line:// links
        ComponentName lineApp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("line");
        // The activity and its filter are registered with the shadow package manager so intent
        // resolution finds a handler.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(lineApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(lineApp, filter);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.share_line));
        Uri sent = shadow.getNextStartedActivity().getData();
        assertEquals("line", sent.getScheme());
        // The text is URL-encoded into the line: URI, so it is decoded before matching.
        assertContains(URLDecoder.decode(sent.toString(), "UTF-8"), parts);
        assertContains(URLDecoder.decode(sent.toString(), "UTF-8"), "https://calapp.example/caltracker/v400/download.html");
    }

    @Test
    public void galleryReachesPhotosBehindFullPagesOfLogsWithoutOne() throws Exception {
        signUp();
        // The egg photo is the oldest row; the 60 rows logged after it have no photo.
        eat(today, "Egg", 1, "piece", 80, photo("egg.jpg"));
        for (int i = 0; i < 60; i++) eat(today, "Soup", 1, "bowl", 150, null);
        MainActivity main = launch();
        View v = open(main, R.id.navigation_gallery, GalleryFragment.class);
        RecyclerView grid = v.findViewById(R.id.recycler_view);
        // A single grid item means the gallery passed over the rows without a photo to reach the
        // egg.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, v.findViewById(R.id.nodata_layout).getVisibility());

        // two newer photos fill the first screen; paging past 51 rows without a photo reaches the egg
        for (int i = 0; i < 50; i++) eat(today, "Soup", 1, "bowl", 150, null);
        eat(today, "Cake", 1, "piece", 400, photo("cake.jpg"));
        eat(today, "Rice", 2, "plate", 300, photo("rice.jpg"));
        // refreshData reloads from the newest row, so the grid has to page through all the newer
        // rows again to reach the egg.
        page(main, GalleryFragment.class).refreshData();
        AppHost.idle();
        // Rice, cake and egg.
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void galleryListsPhotoLogsSharesOneAndDeletesOne() throws Exception {
        signUp();
        String rice = photo("rice.jpg");
        String cake = photo("cake.jpg");
        eat(today, "Rice", 2, "plate", 300, rice);
        eat(today, "Soup", 1, "bowl", 150, null);
        // The soup has no photo, so only two of the three logs appear in the grid.
        eat(today, "Cake", 1, "piece", 400, cake);
        MainActivity main = launch();
        View v = open(main, R.id.navigation_gallery, GalleryFragment.class);
        RecyclerView grid = v.findViewById(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, v.findViewById(R.id.nodata_layout).getVisibility());

        // The first cell is the newest photo log, the cake.
        grid.getChildAt(0).findViewById(R.id.eatImage).performClick();
        AppHost.idle();
        LogDetailDialog detail = (LogDetailDialog) main.getSupportFragmentManager().findFragmentByTag("logDetail");
        View d = detail.getView();
        assertEquals("Cake 1 x piece 400 kcal", text(d, R.id.food_desc) + " " + text(d, R.id.food_unit) + " " + text(d, R.id.food_cal));

        ShadowActivity shadow = shadowOf(main);
        shadow.clearNextStartedActivities();
        d.findViewById(R.id.share_img).performClick();
        // The started intent is a chooser; the ACTION_SEND it wraps is read from its EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // the photo goes out as a content URI the receiving app may read (a file URI may not leave the app)
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver must return the same bytes as the file on disk.
        try (InputStream in = main.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(new File(cake).toPath()), in.readAllBytes());
        }

        d.findViewById(R.id.delete_img).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Only the cake's file is removed; the rice photo belongs to another log.
        assertFalse(new File(cake).exists());
        assertTrue(new File(rice).exists());
        assertEquals("Rice Soup", column("select food_desc from log order by _id"));
        // Before deletion the day held 600 + 150 + 400 = 1150; removing the cake leaves 750 eaten
        // and, with nothing burned, 750 total.
        assertEquals("750 750", column("select eat_cal, total_cal from log_main"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("logDetail"));
        // The grid drops to the rice photo alone.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void deletingAPhotoLogWhosePhotoIsGoneRemovesTheLogAndSaysThePhotoWasNotFound() throws Exception {
        signUp();
        String rice = photo("rice.jpg");
        eat(today, "Rice", 2, "plate", 300, rice);
        eat(today, "Soup", 1, "bowl", 150, null);
        // The file is removed before launch, so the log still names a photo that no longer exists.
        assertTrue(new File(rice).delete());
        MainActivity main = launch();
        View v = open(main, R.id.navigation_gallery, GalleryFragment.class);
        RecyclerView grid = v.findViewById(R.id.recycler_view);
        grid.getChildAt(0).findViewById(R.id.eatImage).performClick();
        AppHost.idle();
        LogDetailDialog detail = (LogDetailDialog) main.getSupportFragmentManager().findFragmentByTag("logDetail");
        detail.getView().findViewById(R.id.delete_img).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals("Soup", column("select food_desc from log"));
        // Only the soup's 150 kcal remains once the 600 kcal rice log is gone.
        assertEquals("150 150", column("select eat_cal, total_cal from log_main"));
        assertEquals(0, grid.getAdapter().getItemCount());
        Fragment alert = main.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertNotNull(alert);
        // describe flattens the alert's view text, which must hold the not-found message.
        assertContains(AppHost.describe(alert.getView()), "ไม่พบรูปที่ต้องการลบ");
    }

    // ---- helpers

    private void signUp() throws Exception {
        // Must run before signUp and before any database access.
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 2);
        // The goal is read back from the newest profile, so expected values follow whatever
        // sign-up derives.
        goal = Integer.parseInt(column("select goal from profile order by _id desc"));
    }

    /** Today's log and a 2-goal cake a week ago, paid graphs, then the toolbar item from the calendar. */
    private MainActivity openFromCalendarWithLastWeekLogged(Calendar weekAgo, int item) throws Exception {
        signUp();
        logToday();
        eat(date(weekAgo), "Cake", 2, "piece", goal, null);
        MainActivity main = launch();
        // Set after launch and before the toolbar item, so the graph and report open without the
        // reward dialog.
        prefs().edit().putBoolean("permission_graph", true).commit();
        open(main, R.id.navigation_calendar, CalendarFragment.class);
        main.onOptionsItemSelected(new RoboMenuItem(item));
        AppHost.idle();
        return main;
    }

    private static MainActivity launch() {
        return AppHost.launch(MainActivity.class, null);
    }

    /** Two foods (750 kcal) and a 250 kcal run today. */
    private void logToday() {
        // 2 × 300 + 150 = 750 eaten; burn then records 250.
        eat(today, "Rice", 2, "plate", 300, null);
        eat(today, "Soup", 1, "bowl", 150, null);
        burn(today, "Running", 30, 250);
    }

    private static View open(MainActivity main, int item, Class<? extends Fragment> cls) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        AppHost.idle();
        // page returns null when the fragment never attached, which shows up here as a
        // NullPointerException.
        return page(main, cls).getView();
    }

    private static DatabaseHelper db() {
        // The same single helper the app uses, obtained from the test application.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences file named after the package; permission_graph and the reward flags the
        // tests set are kept here.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String date(Calendar c) {
        // Zero-padded day and month with a 1-based month, e.g. day 5 of month 3 in year Y gives
        // 05/03/Y.
        return String.format("%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** A food log row and its day's log_main totals, written as AddLogDialog.addLog writes them. */
    private static void eat(String date, String desc, int amount, String unit, int cal, String image) {
        ContentValues cv = new ContentValues();
        cv.put("log_date", date);
        cv.put("food_id", 1);
        cv.put("food_desc", desc);
        // Amount and per-unit calories are stored as strings, while food_total_cal is the number
        // amount × cal, e.g. 2 × 300 = 600.
        cv.put("food_amount", String.valueOf(amount));
        cv.put("food_unit", unit);
        cv.put("food_cal", String.valueOf(cal));
        cv.put("food_total_cal", amount * cal);
        cv.put("oil_deduct", "0");
        cv.put("is_airfryer", "");
        cv.put("food_type", "normal");
        cv.put("firebase_id", "");
        cv.put("image_path", image);
        db().insert("log", cv);
        // The day's totals get the whole amount × cal, not the per-unit value.
        day(date, amount * cal, 0);
    }

    /** An activity row and its day's totals, written as AddActivityDialog writes them. */
    private static void burn(String date, String desc, int minutes, int kcal) {
        ContentValues cv = new ContentValues();
        cv.put("log_date", date);
        cv.put("activity_id", "5");
        cv.put("activity_desc", desc);
        cv.put("activity_met", "8");
        cv.put("weight", 70);
        cv.put("duration", minutes);
        cv.put("burned_cal", kcal);
        db().insert("log_activity", cv);
        // Burned calories go into burned_cal and come off the day's total_cal.
        day(date, 0, kcal);
    }

    /** The day's log_main row: the first log makes it from the newest profile, later ones add up. */
    private static void day(String date, int eaten, int burned) {
        // The where clause uses the date string as given, so it must match log_date exactly as eat
        // and burn stored it.
        Cursor m = db().select("select total_cal, eat_cal, burned_cal from log_main where log_date='" + date + "'");
        ContentValues cv = new ContentValues();
        if (m.moveToFirst()) {
            // An existing day adds to eaten and burned and moves total_cal by eaten - burned;
            // logging 600, then 150, then burning 250 leaves 750, 250 and 500.
            cv.put("total_cal", m.getInt(0) + eaten - burned);
            cv.put("eat_cal", m.getInt(1) + eaten);
            cv.put("burned_cal", m.getInt(2) + burned);
            db().update("log_main", cv, "log_date='" + date + "'");
        } else {
            // A new day copies activity, bmr, goal and weight from the newest profile; moveToFirst
            // assumes signUp has already written one.
            Cursor p = db().select("select activity, bmr, goal, weight from profile order by _id desc");
            p.moveToFirst();
            cv.put("log_date", date);
            cv.put("activity", p.getString(0));
            cv.put("bmr", p.getInt(1));
            cv.put("goal", p.getInt(2));
            cv.put("weight", p.getString(3));
            cv.put("total_cal", eaten - burned);
            cv.put("eat_cal", eaten);
            cv.put("burned_cal", burned);
            db().insert("log_main", cv);
            p.close();
        }
        m.close();
    }

    /** A small JPEG under the app's files folder, where CameraActivity keeps its photos. */
    private static String photo(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), AppParameters.SAVE_DIRECTORY);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 40 × 30 bitmap compressed at quality 90 gives a real JPEG file whose bytes
            // the share test compares.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The absolute path is what eat stores in image_path.
        return f.getAbsolutePath();
    }

    /** The values of a query, space-separated. */
    private static String column(String sql) {
        Cursor c = db().select(sql);
        StringBuilder out = new StringBuilder();
        // Joins every column of every row, e.g. one row of 750 and 750 gives "750 750"; an empty
        // result gives "".
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                out.append(' ').append(c.getString(i));
            }
        }
        c.close();
        return out.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        // Returns the first attached fragment of the class, or null when there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first line (the name) of each row a list shows. */
    private static String rows(View root, int list) {
        RecyclerView r = root.findViewById(list);
        StringBuilder out = new StringBuilder();
        // Only the RecyclerView's current child views are read, so rows that are not laid out do
        // not appear.
        for (int i = 0; i < r.getChildCount(); i++) {
            out.append(' ').append(text(r.getChildAt(i), R.id.textLine1));
        }
        return out.toString().trim();
    }

    private static String summary(View v) {
        // Calendar order: eaten, burned, goal, status label, remainder.
        return text(v, R.id.select_eat) + " " + text(v, R.id.select_activity) + " " + text(v, R.id.select_goal)
                + " " + text(v, R.id.remain_status) + " " + text(v, R.id.select_remain);
    }

    private static String total(View v) {
        // Report order: goal, burned, eaten, status label, remainder, the same order rowText uses
        // for a row.
        return text(v, R.id.select_goal) + " " + text(v, R.id.select_activity) + " " + text(v, R.id.select_eat)
                + " " + text(v, R.id.remain_status) + " " + text(v, R.id.select_remain);
    }

    /** goal, burned, eaten and remaining of a report day row (rows carry the day as yyyyMMdd ids). */
    private static String row(View v, Calendar c) {
        // Day 5 of month 3 in year Y becomes the int Y0305, the id the report gives that day's
        // row.
        int id = Integer.parseInt(String.format("%d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        return rowText(v.findViewById(R.id.eatSumDayTable).findViewById(id));
    }

    private static String rowText(View row) {
        return text(row, R.id.row_goal) + " " + text(row, R.id.row_burned) + " " + text(row, R.id.row_eat) + " " + text(row, R.id.row_remain);
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    /** The calendar's day cell for a date. */
    private static View dayView(View root, CalendarDay day) throws Exception {
        // Day cells are matched by simple class name and their date is read through getDate, since
        // the cell class is not imported here.
        if (root.getClass().getSimpleName().equals("DayView")) {
            java.lang.reflect.Method m = root.getClass().getMethod("getDate");
            m.setAccessible(true);
            // isShown keeps only a visible cell, so a hidden cell with the same date is passed
            // over.
            return day.equals(m.invoke(root)) && root.isShown() ? root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first search; the first visible match wins.
                View found = dayView(((ViewGroup) root).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The drawable a decorator put behind the day's cell (0 for none). */
    private static int mark(View calendar, Calendar c) throws Exception {
        // customBackground is read straight off the day cell, and the shadow tells which drawable
        // resource it was created from.
        Drawable d = (Drawable) field(dayView(calendar, CalendarDay.from(c)), "customBackground");
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** The entries handed to the chart stand-in as x:y pairs, then the set's colours. */
    private static String entries(CombinedChart chart, String kind) throws Exception {
        // Reaches the bar or line data inside the combined data; one bar at x 3 with 750 gives
        // "3:750 " followed by the colour list.
        Object data = field(chart.getData(), kind);
        StringBuilder out = new StringBuilder();
        for (Object set : (List<?>) field(data, "dataSets")) {
            for (Object e : (List<?>) field(set, "entries")) {
                // x and y are truncated to ints.
                out.append((int) ((Entry) e).getX()).append(':').append((int) ((Entry) e).getY()).append(' ');
            }
            out.append(field(set, "colors"));
        }
        return out.toString();
    }

    private static Object field(Object target, String name) throws Exception {
        // Walks up the class chain, so a field declared in a superclass is found too.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text + " lacks " + part, text.contains(part));
        }
    }

    /** Idles the main looper until the condition holds (the screens query on background threads). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep plus a looper idle, about three seconds, giving
        // background queries time to post their results.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }
}
