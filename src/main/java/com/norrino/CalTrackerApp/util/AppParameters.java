/*
 * Holds constants shared across the app: SharedPreferences keys, in-app product and subscription
 * IDs with arrays that group them, layout and image numbers, and alarm IDs. AlarmReceiver reads
 * the alarm-off, latest-log and backup keys, plus both alarm IDs.
 */
package com.norrino.CalTrackerApp.util;

public class AppParameters {

    public static final String EXPORT_SAVE_DIRECTORY = "/CalTracker/backup";
    public static final String SAVE_DIRECTORY = "/CalTracker";
    public static final String DEFAULT_FONT = "fonts/Mitr/Mitr-Bold.ttf";

    /**
     * Keys beginning with PREFS_ are names in the app's SharedPreferences, not values; renaming
     * one makes earlier stored data unreadable under the new key.
     */
    public static final String PREFS_RECIPE = "permission_recipe";
    public static final String PREFS_FOOD = "permission_food";
    public static final String PREFS_ACTIVITY = "permission_activity";
    public static final String PREFS_CAMERA = "permission_camera";
    public static final String PREFS_GRAPH = "permission_graph";
    public static final String PREFS_BACKUP = "permission_backup";
    public static final String PREFS_NOADS = "permission_noads";
    public static final String PREFS_ACCEPT_TERMS_RECIPE = "accept_terms_recipe";
    /**
     * AlarmReceiver compares this value with today's date string from
     * AppUtils.convertTimeToStringDate, so both must use the same format.
     */
    public static final String PREFS_LATEST_LOG = "latest_log_date";
    public static final String PREFS_PROFILE_WEIGHT = "profile_weight";
    public static final String PREFS_PROFILE_GOAL = "profile_goal";
    /**
     * Holds the text from AppUtils.convertTimeToString that AlarmReceiver writes after a
     * successful upload.
     */
    public static final String PREFS_BACKUP_LATEST = "backup_latest";
    public static final String PREFS_BACKUP_NEXT = "backup_next";
    public static final String PREFS_BACKUP_HOUR = "backup_hour";
    public static final String PREFS_BACKUP_MINUTE = "backup_min";
    public static final String PREFS_SELECTED_COLLECTION = "selected_collection";
    public static final String PREFS_ALARM_OFF = "alarm_off";
    public static final String PREFS_BACKUP_OFFLINE_DATE = "backup_offline_date";
    public static final String PREFS_BACKUP_IMPORT_DATE = "backup_offline_import_date";

    public static final String PREFS_CLEAR_GLIDE_CACHE = "clear_glide_cache";
    public static final String PREFS_FIREBASE_TOKEN = "firebase_token";
    public static final String PREFS_FIREBASE_ANONYMOUS_UID = "firebase_anonymous_uid";

    public static final String PREFS_NEW_USER = "new_user";
    public static final String PREFS_READ_INTRO_v421 = "read_intro_v421";
    public static final String PREFS_MY_RECIPE_TRIAL_COUNT = "my_recipe_trial_count";
    /**
     * Upper limit of 3 for the count stored under PREFS_MY_RECIPE_TRIAL_COUNT.
     */
    public static final int MAX_MY_RECIPE_TRIAL_COUNT = 3;

    public static final String PREFS_ISLOAD_PURCHASED = "isload_purchased";
    public static final String PREFS_PURCHASE_TOKEN = "purchase_token";
    public static final String PREFS_SUBS_GRACE = "subscription_grace";

    public static final String PREFS_REWARD_ALL = "reward_all";
    public static final String PREFS_REWARD_ALL_ENABLE = "reward_all_enable";

    public static final String INAPP_SKU_FOOD = "inapp_food";
    public static final String INAPP_SKU_FOOD_ACTIVITY = "inapp_food_activity";
    public static final String INAPP_SKU_NOADS = "inapp_ads";
    public static final String INAPP_SKU_COMBO1 = "inapp_combo1";
    public static final String INAPP_SKU_COMBO2 = "inapp_combo2";
    public static final String INAPP_SKU_COMBO3 = "inapp_combo3";
    public static final String INAPP_SKU_GRAPH = "inapp_graph";

    public static final String INAPP_SUB_PREMIUM_1M = "sub_1m";
    public static final String INAPP_SUB_PREMIUM_6M = "sub_6m";
    public static final String INAPP_SUB_PREMIUM_1Y = "sub_1y";
    public static final String INAPP_SUB_BACKUP_1M = "sub_backup_1m";
    public static final String INAPP_SUB_BACKUP_6M = "sub_backup_6m";
    public static final String INAPP_SUB_BACKUP_1Y = "sub_backup_1y";

    /**
     * Contains four of the seven INAPP_SKU_ constants; FOOD, FOOD_ACTIVITY and COMBO2 are left
     * out.
     */
    public static final String[] INAPP_SKU_ACTIVE = {
            INAPP_SKU_COMBO3, INAPP_SKU_COMBO1, INAPP_SKU_NOADS, INAPP_SKU_GRAPH
    };
    /**
     * The union of SUB_PREMIUM_ACTIVE and SUB_BACKUP_ACTIVE in that order, so adding a
     * subscription means updating both this array and its group.
     */
    public static final String[] SUB_ALL_ACTIVE = {
            INAPP_SUB_PREMIUM_1M, INAPP_SUB_PREMIUM_6M, INAPP_SUB_PREMIUM_1Y, INAPP_SUB_BACKUP_1M, INAPP_SUB_BACKUP_6M, INAPP_SUB_BACKUP_1Y
    };
    public static final String[] SUB_PREMIUM_ACTIVE = {INAPP_SUB_PREMIUM_1M, INAPP_SUB_PREMIUM_6M, INAPP_SUB_PREMIUM_1Y};
    public static final String[] SUB_BACKUP_ACTIVE = {INAPP_SUB_BACKUP_1M, INAPP_SUB_BACKUP_6M, INAPP_SUB_BACKUP_1Y};

    /**
     * Scale factors below 1; for example, 0.90 times 1080 gives 972 and 0.80 times 1920 gives
     * 1536.
     */
    public static final float DIALOG_WIDTH_RATIO = 0.90f;
    public static final float DIALOG_HEIGHT_RATIO =0.80f;
    public static int IMAGE_RESIZE = 2800;
    public static int LOG_IMAGE_SIZE = 1000;
    /**
     * Evaluates to about 1.3333 because both operands are doubles.
     */
    public static double IMAGE_RATIO_43 = 4d/3d;

    public static final int SMALL_SCREEN_HEIGHT = 1400;

    /**
     * AlarmReceiver uses each of these as both the PendingIntent request code and the notification
     * ID; the two values must differ so the two notifications stay separate.
     */
    public static final int ALARM_DAILY_ID = 998877;
    public static final int BACKUP_ALARM_DAILY_ID = 112233;

    public static final int AD_POSITION = 11;

}
