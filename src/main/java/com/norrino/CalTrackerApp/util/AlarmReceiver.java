/*
 * Handles alarm broadcasts: an intent extra named "action" picks between a daily calorie
 * notification and a cloud backup of the local database. For "alarm", it reads today's row from
 * log_main. It computes what remains against the goal and posts a notification, unless the
 * alarm-off preference is set. For "backup", it uploads the database file to Firebase Storage when
 * backup is enabled and a non-anonymous user is signed in. It then schedules the next backup
 * through SetAlarm. Preferences and the database helper are loaded into fields at the start of
 * onReceive, and the other methods rely on them.
 */
package com.norrino.CalTrackerApp.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norrino.CalTrackerApp.MainActivity;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    /**
     * Stays empty until prepareNotiMessage fills it, and onReceive posts the daily notification
     * only once it is non-empty.
     */
    private String warningTitle = "";
    private String warningMessage = "";
    /**
     * Set on every onReceive before any helper runs; the helpers and the upload success callback
     * read it.
     */
    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is caught and logged, so a failure in one branch ends the broadcast
        // quietly.
        try{
            Log.d(TAG, "on receive");
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            dbHelper = DatabaseHelper.getInstance(context);

            String action = intent.getStringExtra("action");
            if(action != null && action.equals("alarm")){
                Log.d(TAG, "alarm off=" + prefs.getBoolean(AppParameters.PREFS_ALARM_OFF, false));
                Log.d(TAG, "today log=" + haveTodayLog());
                // The alarm-off flag defaults to false, so notifications are shown until the
                // preference is explicitly set to true.
                if( ! prefs.getBoolean(AppParameters.PREFS_ALARM_OFF, false)) {
                    prepareNotiMessage();
                    if(! warningTitle.equals(""))
                        showNotification(context, action);
                }
            }else if(action != null && action.equals("backup")){
                Log.d(TAG, "alarmReceiver for backup");
                // The upload is asynchronous, so the next schedule is set right away, whether the
                // upload later succeeds or fails.
                backupAndUpload(context);
                setNextBackupSchedule(context);
            }

            Log.d(TAG, "finish notify");

        }catch (Exception e){
            Log.d(TAG, "Exception onReceive:" + e.getMessage());
        }
    }

    /**
     * Returns true only when the stored latest-log date string equals today's date, formatted the
     * same way; a missing key gives false.
     */
    private boolean haveTodayLog(){
        String curDate = AppUtils.convertTimeToStringDate(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "checking today log" + curDate);

        String lastLogDate = prefs.getString(AppParameters.PREFS_LATEST_LOG, null);
        if(lastLogDate != null && lastLogDate.equals(curDate)){
            Log.d(TAG, "already have log");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Fills warningTitle and warningMessage from today's log_main row, or with a generic reminder
     * when no row exists.
     */
    private void prepareNotiMessage(){
        try {
            String curDate = AppUtils.convertTimeToStringDate(Calendar.getInstance().getTimeInMillis());
            Log.d(TAG, "prepare noti message today log" + curDate);

            String strSQL = "select * from log_main where log_date = \'" + curDate + "\'";
            Cursor cursor = dbHelper.select(strSQL);

            // The first row for today is used; with no row, the else branch gives the reminder
            // text.
            if (cursor != null && cursor.getColumnIndexOrThrow("goal") != -1 && cursor.moveToFirst()) {
                String strGoal = cursor.getString(cursor.getColumnIndexOrThrow("goal"));
                // An empty or null goal counts as 0.
                int intGoal = ((strGoal != null && !strGoal.equals("")) ? Integer.parseInt(strGoal) : 0);
                Log.d(TAG, "goal=" + intGoal);

                int intEat = cursor.getInt(cursor.getColumnIndexOrThrow("eat_cal"));
                int intBurn = cursor.getInt(cursor.getColumnIndexOrThrow("burned_cal"));

                // Remaining calories are the goal plus calories burned minus calories eaten, e.g.
                // goal 2000, burn 300, eat 2500 gives -200.
                int intNetCal = intGoal + intBurn - intEat;

                // A net of exactly 0 falls to the else branch, so the overeating title is shown
                // with 0.
                if (intNetCal > 0){
                    warningTitle = "คุณมีแคลอรี่คงเหลือ " + intNetCal + " kcal";
                }else{
                    // Negating makes the overshoot positive, so -200 is shown as 200.
                    warningTitle = "คุณกินเกินไป " + (intNetCal * -1) + " kcal !!";
                }

                warningMessage = "กิน " + intEat + " kcal ออกกำลัง " + intBurn + " kcal จากเป้าหมาย " + intGoal + " kcal";

            }else{
                warningTitle = "แจ้งเตือนบันทึกแคลอรี่";
                warningMessage = "อย่าลืมบันทึกแคลอรี่ของคุณสำหรับวันนี้ด้วยนะคะ";
            }

            cursor.close();

        }catch (Exception e){
            Log.d(TAG, "Exception prepareNotification:" + e.getMessage());
        }


    }

    /**
     * Builds and posts the daily notification from the prepared fields; tapping it opens
     * MainActivity with the same action extra.
     */
    private void showNotification(Context context, String action){
        Log.d(TAG, "test send noti");

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "notify_daily_01");

        Intent resultIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        resultIntent.putExtra("action",action);
        // Android 12 (S) and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE
        // is added only there.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, AppParameters.ALARM_DAILY_ID, resultIntent,
                PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        notifyBuilder.setContentIntent(resultPendingIntent);
        notifyBuilder.setContentTitle(warningTitle);
        notifyBuilder.setContentText(warningMessage);
        notifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(warningMessage));
        notifyBuilder.setSmallIcon(R.drawable.ic_notification);
        notifyBuilder.setColor(ContextCompat.getColor(context, R.color.colorOnPrimary));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O; re-creating a channel with an existing ID
        // does not duplicate it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_daily_01",
                    "CalTrackerChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Reusing ALARM_DAILY_ID as the notification ID replaces any earlier daily notification
        // rather than stacking a new one.
        mNotificationManager.notify(AppParameters.ALARM_DAILY_ID, notifyBuilder.build());
        Log.d(TAG, "sent noti");
    }

    /**
     * Does nothing unless the backup preference is true and the current Firebase user exists and
     * is not anonymous.
     */
    private void backupAndUpload(Context context){
        Log.d(TAG, "backup and upload to storage");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(! prefs.getBoolean(AppParameters.PREFS_BACKUP, false)){
            Log.d(TAG, "no backup permission");
            return;
        }

        if(user != null && ! user.isAnonymous()) {
            StorageReference mFirebaseStorageRef = FirebaseStorage.getInstance().getReference();
            // Each user has a single object, backup/<uid>.db, so each upload overwrites that
            // user's previous backup.
            StorageReference fileRef = mFirebaseStorageRef.child("backup/" + user.getUid() + ".db");

            // Points at the database file named Diet123 in the app's databases directory; the raw
            // file is uploaded.
            String dbPath = null;
            if(Build.VERSION.SDK_INT >= 4.2){
                dbPath = context.getApplicationInfo().dataDir + "/databases/Diet123";
            }else{
                dbPath = "/data/data/" + context.getPackageName() + "/databases/Diet123";
            }
            Log.d(TAG, "dbpath=" + dbPath);
            Log.d(TAG, "file ref:" + fileRef.getPath());
            fileRef.putFile(Uri.fromFile(new File(dbPath)))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.d(TAG, "upload error:" + exception.getMessage());
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            Log.d(TAG, "upload success:" + taskSnapshot.getUploadSessionUri());
                            // Only a successful upload records the backup time in preferences and
                            // posts the backup notification.
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            String backupTime = AppUtils.convertTimeToString(currentTime);
                            prefs.edit().putString(AppParameters.PREFS_BACKUP_LATEST, backupTime).apply();
                            showNotiBackup(context, "backup", backupTime);
                        }
                    });

        }else{
            Log.d(TAG, "no firebase user, cannot upload");
        }

    }

    /**
     * Same notification setup as showNotification, but on its own channel and ID, so the backup
     * notice never replaces the calorie one.
     */
    private void showNotiBackup(Context context, String action, String backupTime){
        Log.d(TAG, "send upload noti");

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "notify_backup_01");

        Intent resultIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        resultIntent.putExtra("action",action);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, AppParameters.BACKUP_ALARM_DAILY_ID, resultIntent,
                PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        notifyBuilder.setContentIntent(resultPendingIntent);
        notifyBuilder.setContentTitle("Backup Status");
        notifyBuilder.setContentText("Backup ข้อมูลสำเร็จ ณ เวลา " + backupTime);
        notifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText("Backup ข้อมูลสำเร็จ ณ เวลา " + backupTime));
        notifyBuilder.setSmallIcon(R.drawable.ic_notification);
        notifyBuilder.setColor(ContextCompat.getColor(context, R.color.colorOnPrimary));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_backup_01",
                    "CalTrackerChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationManager.notify(AppParameters.BACKUP_ALARM_DAILY_ID, notifyBuilder.build());
        Log.d(TAG, "sent noti backup");
    }

    /**
     * Hands off to SetAlarm to register the next daily backup alarm.
     */
    public void setNextBackupSchedule(Context context){
        Log.d(TAG, "set next backup schedule");
        SetAlarm al = new SetAlarm(context);
        al.createBackupDailyAlarm();
    }

}
