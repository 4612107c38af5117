/*
 * Lets the user log an amount of one food. The per-unit calories in cal are multiplied by the
 * typed amount, and an optional air-fryer oil amount takes oilCalories per unit off that total.
 * Two text watchers keep cal_et in step with the amount and oil fields, and adjustOil stores the
 * last oil value it accepted in prevOil, which addLog later uses for the deduction it saves. The
 * dialog also adds or removes the food's row in the favorite table or, for own foods, deletes it.
 * On save with a MainActivity host it inserts a log row, adds the calories to that date's log_main
 * summary (creating it from the profile in force on that date) and refreshes the host; with any
 * other host it hands a Food to CameraActivity instead.
 */
package com.norrino.CalTrackerApp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Inputs arrive through fields set directly by the newInstance factories, not through an arguments
 * Bundle. onSaveInstanceState and onCreate carry all of them except foodlist_fm across recreation.
 */
public class AddLogDialog extends DialogFragment {

    private final static String TAG = "AddLogDialog";
    /**
     * Kilocalories removed per unit of oil entered, so an oil value of 2 removes 80 kcal.
     */
    private final static int oilCalories = 40;

    /**
     * cal is the per-unit calorie value kept as text and parsed again on each recalculation. id is
     * either a numeric local id or a non-numeric id that addLog stores as firebase_id.
     */
    private String desc, cal, id, unit;
    private DatabaseHelper dbHelper;

    private TextInputEditText total_et, cal_et, oil_et, date_et;
    private ImageView fav_iv;
    /**
     * Chooses what the favorite icon does in prepareDialog and is written to the log row. Unless a
     * factory overrides it, it stays "normal".
     */
    private String food_type = "normal";
    /**
     * isOilOver and isError are one-shot markers set by adjustOil just before it rewrites oil_et.
     * The oil watcher's next pass clears them instead of recalculating. allow mirrors the
     * "permission_food" preference read once in onCreateView.
     */
    private boolean edit, isFavorite = false,
            isOilOver = false, isError = false, allow = false, fromCamera = false, hideFav = false;
    private TextView oil_cal_txt;
    private CheckBox air_chk;
    private String today;
    /**
     * Last oil amount that adjustOil accepted. addLog uses this, not the current field text, for
     * both the deduction and the stored oil_deduct column.
     */
    private String prevOil = "0";
    /**
     * Set only by two factories and not saved in the Bundle, so after recreation it is null and
     * the list refreshes are skipped.
     */
    private FoodListFragment foodlist_fm;
    private Profile selectProfile;
    SharedPreferences prefs;

    /**
     * Non-null only when the host activity is MainActivity. addLog branches on it to decide
     * between writing to the database and handing the food to the camera host.
     */
    MainActivity mact;

    public AddLogDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Leaves desc, cal, unit and id null and food_type "normal", so the dialog opens with empty
     * fields and handleFavorite queries food_id=NULL, which matches no row in SQL.
     */
    public static AddLogDialog newInstance() {
        AddLogDialog frag = new AddLogDialog();
        return frag;
    }

    /**
     * Only this factory sets hideFav, which prepareDialog applies after the food_type branch so
     * the icon is hidden whatever its role.
     */
    public static AddLogDialog newInstance(boolean edit, String desc, String cal, String unit, String id, String food_type, boolean hideFav) {
        AddLogDialog frag = new AddLogDialog();
        frag.edit = edit;
        frag.desc = desc;
        frag.cal = cal;
        frag.unit = unit;
        frag.id = id;
        frag.food_type = food_type;
        frag.hideFav = hideFav;
        return frag;
    }

    public static AddLogDialog newInstance(boolean edit, String desc, String cal, String unit, String id, String food_type) {
        AddLogDialog frag = new AddLogDialog();
        frag.edit = edit;
        frag.desc = desc;
        frag.cal = cal;
        frag.unit = unit;
        frag.id = id;
        frag.food_type = food_type;
        return frag;
    }

    /**
     * Leaves food_type at "normal", so the icon acts as a favorite toggle.
     */
    public static AddLogDialog newInstance(boolean edit, String desc, String cal, String unit, String id) {
        AddLogDialog frag = new AddLogDialog();
        frag.edit = edit;
        frag.desc = desc;
        frag.cal = cal;
        frag.unit = unit;
        frag.id = id;
        return frag;
    }

    /**
     * Keeps foodlist_fm so deleting an own food or toggling a favorite can refresh the list,
     * provided the dialog was shown under the matching tag.
     */
    public static AddLogDialog newInstance(boolean edit, String desc, String cal, String unit, String id, String food_type, FoodListFragment foodlist_fm) {
        AddLogDialog frag = new AddLogDialog();
        frag.edit = edit;
        frag.desc = desc;
        frag.cal = cal;
        frag.unit = unit;
        frag.id = id;
        frag.food_type = food_type;
        frag.foodlist_fm = foodlist_fm;
        return frag;
    }

