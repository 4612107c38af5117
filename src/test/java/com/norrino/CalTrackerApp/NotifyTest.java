/*
 * Tests the daily reminder alarm, the settings switch that turns it off, and the handling of
 * Firebase push messages. start sets up the app, signs up a user, launches MainActivity and keeps
 * its preferences and NotificationManager. today writes a log_main row for the current date, and
 * fire hands the single booked alarm's intent straight to AlarmReceiver and reads notification
 * 998877. The push tests build RemoteMessages by hand and pass them to the service's
 * onMessageReceived, then check the posted notifications or the paid-feature flags in the
 * preferences.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.google.firebase.messaging.RemoteMessage;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AlarmReceiver;
import com.norrino.CalTrackerApp.util.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The daily reminder, its switch in the settings and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    /**
     * These fields are filled by start, which every test calls first.
     */
    private MainActivity main;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    private void start() throws Exception {
        Application app = AppHost.install();
        AppHost.signUp("Anan", true, "40", "82", "170", 1);
        main = AppHost.launch(MainActivity.class, null);
        // This is the preferences file named after the package, where the app keeps alarm_off and
        // the permission flags checked below.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void today(int goal, int eaten, int burned) {
        ContentValues v = new ContentValues();
        // The date is formatted as day/month/year with two-digit day and month, so the row counts
        // as today's log.
        v.put("log_date", new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
        // goal is stored as a string, while eat_cal and burned_cal are stored as numbers.
        v.put("goal", String.valueOf(goal));
        v.put("eat_cal", eaten);
        v.put("burned_cal", burned);
        DatabaseHelper.getInstance(main).insert("log_main", v);
    }

    private ShadowAlarmManager.ScheduledAlarm reminder() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one booked alarm is required. fire also goes through here, so a duplicate
        // booking fails every later fire.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** The system's part: delivers the scheduled reminder's intent to its receiver. */
    private Notification fire() {
        // Robolectric does not fire alarms, so the receiver is called directly with the intent
        // saved in the alarm's PendingIntent.
        new AlarmReceiver().onReceive(main, shadowOf(reminder().operation).getSavedIntent());
        // Returns null when nothing was posted under that id, which the settings test relies on.
        return shadowOf(notifications).getNotification(998877);
    }

    @Test
    public void theDailyReminderIsBookedAt19AndTellsWhatIsLeftOrOver() throws Exception {
        start();
        ShadowAlarmManager.ScheduledAlarm alarm = reminder();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        // A future trigger at hour 19 means the next evening slot, repeating once a day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // With no log row for today, the notification carries only the generic reminder title.
        assertEquals("แจ้งเตือนบันทึกแคลอรี่", shadowOf(fire()).getContentTitle().toString());

        // With goal 1800, eaten 1500 and burned 300, the remaining amount is 1800 − 1500 + 300 =
        // 600 kcal.
        today(1800, 1500, 300);
        Notification left = fire();
        assertEquals("notify_daily_01", left.getChannelId());
        assertEquals("คุณมีแคลอรี่คงเหลือ 600 kcal", shadowOf(left).getContentTitle().toString());
        assertEquals("กิน 1500 kcal ออกกำลัง 300 kcal จากเป้าหมาย 1800 kcal", shadowOf(left).getContentText().toString());
        Intent tap = shadowOf(left.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("alarm", tap.getStringExtra("action"));
    }

    @Test
    public void theSettingSwitchTurnsTheReminderOffAndOnAgain() throws Exception {
        start();
        // With goal 1500, eaten 1700 and burned 0, the user is 200 kcal over, which the final
        // assertion expects.
        today(1500, 1700, 0);
        AccountTest.drawer(main, R.id.more_setting);
        SettingFragment setting = AccountTest.shown(main, SettingFragment.class);
        CompoundButton off = setting.getView().findViewById(R.id.setting_alarm);
        assertFalse(off.isChecked());
        // A checked switch means the reminder is off, and saving stores alarm_off as true.
        off.setChecked(true);
        setting.getView().findViewById(R.id.save_button).performClick();
        AppHost.idle();

        assertTrue(prefs.getBoolean("alarm_off", false));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("saveSettingSuccess"));
        // While alarm_off is true, the receiver posts nothing.
        assertNull(fire());

        // Going home and back recreates the settings page, so the switch shows the saved value.
        AccountTest.drawer(main, R.id.more_home);
        AccountTest.drawer(main, R.id.more_setting);
        setting = AccountTest.shown(main, SettingFragment.class);
        off = setting.getView().findViewById(R.id.setting_alarm);
        assertTrue(off.isChecked());
        off.setChecked(false);
        ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancel(reminder().operation);
        setting.getView().findViewById(R.id.save_button).performClick();
        AppHost.idle();

        assertFalse(prefs.getBoolean("alarm_off", true));
        // 1700 − 1500 − 0 = 200 kcal over.
        assertEquals("คุณกินเกินไป 200 kcal !!", shadowOf(fire()).getContentTitle().toString());
    }

    private static RemoteMessage push(String action, String subId) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("caltracker@fcm.googleapis.com").addData("title", "เมนูใหม่")
                .addData("body", "สูตรอาหารลดน้ำหนัก").addData("id", "n-42").addData("url", "127.0.0.1:8765/news/42")
                .addData("dialog_title", "ข่าวใหม่").addData("action", action);
        // subId is added only when one is given, so null yields a message without it.
        return (subId == null ? m : m.addData("subId", subId)).build();
    }

    @Test
    public void aPushWithAnActionPostsANotificationThatOpensItsPageInTheApp() throws Exception {
        start();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("webviewDialog", null));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("notify_firebase_01", shown.getChannelId());
        assertEquals("เมนูใหม่", shadowOf(shown).getContentTitle().toString());
        assertEquals("สูตรอาหารลดน้ำหนัก", shadowOf(shown).getContentText().toString());

        // Launching with the notification's tap intent checks where the tap leads inside the app.
        MainActivity opened = AppHost.launch(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        WebviewDialog page = (WebviewDialog) opened.getSupportFragmentManager().findFragmentByTag("webviewDialog");
        WebView web = page.getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8765/news/42", shadowOf(web).getLastLoadedUrl());
        assertTrue(AppHost.describe(page.getView()).contains("ข่าวใหม่"));
    }

    @Test
    public void subscriptionPushesRevokeAndRestoreThePaidFlags() throws Exception {
        start();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        String[] flags = {"permission_noads", "permission_graph", "permission_food", "permission_activity",
                "permission_recipe", "permission_backup"};
        SharedPreferences.Editor paid = prefs.edit();
        for (String f : flags) {
            paid.putBoolean(f, true);
        }
        // commit writes the flags synchronously, so they are set before the first message arrives.
        paid.commit();

        // A grace message for sub_backup_1m clears only permission_backup and leaves the other
        // flags. It records the subId in subscription_grace with a leading comma.
        service.onMessageReceived(push("graceSubscription", "sub_backup_1m"));
        assertFalse(prefs.getBoolean("permission_backup", true));
        assertTrue(prefs.getBoolean("permission_food", false));
        assertEquals(",sub_backup_1m", prefs.getString("subscription_grace", null));

        // An expiry message for sub_1m clears all six flags.
        service.onMessageReceived(push("expireSubscription", "sub_1m"));
        for (String f : flags) {
            assertFalse(f, prefs.getBoolean(f, true));
        }

        // a message without its subId changes nothing
        service.onMessageReceived(push("renewSubscription", null));
        assertFalse(prefs.getBoolean("permission_food", true));

        // A renewal with a subId restores every flag and removes the grace record.
        service.onMessageReceived(push("renewSubscription", "sub_6m"));
        for (String f : flags) {
            assertTrue(f, prefs.getBoolean(f, false));
        }
        assertNull(prefs.getString("subscription_grace", null));
        // None of the subscription messages posts a notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPushWithOnlyANotificationPostsItPlain() throws Exception {
        start();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // The gcm.n.e, gcm.n.title and gcm.n.body keys make the RemoteMessage carry a notification
        // payload instead of plain data.
        service.onMessageReceived(new RemoteMessage.Builder("caltracker@fcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "CalTracker").addData("gcm.n.body", "อย่าลืมบันทึกมื้อเย็น").build());

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("CalTracker", shadowOf(shown).getContentTitle().toString());
        assertEquals("อย่าลืมบันทึกมื้อเย็น", shadowOf(shown).getContentText().toString());
        // Tapping the plain notification also opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
