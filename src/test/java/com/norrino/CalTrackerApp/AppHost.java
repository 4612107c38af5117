package com.norrino.CalTrackerApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;
import com.norrino.CalTrackerApp.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import playbilling.PlayBillingService;

/**
 * Does the host's part that a device does before the app runs, and no more: grants the manifest's
 * permissions, starts the manifest's content providers (Firebase, Facebook), installs the Play Store
 * (its billing service is the stand-in), and gives each test a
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
        // The Play Store is installed: its billing service resolves, and binding to it gives the stand-in.
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = PlayBillingService.PACKAGE;
        store.serviceInfo.name = PlayBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BILLING, store);
        playStore(new PlayBillingService());
        return app;
    }

    private static final Intent BILLING = new Intent(PlayBillingService.ACTION).setPackage(PlayBillingService.PACKAGE);

    private static void playStore(PlayBillingService billing) {
        ComponentName service = new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING).setComponent(service), service, billing);
    }

    /** The paid state, set by the test: from now on the Play Store reports these in-app products as owned. */
    public static void own(String... products) throws Exception {
        playStore(new PlayBillingService() {
            @Override
            public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
                Bundle owned = super.zzj(apiVersion, packageName, type, continuationToken, extras);
                for (String product : "inapp".equals(type) ? products : new String[0]) {
                    owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(product);
                    owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + product
                            + "\",\"purchaseToken\":\"paid-" + product + "\",\"purchaseState\":0,\"acknowledged\":true}");
                    owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
                }
                return owned;
            }
        });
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

    /**
     * Runs the main thread's posted work, and waits for the billing library's calls to the Play Store,
     * which it makes on its own threads and answers on the main thread, until nothing is left.
     */
    public static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            while (billingBusy()) {
                Thread.yield();
            }
        } while (!main.isIdle());
    }

    /** True while a billing call is queued or running in a client, or a billing thread is not parked idle. */
    private static boolean billingBusy() {
        try {
            // a copy: other threads of the app's libraries bind and unbind services meanwhile
            for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                    .toArray(new ServiceConnection[0])) {
                ThreadPoolExecutor calls = (ThreadPoolExecutor) ofType(ofType(connection, BillingClient.class), ExecutorService.class);
                // counts a call from its submission until it has run: a worker that was just
                // handed one may not have left its parked state yet
                if (calls != null && calls.getCompletedTaskCount() < calls.getTaskCount()) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("PlayBillingLibrary")
                    && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TERMINATED) {
                return true;
            }
        }
        return false;
    }

    private static Object ofType(Object target, Class<?> type) throws ReflectiveOperationException {
        if (target != null) {
            for (Field f : target.getClass().getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return f.get(target);
                }
            }
        }
        return null;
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
