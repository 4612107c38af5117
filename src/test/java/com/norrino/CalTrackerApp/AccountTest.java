/*
 * Runs the drawer's profile and sign-out screens of MainActivity under Robolectric, against a
 * fresh install with a signed-up 30-year-old male, 70 kg, 175 cm, level 3. start sets the
 * paid-activity preference after launch, and profile screens opened later read that flag. Each
 * test drives the profile form or the sign-out dialog, then checks the newest profile row in the
 * local database, today's log_main row or the Firebase user. latestProfile packs the row count and
 * the key columns into one string, so a single assert covers a whole save.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Profile and calorie goal and sign-out, from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private MainActivity main;
    private DatabaseHelper db;

    /**
     * Order matters: install, sign up, launch, then write permission_activity, so the flag is
     * already set when the profile screen opens.
     */
    private void start(boolean paidActivity) throws Exception {
        AppHost.install();
        AppHost.signUp("Somchai", true, "30", "70", "175", 3);
        main = AppHost.launch(MainActivity.class, null);
        main.getSharedPreferences(main.getPackageName(), 0).edit().putBoolean("permission_activity", paidActivity).commit();
        db = DatabaseHelper.getInstance(main);
    }

    /**
     * performIdentifierAction runs the drawer item as a tap would, and idle lets the fragment
     * transaction it starts finish.
     */
    static void drawer(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    private View openProfile() {
        drawer(main, R.id.more_profile);
        return shown(main, ProfileFragment.class).getView();
    }

    /**
     * Same dd/MM/yyyy form as the log_date values queried from log_main.
     */
    private static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
    }

    /** The newest profile row as the app picks it: name, weight, bmi, goal, goal_type. */
    private String latestProfile() {
        // _id desc puts the newest row first. The string starts with the total row count, so "2:"
        // after a save proves exactly one row was added.
        Cursor c = db.select("select * from profile order by _id desc");
        c.moveToFirst();
        String row = c.getCount() + ":" + c.getString(c.getColumnIndexOrThrow("weight")) + "," + c.getInt(c.getColumnIndexOrThrow("bmi"))
                + "," + c.getString(c.getColumnIndexOrThrow("goal")) + "," + c.getInt(c.getColumnIndexOrThrow("goal_type"));
        c.close();
        return row;
    }

    @Test
    public void editingTheProfileAddsARowAndMovesTodaysGoalAndWeight() throws Exception {
        start(false);
        // Seeds today's summary row with 900 kcal eaten and the old goal, so the test can see a
        // save rewrite goal and weight while eat_cal stays.
        ContentValues day = new ContentValues();
        day.put("log_date", today());
        day.put("eat_cal", 900);
        day.put("goal", "2629");
        day.put("weight", 70);
        db.insert("log_main", day);

        View v = openProfile();
        assertEquals("Somchai", ((TextView) v.findViewById(R.id.name_input)).getText().toString());
        // At 70 kg, BMR is 13.7*70+66+5*175-6.8*30 = 1696, and 1696*1.55 = 2628.8 shows rounded as
        // 2629.
        assertEquals("2629", ((TextView) v.findViewById(R.id.tdee)).getText().toString());
        ((TextView) v.findViewById(R.id.weight_input)).setText(".");
        v.findViewById(R.id.save_button).performClick();
        // "." is refused with the form's more-than-zero error, and no row is added before the next
        // save.
        assertEquals("กรุณาระบุข้อมูลมากกว่า 0", String.valueOf(((TextView) v.findViewById(R.id.weight_input)).getError()));
        ((TextView) v.findViewById(R.id.weight_input)).setText("80");
        v.findViewById(R.id.save_button).performClick();
        AppHost.idle();

        // 80 kg at 175 cm: BMI 26; BMR 13.7*80+66+5*175-6.8*30 = 1833, TDEE 1833*1.55 = 2841
        assertEquals("2:80,26,2841,0", latestProfile());
        assertEquals("2841", ((TextView) v.findViewById(R.id.tdee)).getText().toString());
        Cursor c = db.select("select goal, weight, eat_cal from log_main where log_date='" + today() + "'");
        c.moveToFirst();
        assertEquals("2841,80,900", c.getString(0) + "," + c.getString(1) + "," + c.getInt(2));
        c.close();
    }

    @Test
    public void aCustomGoalWithoutThePaidFlagOpensTheUpgradeAndKeepsTheTdeeGoal() throws Exception {
        start(false);
        View v = openProfile();
        assertEquals(View.VISIBLE, v.findViewById(R.id.premium_img).getVisibility());
        RadioGroup goalType = v.findViewById(R.id.goal_type);
        goalType.check(R.id.goal_own);
        AppHost.idle();

        assertEquals(R.id.goal_tdee, goalType.getCheckedRadioButtonId());
        assertFalse(v.findViewById(R.id.goal_input).isEnabled());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog"));
        v.findViewById(R.id.save_goal_button).performClick();
        // Without the paid flag, saving stores the TDEE goal with goal_type 0. BMI 70/1.75² = 22.9
        // is stored as 23.
        assertEquals("2:70,23,2629,0", latestProfile());
    }

    @Test
    public void aPaidCustomGoalIsWarnedAgainstBmrSavedAndRefusedWhenEmpty() throws Exception {
        start(true);
        View v = openProfile();
        assertEquals(View.GONE, v.findViewById(R.id.premium_img).getVisibility());
        ((RadioGroup) v.findViewById(R.id.goal_type)).check(R.id.goal_own);
        TextView goal = v.findViewById(R.id.goal_input);
        TextView remark = v.findViewById(R.id.goal_remark);
        assertTrue(goal.isEnabled());

        goal.setText("");
        v.findViewById(R.id.save_goal_button).performClick();
        assertEquals(main.getString(R.string.error_required), goal.getError().toString());
        // The empty goal is refused, so the signup row is still the only one.
        assertEquals("1:70,23,2629,0", latestProfile());

        goal.setText("1500");
        // 1500 is below the BMR of 1696, so the remark warns about BMR. 2000 lies between BMR and
        // the TDEE of 2629, so the remark turns to the weight-loss text.
        assertTrue(remark.getText().toString().contains("BMR"));
        goal.setText("2000");
        assertTrue(remark.getText().toString().contains("ลดน้ำหนัก"));
        v.findViewById(R.id.save_goal_button).performClick();
        AppHost.idle();
        // A custom goal is saved with goal_type 1, and the radio group stays on goal_own.
        assertEquals("2:70,23,2000,1", latestProfile());
        assertEquals(R.id.goal_own, ((RadioGroup) v.findViewById(R.id.goal_type)).getCheckedRadioButtonId());
    }

    @Test
    public void signingOutSignsInAnonymouslyAgainAndDeclineKeepsTheAccount() throws Exception {
        start(false);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A Google sign-in first gives a uid that a later anonymous sign-in cannot share.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("google-subject-7", null));
        AppHost.idle();
        String google = auth.getCurrentUser().getUid();

        drawer(main, R.id.more_signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // The negative button leaves the Google user signed in.
        assertEquals(google, auth.getCurrentUser().getUid());

        drawer(main, R.id.more_signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        FirebaseUser now = auth.getCurrentUser();
        assertNotNull(now);
        assertTrue(now.isAnonymous());
        assertNotEquals(google, now.getUid());
        // MainActivity's own user reference follows the new anonymous sign-in.
        assertEquals(now, main.getFirebaseUser());
    }
}
