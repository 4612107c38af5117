/*
 * Edits one stored food-log entry in a dialog and keeps the per-day totals in log_main consistent
 * with the change. It loads the entry by id, fills the form, and recomputes the shown calories as
 * the user changes the amount or, for air-fried food, the amount of oil removed. Saving validates
 * the form, writes the entry back to the log table, then moves the old calories out of and the new
 * calories into the matching log_main rows. The amount watcher, the oil watcher and adjustOil
 * share the fields cal, prevOil, isOilOver and isError, which keep cal_et, oil_et and the saved
 * oil value in step. Delete confirmation is handed back to whichever parent fragment opened the
 * dialog.
 */
package com.norrino.CalTrackerApp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditLogDialog extends DialogFragment {
    private static final String TAG = "EditLogDialog";
    /**
     * Row id of the log entry; set by newInstance and used for the initial lookup, the update's
     * where-clause and the delete request.
     */
    private String log_id;
    private TextInputEditText total_et;
    private TextInputEditText cal_et;
    private TextInputEditText date_et;
    private DatabaseHelper dbHelper;
    private DashboardFragment dashboard_fm;
    private CalendarFragment calendar_fm;
    /**
     * Snapshot of the entry's total calories and date as loaded, so editLogMain can remove the old
     * contribution from log_main after a change of amount or date.
     */
    private String old_cal;
    private String old_date;
    private Profile selectProfile;
    /**
     * Calories for one unit of the food, as stored in food_cal; every recomputation multiplies it
     * by the amount in total_et.
     */
    private String cal;
    private String desc;
    private String id;
    private TextView oil_cal_txt;
    private TextInputEditText oil_et;
    /**
     * Calories removed per unit of oil; adjustOil and editLog multiply the oil amount by it, e.g.
     * 2.5 units give 100.
     */
    private final static int oilCalories = 40;
    /**
     * Last oil amount adjustOil accepted; editLog saves this value as oil_deduct, and adjustOil
     * restores it when a new value would push calories below zero.
     */
    private String prevOil = "0";
    /**
     * Set just before adjustOil rewrites oil_et, so the oil watcher's nested callback skips
     * adjustOil for that one change instead of recursing.
     */
    private boolean isOilOver = false;
    private boolean isError = false;
    /**
     * Preference flags read in onCreateView; any one of allow, isReward or allowAir lets the
     * air-fryer checkbox be turned on.
     */
    private boolean allow = false;
    private EatDetail selectEat;
    /**
     * Which fragment opened the dialog, "dashboard" or "calendar"; the delete button switches on
     * it.
     */
    private String parent = "dashboard";
    private SharedPreferences prefs;
    private boolean isReward=false;
    private CheckBox air_chk;
    private boolean allowAir=false;

    /**
     * Used when opening from the dashboard; deletions are then confirmed through that fragment.
     */
    public static EditLogDialog newInstance(String id, DashboardFragment dashboard_fm) {
        EditLogDialog frag = new EditLogDialog();
        frag.log_id = id;
        frag.dashboard_fm = dashboard_fm;
        frag.parent = "dashboard";
        return frag;
    }

    /**
     * Used when opening from the calendar; deletions are then confirmed through that fragment.
     */
    public static EditLogDialog newInstance(String id, CalendarFragment calendar_fm) {
        EditLogDialog frag = new EditLogDialog();
        frag.log_id = id;
        frag.calendar_fm = calendar_fm;
        frag.parent = "calendar";
        return frag;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View rootView = inflater.inflate(R.layout.dialog_add_log, container, false);
        dbHelper = DatabaseHelper.getInstance(getContext());
        // The app's private preferences file, named after the package; it supplies the
        // permission_food and reward_all flags.
        prefs =this.getContext().getSharedPreferences(
                getContext().getPackageName(), Context.MODE_PRIVATE);

        allow = prefs.getBoolean("permission_food", false);
        isReward = prefs.getBoolean("reward_all", false);




        // Views and listeners are wired before the view is returned, so every handler is in place
        // when the dialog first shows.
        prepareDialog(rootView);
        return rootView;
    }

    private void prepareDialog(final View rootView) {
        final TextInputEditText desc_et = rootView.findViewById(R.id.desc_input);
        total_et = rootView.findViewById(R.id.total_input);
        cal_et = rootView.findViewById(R.id.kcal_input);
        date_et = rootView.findViewById(R.id.date_input);

        TextView title_tv = rootView.findViewById(R.id.dialog_title);
        title_tv.setText("แก้ไขข้อมูลบริโภค");
        final Button save_bt = rootView.findViewById(R.id.save_button);
        final TextView cancelText = rootView.findViewById(R.id.cancel_text_button);
        final TextView unit_tv = rootView.findViewById(R.id.unit_text);
        final ImageView date_btn = rootView.findViewById(R.id.date_image);
        final ImageView delete_btn = rootView.findViewById(R.id.favorite_image);
        final ImageView add_image = rootView.findViewById(R.id.add_image);
        final ImageView minus_image = rootView.findViewById(R.id.minus_image);

        // Null when the row is missing or a required column can't be read; the else branch then
        // closes the dialog.
        EatDetail eatDetail = getEatDetailDataById(log_id);

        if (eatDetail != null) {
            selectEat = eatDetail;
            old_cal = eatDetail.getCal_total();
            old_date = eatDetail.getEat_date();

            String total = eatDetail.getEat_amount();
            String date = eatDetail.getEat_date();
            // Final copies so the delete listener below can pass the loaded description and
            // calories to the parent fragment.
            final String calc = eatDetail.getCal_total();
            cal = eatDetail.getFcal();
            desc = eatDetail.getFdesc();
            String unit = eatDetail.getFunit();
            id = eatDetail.getFid();
            final String desc_str = desc;

            desc_et.setText(desc);
            cal_et.setText(calc);
            date_et.setText(date);

            // Clearing then appending leaves the cursor after the amount; the amount watcher isn't
            // attached yet, so cal_et keeps the stored total here.
            total_et.setText("");
            total_et.append(total);
            unit_tv.setText(unit);

            save_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "save log");
                    editLog(rootView);

                }
            });
            cancelText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Recomputes cal_et as per-unit calories times the amount, e.g. cal "120" and amount
            // "1.5" give 180, then subtracts any oil through adjustOil.
            total_et.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                            String value = s.toString();

                            if (value != null && !value.equals("")) {
                                float val = 0;
                                try{
                                    // A null or empty cal leaves val at 0, so the shown calories
                                    // become 0 rather than failing.
                                    if (cal != null && !cal.equals(""))
                                        val = Float.parseFloat(cal);
                                    val = val *  Float.parseFloat(value);
                                    cal_et.setText("" + Math.round(val));
                                }catch(Exception e){
                                    // When the amount can't be parsed and ends in "..", one dot is
                                    // dropped, e.g. "1.." becomes "1."; other bad input is left as
                                    // typed.
                                    int last = value.length();
                                    String check="";
                                    if(last>2)
                                        check =value.substring(last-2,last);
                                    else
                                        check =value.substring(0,last);
                                    Log.d(TAG, "error parseFloat=" + check+","+last);
                                    if(check.equals("..")){
                                        total_et.setText(value.substring(0,last-1));
                                        total_et.setSelection(total_et.getText().length());
                                    }

                                }
                                //adjust oil
                                adjustOil();
                            }else{
                                // An emptied amount box shows 0 calories, and adjustOil isn't run.
                                cal_et.setText("0");
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    }
            );

            // The keyboard's Done action saves the form, just as tapping the save button would.
            total_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        save_bt.performClick();
                        return true;
                    }
                    return false;
                }
            });

            date_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboardDialog(total_et);
                    showCalendar(date_et);
                }
            });

            date_et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboardDialog(date_et);
                    showCalendar(date_et);
                }
            });



            // The favorite icon slot is reused as the delete button in this dialog.
            delete_btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_forever_black_24dp));
            delete_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.logFirebaseClick(getContext(),"click_delete_food_log", "", "");
                    // The parent fragment shows the confirmation and gets this dialog so it can
                    // close it; an unknown parent value does nothing.
                    switch (parent) {
                        case "dashboard":
                            dashboard_fm.showConfirmDeleteFoodLog(log_id, desc_str, calc, date, getDialog(), selectEat);
                            break;
                        case "calendar":
                            calendar_fm.showConfirmDeleteFoodLog(log_id, desc_str, calc, date, getDialog(), selectEat);
                            break;
                    }
                }
            });

            add_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseAmount(rootView);
                }
            });

            minus_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseAmount(rootView);
                }
            });

            this.oil_et = rootView.findViewById(R.id.oil_input);
            this.oil_cal_txt = rootView.findViewById(R.id.oil_calories);


            air_chk = rootView.findViewById(R.id.airfryer_checkbox);

            // The reward flag is read again on each change, so a reward earned while the dialog is
            // open takes effect.
            air_chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {



                    isReward = prefs.getBoolean("reward_all", false);


                    // allowAir is true when the stored entry was already air-fried, so such an
                    // entry can be shown and edited without the other two flags.
                    if(allow || isReward || allowAir) {
                        AppUtils.logFirebaseClick(getContext(),"airfryer_enable","permission","yes");
                        if (isChecked) {
                            rootView.findViewById(R.id.airfryer_area).setVisibility(View.VISIBLE);
                            oil_cal_txt.setVisibility(View.VISIBLE);
                            oil_et.requestFocus();

                        } else {
                            // Unchecking resets the oil to 0 and reruns adjustOil, so prevOil
                            // becomes "0" and the saved total no longer subtracts oil.
                            rootView.findViewById(R.id.airfryer_area).setVisibility(View.GONE);
                            oil_et.setText("0");
                            oil_et.setSelection(oil_et.getText().length());
                            adjustOil();
                            oil_cal_txt.setVisibility(View.GONE);
                            total_et.requestFocus();
                        }
                    }else{
                        //deny permission
                        air_chk.setChecked(false);
                        // The box is forced back to unchecked and the activity's upgrade dialog is
                        // opened instead.
                        Log.d(TAG, "no permission food:"+allow);
                        ((MainActivity)getActivity()).openUpgradePremiumDialog();
                        AppUtils.logFirebaseClick(getContext(),"airfryer_enable","permission","no");

                    }

                }
            });

            rootView.findViewById(R.id.minus_image_air).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseOil(rootView);
                }
            });

            rootView.findViewById(R.id.add_image_air).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseOil(rootView);
                }
            });


            // Only afterTextChanged acts; the two flags tell it whether the change came from
            // adjustOil's own rollback, in which case the check is skipped once.
            this.oil_et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(!isOilOver && !isError) {
                        adjustOil();
                    }else {
                        if (isOilOver) {
                            isOilOver = false;
                            // The over-limit case shows an error on the oil box; in both flag
                            // cases the flag is cleared and the cursor moves to the end.
                            oil_et.setError("ไม่สามารถรีดน้ำมันออกมากกว่าแคลอรี่อาหาร");
                        }
                        if(isError) {
                            isError = false;
                        }
                        oil_et.setSelection(oil_et.getText().length());
                    }
                }
            });


            // allowAir must be set before setChecked so the checkbox listener's permission check
            // passes and the oil area opens.
            if(eatDetail.getIs_airfryer()!=null && eatDetail.getIs_airfryer().equals("yes")) {
                allowAir = true;
                air_chk.setChecked(true);
            }

            if(eatDetail.getOil_deduct()!=null) {
                // Setting the stored oil runs the oil watcher, which calls adjustOil, so cal_et
                // and prevOil are recomputed from the saved oil amount.
                oil_et.setText(eatDetail.getOil_deduct());
                oil_et.setSelection(oil_et.getText().length());
            }

            showFoodImage(rootView,eatDetail);


        } else {
            Log.d(TAG, "not found");
            dismiss();
        }


    }



    /**
     * Shows the entry's photo when image_path is non-empty; paths containing "external" are read
     * as media-store content paths, anything else as a file path.
     */
    private void showFoodImage(View rootView,EatDetail eatDetail){
        Log.d(TAG,"show food image");
        ImageView imageView = rootView.findViewById(R.id.food_img);
        if(eatDetail.getImage_path()!=null && !eatDetail.getImage_path().equals("") ) {
            if(eatDetail.getImage_path().contains("external")) {
                Log.d(TAG, "load image from uri");
                try {


                    String url = "content://media/" + eatDetail.getImage_path();
                    Log.d(TAG, "uri path:" + url);
                    Uri image = Uri.parse(url);
                    Glide.with(getContext()).load(image).into(imageView);
                    final Bitmap  bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), image);
                    //from uri
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showExpandImage(bitmap);

                        }
                    });
                    // The view becomes visible only if both loads above succeed; any exception is
                    // logged and the image stays as the layout left it.
                    imageView.setVisibility(View.VISIBLE);


                }catch (Exception e){
                    Log.d(TAG,"show image error:"+e.getMessage());
                }

            }else{
                Log.d(TAG, "load image from file");
                //from file
                File f = new File(eatDetail.getImage_path());
                Log.d(TAG,"file:="+f.getAbsolutePath());
                // decodeFile returns null for a missing or unreadable file, in which case the
                // placeholder image is shown.
                final Bitmap bitmap= BitmapFactory.decodeFile(f.getAbsolutePath());

                if(bitmap!=null) {
                    imageView.setImageBitmap(bitmap);
                }else{
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.noimage));
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExpandImage(bitmap);

                    }
                });
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the bitmap enlarged in a borderless, transparent dialog; any touch on it, or outside
     * it, closes it.
     */
    private void showExpandImage(Bitmap bitmap){
        final Dialog notice = new Dialog(getContext()){

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dismiss();
                return true;
            }

        };

        notice.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notice.setCancelable(true);
        notice.setCanceledOnTouchOutside(true);

        notice.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        notice.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface arg0) {

            }

        });

        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 20-pixel margin on every side keeps the image off the screen edges.
        params.setMargins(20, 20, 20, 20);
        notice.addContentView(image,params);
        notice.show();
        // After showing the image, an expand event is logged through AppUtils.
        AppUtils.logFirebaseEvent(getActivity(),getContext(),"logdetail_click_expand","","");
    }




    /**
     * Sets cal_et to per-unit calories times amount, minus oil amount times oilCalories, and
     * records the oil value as prevOil when the result isn't negative.
     */
    private void adjustOil() {
        float total_cal = 0f;
        try {
            // If cal or the amount can't be parsed, total_cal stays 0, so any positive oil amount
            // counts as too much.
            total_cal = Float.parseFloat(cal) * Float.parseFloat(total_et.getText().toString());

        }catch (Exception e){
            Log.d(TAG,"parse float error:"+e.getMessage());
        }
        String remove_oil = oil_et.getText().toString();
        // An empty box or a lone "." is treated as still typing, and nothing changes.
        if (remove_oil != null && !remove_oil.equals("") && !remove_oil.equals(".")) {
            try {

                float total_oil = Float.parseFloat(remove_oil);
                float oilKcal = oilCalories * total_oil;
                float remaining_cal = total_cal - oilKcal;
                Log.d(TAG, "adjust oil:"+total_oil+","+total_cal+"-"+oilKcal+"="+remaining_cal);


                // e.g. 100 kcal per unit and amount 2 give 200; oil 6 would remove 240, so the box
                // returns to prevOil, while oil 2.5 leaves 100 and becomes the new prevOil.
                if (remaining_cal < 0) {
                    // The flag is raised before setText, so the oil watcher, fired by that
                    // setText, skips adjustOil instead of recursing.
                    isOilOver = true;
                    oil_et.setText(prevOil);
                    oil_et.setError("รีดน้ำมันออกมากกว่าแคลอรี่อาหารไม่ได้");
                } else {
                    isOilOver = false;
                    oil_et.setError(null);
                    cal_et.setText("" + Math.round(remaining_cal));
                    oil_cal_txt.setText("ลดแคลอรี่ได้ " + Math.round(oilKcal) + " kcal");

                    prevOil = remove_oil;
                }
            }catch (Exception e){
                //crash fix
                String fixOil = remove_oil.substring(0,remove_oil.length()-1);
                Log.d(TAG,"crash fix:"+fixOil+","+prevOil);
                // isError makes the watcher fired by the next setText skip adjustOil; dropping the
                // last character turns input such as "1.2." back into "1.2".
                isError = true;
                oil_et.setText(fixOil);
            }


        }
    }

    /**
     * Steps by 0.5 and clamps at 0; empty text or a lone "." counts as 0. setText already runs the
     * oil watcher, which calls adjustOil too. The text is written as ""+float, so whole numbers show as "2.0".
     */
    private void decreaseOil(View rootView){

        String amt_txt = oil_et.getText().toString();
        if(amt_txt.equals("") || amt_txt.equals(".")){
            amt_txt = "0";
        }
        float amt = Float.parseFloat(amt_txt);
        Log.d(TAG,"amt:"+amt);
        amt = amt - 0.5f;
        if(amt<0) {
            oil_et.setText("0");
        }
        else
            oil_et.setText(""+amt);

        adjustOil();
        oil_et.setSelection(oil_et.getText().length());
    }

    /**
     * The oil gets 0.5 more, written as ""+float; the watcher and the direct adjustOil call then
     * check it, and a value over the food's calories is reverted to prevOil.
     */
    private void increaseOil(View rootView){

        String amt_txt = oil_et.getText().toString();
        if(amt_txt.equals("") || amt_txt.equals(".")){
            amt_txt = "0";
        }
        float amt = Float.parseFloat(amt_txt);
        Log.d(TAG,"amt:"+amt);
        amt = amt + 0.5f;
        if(amt<0)
            oil_et.setText("0");
        else
            oil_et.setText(""+amt);

        adjustOil();

        oil_et.setSelection(oil_et.getText().length());
    }

    /**
     * Steps the amount down by 0.5 and stops at 0; the setText fires the amount watcher, which
     * recomputes cal_et and the oil adjustment.
     */
    private void decreaseAmount(View view){

        String amt_txt = total_et.getText().toString();
        if(amt_txt.equals("") || amt_txt.equals(".")){
            amt_txt = "0";
        }
        float amt = Float.parseFloat(amt_txt);
        Log.d(TAG,"amt:"+amt);
        amt = amt - 0.5f;
        if(amt<0)
            total_et.setText("0");
        else
            total_et.setText(""+amt);
        total_et.setSelection(total_et.getText().length());
    }

    /**
     * Steps the amount up by 0.5, shown in ""+float form such as "2.0"; the amount watcher
     * recomputes the calories from the new value.
     */
    private void increaseAmount(View view){

        String amt_txt = total_et.getText().toString();
        if(amt_txt.equals("") || amt_txt.equals(".")){
            amt_txt = "0";
        }
        float amt = Float.parseFloat(amt_txt);
        Log.d(TAG,"amt:"+amt);
        amt = amt + 0.5f;
        if(amt<0)
            total_et.setText("0");
        else
            total_et.setText(""+amt);
        total_et.setSelection(total_et.getText().length());
    }


    /**
     * Reads one log row by _id into an EatDetail, or returns null when no row matches or a
     * required column lookup throws.
     */
    private EatDetail getEatDetailDataById(String id) {

        String sql = "select * from log where _id=" + id;
        Cursor csr = dbHelper.select(sql);
        Log.d(TAG, "sql=" + sql);
        Log.d(TAG, "select log detail=" + csr.getCount());
        if (csr.getCount() >= 1) {
            if (csr.moveToFirst()) {
                try {
                    String desc = csr.getString(csr.getColumnIndexOrThrow("food_desc"));
                    String amount = csr.getString(csr.getColumnIndexOrThrow("food_amount"));
                    String unit = csr.getString(csr.getColumnIndexOrThrow("food_unit"));
                    String date = csr.getString(csr.getColumnIndexOrThrow("log_date"));
                    String cal = csr.getString(csr.getColumnIndexOrThrow("food_cal"));
                    String cal_total = csr.getString(csr.getColumnIndexOrThrow("food_total_cal"));
                    String oil_deduct = csr.getString(csr.getColumnIndexOrThrow("oil_deduct"));
                    String is_airfryer = csr.getString(csr.getColumnIndexOrThrow("is_airfryer"));

                    // image_path is read in its own try, so a missing column leaves it empty
                    // instead of discarding the whole entry.
                    String image_path="";
                    try{
                        image_path = csr.getString(csr.getColumnIndexOrThrow("image_path"));
                    }catch (Exception e){
                        Log.d(TAG,"no image path");
                    }
                    Log.d(TAG, "eat detail=" + desc + "," + amount + "," + unit + "," + cal_total + "," + cal);
                    EatDetail eatDetail = new EatDetail(this.id, desc, cal, unit, date, amount, cal_total,oil_deduct,is_airfryer);
                    eatDetail.setImage_path(image_path);
                    // The cursor is closed before the early return; the other paths close it
                    // below.
                    csr.close();
                    return eatDetail;
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                }
            }
        }
        csr.close();
        return null;
    }

    /**
     * Opens a date picker preset to the date in the text view and writes the picked date back in
     * the same form.
     */
    private void showCalendar(final TextView textView) {
        // AppUtils turns the shown date text into milliseconds so the picker opens on the entry's
        // current date.
        long selected_date = AppUtils.convertDateStringToTime(textView.getText().toString());
        Calendar newCalendar2 = Calendar.getInstance();
        newCalendar2.setTimeInMillis(selected_date);
        int year = newCalendar2.get(Calendar.YEAR);
        int month = newCalendar2.get(Calendar.MONTH);
        int day = newCalendar2.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The dd/MM/yyyy layout is the one checkProfileData's fixed substring positions
                // and the log_main date matches rely on; Locale.ENGLISH keeps the digits in ASCII.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
                String strDate = format.format(newDate.getTime());
                textView.setText(strDate);

            }

        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Validates the form, saves the entry, updates log_main, then closes the dialog and asks the
     * activity to refresh the dashboard and calendar.
     */
    private void editLog(View v) {

        AppUtils.logFirebaseClick(getContext(),"edit_food_log", "", "");
        String date = date_et.getText().toString();
        String amount = total_et.getText().toString();
        float totalCal = 0f;
        String isAir = "";
        // The amount must parse to a number above zero; empty or "." shows the required-field
        // error, and zero or less shows the amount error.
        if(!amount.equals("") && !amount.equals(".")){
            float m = Float.parseFloat(amount);
            if(m<=0){
                total_et.setError("กรุณาระบุจำนวนมากกว่า 0");
                total_et.requestFocus();
                return;
            }else{
                total_et.setError(null);
            }
        }else{
            total_et.setError(getString(R.string.error_required));
            total_et.requestFocus();
            return;
        }

        //if on airfryer, need data
        String check_oil_amt  = oil_et.getText().toString();

        // With the air-fryer box checked, an empty or "." oil box blocks saving.
        if (air_chk.isChecked() && (check_oil_amt.equals("") || check_oil_amt.equals("."))) {
            oil_et.setError(getString(R.string.error_required));
            oil_et.requestFocus();
            return;
        }

        try {

            // The total is recomputed from per-unit calories and the amount rather than read from
            // cal_et.
            totalCal = Float.parseFloat(cal) * Float.parseFloat(amount);
        } catch (Exception e) {
            AppUtils.showDialogAlert("ข้อมูลไม่ถูกต้อง", "" + e.getMessage(),getParentFragmentManager());
            Log.d(TAG,"error:"+e.getMessage());
            return;
        }

        // deduct the calories of the removed oil
        String oil_deduct_amt = prevOil;
        // The oil comes from prevOil, the last value adjustOil accepted, not from the raw text
        // box; e.g. 200 kcal minus 2.5 × 40 saves 100.
        float total_oil = Float.parseFloat(prevOil);
        float oilKcal = oilCalories * total_oil;
        int roundCal = Math.round(totalCal - oilKcal);

        Log.d(TAG,"edit log:"+totalCal+"-"+oilKcal+"="+roundCal+","+oil_deduct_amt);

        if (roundCal < 0) {
            oil_et.setError("รีดน้ำมันออกมากกว่าแคลอรี่อาหารไม่ได้");
            oil_et.requestFocus();
            return;
        }

        // Saving with the air fryer on uses up a reward when reward_all was set; otherwise
        // is_airfryer is saved as an empty string.
        if (air_chk.isChecked()) {
            if(isReward) {
                ((MainActivity) getActivity()).useReward();
            }
            isAir = "yes";
        }

        ContentValues values = new ContentValues();
        values.put("log_date", date);
        values.put("food_amount", amount);
        values.put("food_cal", cal);
        values.put("food_total_cal", roundCal);
        values.put("oil_deduct", oil_deduct_amt);
        values.put("is_airfryer", isAir);


        Log.d(TAG,"edit log="+values.get("food_desc")+",fid="+values.get("food_id"));

        // Only date, amount, per-unit calories, total, oil and the air-fryer flag are written;
        // description and unit keep their stored values.
        dbHelper.update("log", values, "_id=" + log_id);
        // log_main is updated after the log row, using the rounded total that was just saved.
        editLogMain(date, roundCal);

        AppUtils.hideKeyboardDialog(v);
        dismiss();

        ((MainActivity) getActivity()).refreshDashboardCalendar();

    }

    /**
     * Adds the new calories to the log_main row for the entry's date and removes the old calories,
     * from that row if the date is unchanged, otherwise from the old date's row.
     */
    private void editLogMain(String date, int cal) {

        int last_cal = 0;
        if(old_cal!=null && !old_cal.equals("")) {
            // old_cal is parsed as an int; a null or empty value counts as 0 here.
            last_cal = Integer.parseInt(old_cal);
        }
        String sqlcheck = "select * from log_main where log_date = '" + date + "'";
        Cursor c = dbHelper.select(sqlcheck);
        Log.d(TAG, "sql=" + sqlcheck);
        int eat_cal = 0;
        int cal2 = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            String total_cal = c.getString(c.getColumnIndexOrThrow("total_cal"));
            String eat = c.getString(c.getColumnIndexOrThrow("eat_cal"));
            eat_cal = Integer.parseInt(eat);
            cal2 += Integer.parseInt(total_cal);
            cal2 = cal2 + cal;
            eat_cal  = eat_cal + cal;
            Log.d(TAG,"same date"+old_date+","+date);
            //if same date
            Log.d(TAG,"old cal="+old_cal+","+last_cal);
            // With the same date, e.g. a total of 1500, eat 1200, old 300 and new 450 give a total
            // of 1650 and eat 1350.
            if(old_date.equals(date)){
                cal2 = cal2 - last_cal;
                eat_cal = eat_cal - last_cal;
            }else{
                //if difference day, remove old

                updateCalOfOldDate();
            }
            ContentValues values = new ContentValues();
            values.put("total_cal", cal2);
            values.put("eat_cal", eat_cal);
            dbHelper.update("log_main", values, "log_date='" + date + "'");

        } else {
            //need insert if no record
            checkProfileData(date);
            Log.d(TAG, "no log main record==insert");
            ContentValues values = new ContentValues();

            values.put("log_date", date);
            values.put("activity", selectProfile.getActivity());
            values.put("bmr", selectProfile.getBmr());
            values.put("goal", selectProfile.getGoal());
            values.put("total_cal", cal);
            values.put("eat_cal", cal);
            values.put("burned_cal", 0);
            values.put("weight", selectProfile.getWeight());

            dbHelper.insert("log_main", values);
            // The new date had no row, so the old calories are still taken off the old date's row.
            updateCalOfOldDate();
        }
        c.close();
    }

    /**
     * Takes old_cal away from total_cal and eat_cal on the row for old_date; if no row has that
     * date, both updates change nothing.
     */
    private void updateCalOfOldDate(){
        String sql = "UPDATE log_main SET total_cal = total_cal - "+old_cal+" where log_date='"+old_date+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);

        sql = "UPDATE log_main SET eat_cal = eat_cal - "+old_cal+" where log_date='"+old_date+"'";
        Log.d(TAG,"sql update cal="+sql);
        dbHelper.sqlCommand(sql);
    }

    /**
     * Picks the newest profile dated on or before the log date, or else the newest profile of all,
     * and stores it in selectProfile.
     */
    private void checkProfileData(final String log_date) {
        // dd/MM/yyyy is reordered to yyyyMMdd, and the query builds pdate the same way, so string
        // order matches date order.
        String log_date_sort = log_date.substring(6) + log_date.substring(3, 5) + log_date.substring(0, 2);
        String sqlstmt = "";
        // Ties on the same profile date go to the highest _id, so the latest saved profile for
        // that day wins.
        sqlstmt = "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate  from profile where pdate<='" + log_date_sort + "' order by pdate DESC,_id DESC limit 1";
        Cursor cr = dbHelper.select(sqlstmt);
        if (cr.getCount() >= 1 && cr.moveToFirst()) {
            //get latest data
            selectProfile = new Profile(
                    cr.getString(cr.getColumnIndexOrThrow("name")),
                    cr.getString(cr.getColumnIndexOrThrow("sex")),
                    cr.getString(cr.getColumnIndexOrThrow("age")),
                    cr.getString(cr.getColumnIndexOrThrow("weight")),
                    cr.getString(cr.getColumnIndexOrThrow("height")),
                    cr.getString(cr.getColumnIndexOrThrow("activity")),
                    cr.getInt(cr.getColumnIndexOrThrow("bmi")),
                    cr.getInt(cr.getColumnIndexOrThrow("bmr")),
                    cr.getInt(cr.getColumnIndexOrThrow("tdee")),
                    cr.getInt(cr.getColumnIndexOrThrow("goal")),
                    cr.getInt(cr.getColumnIndexOrThrow("goal_type")),
                    cr.getString(cr.getColumnIndexOrThrow("profile_date")));

        } else {
            //if no profile before select date, will select the latest profile
            Log.d(TAG, "not found profile record before selected date, will get latest record :" + "select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");
            // If the table has no profiles at all, selectProfile keeps whatever value it already
            // had.
            Cursor cr1 = dbHelper.select("select *,substr(profile_date, 7,4) || substr(profile_date, 4, 2) || substr(profile_date, 1,2) as pdate from profile order by pdate DESC,_id DESC");
            if (cr1.getCount() >= 1) {
                if (cr1.moveToFirst()) {
                    Log.d(TAG, "found latest profile");
                    this.selectProfile = new Profile(
                            cr1.getString(cr1.getColumnIndexOrThrow("name")),
                            cr1.getString(cr1.getColumnIndexOrThrow("sex")),
                            cr1.getString(cr1.getColumnIndexOrThrow("age")),
                            cr1.getString(cr1.getColumnIndexOrThrow("weight")),
                            cr1.getString(cr1.getColumnIndexOrThrow("height")),
                            cr1.getString(cr1.getColumnIndexOrThrow("activity")),
                            cr1.getInt(cr1.getColumnIndexOrThrow("bmi")),
                            cr1.getInt(cr1.getColumnIndexOrThrow("bmr")),
                            cr1.getInt(cr1.getColumnIndexOrThrow("tdee")),
                            cr1.getInt(cr1.getColumnIndexOrThrow("goal")),
                            cr1.getInt(cr1.getColumnIndexOrThrow("goal_type")),
                            cr1.getString(cr1.getColumnIndexOrThrow("profile_date")));
                }
            }
            cr1.close();
        }
        cr.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the dialog title and makes the window background transparent.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature is requested before the dialog's content is set, as
        // Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized in onResume, once the dialog window exists, to 90% of the screen
        // width and as tall as its content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (AppUtils.getScreenWidth(getContext()) * .9f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
}
