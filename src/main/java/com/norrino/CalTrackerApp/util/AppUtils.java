/*
 * Static helpers for an Android app. They turn epoch milliseconds into display strings using fixed
 * patterns, parse and reorder dd/MM/yyyy date strings, show and hide the soft keyboard, and read
 * screen density and size. They also send Firebase Analytics events, show an alert dialog, build
 * and extract zip archives with zip4j, and delete directory trees. The only shared state is the
 * constant log tag. Each method creates its own formatter or helper objects per call, so no order
 * of calls is needed and no formatter is shared between threads.
 */
package com.norrino.CalTrackerApp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norrino.CalTrackerApp.LandingDialog;
import com.norrino.CalTrackerApp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class AppUtils {

    /**
     * Log tag used by every Log call in the class except the per-file message in deleteDirectory.
     */
    private static final String TAG = "AppUtils";

    /**
     * Formats with grouping and no fraction digits, so the fraction is rounded away using
     * DecimalFormat's default HALF_EVEN mode: 1234.5 gives "1,234" and 1235.5 gives "1,236".
     */
    public static String numberFormatterDouble(double value) {
        // Locale.US fixes the grouping character as a comma on every device.
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        formatter.applyPattern("#,###");
        return formatter.format(value);
    }

    /**
     * Returns a new list that is never null; a null input gives an empty list.
     */
    public static ArrayList<String> convertToStringArray(String str, String separator) {
        ArrayList<String> arrName = new ArrayList<>();
        if (str != null) {
            // split treats separator as a regular expression, so "." or "|" must be escaped to
            // split literally. Trailing empty pieces are dropped, so "a,b,," gives [a, b].
            arrName.addAll(Arrays.asList(str.split(separator)));
        }
        return arrName;
    }

    /**
     * Parses a dd/MM/yyyy string as midnight in the Asia/Bangkok zone and returns epoch
     * milliseconds. Any failure, including a null or malformed string, is logged and gives 0, so 0
     * cannot be told apart from a real result.
     */
    public static long convertDateStringToTime(String dt) {
        DateFormat dateFormat;
        Date dateObj;
        try {
            Log.d(TAG, "before convert dt=" + dt);
            dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Bangkok is UTC+7 with no daylight saving, so each result is 25,200,000 ms earlier
            // than midnight UTC of the same day. The formatters below use the device's default
            // zone instead.
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
            dateObj = dateFormat.parse(dt);

            long millis = dateObj.getTime();
            Log.d(TAG, "converted=" + millis);
            return millis;

        } catch (Exception e) {
            Log.d(TAG, "error:" + e.getMessage());
        }
        return 0;
    }

    /**
     * Builds "day label year" with an unpadded day. Calendar.MONTH is zero-based, so it is shifted
     * by one and padded to two digits before lookup: a MONTH of 2 becomes "03".
     */
    public static String convertTimeToThaiDate(Calendar cal) {
        return cal.get(Calendar.DAY_OF_MONTH) + " " +
                getMonthStringShort(String.format("%02d", cal.get(Calendar.MONTH) + 1)) +
                " " + cal.get(Calendar.YEAR);
    }

    /**
     * Formats in the device's default time zone and locale. The same pattern is parsed back by
     * convertStringToDate.
     */
    public static String convertTimeToStringDate(long times) {

        Date now_date = new Date(times);

        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now_date);
    }


    /**
     * Year-first order makes plain string comparison follow calendar order, which day-first
     * strings do not.
     */
    public static String convertTimeToStringDateCompare(long times) {

        Date now_date = new Date(times);

        // convert to international date
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(now_date);
    }

    public static String convertTimeToStringDateCompareNoDash(long times) {

        Date now_date = new Date(times);

        // convert to international date
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now_date);
    }

    /**
     * HH is the 24-hour clock, 00 to 23.
     */
    public static String convertTimeToString(long times) {

        Date now_date = new Date(times);

        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(now_date);
    }

    /**
     * MMM takes its month abbreviation from the default locale, so the text varies with device
     * language.
     */
    public static String convertTimeToStringDateNoYear(long times) {

        Date now_date = new Date(times);

        return new SimpleDateFormat("dd-MMM", Locale.getDefault()).format(now_date);
    }

    /**
     * Uses Locale.US, so the digits stay ASCII on every device; the time zone is still the device
     * default.
     */
    public static String convertTimeToStringDateDash(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(now_date);
    }

    public static String convertTimeToStringText(long times) {
        Date now_date = new Date(times);
        // No separator between day, month and year, for example "05Mar2021 14:30".
        return new SimpleDateFormat("ddMMMyyyy HH:mm", Locale.US).format(now_date);
    }

    public static String convertTimeToStringTextAMPM(long times) {
        Date now_date = new Date(times);
        // hh is the 12-hour clock, 01 to 12, and "a" appends AM or PM in US form.
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(now_date);
    }

    public static String convertTimeOnlyAMPMNoSpace(long times) {
        Date now_date = new Date(times);
        // Gives, for example, "03:05PM", with no space before the marker.
        return new SimpleDateFormat("hh:mma", Locale.US).format(now_date);
    }

    public static String convertTimeToStringDayMonth(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("dd MMM", Locale.US).format(now_date);
    }

    public static String convertTimeToStringDayMonthYear(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(now_date);
    }

    public static String convertTimeToStringDayMonthYearNoSpace(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("ddMMMyyyy", Locale.US).format(now_date);
    }

    public static String convertTimeToStringDayOfWeekDayMonth(long times) {
        Date now_date = new Date(times);
        // EE gives the short weekday name, such as "Mon", while EEEE below gives the full name.
        return new SimpleDateFormat("EE, dd MMM yyyy", Locale.US).format(now_date);
    }

    // get day of week
    public static String convertTimeToStringDayOfWeek(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("EEEE", Locale.US).format(now_date);
    }

    public static String convertTimeToStringTime(long times) {
        Date now_date = new Date(times);
        return new SimpleDateFormat("HH:mm", Locale.US).format(now_date);
    }

    public static String convertDateTimeToFilename(long times) {
        Date now_date = new Date(times);
        // Seventeen digits down to the millisecond, so two calls within the same millisecond
        // produce the same name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(now_date);
    }

    /**
     * Converts dd/MM/yyyy to dd-MMM-yyyy. Input is read with English rules and output uses the
     * default locale's month text. On a ParseException the input string is returned unchanged.
     */
    public static String convertDateStringToMMM(String dt) {

        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        Date dateObj = null;
        try {
            dateObj = inputFormat.parse(dt);
        } catch (ParseException e) {
            e.printStackTrace();
            return dt;
        }
        return outputFormat.format(dateObj);
    }

    /**
     * Returns null when parsing fails, so callers must check for null. DateFormat.parse reads only
     * a leading match and ignores trailing text, and the default lenient mode rolls overflowing
     * fields forward, so day 32 moves into the next month.
     */
    public static Date convertStringToDate(String dt) {

        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date dateObj = null;
        try {
            dateObj = inputFormat.parse(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateObj;
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so with nothing focused the call does
        // nothing.
        if (activity != null && activity.getWindow().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboardDialog(View v) {
        if (v != null) {
            if (v.getContext() != null) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Uses the given view's own token, so it works for a dialog's window, whose focus
                // the activity does not hold.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus may be null here. Any exception is caught and logged, so the
                // method never throws.
                imm.showSoftInput(activity.getWindow().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "error show keyboard:" + e.getMessage());
            }
        }
    }


    public static void showKeyboardDialog(Context context) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current state, so calling this while the keyboard is
            // already showing can hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Returns a value in [min, max), with max excluded. For min 1 and max 6 the bound is 5,
     * nextInt gives 0 to 4, and the result is 1 to 5. max must be greater than min or nextInt
     * throws IllegalArgumentException.
     */
    public static int randomNumber(int min, int max) {

        Random generator = new Random();

        return generator.nextInt(max - min) + min;
    }

    /**
     * Maps the exact densityDpi value to a bucket label. Only the listed values and 420 match; any
     * other density falls to "xhdpi". A Throwable is logged and gives "".
     */
    public static String getDeviceType(Context ctx) {
        String device_size;
        try {
            Log.d(TAG, "screen=" + ctx.getResources().getDisplayMetrics().densityDpi + ",420");
            Log.d(TAG, "Density xhdpi=320");
            switch (ctx.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    device_size = "ldpi";
                    break;

                case DisplayMetrics.DENSITY_MEDIUM:
                    device_size = "mdpi";
                    break;

                case DisplayMetrics.DENSITY_HIGH:
                    device_size = "hdpi";
                    break;

                case DisplayMetrics.DENSITY_XHIGH:
                    device_size = "xhdpi";
                    break;

                case DisplayMetrics.DENSITY_XXHIGH:
                    device_size = "xxhdpi";
                    break;

                // 420 has no named case among those listed, so it is matched by its raw value.
                case 420:
                    device_size = "xxhdpi-420";
                    break;

                default:
                    device_size = "xhdpi";
            }
            return device_size;
        } catch (Throwable e) {
            Log.d(TAG, "error:" + e.getMessage());
            return "";
        }
    }

    /**
     * Turns a label from getDeviceType into a scale factor. Unknown labels, including the ""
     * failure value, give 1.0. A null label throws NullPointerException, because Java's switch on
     * a String rejects null.
     */
    public static double screenRatio(String device_size) {
        switch (device_size) {
            case "ldpi":
            case "mdpi":
                return 0.25;
            case "hdpi":
                return 0.5;
            default:
                return 1.0;
        }

    }

    /**
     * Sends the standard screen_view event, with the one screen string used as both screen name
     * and screen class.
     */
    public static void logFirebaseScreen(Activity act, Context ctx, String screen) {
        Log.d(TAG, "firebase log screen:" + screen);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screen);
        FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * value_name must not be null because equals is called on it. An empty value_name sends the
     * event with no parameters.
     */
    public static void logFirebaseClick(Context ctx, String action_name, String value_name, String value1) {
        Log.d(TAG, "firebase log event:" + action_name + "," + value_name + "," + value1);

        if (!value_name.equals("")) {
            Bundle params = new Bundle();
            params.putString(value_name, value1);
            FirebaseAnalytics.getInstance(ctx).logEvent(action_name, params);
        } else {
            FirebaseAnalytics.getInstance(ctx).logEvent(action_name, null);
        }
    }

    /**
     * Like logFirebaseClick, but a null value_name is also accepted and treated like an empty one.
     */
    public static void logFirebaseEvent(Activity act, Context ctx, String action_name, String value_name, String value1) {
        Log.d(TAG, "firebase log event:" + action_name + "," + value_name + "," + value1);

        if (value_name != null && !value_name.equals("")) {
            Bundle params = new Bundle();
            params.putString(value_name, value1);
            FirebaseAnalytics.getInstance(ctx).logEvent(action_name, params);

        } else {
            FirebaseAnalytics.getInstance(ctx).logEvent(action_name, null);
        }
    }


    /**
     * Both pairs are always added, even when empty. The debug log shows only the first pair.
     */
    public static void logFirebaseClickMore(Context ctx, String action_name, String value_name1, String value1, String value_name2, String value2) {
        Log.d(TAG, "firebase log event:" + action_name + "," + value_name1 + "," + value1);

        Bundle params = new Bundle();
        params.putString(value_name1, value1);
        params.putString(value_name2, value2);
        FirebaseAnalytics.getInstance(ctx).logEvent(action_name, params);
    }

    /**
     * A null or empty msg is passed on as null. Exceptions from creating or showing the dialog are
     * logged and swallowed, so the caller gets no sign the dialog did not appear.
     */
    public static void showDialogAlert(String title, String msg, FragmentManager fragmentManager) {
        try {
            if (msg != null && !msg.equals("")) {
                LandingDialog.newInstance(title, msg, R.drawable.ic_error_black_24dp).show(fragmentManager, "alertDialog");
            } else {
                LandingDialog.newInstance(title, null, R.drawable.ic_error_black_24dp).show(fragmentManager, "alertDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "show dialog alert error:" + e.getMessage());
        }
    }

    /**
     * Uses the system display density, not a given context's, and truncates toward zero. 10 dp at
     * density 2.625 is 26.25, which becomes 26.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density));
    }

    /**
     * Reorders dd/MM/yyyy into yyyy/MM/dd using fixed positions with no checks. Day and month must
     * be two digits, the separators must sit at index 2 and 5, and the year runs from index 6 to
     * the end. A shorter string throws StringIndexOutOfBoundsException.
     */
    public static String convertCompareDate(String org_date) {
        String yyyy = org_date.substring(6);
        String mm = org_date.substring(3, 5);
        String dd = org_date.substring(0, 2);
        return yyyy + "/" + mm + "/" + dd;
    }

    /**
     * Same fixed positions as convertCompareDate, but the parts are joined with no separator into
     * yyyyMMdd.
     */
    public static String convertCompareDateNoDash(String org_date) {
        String yyyy = org_date.substring(6);
        String mm = org_date.substring(3, 5);
        String dd = org_date.substring(0, 2);
        return yyyy + mm + dd;
    }

    /**
     * Expects a two-digit, zero-padded month string. An unpadded "3" or any other value gives
     * "xx".
     */
    public static String getMonthStringShort(String month) {
        switch (month) {
            case "01":
                return "มค";
            case "02":
                return "กพ";
            case "03":
                return "มีค";
            case "04":
                return "เมย";
            case "05":
                return "พค";
            case "06":
                return "มิย";
            case "07":
                return "กค";
            case "08":
                return "สค";
            case "09":
                return "กย";
            case "10":
                return "ตค";
            case "11":
                return "พย";
            case "12":
                return "ธค";
            default:
                return "xx";
        }
    }

    public static void setTextHTML(TextView tv, String html_text) {
        // The flag-taking fromHtml exists from API 24; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(html_text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(html_text));
        }
    }

    /**
     * Returns the width in physical pixels of the default display, as reported by getMetrics.
     */
    public static int getScreenWidth(Context ctx) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Returns the width in dp by dividing pixels by density and truncating. 1080 px at density
     * 2.625 is 411.4, which becomes 411.
     */
    public static int getScreenWidthNew(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float dpWidth = outMetrics.widthPixels / density;
        return (int) dpWidth;
    }

    /**
     * Returns the height in physical pixels, the counterpart of getScreenWidth.
     */
    public static int getScreenHeight(Context ctx) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Scales, rounds to a whole number, then scales back. 1.2345 with 2 places uses a factor of
     * 100: 123.45 rounds to 123, which gives 1.23. Math.round rounds halves upward, so -0.5
     * becomes 0. The int cast caps the factor at Integer.MAX_VALUE, so places above 9 no longer
     * scale by an exact power of ten.
     */
    public static double roundWithDecimal(double value, int places) {
        int factor = (int) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * color is a color resource id, resolved through the view's context, not a packed ARGB value.
     * The tint applies to all compound drawables of the view.
     */
    public static void setTextViewDrawableColor(TextView textView, int color) {
        TextViewCompat.setCompoundDrawableTintList(
                textView, ColorStateList.valueOf(
                        ContextCompat.getColor(
                                textView.getContext(),
                                color)));
    }

    /**
     * Only a string that starts with "." gets a leading zero: ".5" becomes "0.5". "-.5" and "5."
     * stay as they are, and null gives "".
     */
    public static String formatStringNumber(String str) {
        String checked_str;
        if (str != null) {
            int index = str.indexOf('.');
            Log.d(TAG, "index:" + index);
            if (index == 0) {
                checked_str = "0" + str;
            } else {
                checked_str = str;
            }
            return checked_str;
        } else {
            return "";
        }
    }

    /**
     * Adds each file to the archive at zipInFilename, encrypted with AES using a 256-bit key. pwd
     * must not be null because toCharArray is called on it.
     */
    public static void zipWithPassword(List<File> files, String zipInFilename, String pwd) throws IOException {

        //Initiate ZipParameters which will be used by methods to
        //add files/folder to the zip file
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(EncryptionMethod.AES); // set encryption method to AES
        zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        ZipFile password_zip = new ZipFile(zipInFilename, pwd.toCharArray());
        // Each file is encrypted with the parameters set above. If the archive already exists, the
        // files are added to it.
        password_zip.addFiles(files, zipParameters);

    }

    /**
     * Extracts every entry into zipOutFolder using pwd. A wrong password or an unreadable archive
     * surfaces as ZipException.
     */
    public static void unzipWithPassword(String zipOutFilename, String zipOutFolder, String pwd) throws ZipException {

        ZipFile password_zip = new ZipFile(zipOutFilename, pwd.toCharArray());
        password_zip.extractAll(zipOutFolder);
        Log.d(TAG, "finish unzip");
    }

    /**
     * Adds each named file, without a password, at the top of zipFile. An existing zipFile is
     * added to, not replaced.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        List<File> fileList = new ArrayList<>();
        for (String f : files) fileList.add(new File(f));
        new ZipFile(zipFile).addFiles(fileList);
    }

    /**
     * Extracts every entry of a zip without a password into destDir.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        new ZipFile(zipFile).extractAll(destDir);
    }

    /**
     * Deletes depth-first, so a directory is emptied before its own delete is attempted. Failures
     * on nested entries are not reported directly; they show up only as a false result when the
     * outer directory is still not empty.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // listFiles returns null for an existing plain file or on an I/O error. In that case
            // false is returned and nothing is deleted.
            if (null == files) {
                return false;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    if (file.delete()) {
                        Log.i("Deleted ", "successfully");
                    }
                }
            }
        }
        // Also reached when the directory does not exist, where delete returns false.
        return (directory.delete());
    }

    /**
     * Dismisses every DialogFragment in this manager and, recursively, in every child manager.
     * dismissAllowingStateLoss lets this run even after the host's state has been saved.
     */
    public static void dismissAllDialogs(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }

            // Non-dialog fragments are searched as well, because they can host dialogs in their
            // child managers.
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (childFragmentManager != null) {
                dismissAllDialogs(childFragmentManager);
            }
        }
    }

    /**
     * Takes a one-based month, 1 to 12, not the zero-based Calendar.MONTH value. Any other number
     * gives "xx".
     */
    public static String getMonthNameEng(int mm) {

        switch (mm) {
            case 1:
                return "Jan";
            case 2:
                return "Feb";
            case 3:
                return "Mar";
            case 4:
                return "Apr";
            case 5:
                return "May";
            case 6:
                return "Jun";
            case 7:
                return "Jul";
            case 8:
                return "Aug";
            case 9:
                return "Sep";
            case 10:
                return "Oct";
            case 11:
                return "Nov";
            case 12:
                return "Dec";
            default:
                return "xx";
        }
    }

    /**
     * Numbers the week from 1 for Monday to 7 for Sunday. This differs from Calendar.DAY_OF_WEEK,
     * where SUNDAY is 1, so a Calendar value must be converted first. Other numbers give "xx".
     */
    public static String getWeekDay(int dow) {

        switch (dow) {
            case 1:
                return "Mon";
            case 2:
                return "Tue";
            case 3:
                return "Wed";
            case 4:
                return "Thu";
            case 5:
                return "Fri";
            case 6:
                return "Sat";
            case 7:
                return "Sun";
            default:
                return "xx";
        }
    }
}
