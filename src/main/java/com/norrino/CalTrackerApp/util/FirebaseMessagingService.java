/*
 * Receives Firebase Cloud Messaging messages and turns them into either subscription permission
 * changes or system notifications. onMessageReceived sends messages that carry a data map to
 * handleDataNotification. That method reads the map's fields and acts on the action field: it
 * clears or restores the boolean permission flags in the package-named SharedPreferences file, or
 * it posts a notification whose tap opens MainActivity with the payload's id, action, url and
 * dialog_title as extras. Messages with no data but with a notification payload post a plain
 * notification instead. Both notification paths share one channel id and use the current time in
 * milliseconds as the notification id.
 */
package com.norrino.CalTrackerApp.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norrino.CalTrackerApp.MainActivity;
import com.norrino.CalTrackerApp.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMessageService";

    /**
     * Only passes the token to the superclass; this class does not store or send the new
     * registration token anywhere.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //handle when app in foreground or data notification

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Data Payload: " + remoteMessage.getData().toString());

            // Each key of the data map becomes a JSON string field. Any exception, including a
            // JSONException for a missing field in handleDataNotification, is only logged, so a
            // malformed data message posts nothing and changes no preferences.
            try {
                Map<String, String> params = remoteMessage.getData();
                JSONObject object = new JSONObject(params);
                Log.d(TAG, object.toString());

                handleDataNotification(object);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        //handle when app in background
        else {
            // A message with neither a data map nor a notification payload is only logged.
            Log.d(TAG, "noti has no data");

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                handleNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
            }
        }
    }

    /**
     * All six fields title, body, action, id, url and dialog_title must be present, even for
     * subscription actions that never show them. getString throws JSONException for a missing key,
     * which aborts before any action runs. The subscription actions also need subId.
     */
    private void handleDataNotification(final JSONObject json) throws JSONException {
        Log.d(TAG, "Handle DATA notification");
        Log.d(TAG, "json=" + json);

        String title = json.getString("title");
        String message = json.getString("body");
        String action = json.getString("action");
        String id = json.getString("id");
        final String url = json.getString("url");
        final String dialog_title = json.getString("dialog_title");

        //check action and do according
        if (action.equals("expireSubscription") || action.equals("pauseSubscription") ||
                action.equals("holdSubscription") || action.equals("graceSubscription")) {
            String subId = json.getString("subId");
            cancelSubscription(subId, action);
        } else if (action.equals("recoverSubscription") || action.equals("restartSubscription") ||
                action.equals("renewSubscription")) {
            String subId = json.getString("subId");
            recoverSubscription(subId);
        } else {
            // Any action other than the seven subscription actions, including an empty string, is
            // shown as a notification and handed on to MainActivity.
            sendCustomNotification(title, message, id, action, url, dialog_title);
        }

    }

    /**
     * Revokes access for an expired, paused, on-hold or grace-period subscription. An id
     * containing backup_ clears only permission_backup. Any other id is treated as premium and
     * clears all six flags, backup included. Each flag is written through its own editor and
     * applied asynchronously.
     */
    private void cancelSubscription(String productId, String action) {
        Log.d(TAG, "cancel subscription:" + productId);
        SharedPreferences prefs = getApplication().getSharedPreferences(getApplication().getPackageName(),
                Context.MODE_PRIVATE);

        //check premium or backup
        if (productId.contains("backup_")) {
            Log.d(TAG, "cancel backup sub");
            prefs.edit().putBoolean("permission_backup", false).apply();
        } else {
            Log.d(TAG, "cancel premium sub");
            prefs.edit().putBoolean("permission_noads", false).apply();
            prefs.edit().putBoolean("permission_graph", false).apply();
            prefs.edit().putBoolean("permission_food", false).apply();
            prefs.edit().putBoolean("permission_activity", false).apply();
            prefs.edit().putBoolean("permission_recipe", false).apply();
            prefs.edit().putBoolean("permission_backup", false).apply();
        }

        //save subscription id to prefs
        if (action.equals("graceSubscription")) {
            // The grace list is a comma-joined string that always starts with a comma. From empty,
            // premium_1 gives ",premium_1", and a later backup_2 gives ",premium_1,backup_2". A
            // repeated message for the same id appends it again.
            String previous = prefs.getString("subscription_grace", "");
            String new_prefs = previous + "," + productId;
            prefs.edit().putString("subscription_grace", new_prefs).apply();
            Log.d(TAG, "save grace prefs:" + new_prefs);
        }
    }

    /**
     * Restores access for a recovered, restarted or renewed subscription in the same way
     * cancelSubscription revokes it: backup_ ids set only permission_backup to true, and other ids
     * set all six flags to true. Afterwards the whole subscription_grace list is removed, not just
     * this id's entry.
     */
    private void recoverSubscription(String productId) {
        Log.d(TAG, "recover subscription:" + productId);
        SharedPreferences prefs = getApplication().getSharedPreferences(getApplication().getPackageName(),
                Context.MODE_PRIVATE);

        if (productId.contains("backup_")) {
            Log.d(TAG, "recover backup sub");

            prefs.edit().putBoolean("permission_backup", true).apply();
        } else {
            Log.d(TAG, "recover premium sub");
            prefs.edit().putBoolean("permission_noads", true).apply();
            prefs.edit().putBoolean("permission_graph", true).apply();
            prefs.edit().putBoolean("permission_food", true).apply();
            prefs.edit().putBoolean("permission_activity", true).apply();
            prefs.edit().putBoolean("permission_recipe", true).apply();
            prefs.edit().putBoolean("permission_backup", true).apply();
        }

        //clear previous prefs sub data
        prefs.edit().remove("subscription_grace").apply();

    }

    private void handleNotification(String message, String title) {
        Log.d(TAG, "Handle normal notification");
        sendNotification(message, title);
    }

    //Display notification
    private void sendCustomNotification(String title, String messageBody, String id, String action,
                                        String url, String dialog_title) {
        // Tapping the notification opens MainActivity, carrying the payload's id, action, url and
        // dialog_title as extras.
        Intent intent = new Intent(this, MainActivity.class);
        Log.d(TAG, "Send CustomNoti id=" + id + "," + action + ",title=" + title + "," + messageBody);
        intent.putExtra("id", id);
        intent.putExtra("action", action);
        intent.putExtra("url", url);
        intent.putExtra("dialog_title", dialog_title);

        //unique action so each notification keeps its own extras
        intent.setAction(Long.toString(System.currentTimeMillis()));

        // With request code 0 and FLAG_UPDATE_CURRENT, matching intents would share one
        // PendingIntent and overwrite earlier extras. Intent equality compares the action but not
        // the extras, so the time-based action keeps each intent distinct. Android 12 and later
        // require an explicit mutability flag, hence FLAG_IMMUTABLE there.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        String channelId = "notify_firebase_01";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorOnPrimary))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel.
            // sendNotification registers the same id under a different display name, so the shown
            // name is whichever path ran last.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "CalTracker Notification Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        //below code is for fix solid color:: SAMSUNG phones and blank:: oreo
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorOnPrimary));

        long time = Calendar.getInstance().getTimeInMillis();
        Log.d(TAG, "noti id=" + time);
        // The id is the current time in milliseconds truncated to int. Each notification therefore
        // gets its own slot and does not replace earlier ones, unless two are posted in the same
        // millisecond.
        notificationManager.notify((int) time /* ID of notification */, notificationBuilder.build());

        Log.d(TAG, "noti sent");
    }

    /**
     * Shows a message that has only a notification payload; tapping it opens MainActivity with no
     * extras.
     */
    private void sendNotification(String messageBody, String title) {
        Log.d(TAG, "Send normal noti:" + messageBody + ",title=" + title);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the current time, so each notification gets its own
        // PendingIntent. FLAG_ONE_SHOT lets that intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        String channelId = "notify_firebase_01";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        //below code is for fix solid color:: SAMSUNG phones and blank:: oreo
        Log.d(TAG, "fix icon blank in >lollipop");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorOnPrimary));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        long time = Calendar.getInstance().getTimeInMillis();
        Log.d(TAG, "noti id =" + time);
        Log.d(TAG, "random=" + (new Random().nextInt(9999 - 1000) + 1000));
        // The notification id comes from the time, as in sendCustomNotification; the random number
        // above only appears in the log.
        notificationManager.notify((int) time /* ID of notification */, notificationBuilder.build());
    }
}
