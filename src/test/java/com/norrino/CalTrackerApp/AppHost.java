package com.norrino.CalTrackerApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that a device does before the app runs, and no more: grants the manifest's
 * permissions, starts the manifest's content providers (Firebase, Facebook), and gives each test a
 * fresh install (no database or view-model factory of an earlier test, empty in-process Firestore, nobody signed in).
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Field database = DatabaseHelper.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((DatabaseHelper) database.get(null)).close();
            database.set(null, null);
        }
        Field viewModels = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        viewModels.setAccessible(true);
        viewModels.set(null, null);
        FirebaseApp.clearInstancesForTest();
        ((Map<?, ?>) field(FirebaseFirestore.getInstance(), "collections")).clear();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        ((List<?>) field(auth, "listeners")).clear();
        auth.signOut();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        return app;
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Launches an activity as the system does and lets its posted work run. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller.get();
    }

    /** Launches the activity that the given one asked the system to start. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(cls, next);
    }

    /** Fills in and saves the first-run profile form as a user does; returns the form. */
    public static ProfileActivity signUp(String name, boolean male, String age, String weight, String height, int activityLevel) {
        ProfileActivity form = launch(ProfileActivity.class, null);
        ((TextView) form.findViewById(R.id.name_input)).setText(name);
        ((android.widget.RadioGroup) form.findViewById(R.id.sex)).check(male ? R.id.male : R.id.female);
        ((TextView) form.findViewById(R.id.age_input)).setText(age);
        ((TextView) form.findViewById(R.id.weight_input)).setText(weight);
        ((TextView) form.findViewById(R.id.height_input)).setText(height);
        ((android.widget.Spinner) form.findViewById(R.id.activity_spinner)).setSelection(activityLevel);
        ((android.widget.CompoundButton) form.findViewById(R.id.term_checkbox)).setChecked(true);
        form.saveProfile(null);
        idle();
        return form;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen, one a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
