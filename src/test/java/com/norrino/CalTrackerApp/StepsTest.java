/*
 * Tests that drive MainActivity under Robolectric through the Google Fit step features. They cover
 * the paid gate on the activity flag, the sign-in request for the fitness read scope, the empty
 * step history chart with its period browsing, and saving steps as an activity through
 * AddStepDialog. Each test starts the app with ActivityTest's helpers, writes permission flags
 * straight into its preferences, clicks dashboard views and then calls AppHost.idle so that the
 * click's dialogs and fragments exist before the assertions read views, counted dialogs or
 * database rows.
 */
package com.norrino.CalTrackerApp;

import static com.norrino.CalTrackerApp.ActivityTest.TODAY;
import static com.norrino.CalTrackerApp.ActivityTest.assertDay;
import static com.norrino.CalTrackerApp.ActivityTest.count;
import static com.norrino.CalTrackerApp.ActivityTest.dialogView;
import static com.norrino.CalTrackerApp.ActivityTest.prefs;
import static com.norrino.CalTrackerApp.ActivityTest.rows;
import static com.norrino.CalTrackerApp.ActivityTest.settle;
import static com.norrino.CalTrackerApp.ActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norrino.CalTrackerApp.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

/**
 * Google Fit steps. Google sign-in cannot complete here and the Fit stand-in holds no
 * data: the gate, the sign-in request, the empty history and AddStepDialog are what run.
 */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {

    /**
     * Returns the first FitnessFragment in the support fragment manager, or null when none is
     * attached; the gate test relies on that null to prove the step screen never opened.
     */
    static FitnessFragment fitness(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FitnessFragment) return (FitnessFragment) f;
        }
        return null;
    }

    /**
     * Each getNextStartedActivity call removes one recorded start, so the empty loop clears the
     * whole queue; a later assertNull then sees only starts caused by the clicks that follow.
     */
    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    /**
     * Without permission_activity, each of the four Fit controls on the dashboard opens an upgrade
     * dialog instead of a sign-in or the step screen: four clicks give a count of 4.
     */
    @Test
    public void googleFitNeedsThePaidActivityFlag() throws Exception {
        MainActivity main = startApp();
        View dash = main.dashboard_fm.getView();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.start_area).getVisibility());
        drainStarted();
        // Idling after every click lets each dialog be shown before the next click, so none is
        // lost from the count.
        for (int id : new int[]{R.id.start_link, R.id.start_fit_image, R.id.step_log_button, R.id.reload_fitness}) {
            dash.findViewById(id).performClick();
            AppHost.idle();
        }
        assertEquals(4, count(main, UpgradePremiumDialog.class));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(fitness(main));
    }

    @Test
    public void connectingGoogleFitAsksSignInForTheFitnessReadScope() throws Exception {
        MainActivity main = startApp();
        // commit writes synchronously, so the flag is already stored when the click handler reads
        // it.
        prefs(main).edit().putBoolean("permission_activity", true).commit();
        drainStarted();
        main.dashboard_fm.getView().findViewById(R.id.start_link).performClick();
        AppHost.idle();
        // The sign-in screen is started for a result, so it is taken from the for-result queue.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        // The bundled config object keeps its GoogleSignInOptions in a non-public field; the loop
        // finds that field by its type and reads it by reflection.
        Object config = signIn.getBundleExtra("config").get("config");
        GoogleSignInOptions options = null;
        for (Field f : config.getClass().getDeclaredFields()) {
            if (f.getType() == GoogleSignInOptions.class) {
                f.setAccessible(true);
                options = (GoogleSignInOptions) f.get(config);
            }
        }
        // ORs over every requested scope, so the test passes if any one of them is the fitness
        // activity read scope.
        boolean fitScope = false;
        for (Scope s : options.getScopeArray()) {
            fitScope |= s.getScopeUri().equals("https://www.googleapis.com/auth/fitness.activity.read");
        }
        assertTrue(fitScope);
        assertEquals(0, count(main, UpgradePremiumDialog.class));
    }

    @Test
    public void stepHistoryShowsEmptyPeriodsAndGatesBrowsingOnTheRecipeFlag() throws Exception {
        MainActivity main = startApp();
        prefs(main).edit().putBoolean("permission_activity", true).commit();
        main.dashboard_fm.getView().findViewById(R.id.step_log_button).performClick();
        AppHost.idle();
        View root = fitness(main).getView();
        CombinedChart chart = root.findViewById(R.id.chart);
        // A German calendar starts its week on Monday, so setting Monday stays in the current
        // week; on a Sunday, for example, it goes six days back rather than forward to the next
        // day.
        Calendar monday = Calendar.getInstance(Locale.GERMANY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String weekStart = AppUtils.convertTimeToStringDate(monday.getTimeInMillis());
        TextView period = root.findViewById(R.id.period_text);
        assertTrue(period.getText().toString().startsWith(weekStart + " - "));
        // With no step data, the week chart still spans x values 1 to 7 and its y maximum stays 0.
        assertEquals(1f, chart.getData().getXMin(), 0);
        assertEquals(7f, chart.getData().getXMax(), 0);
        assertEquals(0f, chart.getData().getYMax(), 0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_data).getVisibility());

        root.findViewById(R.id.card_month).performClick();
        AppHost.idle();
        // The month view spans one x value per day, for example 30 in a 30-day month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), chart.getData().getXMax(), 0);

        // other periods need permission_recipe, read when the screen opens
        String shown = period.getText().toString();
        // Without permission_recipe, going back opens one upgrade dialog and leaves the period
        // text as it was.
        root.findViewById(R.id.back_bt).performClick();
        AppHost.idle();
        assertEquals(1, count(main, UpgradePremiumDialog.class));
        assertEquals(shown, period.getText().toString());

        prefs(main).edit().putBoolean("permission_recipe", true).commit();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tracker);
        AppHost.idle();
        main.dashboard_fm.getView().findViewById(R.id.step_log_button).performClick();
        AppHost.idle();
        root = fitness(main).getView();
        root.findViewById(R.id.back_bt).performClick();
        AppHost.idle();
        // One week back runs from the previous Monday to this week's Monday; the dialog count
        // stays at 1, so no new upgrade dialog opened.
        monday.add(Calendar.DAY_OF_MONTH, -7);
        period = root.findViewById(R.id.period_text);
        assertEquals(AppUtils.convertTimeToStringDate(monday.getTimeInMillis()) + " - " + weekStart, period.getText().toString());
        assertEquals(1, count(main, UpgradePremiumDialog.class));
    }

    @Test
    public void aDaysStepsBecomeAnActivityAtFourHundredthsKcalEach() throws Exception {
        MainActivity main = startApp();
        prefs(main).edit().putBoolean("permission_activity", true).commit();
        main.dashboard_fm.getView().findViewById(R.id.step_log_button).performClick();
        AppHost.idle();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = AppUtils.convertTimeToStringDate(y.getTimeInMillis());

        // what a step row's add button does with its rounded count and date
        fitness(main).openAddStep(2500, TODAY);
        AppHost.idle();
        View root = dialogView(main, "addStepDialog");
        // The dialog is prefilled with the count it was given and 2500 × 0.04 = 100 kcal.
        assertEquals("2500", ((TextView) root.findViewById(R.id.step_count)).getText().toString());
        assertEquals("100", ((TextView) root.findViewById(R.id.activity_kcal)).getText().toString());
        root.findViewById(R.id.save_button).performClick();
        settle();
        fitness(main).openAddStep(1234, yesterday);
        AppHost.idle();
        dialogView(main, "addStepDialog").findViewById(R.id.save_button).performClick();
        settle();

        // The step entry is stored as a log_activity row with the step count in duration and the
        // kcal in burned_cal.
        ContentValues walk = rows(main, "select * from log_activity where log_date='" + TODAY + "'").get(0);
        assertEquals("888888", walk.getAsString("activity_id"));
        assertEquals(2500, (int) walk.getAsInteger("duration"));
        assertEquals(100, (int) walk.getAsInteger("burned_cal"));
        assertEquals(70, (int) walk.getAsInteger("weight"));
        assertDay(main, TODAY, -100, 100);
        // 1234 × 0.04 = 49.36, which is kept as 49.
        assertDay(main, yesterday, -49, 49);
        assertNull(dialogView(main, "addStepDialog"));
        // The dashboard's activity list shows today's entry only, so yesterday's 1234 steps must
        // not appear in it.
        String shown = AppHost.describe(main.dashboard_fm.getView().findViewById(R.id.recycler_view_activity));
        assertTrue(shown, shown.contains("2500 ก้าว"));
        assertFalse(shown, shown.contains("1234"));
    }
}
