/*
 * Collects a user's name, sex, age, weight, height and activity level, then stores them as one
 * profile row with computed BMI, BMR, TDEE and goal, and opens the kcal summary screen. onCreate
 * gets the shared DatabaseHelper, and initialAction binds the fields, the keyboard flow and the
 * terms link. saveProfile reads the form, stops unless validateForm passes, builds ContentValues,
 * inserts them into the profile table and sets two SharedPreferences flags. validateForm checks
 * the fields in screen order and stops at the first failure.
 */
package com.norrino.CalTrackerApp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";

    /**
     * Spinner position 0 counts as "nothing chosen". The chosen position is stored as the activity
     * level and passed to the TDEE calculation.
     */
    private Spinner act_spin;
    private TextInputEditText
            name_et,
            age_et,
            weight_et,
            height_et;
    private DatabaseHelper dbHelper; // Initialize Database Class


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Initial DB Helper
        dbHelper = DatabaseHelper.getInstance(this);

        // Must run after setContentView, because it looks views up with findViewById.
        initialAction();


    }

    private void initialAction()
    {
        name_et     = findViewById(R.id.name_input);
        age_et      = findViewById(R.id.age_input);
        weight_et   = findViewById(R.id.weight_input);
        height_et   = findViewById(R.id.height_input);
        act_spin    = findViewById(R.id.activity_spinner);

        // Focus to activity spinner, when finished input height
        height_et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                Log.d(TAG, "click height");
                // Only NEXT moves on, but returning true consumes every editor action on the
                // height field, so other actions such as DONE do nothing here.
                if (actionId == EditorInfo.IME_ACTION_NEXT) { // action next onfinished input text
                    Log.d(TAG, "click height action next");
                    hideKeyboard();
                    // if enter button, next to action
                    height_et.clearFocus();
                    act_spin.requestFocus();
                    // performClick opens the spinner's dropdown, so the user can choose an
                    // activity right after entering the height.
                    act_spin.performClick();
                }
                return true;
            }
        });

        // set link to terms and conditions
        TextView tv_term = findViewById(R.id.term_link);
        AppUtils.setTextHTML(tv_term, "<u>ข้อกำหนดและเงื่อนไข</u>");
        tv_term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowser(getString(R.string.URL_TERMS));
                AppUtils.logFirebaseClick(getApplicationContext(), "profile_act_open_terms", "", "");
            }
        });



        // fix weird position of spinner by change view size
        ViewGroup.LayoutParams params = act_spin.getLayoutParams();
        // Sets the spinner height to the text_normal dimension in pixels plus 4; for example, 42
        // px becomes 46.
        params.height = (int) (getResources().getDimension(R.dimen.text_normal) + 4);
        act_spin.setLayoutParams(params);
    }

    public void saveProfile(View view){
        AppUtils.logFirebaseClick(getApplicationContext(), "profile_act_save", "", "");
        // Get Value
        String
                sex_raw = ((RadioButton) findViewById(((RadioGroup)findViewById(R.id.sex)).getCheckedRadioButtonId())).getText().toString(),
                name    = name_et.getText().toString(),
                age     = age_et.getText().toString(),
                weight  = weight_et.getText().toString(),
                height  = height_et.getText().toString();

        // On a failed check, nothing is written and no screen change happens; the error is already
        // shown on the failing field.
        if(!validateForm(name, age, weight, height)) {
            return;
        }

        // Validation has already rejected position 0, so the stored value is "1" or higher.
        String act = Integer.toString(act_spin.getSelectedItemPosition());

        String sex = getSexText(sex_raw);

        // Age, weight and height are stored as the text the user typed, not as parsed numbers.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sex", sex);
        values.put("age", age);
        values.put("weight", weight);
        values.put("height", height);
        values.put("activity", act);

        CheckBMI checkBMI = new CheckBMI(weight, height, age, sex);
        double bmi = checkBMI.calculateBMI(),
                bmr = checkBMI.calculateBMR(),
                tdee = checkBMI.calculateTDEE(Integer.parseInt(act));
        // The int casts truncate; for example, a BMI of 22.9 is stored as 22. The goal starts out
        // equal to the TDEE.
        values.put("bmi", (int) bmi);
        values.put("bmr", (int) bmr);
        values.put("tdee", (int) tdee);
        values.put("goal", (int) tdee);

        // Convert date
        Calendar calendar = Calendar.getInstance();
        // Produces a two-digit day, a two-digit month and a four-digit year, separated by slashes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        values.put("profile_date", formatter.format(calendar.getTime()));


        // Insert the row.
        dbHelper.insert("profile", values);

        // Uses a preferences file named after the package. Each flag is committed by its own
        // asynchronous apply.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("new_user", true).apply(); // setting first time use app
        sharedPreferences.edit().putBoolean("accept_terms_recipe", true).apply(); // terms accepted

        // Go to summary activity
        openSummaryActivity();

    }

    /**
     * This activity is not finished, so pressing Back from the summary screen returns here.
     */
    private void openSummaryActivity() {
        Intent intent = new Intent(ProfileActivity.this, SummaryKcalActivity.class);
        startActivity(intent);
    }

    /**
     * Checks in this order: name, age, weight, height, activity, terms. The first failure sets an
     * error, takes focus and returns false. Fields that pass have their errors cleared, and fields
     * after a failure are left untouched.
     */
    private boolean validateForm(String name, String age, String weight, String height) {
        // check name form
        if(TextUtils.isEmpty(name)){
            name_et.setError(getResources().getString(R.string.error_required));
            name_et.requestFocus();
            return false;
        } else {
            name_et.setError(null);
        }

        // check age form
        if(TextUtils.isEmpty(age)){
            age_et.setError(getResources().getString(R.string.error_required));
            age_et.requestFocus();
            return false;
        } else {
            age_et.setError(null);
        }
        if (isNotPositive(age)) {
            age_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            age_et.requestFocus();
            return false;
        } else {
            age_et.setError(null);
        }

        // check weight form
        if(TextUtils.isEmpty(weight)){
            weight_et.setError(getResources().getString(R.string.error_required));
            weight_et.requestFocus();
            return false;
        } else {
            weight_et.setError(null);
        }
        if (isNotPositive(weight)) {
            weight_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            weight_et.requestFocus();
            return false;
        } else {
            weight_et.setError(null);
        }

        // check height form
        if(TextUtils.isEmpty(height)){
            height_et.setError(getResources().getString(R.string.error_required));
            height_et.requestFocus();
            return false;
        } else {
            height_et.setError(null);
        }
        if (isNotPositive(height)) {
            height_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            height_et.requestFocus();
            return false;
        } else {
            height_et.setError(null);
        }

        // check activity select form
        if(act_spin.getSelectedItemPosition()==0){
            Log.d(TAG,"not select activity");

            TextView actError = findViewById(R.id.activityError);
            actError.setError(getResources().getString(R.string.error_required));
            actError.requestFocus();
            return false;
        }

        // check checkbox term accept
        final AppCompatCheckBox checkbox = findViewById(R.id.term_checkbox);
        if(!checkbox.isChecked()){
            final TextView termError = findViewById(R.id.termError);
            termError.setError("กรุณากดยอมรับเงื่อนไข");
            termError.requestFocus();
            // clear the error once the checkbox is clicked
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    termError.setError(null);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Text that does not parse counts as not positive too; for example, "abc", "0" and "-1" give
     * true, and "65.5" gives false.
     */
    private boolean isNotPositive(String value) {
        try {
            return Double.parseDouble(value) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The first literal maps to "Male". The second literal and any other text map to "Female".
     */
    private String getSexText(String sex_raw) {
        if (sex_raw.equals("ชาย"))
            return "Male";
        else if(sex_raw.equals("หญิง"))
            return "Female";
        return "Female";
    }

    private void openBrowser(String url) {
        if (url != null && !url.equals("")) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openUrlIntent);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the view that currently has focus.
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen name each time the activity resumes, not only when it is created.
        AppUtils.logFirebaseScreen(this, getApplicationContext(), getClass().getSimpleName());
    }
}
