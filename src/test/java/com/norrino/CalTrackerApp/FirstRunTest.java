/*
 * Robolectric tests of the first start. MainActivity signs in anonymously and sends a user without
 * a profile to ProfileActivity, then to SummaryKcalActivity, an intro and the dashboard; a user
 * who already has a profile gets a shorter intro instead. Each step is reached by following the
 * activity the previous one started, and by clicking views found by their shown text. After each
 * step the tests check the preference flags, the profile table and the Firestore user_data
 * collection. Later launches are checked to open nothing and to register no second user.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The first-run profile, the v4.2.1 intros, anonymous sign-in and the user_data document. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void freshInstallGoesThroughProfileSummaryAndIntroToTheDashboard() throws Exception {
        Context app = AppHost.install();
        MainActivity first = AppHost.launch(MainActivity.class, null);
        // Nobody was signed in, so the start signs in anonymously
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // The uid is kept to match against the user_data document and the stored preference at the
        // end.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        ProfileActivity form = (ProfileActivity) AppHost.follow(first);
        assertNotNull("no profile: the form opens", form);
        // The empty name is the only fault here; fill always ticks the terms box, so validation
        // reaches the fields.
        fill(form, "", true, "30", "70", "175", 3);
        // The save button is found by its label. If no visible view carries it, withText returns
        // null and this call throws.
        withText(form.getWindow().getDecorView(), "บันทึก").performClick();
        AppHost.idle();
        assertEquals(app.getString(R.string.error_required),
                String.valueOf(((TextView) form.findViewById(R.id.name_input)).getError()));
        // A refused form starts nothing and writes no profile row.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, rows("select * from profile"));

        fill(form, "Somchai", true, "30", "70", "175", 3);
        ((TextView) form.findViewById(R.id.age_input)).setText("");
        withText(form.getWindow().getDecorView(), "บันทึก").performClick();
        // The age is cleared after fill, so the name passes and the empty age gets the required
        // error.
        assertEquals(app.getString(R.string.error_required),
                String.valueOf(((TextView) form.findViewById(R.id.age_input)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());

        // A lone "." as the weight is refused with its own message, not the empty-field one.
        fill(form, "Somchai", true, "30", ".", "175", 3);
        withText(form.getWindow().getDecorView(), "บันทึก").performClick();
        assertEquals("กรุณาระบุข้อมูลมากกว่า 0",
                String.valueOf(((TextView) form.findViewById(R.id.weight_input)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, rows("select * from profile"));

        fill(form, "Somchai", true, "30", "70", "175", 3);
        withText(form.getWindow().getDecorView(), "บันทึก").performClick();
        AppHost.idle();
        // Only a fully valid form saves the profile and opens the summary.
        SummaryKcalActivity summary = (SummaryKcalActivity) AppHost.follow(form);
        CheckBMI bmi = new CheckBMI("70", "175", "30", "Male");
        // Each figure is the truncated int of CheckBMI's value for the same inputs; with no other
        // goal chosen, the goal equals TDEE at level 3.
        assertEquals(String.valueOf((int) bmi.calculateBMI()), text(summary, R.id.bmi_text));
        assertEquals(String.valueOf((int) bmi.calculateBMR()), text(summary, R.id.bmr_text));
        assertEquals(String.valueOf((int) bmi.calculateTDEE(3)), text(summary, R.id.tdee_text));
        assertEquals(String.valueOf((int) bmi.calculateTDEE(3)), text(summary, R.id.goal_text));
        Cursor profile = DatabaseHelper.getInstance(app).select("select * from profile");
        assertTrue(profile.moveToFirst());
        // The radio choice is stored as "Male" and the spinner position as the text "3".
        assertEquals("Male", profile.getString(profile.getColumnIndexOrThrow("sex")));
        assertEquals("3", profile.getString(profile.getColumnIndexOrThrow("activity")));
        profile.close();
        SharedPreferences prefs = prefs(app);
        // new_user stays true until the intro is finished; accept_terms_recipe records the ticked
        // terms box.
        assertTrue(prefs.getBoolean("new_user", false));
        assertTrue(prefs.getBoolean("accept_terms_recipe", false));

        // The summary's start button leads back to MainActivity, which for a new user opens the
        // six-slide intro.
        withText(summary.getWindow().getDecorView(), "เริ่มใช้งาน").performClick();
        MainActivity second = (MainActivity) AppHost.follow(summary);
        Activity intro = AppHost.follow(second);
        assertTrue(intro instanceof IntroActivityForNew421);
        // Finishing the intro sets read_intro_v421 and clears new_user.
        finishIntro(intro, 6);
        assertTrue(prefs.getBoolean("read_intro_v421", false));
        assertFalse(prefs.getBoolean("new_user", true));

        MainActivity dashboard = (MainActivity) AppHost.follow(intro);
        assertTrue("Back does not lead to the slides again", intro.isFinishing());
        assertNull("nothing more opens", shadowOf(dashboard).getNextStartedActivity());
        // The dashboard is page 0 of the view pager; its fragment is tagged "f0" by the adapter
        // and is resumed.
        assertEquals(0, ((ViewPager2) dashboard.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("f0") instanceof DashboardFragment);
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("f0").isResumed());

        // Once a profile exists, the anonymous user is registered
        List<DocumentSnapshot> users = FirebaseFirestore.getInstance().collection("user_data").get()
                .getResult().getDocuments();
        // Exactly one document, carrying the anonymous uid, the user type and an update date.
        assertEquals(1, users.size());
        assertEquals(uid, users.get(0).getString("uid"));
        assertEquals("anonymous", users.get(0).getString("user_type"));
        assertNotNull(users.get(0).getDate("updated_date"));
        assertEquals(uid, prefs.getString("firebase_anonymous_uid", ""));
    }

    @Test
    public void existingUserSeesTheShortIntroOnceThenStartsAtTheDashboard() throws Exception {
        Context app = AppHost.install();
        AppHost.signUp("Suda", false, "40", "60", "160", 2);
        // Starts recorded on the application during signUp are cleared, so following the launch
        // below reaches the activity the launch itself started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // new_user false marks a user who already had a profile, which selects the four-slide
        // intro instead of the new-user one.
        prefs(app).edit().putBoolean("new_user", false).commit();

        MainActivity main = AppHost.launch(MainActivity.class, null);
        Activity intro = AppHost.follow(main);
        assertTrue(String.valueOf(intro), intro instanceof IntroActivity421);
        finishIntro(intro, 4);
        assertTrue(prefs(app).getBoolean("read_intro_v421", false));
        assertTrue(AppHost.follow(intro) instanceof MainActivity);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());

        // With read_intro_v421 now set, this launch goes straight to the dashboard.
        MainActivity again = AppHost.launch(MainActivity.class, null);
        assertNull("a later start opens no form and no intro", shadowOf(again).getNextStartedActivity());
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("f0").isResumed());
        // A third launch, to check that the registration in user_data is not repeated.
        AppHost.launch(MainActivity.class, null);
        assertEquals("the user is registered once", 1,
                FirebaseFirestore.getInstance().collection("user_data").get().getResult().size());
    }

    /**
     * Sets every profile field; level is the activity spinner's position, and the terms box is
     * always ticked.
     */
    static void fill(ProfileActivity form, String name, boolean male, String age, String weight, String height, int level) {
        ((TextView) form.findViewById(R.id.name_input)).setText(name);
        ((RadioGroup) form.findViewById(R.id.sex)).check(male ? R.id.male : R.id.female);
        ((TextView) form.findViewById(R.id.age_input)).setText(age);
        ((TextView) form.findViewById(R.id.weight_input)).setText(weight);
        ((TextView) form.findViewById(R.id.height_input)).setText(height);
        ((Spinner) form.findViewById(R.id.activity_spinner)).setSelection(level);
        ((CompoundButton) form.findViewById(R.id.term_checkbox)).setChecked(true);
    }

    /** Pages through the slides with next, then presses done on the last. */
    static void finishIntro(Activity intro, int slides) {
        // With 6 slides this is 5 next presses, each idled so the pager settles before the next
        // label search.
        for (int i = 1; i < slides; i++) {
            withText(intro.getWindow().getDecorView(), "ถัดไป").performClick();
            AppHost.idle();
        }
        withText(intro.getWindow().getDecorView(), "เริ่มใช้งาน").performClick();
    }

    static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Counts the rows a query returns, then closes its cursor.
     */
    static int rows(String sql) {
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).select(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown view whose text is the given one. */
    static View withText(View view, String text) {
        // A hidden view hides its whole subtree, so no match beneath it is returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against the view's CharSequence text, so styled text also
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched depth first in index order; the first match wins, and null
            // means nothing matched.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
