/*
 * Robolectric tests drive the app's weight flow through its real views: they save the weight
 * dialog, then read the profile and day rows back from the database and the values shown on the
 * dashboard and the weight screen. Shared helpers come from ActivityTest (starting the app,
 * finding a dialog's view by its tag, querying rows, reading preferences) and from AppHost
 * (installing, signing up, launching and idling the main looper). Each click here is followed by
 * AppHost.idle, so fragment transactions and dialogs have run before any view is read. The
 * package-visible static helpers take a MainActivity that has already been started.
 */
package com.norrino.CalTrackerApp;

import static com.norrino.CalTrackerApp.ActivityTest.TODAY;
import static com.norrino.CalTrackerApp.ActivityTest.count;
import static com.norrino.CalTrackerApp.ActivityTest.day;
import static com.norrino.CalTrackerApp.ActivityTest.dialogView;
import static com.norrino.CalTrackerApp.ActivityTest.logExercise;
import static com.norrino.CalTrackerApp.ActivityTest.prefs;
import static com.norrino.CalTrackerApp.ActivityTest.rows;
import static com.norrino.CalTrackerApp.ActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

/** Recording a weight, and the weight graph and list. Profile: 70 kg, 175 cm, male, 30. */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    /** Saves the weight dialog with its slider moved to the value (the slider runs in tenths from its minimum). */
    static void saveWeight(MainActivity main, float min, float kg) {
        // The dialog must already be showing under the tag "saveWeightDialog"; if it is not, the
        // findViewById calls below fail.
        View root = dialogView(main, "saveWeightDialog");
        ((SeekBar) root.findViewById(R.id.weight_seek)).setProgress(Math.round((kg - min) * 10));
        // The label must already show the new value, followed by two spaces and the unit. With min
        // 50 and kg 68, the progress is round(18 × 10) = 180 and the expected label is "68.0  kg",
        // because 68.0f concatenates as 68.0.
        assertEquals(kg + "  kg", ((TextView) root.findViewById(R.id.weight_input)).getText().toString());
        // The idle lets the save and the dialog's dismissal finish before the caller reads rows.
        root.findViewById(R.id.save_button).performClick();
        AppHost.idle();
    }

    static ContentValues latestProfile(MainActivity main) {
        // The newest profile row is the one with the highest _id. get(0) throws if the table is
        // empty.
        return rows(main, "select * from profile order by _id desc").get(0);
    }

    static View weightScreen(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tracker);
        AppHost.idle();
        main.dashboard_fm.getView().findViewById(R.id.weight_log_button).performClick();
        AppHost.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WeightFragment) return f.getView();
        }
        // The result is null when no WeightFragment is attached after the click.
        return null;
    }

    /** A fresh install with the first-run profile (70 kg today), and copies of it weighed earlier: date, kg pairs. */
    private static void signUpWeighedEarlier(String... datesAndWeights) throws Exception {
        // The first-run profile row is copied with its _id removed, so each insert gets a new id.
        // Only the date and the weight differ; bmi, goal and the rest stay as they were at
        // sign-up. An odd number of arguments overruns the array at i + 1.
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
        Context app = RuntimeEnvironment.getApplication();
        ContentValues earlier = rows(app, "select * from profile").get(0);
        earlier.remove("_id");
        for (int i = 0; i < datesAndWeights.length; i += 2) {
            earlier.put("profile_date", datesAndWeights[i]);
            earlier.put("weight", datesAndWeights[i + 1]);
            DatabaseHelper.getInstance(app).insert("profile", earlier);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The dialog opens on the profile's current 70.0 kg. Saving 68.0 must add a row rather than
     * change one, and today's day row and the dashboard must follow it.
     */
    @Test
    public void recordingAWeightAddsAProfileRowAndUpdatesToday() throws Exception {
        MainActivity main = startApp();
        logExercise(main, 0, 0, 20);
        View dash = main.dashboard_fm.getView();
        dash.findViewById(R.id.weight_manage_button).performClick();
        AppHost.idle();
        assertEquals("70.0  kg", text(dialogView(main, "saveWeightDialog"), R.id.weight_input));
        saveWeight(main, 50, 68.0f);

        assertEquals(2, rows(main, "select * from profile").size());
        ContentValues p = latestProfile(main);
        assertEquals("68.0", p.getAsString("weight"));
        assertEquals(TODAY, p.getAsString("profile_date"));
        // 68 kg at 1.75 m is 68 / 3.0625 ≈ 22.2, and the row holds 22. With no own goal, the goal
        // equals the tdee.
        assertEquals(22, (int) p.getAsInteger("bmi"));
        assertEquals(1669, (int) p.getAsInteger("bmr"));
        assertEquals(2586, (int) p.getAsInteger("tdee"));
        assertEquals(2586, (int) p.getAsInteger("goal"));
        // Today's day row takes the new goal, weight and bmr.
        ContentValues today = day(main, TODAY);
        assertEquals("2586", today.getAsString("goal"));
        assertEquals(68.0, today.getAsDouble("weight"), 0);
        assertEquals(1669, today.getAsDouble("bmr").intValue());
        assertEquals("68.0", text(dash, R.id.today_weight));

        // an own goal (goal_type 1, set on the profile screen) stays when the weight changes
        ContentValues own = new ContentValues();
        own.put("goal", 1800);
        own.put("goal_type", 1);
        DatabaseHelper.getInstance(main).update("profile", own, "_id=" + p.getAsInteger("_id"));
        dash.findViewById(R.id.reload_weight).performClick();
        dash.findViewById(R.id.weight_manage_button).performClick();
        AppHost.idle();
        saveWeight(main, 50, 66.0f);
        p = latestProfile(main);
        assertEquals("66.0", p.getAsString("weight"));
        // Both the own goal and its goal_type are carried into the row for 66.0 kg, and today's
        // goal follows them.
        assertEquals(1800, (int) p.getAsInteger("goal"));
        assertEquals(1, (int) p.getAsInteger("goal_type"));
        assertEquals("1800", day(main, TODAY).getAsString("goal"));
    }

    @Test
    public void theWeightDialogClosesWhenTheActivityIsRecreatedWithoutItsProfile() throws Exception {
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        controller.get().dashboard_fm.getView().findViewById(R.id.weight_manage_button).performClick();
        AppHost.idle();
        // The dialog was showing when the activity was recreated. dialogView returning null shows
        // that it is gone afterwards.
        controller.recreate();
        AppHost.idle();
        // the profile it was opened with is not kept, so no form without a slider or working buttons stays
        assertNull(dialogView(controller.get(), "saveWeightDialog"));
    }

    @Test
    public void weightHistoryChartsOneMonthAndGatesLongerPeriods() throws Exception {
        // Two earlier weighings are added, 20 and 40 days ago. The one-month view shows the 72.5
        // from 20 days ago and today's 70.0, so the list has two items, the start is 72.5 and the
        // difference is 2.5.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -20);
        String twentyDaysAgo = AppUtils.convertTimeToStringDate(c.getTimeInMillis());
        c.add(Calendar.DAY_OF_MONTH, -20);
        signUpWeighedEarlier(twentyDaysAgo, "72.5", AppUtils.convertTimeToStringDate(c.getTimeInMillis()), "75.0");
        MainActivity main = AppHost.launch(MainActivity.class, null);

        View root = weightScreen(main);
        RecyclerView list = root.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("72.5", text(root, R.id.start_weight));
        assertEquals("70.0", text(root, R.id.current_weight));
        assertEquals("2.5", text(root, R.id.diff_weight));
        assertEquals("ลดลง", text(root, R.id.diff_text));
        CombinedChart chart = root.findViewById(R.id.chart);
        // The 75.0 from 40 days ago lies outside the month, so the top of the chart is 72.5.
        assertEquals(72.5f, chart.getData().getYMax(), 0.001);
        // the line is carried to the left edge from the first weight of the month
        assertEquals(-1f, chart.getData().getXMin(), 0);

        // Without the preference set below, the three-month card opens the upgrade dialog and the
        // list stays on one month.
        root.findViewById(R.id.card_3month).performClick();
        AppHost.idle();
        assertEquals(1, count(main, UpgradePremiumDialog.class));
        assertEquals(2, list.getAdapter().getItemCount());

        // the screen's add button; a second weight on one day replaces the first in the history
        root.findViewById(R.id.weight_add_image).performClick();
        AppHost.idle();
        saveWeight(main, 50, 69.0f);
        // The first-run row, the two earlier rows and the new 69.0 make four profile rows, while
        // the list still has two items.
        assertEquals(4, rows(main, "select * from profile").size());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("69.0", text(root, R.id.current_weight));

        // commit writes the preference before the screen is opened again. The one
        // UpgradePremiumDialog counted later is the earlier one, so no second dialog opens.
        prefs(main).edit().putBoolean("permission_food", true).commit();
        root = weightScreen(main);
        root.findViewById(R.id.card_3month).performClick();
        AppHost.idle();
        List<ContentValues> all = rows(main, "select * from profile");
        assertEquals(4, all.size());
        // The three-month list has 75.0, 72.5 and today's 69.0, with the two rows from today shown
        // once. The difference is 75.0 − 69.0 = 6.0.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("75.0", text(root, R.id.start_weight));
        assertEquals("6.0", text(root, R.id.diff_weight));
        assertEquals(1, count(main, UpgradePremiumDialog.class));
    }

    @Test
    public void aFirstWeightOnTheWindowsFirstDayStartsTheLineThere() throws Exception {
        // the window starts at midnight a month ago; its first slot is the first day that, read as the screen
        // reads profile dates (Bangkok time), lies a whole day after that start
        Calendar start = Calendar.getInstance();
        // In January, MONTH becomes −1, and the lenient Calendar rolls that back to December of
        // the year before.
        start.set(Calendar.MONTH, start.get(Calendar.MONTH) - 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar c = (Calendar) start.clone();
        String date;
        // The do-while moves forward at least one day, then keeps going until the date string,
        // parsed back, lies at least 86,400,000 ms (24 hours) after the start.
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
            date = AppUtils.convertTimeToStringDate(c.getTimeInMillis());
        } while (AppUtils.convertDateStringToTime(date) - start.getTimeInMillis() < 86400000L);
        signUpWeighedEarlier(date, "71.8");

        CombinedChart chart = weightScreen(AppHost.launch(MainActivity.class, null)).findViewById(R.id.chart);
        // the first weight is in slot 0: nothing is copied left of it, the line runs from it to today's
        assertEquals(0f, chart.getData().getXMin(), 0);
        // The earlier 71.8 is above today's 70.0, so it sets the top of the chart.
        assertEquals(71.8f, chart.getData().getYMax(), 0.001);
    }
}
