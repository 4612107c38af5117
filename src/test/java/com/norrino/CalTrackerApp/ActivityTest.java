/*
 * Drives exercise logging end to end under Robolectric: the MET list, the typed own-activity form,
 * editing and deleting from the dashboard. Static helpers open dialogs through the add button's
 * menu, lay RecyclerViews out so rows can be tapped, and read rows back from log_activity and
 * log_main. The burn checks follow minutes × MET × 3.5 × kg / 200, rounded. Each day's total_cal
 * and burned_cal are checked after every change. Background list queries post their results later,
 * so settle must run after each save before the database or the dashboard is read.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Exercise from the MET list, own activity, edit and delete. Profile: 70 kg. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    static final String TODAY = AppUtils.convertTimeToStringDate(System.currentTimeMillis());

    /** A fresh install, the first-run profile (male, 30, 70 kg, 175 cm, level 3), then the main screen. */
    static MainActivity startApp() throws Exception {
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
        return AppHost.launch(MainActivity.class, null);
    }

    static SharedPreferences prefs(MainActivity main) {
        return main.getSharedPreferences(main.getPackageName(), 0);
    }

    /**
     * Null when no fragment has the tag or it is no longer added. Tests use this to tell that a
     * dialog closed or was never opened.
     */
    static View dialogView(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isAdded() ? null : f.getView();
    }

    /**
     * Only fragments still added are counted, so a dialog that was dismissed does not add to the
     * number.
     */
    static int count(MainActivity main, Class<?> cls) {
        int n = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) n++;
        }
        return n;
    }

    /** The rows a query answers, each as column values. */
    static List<ContentValues> rows(Context main, String sql) {
        List<ContentValues> out = new ArrayList<>();
        Cursor c = DatabaseHelper.getInstance(main).select(sql);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            out.add(v);
        }
        c.close();
        return out;
    }

    /**
     * The first log_main row for the date, or null when the day has no summary yet.
     */
    static ContentValues day(MainActivity main, String date) {
        List<ContentValues> r = rows(main, "select * from log_main where log_date='" + date + "'");
        return r.isEmpty() ? null : r.get(0);
    }

    /** Taps a row, as laid out by row(). */
    static void tapRow(RecyclerView list, int position) {
        row(list, position).performClick();
        AppHost.idle();
    }

    /** Lays a list out tall enough to hold every row; the row at the position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the dashboard's background list queries finish and post their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            AppHost.idle();
            Thread.sleep(60);
        }
        AppHost.idle();
    }

    static View openMenuItem(MainActivity main, int item, String tag) {
        // The floating add button opens the "menu" dialog, and the item is clicked inside that
        // dialog. The result is null when a gate kept the target dialog from opening.
        main.findViewById(R.id.fab_add).performClick();
        AppHost.idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("menu")).getDialog().findViewById(item).performClick();
        AppHost.idle();
        return dialogView(main, tag);
    }

    /**
     * calculate_button computes the burn from the two pickers. For example, hour 1 and minute 15
     * make 75 minutes.
     */
    static void pickDuration(View root, int hour, int min) {
        ((NumberPicker) root.findViewById(R.id.picker_hour)).setValue(hour);
        ((NumberPicker) root.findViewById(R.id.picker_min)).setValue(min);
        root.findViewById(R.id.calculate_button).performClick();
        AppHost.idle();
    }

    /** Logs the MET-list activity at the position for the duration, past the one-time warning. */
    static void logExercise(MainActivity main, int position, int hour, int min) throws Exception {
        View root = openMenuItem(main, R.id.menu_activity_list, "addActivityDialog");
        tapRow(root.findViewById(R.id.recycler_view), position);
        pickDuration(root, hour, min);
        root.findViewById(R.id.save_button).performClick();
        AppHost.idle();
        // If the dialog is still open, the first click only raised the one-time warning, and the
        // second click saves.
        if (dialogView(main, "addActivityDialog") != null) {
            root.findViewById(R.id.save_button).performClick();
        }
        settle();
    }

    static View editDashboardRow(MainActivity main, int position) {
        // The dashboard lists newest first, so position 0 is the last activity logged.
        tapRow(main.dashboard_fm.getView().findViewById(R.id.recycler_view_activity), position);
        return dialogView(main, "editActivityDialog");
    }

    /**
     * With nothing eaten, total_cal is the negative of burned_cal, as in -735 against 735.
     */
    static void assertDay(MainActivity main, String date, int total, int burned) {
        ContentValues d = day(main, date);
        assertEquals(total, (int) d.getAsInteger("total_cal"));
        assertEquals(burned, (int) d.getAsInteger("burned_cal"));
    }

    @Test
    public void exerciseFromTheMetListBurnsMinutesTimesMetTimesWeight() throws Exception {
        MainActivity main = startApp();
        View root = openMenuItem(main, R.id.menu_activity_list, "addActivityDialog");
        RecyclerView list = root.findViewById(R.id.recycler_view);
        // Row 3 is swimming. Its 735 kcal for 75 minutes at 70 kg implies MET 8.
        assertEquals(8, list.getAdapter().getItemCount());
        tapRow(list, 3);
        assertEquals(View.VISIBLE, root.findViewById(R.id.minutePage).getVisibility());
        pickDuration(root, 1, 15);
        // 75 min x MET 8 x 3.5 x 70 kg / 200
        assertEquals("735 kcal", ((TextView) root.findViewById(R.id.burned_kcal_text)).getText().toString());
        assertEquals("ว่ายน้ำ", ((TextView) root.findViewById(R.id.act_input)).getText().toString());

        // the first activity ever of a profile that is not "no exercise" is warned about once
        root.findViewById(R.id.save_button).performClick();
        AppHost.idle();
        // The warning dialog opens and nothing is saved yet. The next click on save goes through.
        assertNotNull(dialogView(main, "landingDialog"));
        assertTrue(rows(main, "select * from log_activity").isEmpty());
        root.findViewById(R.id.save_button).performClick();
        settle();

        ContentValues swim = rows(main, "select * from log_activity").get(0);
        assertEquals(TODAY, swim.getAsString("log_date"));
        // List position 3 is stored as activity_id "4". Positions 4 and 7 later give ids 5 and 8.
        assertEquals("4", swim.getAsString("activity_id"));
        assertEquals(75, (int) swim.getAsInteger("duration"));
        assertEquals(70, (int) swim.getAsInteger("weight"));
        assertEquals(735, (int) swim.getAsInteger("burned_cal"));
        assertDay(main, TODAY, -735, 735);

        // a second one, from the dashboard's add button: 30 x 2.5 x 3.5 x 70 / 200 = 91.9
        main.dashboard_fm.getView().findViewById(R.id.act_add_image).performClick();
        AppHost.idle();
        root = dialogView(main, "addActivityDialog");
        tapRow(root.findViewById(R.id.recycler_view), 4);
        pickDuration(root, 0, 30);
        root.findViewById(R.id.save_button).performClick();
        settle();
        // 91.875 is stored rounded as 92, and the day's burn becomes 735+92 = 827.
        assertEquals(92, (int) rows(main, "select * from log_activity where activity_id=5").get(0).getAsInteger("burned_cal"));
        assertDay(main, TODAY, -827, 827);
        String shown = AppHost.describe(main.dashboard_fm.getView().findViewById(R.id.recycler_view_activity));
        // describe gives the list's text, which is also the failure message if the check fails.
        assertTrue(shown, shown.contains("ว่ายน้ำ") && shown.contains("75 นาที") && shown.contains("โยคะ"));
    }

    @Test
    public void premiumActivityNeedsThePaidFlagOrAReward() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("all_reward_enable", true);
        // The config document is written before sign-up and launch: rewards on, and the four
        // dashboard ad and menu keys off.
        for (String k : new String[]{"dashboard_ads_enable1", "dashboard_ads_enable2", "dashboard_menu_enable1", "dashboard_menu_enable2"}) {
            config.put(k, false);
        }
        AppHost.install();
        FirebaseFirestore.getInstance().collection("config").document("caltracker_app_config").set(config);
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
        MainActivity main = AppHost.launch(MainActivity.class, null);

        View root = openMenuItem(main, R.id.menu_activity_list, "addActivityDialog");
        RecyclerView list = root.findViewById(R.id.recycler_view);
        View row = row(list, 7);
        // Row 7 carries the premium mark and row 0 does not.
        assertEquals(View.VISIBLE, row.findViewById(R.id.premium_img).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.premium_img).getVisibility());
        row.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Tapping a premium row without the flag or a reward opens one reward-ad dialog and leaves
        // the minute page hidden.
        assertEquals(1, count(main, RewardAdsDialog.class));
        assertEquals(View.GONE, root.findViewById(R.id.minutePage).getVisibility());

        // a reward lets one premium activity through and is spent on saving it
        prefs(main).edit().putBoolean("reward_all", true).commit();
        logExercise(main, 7, 0, 40);
        ContentValues lift = rows(main, "select * from log_activity").get(0);
        assertEquals("8", lift.getAsString("activity_id"));
        // 294 kcal for 40 minutes: 294*200/(40*3.5*70) = MET 6 for row 7.
        assertEquals(294, (int) lift.getAsInteger("burned_cal"));
        // The default passed here is true, so false proves the save wrote the reward back as
        // spent.
        assertFalse(prefs(main).getBoolean("reward_all", true));
    }

    @Test
    public void activityFormsRefuseNoDurationAndNoKcal() throws Exception {
        MainActivity main = startApp();
        View root = openMenuItem(main, R.id.menu_activity_list, "addActivityDialog");
        root.findViewById(R.id.own_act_button).performClick();
        AppHost.idle();
        // without the paid flag or a reward the list's own button closes the list for the upgrade offer
        assertNull(dialogView(main, "addActivityDialog"));
        assertEquals(1, count(main, UpgradePremiumDialog.class));

        root = openMenuItem(main, R.id.menu_activity_list, "addActivityDialog");
        tapRow(root.findViewById(R.id.recycler_view), 1);
        int alerts = count(main, LandingDialog.class);
        pickDuration(root, 0, 0);
        // A zero duration raises exactly one more alert and does not reveal the detail page.
        assertEquals(alerts + 1, count(main, LandingDialog.class));
        assertEquals(View.GONE, root.findViewById(R.id.detailActivityPage).getVisibility());

        prefs(main).edit().putBoolean("permission_activity", true).commit();
        root = openMenuItem(main, R.id.menu_activity_own, "addActivityOwnDialog");
        ((TextView) root.findViewById(R.id.act_input_own)).setText("Football");
        ((TextView) root.findViewById(R.id.duration_input_own)).setText("45");
        root.findViewById(R.id.save_button_own).performClick();
        AppHost.idle();
        // Name and duration are filled but kcal is empty. The form flags kcal and saves nothing.
        assertNotNull(((TextView) root.findViewById(R.id.kcal_input_own)).getError());
        assertTrue(rows(main, "select * from log_activity").isEmpty());
    }

    @Test
    public void ownActivityWithTypedKcalIsGatedLoggedAndEdited() throws Exception {
        MainActivity main = startApp();
        // Without the flag the own form never opens and one upgrade dialog appears instead.
        assertNull(openMenuItem(main, R.id.menu_activity_own, "addActivityOwnDialog"));
        assertEquals(1, count(main, UpgradePremiumDialog.class));

        prefs(main).edit().putBoolean("permission_activity", true).commit();
        View root = openMenuItem(main, R.id.menu_activity_own, "addActivityOwnDialog");
        assertEquals(TODAY, ((TextView) root.findViewById(R.id.date_input_own)).getText().toString());
        ((TextView) root.findViewById(R.id.act_input_own)).setText("Football");
        ((TextView) root.findViewById(R.id.duration_input_own)).setText("45");
        ((TextView) root.findViewById(R.id.kcal_input_own)).setText("320");
        root.findViewById(R.id.save_button_own).performClick();
        settle();
        logExercise(main, 0, 0, 20); // 20 x 3.5 x 3.5 x 70 / 200 = 86
        // An own activity is stored with activity_id 999999, MET "0" and the typed kcal as its
        // burn.
        ContentValues own = rows(main, "select * from log_activity where activity_id=999999").get(0);
        assertEquals("Football", own.getAsString("activity_desc"));
        assertEquals("0", own.getAsString("activity_met"));
        assertEquals(45, (int) own.getAsInteger("duration"));
        assertEquals(320, (int) own.getAsInteger("burned_cal"));
        // 320 typed plus 86 from the list gives 406 for the day.
        assertDay(main, TODAY, -406, 406);

        // the dashboard lists the newest first; an own entry opens its typed form
        View edit = editDashboardRow(main, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ownActivityPage).getVisibility());
        assertEquals("320", ((TextView) edit.findViewById(R.id.kcal_input_own)).getText().toString());
        ((TextView) edit.findViewById(R.id.kcal_input_own)).setText("250");
        edit.findViewById(R.id.save_button_own).performClick();
        settle();
        assertEquals(250, (int) rows(main, "select * from log_activity where activity_id=999999").get(0).getAsInteger("burned_cal"));
        // The edit replaces 320 with 250, so the day drops to 250+86 = 336.
        assertDay(main, TODAY, -336, 336);
    }

    @Test
    public void editingAnActivityRecomputesItsBurnAndMovesItsDay() throws Exception {
        MainActivity main = startApp();
        logExercise(main, 3, 1, 15);
        assertDay(main, TODAY, -735, 735);

        View edit = editDashboardRow(main, 0);
        assertEquals("735 kcal", ((TextView) edit.findViewById(R.id.burned_kcal_text)).getText().toString());
        edit.findViewById(R.id.edit_duration_image).performClick();
        AppHost.idle();
        // The pickers reopen on the stored 75 minutes as 1 hour 15.
        assertEquals(1, ((NumberPicker) edit.findViewById(R.id.picker_hour)).getValue());
        assertEquals(15, ((NumberPicker) edit.findViewById(R.id.picker_min)).getValue());
        pickDuration(edit, 0, 30);
        // 30 × 8 × 3.5 × 70 / 200 = 294.
        assertEquals("294 kcal", ((TextView) edit.findViewById(R.id.burned_kcal_text)).getText().toString());
        edit.findViewById(R.id.save_button).performClick();
        settle();
        ContentValues swim = rows(main, "select * from log_activity").get(0);
        assertEquals(30, (int) swim.getAsInteger("duration"));
        assertEquals(294, (int) swim.getAsInteger("burned_cal"));
        assertDay(main, TODAY, -294, 294);

        // moved to yesterday, a day with no summary yet
        edit = editDashboardRow(main, 0);
        edit.findViewById(R.id.calendar_button_image).performClick();
        AppHost.idle();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        // The latest dialog is the date picker opened by the calendar button. updateDate followed
        // by OK sets yesterday on the form.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        edit.findViewById(R.id.save_button).performClick();
        settle();
        String yesterday = AppUtils.convertTimeToStringDate(y.getTimeInMillis());
        assertEquals(yesterday, rows(main, "select * from log_activity").get(0).getAsString("log_date"));
        assertDay(main, yesterday, -294, 294);
        // Today's row stays in log_main with both values back to zero; it is not removed.
        assertDay(main, TODAY, 0, 0);
    }

    @Test
    public void deletingAnActivityAfterConfirmingGivesItsKcalBack() throws Exception {
        MainActivity main = startApp();
        logExercise(main, 3, 1, 15);
        logExercise(main, 4, 0, 30);
        assertDay(main, TODAY, -827, 827);

        // Newest first, so position 0 is the yoga entry logged second.
        View edit = editDashboardRow(main, 0);
        assertEquals("โยคะ", ((TextView) edit.findViewById(R.id.act_input)).getText().toString());
        edit.findViewById(R.id.close_image3).performClick();
        AppHost.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Declining the confirmation leaves both rows in place.
        assertEquals(2, rows(main, "select * from log_activity").size());

        edit.findViewById(R.id.close_image3).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<ContentValues> left = rows(main, "select * from log_activity");
        assertEquals(1, left.size());
        assertEquals("4", left.get(0).getAsString("activity_id"));
        // Deleting gives back the yoga's 92 kcal: 827-92 = 735.
        assertDay(main, TODAY, -735, 735);
        // The edit dialog closes after the delete, and the dashboard list drops the entry.
        assertNull(dialogView(main, "editActivityDialog"));
        String shown = AppHost.describe(main.dashboard_fm.getView().findViewById(R.id.recycler_view_activity));
        assertFalse(shown, shown.contains("โยคะ"));
    }
}
