package com.norrino.CalTrackerApp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules repeating daily broadcasts to AlarmReceiver: an "alarm" at 19:00 and a "backup" at a
 * per-install time.
 */
public class SetAlarm {

    private static final String TAG = "SetAlarm";

    private Context context;
    private AlarmManager alarmMgr;

    private SharedPreferences prefs;

    public SetAlarm(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void createDailyAlarm() {
        Log.d(TAG, "create daily alarm");

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("action", "alarm");
        PendingIntent alarmIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 and above
            Log.d(TAG, "create alarm >=31");
            // Each alarm has a fixed request code, ALARM_DAILY_ID here and BACKUP_ALARM_DAILY_ID
            // for backup. Calling again yields a matching PendingIntent, so setRepeating replaces
            // the earlier alarm instead of adding one. Android 12 and above require a mutability
            // flag.
            alarmIntent = PendingIntent.getBroadcast(context, AppParameters.ALARM_DAILY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Log.d(TAG, "create alarm <31");

            alarmIntent = PendingIntent.getBroadcast(context, AppParameters.ALARM_DAILY_ID, intent, 0);

        }

        // Set the alarm to start at 7 p.m.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Milliseconds are not cleared, so the trigger can carry the current sub-second part.
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis();

        //check if time is past, then add one more day
        Calendar currentCal = Calendar.getInstance();
        // For example, a call at 20:15 finds 19:00 today already past and starts tomorrow at
        // 19:00.
        if (currentCal.after(calendar)) {
            startTime += AlarmManager.INTERVAL_DAY;
        }

        Log.d(TAG, "alarm startup time=" + AppUtils.convertTimeToString(startTime));

        // The repeating alarm wakes the device, at the exact time or batched by the system,
        // depending on API level.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public void createBackupDailyAlarm() {
        Log.d(TAG, "create backup daily alarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("action", "backup");
        PendingIntent alarmIntent;

        alarmIntent = PendingIntent.getBroadcast(context, AppParameters.BACKUP_ALARM_DAILY_ID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        //get backup time
        int hour = prefs.getInt("backup_hour", 0);
        int min = prefs.getInt("backup_min", 0);

        //generate random time if no time stored
        if (hour == 0) {
            hour = AppUtils.randomNumber(6, 23);
            min = AppUtils.randomNumber(0, 59);
            prefs.edit().putInt("backup_hour", hour).apply();
            prefs.edit().putInt("backup_min", min).apply();
            Log.d(TAG, "random backup time:" + hour + "," + min);
        }

        // Set the alarm to start at the stored backup time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis();

        //check if time is past, then add one more day
        Calendar currentCal = Calendar.getInstance();
        if (currentCal.after(calendar)) {
            startTime += AlarmManager.INTERVAL_DAY;
        }

        Log.d(TAG, "backup alarm startup time=" + AppUtils.convertTimeToString(startTime));

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, alarmIntent);

        //save next startup time

        String time_str = AppUtils.convertTimeToString(startTime);
        prefs.edit().putString("backup_next", time_str).apply();
    }
}