    public static AddLogDialog newInstance(boolean edit, String desc, String cal, String unit, String id, FoodListFragment foodlist_fm) {
        AddLogDialog frag = new AddLogDialog();
        frag.edit = edit;
        frag.desc = desc;
        frag.cal = cal;
        frag.unit = unit;
        frag.id = id;
        frag.foodlist_fm = foodlist_fm;
        return frag;
    }

    /**
     * Restores the values written by onSaveInstanceState. Each getter falls back to the field's
     * current value when the key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            edit = savedInstanceState.getBoolean("edit", edit);
            desc = savedInstanceState.getString("desc", desc);
            cal = savedInstanceState.getString("cal", cal);
            unit = savedInstanceState.getString("unit", unit);
            id = savedInstanceState.getString("id", id);
            food_type = savedInstanceState.getString("food_type", food_type);
            hideFav = savedInstanceState.getBoolean("hideFav", hideFav);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("edit", edit);
        outState.putString("desc", desc);
        outState.putString("cal", cal);
        outState.putString("unit", unit);
        outState.putString("id", id);
        outState.putString("food_type", food_type);
        outState.putBoolean("hideFav", hideFav);
    }

    /**
     * Order matters: dbHelper, prefs and the host check are set up before prepareDialog, because
     * prepareDialog reads fromCamera and handleFavorite queries through dbHelper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_log, container, false);


        dbHelper = DatabaseHelper.getInstance(getContext());

        // The date field starts with today's date in the AppUtils format. showCalendar parses the
        // same field back with AppUtils, and checkProfileData slices it by character position.
        today = AppUtils.convertTimeToStringDate(Calendar.getInstance().getTimeInMillis());

        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        allow = prefs.getBoolean("permission_food", false);


        FragmentActivity mactivity = getActivity();
        Log.d(TAG, "mActivity:" + mactivity);
        // Any host other than these two leaves both mact null and fromCamera false.
        if (mactivity instanceof MainActivity) {
            mact = (MainActivity) mactivity;
        } else if(mactivity instanceof CameraActivity){
            fromCamera = true;
            Log.d(TAG,"from camera");
        }

        prepareDialog(view);

        Log.d(TAG, "dialog tag:," + getParentFragmentManager().findFragmentByTag("addLogDialog"));
        return view;
    }

    /**
     * Finds the views and sets initial values, then wires every listener: favorite/delete icon,
     * save, cancel, amount watcher and steppers, date pickers, and the air-fryer checkbox with its
     * oil field.
     */
    private void prepareDialog(final View v) {

        Button save_bt;
        TextView cancel_bt, unit_tv;
        ImageView date_iv, add_iv, minus_iv;
        TextInputEditText desc_et;

        // Get field from view
        desc_et = (TextInputEditText) v.findViewById(R.id.desc_input);
        total_et = (TextInputEditText) v.findViewById(R.id.total_input);
        cal_et = (TextInputEditText) v.findViewById(R.id.kcal_input);
        date_et = (TextInputEditText) v.findViewById(R.id.date_input);
        save_bt = (Button) v.findViewById(R.id.save_button);
        cancel_bt = (TextView) v.findViewById(R.id.cancel_text_button);
        unit_tv = (TextView) v.findViewById(R.id.unit_text);
        date_iv = (ImageView) v.findViewById(R.id.date_image);
        this.fav_iv = (ImageView) v.findViewById(R.id.favorite_image);
        add_iv = (ImageView) v.findViewById(R.id.add_image);
        minus_iv = (ImageView) v.findViewById(R.id.minus_image);


        Log.d(TAG, "Add log:" + desc + "," + cal + "," + unit + "," + id + "," + food_type);

        // Own food shows a delete icon, recipes and history show none, the rest toggle favorite
        if(food_type.equals("recipe") || food_type.equals("history")){
            // Recipes and history entries get no icon at all.
            this.fav_iv.setVisibility(View.GONE);
        } else if(food_type.equals("own") || food_type.equals("search_own")){
            this.fav_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_forever_black_24dp));
            this.fav_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDeleteOwnFood();
                }
            });
        } else {
            Log.d(TAG, "show fav icon??" + allow + "," + food_type);

            this.fav_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addFavorite(v);
                }
            });
            // Reads the favorite table so the icon colour and isFavorite match the stored state
            // before the first click.
            handleFavorite();
        }

        if(hideFav){
            this.fav_iv.setVisibility(View.GONE);
        }

        // cal_et first shows the per-unit calories and total_et starts empty. The first typed
        // amount replaces cal_et with the product.
        desc_et.setText(desc);
        cal_et.setText(cal);
        date_et.setText(today);
        unit_tv.setText(unit);


        save_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "save log");
                addLog(v);
            }
        });

        cancel_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Recalculates cal_et on every edit of the amount, including edits made by the plus and
        // minus buttons.
        total_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: cal "150" and amount "2" give 300.0, rounded to two decimals. adjustOil
                // then overwrites cal_et with the whole-number total after any oil deduction.
                float total_amt = 0, cal_amt = 0, total_cal = 0;

                String amt = charSequence.toString();

                // An empty amount shows 0 and skips adjustOil, so prevOil and the oil error stay
                // as they were.
                if (amt != null && !amt.equals("")) {
                    try {
                        // A null or empty cal counts as 0, so every amount yields 0.0 kcal.
                        cal_amt = (cal != null && !cal.equals("")) ? Float.parseFloat(cal) : 0;
                        total_amt = Float.parseFloat(amt);
                        total_cal = cal_amt * total_amt;

                        Double total_roundcal = Math.round(total_cal * 100.0) / 100.0;
                        cal_et.setText("" + total_roundcal);
                    } catch (Exception e) {
                        // Drop the second dot when ".." was typed
                        int length = amt.length();
                        String cutDoubleDot = "";
                        // Only the last two characters are checked. For "1.." the tail is ".." and
                        // the text becomes "1."; a lone "." fails to parse but is left unchanged.
                        if (length > 2) {
                            cutDoubleDot = amt.substring(length - 2, length);
                        } else {
                            cutDoubleDot = amt.substring(0, length);
                        }
                        Log.d(TAG, "error parseFloat=" + cutDoubleDot + "," + length);
                        if (cutDoubleDot.equals("..")) {
                            // setText fires this watcher again with the shorter text and resets
                            // the caret, so the caret is moved back to the end.
                            total_et.setText(amt.substring(0, length - 1));
                            total_et.setSelection(total_et.getText().length());
                        }

                    }
                    // Runs whether or not the parse succeeded.
                    adjustOil();
                } else {
                    cal_et.setText("0");
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The keyboard's Done action saves through the same path as the save button.
        total_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    save_bt.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Show a datepicker when the dateButton is clicked
        date_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard opened for the amount field before the picker appears.
                AppUtils.hideKeyboardDialog(total_et);
                showCalendar(date_et);
            }
        });
        // Tapping the date text opens the same picker as the calendar icon.
        date_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboardDialog(date_et);
                showCalendar(date_et);
            }
        });

        // The steppers only rewrite total_et; the amount watcher then does the calorie and oil
        // recalculation.
        add_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseAmount(v);
            }
        });
        minus_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseAmount(v);
            }
        });

        //airfryer
        oil_et = (TextInputEditText) v.findViewById(R.id.oil_input);
        oil_cal_txt = (TextView) v.findViewById(R.id.oil_calories);
        air_chk = (CheckBox) v.findViewById(R.id.airfryer_checkbox);
        // Checking the box is allowed with the stored food permission or an unused reward.
        // Otherwise the box is forced off and an upgrade or reward dialog opens instead.
        air_chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean allowAll = false;
                // Read fresh on each change because useReward clears it after a rewarded save.
                allowAll =  prefs.getBoolean("reward_all", false);
                if(allow || allowAll) {
                    AppUtils.logFirebaseClick(getContext(), "airfryer_enable", "permission", "yes");
                    if (b) {

                        v.findViewById(R.id.airfryer_area).setVisibility(View.VISIBLE);

                        oil_cal_txt.setVisibility(View.VISIBLE);

                        oil_et.requestFocus();

                    } else {

                        // Resetting oil to "0" lets adjustOil accept a zero deduction and set
                        // prevOil back to "0" as long as the computed total is not negative, so a
                        // later save deducts nothing.
                        oil_et.setText("0");
                        oil_et.setSelection(oil_et.getText().length());

                        adjustOil();

                        v.findViewById(R.id.airfryer_area).setVisibility(View.GONE);

                        oil_cal_txt.setVisibility(View.GONE);

                        total_et.requestFocus();
                    }
                } else {
                    air_chk.setChecked(false);
                    Log.d(TAG, "no permission food:" + allow);

                    openUpgradePremiumDialog();
                    AppUtils.logFirebaseClick(getContext(), "airfryer_enable", "permission", "no");

                }

            }
        });

        // Oil steppers work in 0.5 steps, mirroring the amount steppers.
        v.findViewById(R.id.minus_image_air).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseOil(v);
            }
        });

        v.findViewById(R.id.add_image_air).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseOil(v);
            }
        });

        // When adjustOil rejects a value it sets isOilOver or isError and then calls setText,
        // which re-enters this watcher. That pass clears the marker and only moves the caret, so
        // the restored text is not recalculated again.
        oil_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // adjustOil calls setError after its setText returns, so its own message replaces
                // the one set here.
                if (isOilOver || isError) {
                    if (isOilOver) {
                        isOilOver = false;
                        oil_et.setError("ไม่สามารถรีดน้ำมันออกมากกว่าแคลอรี่อาหาร");
                    }
                    if (isError) {
                        isError = false;
                    }
                    oil_et.setSelection(oil_et.getText().length());
                } else {
                    // A normal edit recalculates the calories and, if accepted, updates prevOil.
                    adjustOil();
                }
            }
        });
        // Puts the caret after the initial oil text so typing appends.
        oil_et.setSelection(oil_et.getText().length());

        Log.d(TAG, "from camera:" + fromCamera);
        // Under the camera host only the title and the save button label change; saving then goes
        // through the camera branch of addLog.
        if(fromCamera){
            Log.d(TAG,"edit for camera");
            TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
            dialog_title.setText("ระบุรายละเอียด");
            save_bt.setText("ยืนยัน");
        }
    }

    /**
     * The positive button deletes the own food and closes both the alert and this dialog; the
     * negative button closes only the alert.
     */
    public void showConfirmDeleteOwnFood() {
        Log.d(TAG, "confirm delete:" + id + "," + getTag());

        final DialogFragment fragment = this;

        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการลบอาหารส่วนตัว?")
                .setMessage(getResources().getString(R.string.deleteFoodMessage) + " " + desc)
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteOwnFood();
                        dialog.dismiss();
                        fragment.dismiss();
                    }

                })
                .show();
    }

    /**
     * Own foods live in the favorite table and are matched on the row's _id, unlike addFavorite,
     * which matches food_id. The list refresh happens only when the dialog was shown under the
     * "addLogDialogOwnFoodList" tag.
     */
    private void deleteOwnFood() {
        Log.d(TAG, "delete own id:" + id);
        dbHelper.delete("favorite", "_id=" + sqlLiteral(id));

        Toast.makeText(getContext(), "ลบออกจากรายการอาหารส่วนตัวเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

        dismiss();
        if(getTag() != null) {
            if (getTag().equals("addLogDialogOwnFoodList")) {
                Log.d(TAG, "open from foodlist, refresh list:" + foodlist_fm);
                if (foodlist_fm != null) {
                    foodlist_fm.refreshFoodData();
                }
            }
        }
        AppUtils.logFirebaseClick(getContext(),"delete_own_food","","");

    }

    /**
     * Recomputes the eaten total as cal * amount - oil * 40. For example, 150 kcal * 2 - 1.5 * 40
     * = 240, labelled as a 60 kcal reduction. A negative result puts back prevOil, or 0 when
     * prevOil is itself over the new total, and shows an error. If cal or the amount will not parse, the total is 0, so any positive oil is rejected.
     */
    private void adjustOil() {
        // If cal or the amount fails to parse, total_cal stays 0, so any positive oil value is
        // rejected below.
        String oilValue = "";
        float fl_oil = 0, total_cal = 0;

        try {
            total_cal = Float.parseFloat(this.cal) * Float.parseFloat(total_et.getText().toString());
        } catch (Exception e) {
            Log.d(TAG, "parse float error:" + e.getMessage());
        }

        oilValue = oil_et.getText().toString();
        // Empty text or a lone "." leaves cal_et, prevOil and the error untouched.
        if (oilValue != null && !oilValue.equals("") && !oilValue.equals(".")) {
            try {
                float amt = Float.parseFloat(oilValue);
                fl_oil = amt * oilCalories;

                float eat_cal = total_cal - fl_oil;
                Log.d(TAG, "adjust oil:" + amt + "," + total_cal + "-" + fl_oil + "=" + eat_cal);
                if (eat_cal < 0) {
                    // Example: total 100 and prevOil "3" (120 kcal) means the old value no longer
                    // fits either, so the field falls back to "0".
                    if (Float.parseFloat(prevOil) * oilCalories > total_cal) {
                        prevOil = "0";
                    }
                    isOilOver = true;
                    // Setting isOilOver first means the re-entered watcher only clears the marker
                    // instead of calling back into this method.
                    oil_et.setText(prevOil);

                    oil_et.setError("รีดน้ำมันออกมากกว่าแคลอรี่อาหารไม่ได้");
                } else {
                    isOilOver = false;
                    oil_et.setError(null);
                    // Here the total is rounded to a whole number, unlike the two-decimal value
                    // the amount watcher shows.
                    cal_et.setText("" + Math.round(eat_cal));
                    oil_cal_txt.setText("ลดแคลอรี่ได้ "+Math.round(fl_oil) + " kcal");
                    // prevOil changes only on an accepted value, so it is always a value whose
                    // deduction did not exceed the total at that moment.
                    prevOil = oilValue;
                }
            } catch (Exception e) {
                // Drop the last typed character when the value cannot be parsed
                String oilAddDot = oilValue.substring(0, oilValue.length() - 1);
                Log.d(TAG, "crash fix:" + oilAddDot + "," + prevOil);

                // For input like "1.2." the last character is dropped, giving "1.2". isError makes
                // the watcher skip recalculation on the resulting setText.
                isError = true;
                oil_et.setText(oilAddDot);
            }
        }
    }

    /**
     * Steps the oil down by 0.5 and never below 0; empty or a lone "." counts as 0. For example,
     * 0.3 becomes "0" and 2 becomes "1.5".
     */
    private void decreaseOil(View v) {

        float amt = 0F;
        String oil = oil_et.getText().toString();
        // Empty or "." counts as 0.
        amt = Float.parseFloat((oil.equals("") || oil.equals(".") ? "0" : oil));

        Log.d(TAG, "amt:" + amt);
        if (amt - 0.5F < 0) {
            oil_et.setText("0");
        } else {
            // Float string conversion gives text such as "1.5" or "2.0".
            oil_et.setText("" + (amt - 0.5F));
        }
        // setText already triggered the watcher's adjustOil; this call repeats it, and either run
        // may put back prevOil if the deduction is too large.
        adjustOil();
        oil_et.setSelection(oil_et.getText().length());

    }

    /**
     * Adds 0.5 to the oil, treating empty or "." as 0, so an empty field becomes "0.5". If the new
     * deduction exceeds the total, adjustOil puts back prevOil.
     */
    private void increaseOil(View v) {
        float amt = 0F;
        String oil = oil_et.getText().toString();
        amt = Float.parseFloat((oil.equals("") || oil.equals(".") ? "0" : oil));
        Log.d(TAG, "amt:" + amt);
        if (amt + 0.5F < 0) {
            oil_et.setText("0");
        } else {
            oil_et.setText("" + (amt + 0.5F));
        }

        adjustOil();
        oil_et.setSelection(oil_et.getText().length());
    }

    /**
     * Steps the amount down by 0.5 and never below 0. Empty or "." counts as 0, so 0.3 becomes "0"
     * and 2 becomes "1.5".
     */
    private void decreaseAmount(View v) {

        float amt = 0F;
        String amount = total_et.getText().toString();
        amt = Float.parseFloat((amount.equals("") || amount.equals(".") ? "0" : amount));

        Log.d(TAG, "amt:" + amt);
        if (amt - 0.5F < 0) {
            total_et.setText("0");
        } else {
            total_et.setText("" + (amt - 0.5F));
        }

        total_et.setSelection(total_et.getText().length());

    }

    /**
     * Adds 0.5 to the amount, so an empty field becomes "0.5". The amount watcher then
     * recalculates calories and oil.
     */
    private void increaseAmount(View v) {
        float amt = 0F;
        String amount = total_et.getText().toString();
        amt = Float.parseFloat((amount.equals("") || amount.equals(".") ? "0" : amount));
        Log.d(TAG, "amt:" + amt);
        if (amt + 0.5F < 0) {
            total_et.setText("0");
        } else {
            total_et.setText("" + (amt + 0.5F));
        }

        total_et.setSelection(total_et.getText().length());
    }

    /**
     * Any favorite row with this food_id and food_type 'fav' marks the food as a favorite.
     * isFavorite set here tells addFavorite whether to insert or delete.
     */
    private void handleFavorite() {
        String sql = "select * from favorite where food_id=" + sqlLiteral(id) + " and food_type='fav'";
        Cursor cs = dbHelper.select(sql);

        Log.d(TAG, "select fav=" + sql + ",count=" + cs.getCount());
        if (cs.getCount() < 1) {
            Log.d(TAG, "not favorite");
            isFavorite = false;
            toggleFavorite(false);
        } else {
            Log.d(TAG, "is favorite");
            isFavorite = true;
            toggleFavorite(true);
        }

        cs.close();
    }

    /**
     * Opens a date picker seeded from the field's current text. The chosen date is written back as
     * dd/MM/yyyy with English digits, the layout checkProfileData slices by position.
     */
    private void showCalendar(final TextView tv) {
        long time = 0;
        time = AppUtils.convertDateStringToTime(tv.getText().toString());

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Calendar months and the picker's monthOfYear are both zero-based, so the values pass
        // through unchanged.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

                // and get that as a String
                String pickedDate = format.format(c.getTime());

                // Fill the date TextView with the String
                tv.setText(pickedDate);

            }
        }, year, month, day);

        // Show the DatePickerDialog
        datePickerDialog.show();
    }

    /**
     * The red-bordered heart marks a favorite and the black one a non-favorite.
     */
    private void toggleFavorite(boolean fav) {
        if (fav) {
            this.fav_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_border_red_24dp));
        } else {
            this.fav_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_border_black_24dp));
        }
    }

    /**
     * Toggles on isFavorite: inserts a 'fav' row with blank image and extra text columns, or
     * deletes every favorite-table row with this food_id, whatever its food_type. The food list is
     * refreshed only when the tag is "addLogDialogFoodList".
     */
    private void addFavorite(View v) {

        Log.d(TAG, "add favorite:" + desc);
        if (!isFavorite) {
            ContentValues cv = new ContentValues();
            cv.put("food_id", id);
            cv.put("food_desc", desc);
            cv.put("food_unit", unit);
            cv.put("food_cal", cal);
            cv.put("food_type", "fav");
            cv.put("food_subtype", "");
            cv.put("food_img1", "");
            cv.put("food_img2", "");
            cv.put("food_desc2", "");

            dbHelper.insert("favorite", cv);
            toggleFavorite(true);
            isFavorite = true;
            Toast.makeText(getContext(), "เพิ่มรายการโปรดเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
            AppUtils.logFirebaseClick(getContext(),"add_favorite_food","","");
        } else {
            dbHelper.delete("favorite", "food_id=" + sqlLiteral(id));
            toggleFavorite(false);
            isFavorite = false;
            Toast.makeText(getContext(), "ลบออกจากรายการโปรดเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
            AppUtils.logFirebaseClick(getContext(),"delete_favorite_food","","");
        }

        Log.d(TAG,"To refresh,open from "+getTag()+",");

        if(getTag() != null) {
            if (getTag().equals("addLogDialogFoodList")) {
                Log.d(TAG, "refresh foodlist:" + foodlist_fm);
                if (foodlist_fm != null) {
                    foodlist_fm.refreshFoodData();
                }
            }
        }
    }

    /**
     * Checks run in order: the amount is present, the amount is above 0, oil is present when the
     * air fryer is checked, and cal parses. Each failing check marks the field or shows an alert
     * and stops. Example: cal 150, amount 2 and prevOil "1.5" give 300 - 60 = 240 kcal saved.
     */
    private void addLog(View v) {


        AppUtils.logFirebaseClick(getContext(),"add_food_log","","");

        String date = date_et.getText().toString();
        String amt = total_et.getText().toString();
        if (amt.equals("") || amt.equals(".")) {
            total_et.setError(getString(R.string.error_required));
            total_et.requestFocus();
        } else {
            float amt_fl = Float.parseFloat(amt);
            if (amt_fl <= 0) {
                total_et.setError("กรุณาระบุจำนวนมากกว่า 0");
                total_et.requestFocus();
            } else {

                total_et.setError(null);
                float fl_oil = 0, total_cal = 0;

                String oil_amt = oil_et.getText().toString();
                if (air_chk.isChecked()) {
                    if (oil_amt.equals("") || oil_amt.equals(".")) {
                        oil_et.setError(getString(R.string.error_required));
                        oil_et.requestFocus();
                        return;
                    }
                }

                try {
                    total_cal = Float.parseFloat(this.cal) * Float.parseFloat(amt);

                } catch (Exception e) {
                    AppUtils.showDialogAlert("ข้อมูลไม่ถูกต้อง", "" + e.getMessage(), getParentFragmentManager());
                    Log.d(TAG, "error:" + e.getMessage());
                    return;
                }

                int fl_main_cal = 0;
                // Uses prevOil, the last accepted oil value, not the raw oil text, so a rejected
                // or half-typed value never reaches the log.
                fl_oil = Float.parseFloat(prevOil) * oilCalories;

                fl_main_cal = Math.round(total_cal - fl_oil);

                Log.d(TAG, "add log:" + total_cal + "-" + fl_oil + "=" + fl_main_cal + "," + prevOil);
                // Numeric ids are local food ids, anything else is a firebase id
                String food_firebase_id = "";
                // Recipes always keep id as the firebase id. Otherwise "42" becomes food_id 42
                // with an empty firebase id, "abc" becomes food_id 0 with firebase id "abc", and a
                // null or empty id gives 0 and "".
                int food_id = 0;
                if(food_type.equals("recipe")){
                    food_firebase_id = id;
                    food_id = 0;
                } else {
                    if(id != null && !id.equals("")) {
                        try {
                            food_id = Integer.parseInt(id);
                            food_firebase_id = "";
                        } catch (NumberFormatException e) {
                            food_id = 0;
                            food_firebase_id = id;
                        }
                    }
                }
                Log.d(TAG,"add log:"+id+",,"+food_id+","+food_firebase_id+","+food_type);

                // is_airfryer is stored as "yes" or "". A save that uses the air fryer without the
                // stored permission consumes the one-time reward.
                if(!air_chk.isChecked()) {
                    oil_amt = "";
                } else {
                    oil_amt = "yes";
                    if(!allow){
                        useReward();
                    }
                }
                // Only a MainActivity host writes to the database; otherwise the computed Food
                // goes to the camera host without any insert.
                if (mact != null) {

                ContentValues cv = new ContentValues();
                cv.put("log_date", date);
                cv.put("food_id", food_id);
                cv.put("food_desc", desc);
                cv.put("food_amount", amt);
                cv.put("food_unit", unit);
                cv.put("food_cal", cal);
                cv.put("food_total_cal", fl_main_cal);
                cv.put("oil_deduct", prevOil);
                cv.put("is_airfryer", oil_amt);
                cv.put("food_type", food_type);
                cv.put("firebase_id", food_firebase_id);

                Log.d(TAG, "add log=" + cv.get("food_desc") + ",fid=" + cv.get("food_id") + "," + cv.get("food_type"));

                // The log row is inserted before the daily summary is updated. latest_log_date is
                // then stored, and the host refreshes its dashboard after the dialog closes.
                dbHelper.insert("log", cv);

                    addLogMain(date, fl_main_cal);

                    prefs.edit().putString("latest_log_date", date).apply();

                    AppUtils.hideKeyboardDialog(v);

                    dismiss();
                    Log.d(TAG, "after save, refresh dashboard / calendar");
                    mact.refreshDashboardCalendar();
                    mact.setActivePage(0, false);

                } else {
                    Log.d(TAG,"show select food for camera");
                    // The Food carries food_id as text, the entered amount and the deducted total,
                    // and the camera host receives the date and the permission value.
                    Food food = new Food(String.valueOf(food_id), desc, cal,unit);
                    food.setTotalAmount(amt);
                    food.setTotalKcal(String.valueOf(fl_main_cal));
                    selectFood(food,date,allow);
                }
            }

        }
    }

    /**
     * Casts the host to CameraActivity, so this is reached only from the branch of addLog where
     * mact is null.
     */
    private void selectFood(Food food, String date, boolean allow) {
        Log.d(TAG,"eatDate:"+date);
        ((CameraActivity) getActivity()).showSelectFoodDetail(food,date,allow);
        dismiss();
    }

    /**
     * Upserts the daily summary row keyed by log_date. A new row takes activity, bmr, goal and
     * weight from the profile chosen by checkProfileData, with total and eaten both equal to this
     * entry and burned 0. An existing row only has the entry added to both, so 1200 and 240 become
     * 1440.
     */
    private void addLogMain(String date, int fl_main_cal) {

        Log.d(TAG, "addLogMain=" + date + ",eat=" + fl_main_cal);
        // Loads selectProfile before the lookup, because only the insert path below reads it.
        checkProfileData(date);

        String selectLogMain = "select * from log_main where log_date = " + sqlLiteral(date);
        Cursor cslog = dbHelper.select(selectLogMain);
        Log.d(TAG, "sql=" + selectLogMain);
        if (cslog.getCount() <= 0) {
            Log.d(TAG, "no log main record==insert");
            ContentValues lcv = new ContentValues();
            lcv.put("log_date", date);
            lcv.put("activity", selectProfile.getActivity());
            lcv.put("bmr", selectProfile.getBmr());
            lcv.put("goal", selectProfile.getGoal());
            lcv.put("total_cal", fl_main_cal);
            lcv.put("eat_cal", fl_main_cal);
            lcv.put("burned_cal", 0);
            lcv.put("weight", selectProfile.getWeight());

            dbHelper.insert("log_main", lcv);
            Log.d(TAG, "insert log_main:" + selectProfile);
        } else {
            Log.d(TAG, "has log main record : update");

            cslog.moveToFirst();
            String saveTotal = cslog.getString(cslog.getColumnIndexOrThrow("total_cal"));
            String saveEat = cslog.getString(cslog.getColumnIndexOrThrow("eat_cal"));

            // Stored totals are read as text and parsed as integers before adding the whole-number
            // entry.
            int total_cal = Integer.parseInt(saveTotal) + fl_main_cal;
            int eat_cal = Integer.parseInt(saveEat) + fl_main_cal;

            ContentValues lcv = new ContentValues();
            lcv.put("total_cal", total_cal);
            lcv.put("eat_cal", eat_cal);

            dbHelper.update("log_main", lcv, "log_date=" + sqlLiteral(date));
            Log.d(TAG, "update log main=" + date + ",total_cal=" + total_cal);
        }
        cslog.close();
    }

    private void checkProfileData(String date) {

        // dd/MM/yyyy -> yyyyMMdd for comparison
        date = date.substring(6) + date.substring(3, 5) + date.substring(0, 2);

        // SQLite substr is one-based, so pdate rearranges profile_date into the same fixed-width
        // year-month-day text as date, and text comparison then orders by calendar date. The
        // newest profile on or before the date wins, with ties going to the highest _id.
        String profileSql = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate  from profile where pdate<=" + sqlLiteral(date) + " order by pdate DESC,_id DESC limit 1";

        Cursor cs = dbHelper.select(profileSql);


        Log.d(TAG, "check profie:" + cs.getCount());
        if (cs.getCount() < 1) {
            Log.d(TAG, "not found profile record before selected date, will get latest record :" + "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");

            // When every profile is dated after the log date, falls back to the newest profile
            // overall. With no profile rows at all, selectProfile keeps its previous value.
            Cursor cs2 = dbHelper.select("select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");
            if (cs2.getCount() >= 1) {
                Log.d(TAG, "found latest profile");
                if (cs2.moveToFirst()) {
                    String name = cs2.getString(cs2.getColumnIndexOrThrow("name"));
                    String sex = cs2.getString(cs2.getColumnIndexOrThrow("sex"));
                    String age = cs2.getString(cs2.getColumnIndexOrThrow("age"));
                    String weight = cs2.getString(cs2.getColumnIndexOrThrow("weight"));
                    String height = cs2.getString(cs2.getColumnIndexOrThrow("height"));
                    String activity = cs2.getString(cs2.getColumnIndexOrThrow("activity"));
                    int bmi = cs2.getInt(cs2.getColumnIndexOrThrow("bmi"));
                    int bmr = cs2.getInt(cs2.getColumnIndexOrThrow("bmr"));
                    int tdee = cs2.getInt(cs2.getColumnIndexOrThrow("tdee"));
                    int goal = cs2.getInt(cs2.getColumnIndexOrThrow("goal"));
                    int goal_type = cs2.getInt(cs2.getColumnIndexOrThrow("goal_type"));
                    String profileDate = cs2.getString(cs2.getColumnIndexOrThrow("profile_date"));

                    // Both branches build the Profile from the same columns; only the query that
                    // chose the row differs.
                    this.selectProfile = new Profile(name, sex, age, weight, height, activity, bmi, bmr, tdee, goal, goal_type, profileDate);
                    Log.d(TAG, "profile2:" + this.selectProfile.getActivity());

                }
            }

            cs2.close();
        } else {

            if (cs.moveToFirst()) {
                String name = cs.getString(cs.getColumnIndexOrThrow("name"));
                String sex = cs.getString(cs.getColumnIndexOrThrow("sex"));
                String age = cs.getString(cs.getColumnIndexOrThrow("age"));
                String weight = cs.getString(cs.getColumnIndexOrThrow("weight"));
                String height = cs.getString(cs.getColumnIndexOrThrow("height"));
                String activity = cs.getString(cs.getColumnIndexOrThrow("activity"));
                int bmi = cs.getInt(cs.getColumnIndexOrThrow("bmi"));
                int bmr = cs.getInt(cs.getColumnIndexOrThrow("bmr"));
                int tdee = cs.getInt(cs.getColumnIndexOrThrow("tdee"));
                int goal = cs.getInt(cs.getColumnIndexOrThrow("goal"));
                int goal_type = cs.getInt(cs.getColumnIndexOrThrow("goal_type"));
                String profileDate = cs.getString(cs.getColumnIndexOrThrow("profile_date"));

                this.selectProfile = new Profile(name, sex, age, weight, height, activity, bmi, bmr, tdee, goal, goal_type, profileDate);
                Log.d(TAG, "profile:" + this.selectProfile.getActivity());

            }
        }

        cs.close();
    }

    /**
     * Every value concatenated into SQL in this class passes through here. null becomes the NULL
     * keyword, and other values are quoted with embedded single quotes doubled by sqlEscapeString.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * With "reward_all_enable" on, offers a reward-ad dialog tagged with where it was opened
     * ("main" or "camera-search"); otherwise shows the upgrade dialog.
     */
    private void openUpgradePremiumDialog(){
        Log.d(TAG, "openUpgradePremiumDialog");
        boolean enableReward = prefs.getBoolean("reward_all_enable", false);

        Log.d(TAG,"reward enable:"+enableReward);

        if(enableReward) {

            FragmentActivity mactivity = getActivity();
            String from = "main";
            if (mactivity instanceof CameraActivity) {
                from = "camera-search";
            }
            RewardAdsDialog rd = RewardAdsDialog.newInstance(from);
            rd.show(getParentFragmentManager(),"RewardAdsDialog");

        } else {

            UpgradePremiumDialog bm = UpgradePremiumDialog.newInstance();
            bm.show(getParentFragmentManager(), "upgradePremiumDialog");

        }
    }

    /**
     * requestFeature has to run before the dialog receives its content view, which DialogFragment
     * attaches after this method returns. The transparent background lets the layout's own shape
     * show.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // remove the dialog title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void useReward() {
        // Clearing "reward_all" means the next air-fryer check, which rereads it, is refused
        // unless the stored permission is set.
        prefs.edit().putBoolean("reward_all", false).apply();
        Toast.makeText(getContext(), "คุณได้ใช้รางวัลของคุณแล้วค่ะ", Toast.LENGTH_SHORT).show();

    }

    /**
     * Sizes the window on every resume to a fixed share of the screen width, with wrap-content
     * height, and logs the screen view.
     */
    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Set the width of the dialog to 90% of the screen width
        int width = AppUtils.getScreenWidth(getContext());
        params.width = (int) (width * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);

        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());
    }
}
