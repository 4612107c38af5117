/*
 * Tests the offline backup screen end to end: paid gating, the Google sign-in it asks for, the
 * encrypted zip it uploads, its restore, leaving the screen mid-transfer, and the alarm receiver's
 * raw-database upload. Each test first calls start, which gives a fresh install, a signed-up
 * profile, two logged foods and the backup screen opened from the drawer, and fills the shared
 * fields the helpers read. Helpers click on that screen and then call AppHost.idle, so posted work
 * and billing calls finish before assertions. Uploaded files are checked on disk under the app's
 * files directory.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AlarmReceiver;
import com.norrino.CalTrackerApp.util.AppUtils;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Backup (drawer "more_backup_offline"): Google sign-in for it, the password zip in the
 * Storage stand-in, its restore, and the receiver's raw-database upload.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Set by start; helpers and tests read these, so no helper works before start has run.
     */
    private MainActivity main;
    private DatabaseHelper db;
    private SharedPreferences prefs;
    private BackupOfflineFragment screen;

    /**
     * The paid flag is written as permission_recipe after the activity launches and before the
     * screen opens; false sends both buttons to the upgrade dialog instead of the login dialog.
     */
    private void start(boolean paid) throws Exception {
        AppHost.install();
        AppHost.signUp("Malee", false, "28", "55", "160", 2);
        main = AppHost.launch(MainActivity.class, null);
        prefs = main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("permission_recipe", paid).commit();
        db = DatabaseHelper.getInstance(main);
        // These two rows are the baseline every log assertion below is measured against.
        logFood("01/03/2024", "Khao man kai", 1, 596);
        logFood("02/03/2024", "Som tam", 2, 122);
        AccountTest.drawer(main, R.id.more_backup_offline);
        screen = AccountTest.shown(main, BackupOfflineFragment.class);
    }

    /**
     * Writes a log row directly; food_total_cal is amount times kcal, so "Som tam" with amount 2
     * and 122 kcal stores 244.
     */
    private void logFood(String date, String desc, int amount, int kcal) {
        ContentValues v = new ContentValues();
        v.put("log_date", date);
        v.put("food_id", 7);
        v.put("food_desc", desc);
        v.put("food_amount", String.valueOf(amount));
        v.put("food_unit", "จาน");
        v.put("food_cal", kcal);
        v.put("food_total_cal", amount * kcal);
        v.put("food_type", "normal");
        db.insert("log", v);
    }

    /**
     * Joins date, description and total kcal of every log row, ordered by date, into one string so
     * a whole table can be compared with one assertEquals.
     */
    private String logs() {
        StringBuilder out = new StringBuilder();
        Cursor c = db.select("select log_date, food_desc, food_total_cal from log order by log_date");
        while (c.moveToNext()) {
            out.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
        }
        c.close();
        return out.toString();
    }

    /**
     * Clicks a view on the backup screen and lets the resulting work run before returning.
     */
    private void click(int id) {
        screen.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Null when the login dialog is not showing, which the tests use to check whether sign-in was
     * asked for.
     */
    private LoginBackupDialog loginDialog() {
        return (LoginBackupDialog) screen.getChildFragmentManager().findFragmentByTag("loginBackupDialog");
    }

    /** Stands in for Google's sign-in screen: hands the account (or a failure) back as its result. */
    private void googleAnswers(String subject, String name, Status status) {
        // The click must start Google's sign-in activity for a result, which is checked before an
        // answer is handed back.
        loginDialog().getView().findViewById(R.id.google_login_button).performClick();
        AppHost.idle();
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", asked.getComponent().getClassName());
        // Builds a token of three dot-separated parts with the claims as URL-safe, unpadded Base64
        // in the middle, the layout of a JSON Web Token, so the subject and name can be read back
        // from it.
        String claims = "{\"sub\":\"" + subject + "\",\"name\":\"" + name + "\"}";
        String token = "h." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        // A failed status is sent without an account extra, so only success yields a signed-in
        // Google user.
        Intent answer = new Intent().putExtra("googleSignInStatus", status);
        if (status.isSuccess()) {
            answer.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(subject, token, null, name,
                    null, null, null, 0L, subject, Collections.emptySet()));
        }
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, answer);
        AppHost.idle();
    }

    /**
     * The local file under which a Storage object at this path is found in the test environment.
     */
    private File stored(String path) {
        return new File(main.getFilesDir(), "firebase_storage/" + path);
    }

    /**
     * Presses the positive button of the latest alert, the confirmation the import asks for.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The user backs out of the spinner and opens another screen before Storage's answer runs. */
    private void leaveBeforeTheStorageAnswers() {
        FragmentManager fm = main.getSupportFragmentManager();
        // Runs the main thread one task at a time, stopping as soon as the progress dialog exists,
        // so the Storage answer queued after it has not yet run.
        fm.executePendingTransactions();
        while (fm.findFragmentByTag("progressDialog") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the click that shows the spinner
            fm.executePendingTransactions();
        }
        ((ProgressDialog) fm.findFragmentByTag("progressDialog")).getDialog().cancel();
        AccountTest.drawer(main, R.id.more_profile);
    }

    /**
     * Returns null when no landing dialog is showing, otherwise its visible texts.
     */
    private String landing() {
        LandingDialog d = (LandingDialog) main.getSupportFragmentManager().findFragmentByTag("landingDialog");
        return d == null ? null : AppHost.describe(d.getView());
    }

    @Test
    public void anAnonymousBackupAsksForGoogleThenZipsWithTheUidAsPassword() throws Exception {
        start(true);
        click(R.id.export_button);
        assertNotNull(loginDialog());

        googleAnswers("g-1001", "Malee Dee", Status.RESULT_SUCCESS);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertFalse(user.isAnonymous());
        QuerySnapshot signIns = (QuerySnapshot) FirebaseFirestore.getInstance().collection("backup_user").get().getResult();
        assertEquals(1, signIns.size());
        DocumentSnapshot signIn = signIns.getDocuments().get(0);
        assertEquals(user.getUid() + " Malee Dee google", signIn.getString("uid") + " " + signIn.getString("displayName") + " " + signIn.getString("loginBy"));
        assertEquals("Malee Dee", ((TextView) screen.getView().findViewById(R.id.google_account)).getText().toString());

        // the pending export ran after the sign-in
        File zip = stored("backup_data/" + user.getUid() + "/backup.zip");
        assertTrue(new ZipFile(zip).isEncrypted());
        File out = new File(main.getCacheDir(), "check");
        // The zip opens only with the uid as password.
        new ZipFile(zip, user.getUid().toCharArray()).extractAll(out.getPath());
        String logLines = new String(Files.readAllBytes(new File(out, "caltracker_backup_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(logLines, logLines.contains("'Khao man kai'") && logLines.contains("'Som tam'"));
        assertEquals(prefs.getString("backup_offline_date", "?"), ((TextView) screen.getView().findViewById(R.id.backup_latest)).getText().toString());
        assertTrue(landing().contains("Backup สำเร็จ"));
        // The local temporary copy of the zip is gone after the upload.
        assertEquals(0, main.getExternalFilesDir(null).list().length);
    }

    @Test
    public void aFailedGoogleSignInLeavesTheUserAnonymousAndBacksNothingUp() throws Exception {
        start(true);
        click(R.id.import_button);
        // the user first backs out of Google's screen, which hands back no data
        loginDialog().getView().findViewById(R.id.google_login_button).performClick();
        AppHost.idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        googleAnswers("g-1", "Nobody", new Status(CommonStatusCodes.NETWORK_ERROR));

        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertNotNull(loginDialog());
        // Neither a cancel nor a failed status records a sign-in or uploads anything.
        assertEquals(0, ((QuerySnapshot) FirebaseFirestore.getInstance().collection("backup_user").get().getResult()).size());
        assertFalse(stored("backup_data").exists());
    }

    @Test
    public void aRestoreBringsBackTheLoggedFoodsOfTheAccountsBackup() throws Exception {
        start(true);
        // Signs in directly so the export goes straight to the upload without the login dialog.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("g-2002", null));
        AppHost.idle();
        // A description with a newline checks that the backup keeps text that spans lines.
        logFood("03/03/2024", "Som tam\nno chili", 1, 122);
        screen.refreshScreen();
        click(R.id.export_button);
        String backedUp = logs();

        // The delete matches only the exact description, so the row with the newline stays.
        db.delete("log", "food_desc='Som tam'");
        logFood("05/03/2024", "Pad thai", 1, 486);
        click(R.id.import_button);
        confirm();

        assertEquals(backedUp, logs());
        // The restore drops the row added after the backup and brings back the deleted one, so the
        // table equals its state at export time.
        assertEquals("01/03/2024 Khao man kai 596;02/03/2024 Som tam 244;03/03/2024 Som tam\nno chili 122;", backedUp);
        assertTrue(landing().contains("Import สำเร็จ"));

        // another account has no backup of its own: it is told so and keeps its data
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("g-3003", null));
        AppHost.idle();
        db.delete("log", "food_desc='Som tam'");
        screen.refreshScreen(); // as after a sign-in: the pending import is asked again
        confirm();
        // The account with no backup leaves the table as it was: only the exact "Som tam" row is
        // missing.
        assertEquals("01/03/2024 Khao man kai 596;03/03/2024 Som tam\nno chili 122;", logs());
        assertTrue(landing().contains("คุณยังไม่มีข้อมูล backup"));
    }

    @Test
    public void leavingTheScreenWhileABackupUploadsOrARestoreDownloads() throws Exception {
        start(true);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("g-5005", null));
        AppHost.idle();
        screen.refreshScreen();
        // Clicked without idling, so the upload is still pending when the screen is left.
        screen.getView().findViewById(R.id.export_button).performClick();
        leaveBeforeTheStorageAnswers();

        assertNull(AccountTest.shown(main, BackupOfflineFragment.class));
        // The upload still finished and recorded its date, and cleaned its temporary zip, although
        // the screen was gone.
        assertFalse(prefs.getString("backup_offline_date", "").isEmpty());
        assertEquals(0, main.getExternalFilesDir(null).list().length);

        // the same while a restore downloads: the import the user backed out of does not run
        AccountTest.drawer(main, R.id.more_backup_offline);
        screen = AccountTest.shown(main, BackupOfflineFragment.class);
        db.delete("log", "food_desc='Som tam'");
        screen.getView().findViewById(R.id.import_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leaveBeforeTheStorageAnswers();
        // Only the pre-import row remains: the downloaded backup, which holds the second food, was
        // not applied.
        assertEquals("01/03/2024 Khao man kai 596;", logs());
    }

    @Test
    public void withoutThePaidFlagBackupAndRestoreOpenTheUpgrade() throws Exception {
        start(false);
        click(R.id.export_button);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("upgradePremiumDialog"));
        assertNull(loginDialog());
        click(R.id.import_button);
        assertNull(loginDialog());
        // Neither button uploaded anything without the flag.
        assertFalse(stored("backup_data").exists());
    }

    @Test
    public void theBackupIntentUploadsTheRawDatabaseOnlyForAPaidGoogleUser() throws Exception {
        // Unpaid here, so the first broadcast must upload nothing.
        start(false);
        Intent backup = new Intent(main, AlarmReceiver.class).putExtra("action", "backup");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("g-4004", null));
        AppHost.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        new AlarmReceiver().onReceive(main, backup);
        AppHost.idle();
        assertFalse(stored("backup").exists());
        // paid or not, the broadcast books the next backup
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream()
                .filter(a -> "backup".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("action")))
                .findFirst().orElse(null);
        assertNotNull(next);
        assertTrue(next.operation.isImmutable()); // Android 12+ refuses a PendingIntent without it
        assertEquals(AlarmManager.INTERVAL_DAY, next.getIntervalMs());
        // The next run time saved in preferences is the alarm's trigger time, formatted by
        // AppUtils.
        assertEquals(AppUtils.convertTimeToString(next.getTriggerAtMs()), prefs.getString("backup_next", null));

        // permission_backup, not the screen's permission_recipe, is what lets the receiver upload.
        prefs.edit().putBoolean("permission_backup", true).commit();
        new AlarmReceiver().onReceive(main, backup);
        AppHost.idle();
        File dbFile = new File(main.getApplicationInfo().dataDir, "databases/Diet123");
        // The upload is a byte-for-byte copy of the app's database file, stored under the user's
        // uid.
        assertArrayEquals(Files.readAllBytes(dbFile.toPath()), Files.readAllBytes(stored("backup/" + uid + ".db").toPath()));
        String latest = prefs.getString("backup_latest", "");
        assertFalse(latest.isEmpty());
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(112233);
        assertEquals("notify_backup_01", shown.getChannelId());
        // The backup notification's text ends with the time saved as backup_latest.
        assertTrue(shadowOf(shown).getContentText().toString().endsWith(latest));
    }
}
