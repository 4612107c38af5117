/*
 * Shows and edits the user's body profile. On creation it reads the newest row of the profile
 * table, fills the form and the BMI, BMR and TDEE read-outs, and wires listeners for the calorie
 * goal. Saving validates the form, has CheckBMI compute the three values, inserts a new profile
 * row stamped with today's date, copies bmr, goal and weight into today's log_main rows, and then
 * reloads the view from the database. The goal either follows the TDEE (goal_type 0, field locked)
 * or is the user's own value (goal_type 1), which only a stored permission flag unlocks; goal_type
 * is shared by the listeners, the text watcher and saving. With no profile row the fragment opens
 * ProfileActivity instead.
 */
package com.norrino.CalTrackerApp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private DatabaseHelper dbHelper;

    private TextInputEditText name_et, age_et, weight_et, height_et, goal_et;
    private Spinner act_spin;
    /**
     * 0 means the goal follows the TDEE and 1 means the user's own value. It is loaded from the
     * latest row, changed by the radio and touch listeners, and read by the text watcher and by
     * saveProfile.
     */
    private int goal_type;
    private RadioGroup radio_goal_type;
    private TextView goal_warning;
    /**
     * Kept so that showProfileData, which runs again after each save, can remove the previous
     * watcher before adding a new one; otherwise each reload would stack another watcher on
     * goal_et.
     */
    private TextWatcher goal_watcher;

    /**
     * Read once in initialAction from shared preferences. It stays false until then, and also when
     * the flag was never stored.
     */
    private boolean allow_own = false;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu below to be called; that method hides most items of the
        // activity's menu.
        setHasOptionsMenu(true);

        dbHelper = DatabaseHelper.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // check screen height, load different layout for diff screen size
        int screenHeight = AppUtils.getScreenHeight(getContext());
        Log.d(TAG, "screen height:" + screenHeight);

        // On a screen shorter than the threshold, the small layout replaces the view inflated
        // first, so both layouts need the same view ids for initialAction and showProfileData.
        if (screenHeight < AppParameters.SMALL_SCREEN_HEIGHT) {
            Log.d(TAG, "small screen");
            rootView = inflater.inflate(R.layout.fragment_profile_small, container, false);
        }

        // initialAction must run first, because it binds the field references and allow_own that
        // showProfileData uses.
        initialAction(rootView);
        showProfileData(rootView, false);

        return rootView;
    }


    private void initialAction(View rootView) {
        name_et = rootView.findViewById(R.id.name_input);
        age_et = rootView.findViewById(R.id.age_input);
        weight_et = rootView.findViewById(R.id.weight_input);
        height_et = rootView.findViewById(R.id.height_input);
        act_spin = rootView.findViewById(R.id.activity_spinner);
        // Pressing Next on the height keyboard hides the keyboard and opens the activity spinner's
        // drop-down directly, since a spinner takes no text input. Returning true consumes every
        // editor action on this field, not only Next.
        height_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "click height");
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Log.d(TAG, "click height action next");
                    AppUtils.hideKeyboard(getActivity());
                    height_et.clearFocus();
                    act_spin.requestFocus();
                    act_spin.performClick();
                }
                return true;
            }
        });

        // check if allow edit own goal
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // The preferences file is named after the package. The own-goal permission sits under the
        // "permission_activity" key and defaults to false.
        allow_own = prefs.getBoolean("permission_activity", false);
        Log.d(TAG, "allow own:" + allow_own);
        // The premium badge is shown only while own goals are locked.
        if (allow_own) {
            rootView.findViewById(R.id.premium_img).setVisibility(View.GONE);

        } else {
            rootView.findViewById(R.id.premium_img).setVisibility(View.VISIBLE);

        }

        View save_goal = rootView.findViewById(R.id.save_goal_button);
        // Both save buttons run the same saveProfile and differ only in the click name sent to the
        // analytics log.
        save_goal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
                AppUtils.logFirebaseClick(getContext(), "profile_save_goal", "", "");
            }
        });

        View save = rootView.findViewById(R.id.save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
                AppUtils.logFirebaseClick(getContext(), "profile_save_all", "", "");
            }
        });

   }

    /**
     * Loads the newest profile row into the form and read-outs, then rewires the goal controls. It
     * is called with update false when the view is created and with true after a save, when it
     * also scrolls to the top and fades in the new BMI, BMR and TDEE. Each call replaces the
     * listeners on goal_et and the goal radio group, so it can run repeatedly on the same view.
     */
    public void showProfileData(View rootView, boolean update) {
        Log.d(TAG, "in show profile data");

        String sort_date = "profile_date";
        // profile_date is stored as dd/MM/yyyy, which does not sort by time as text. Taking
        // characters 7-10, 4-5 and 1-2 rebuilds it as yyyyMMdd in the pdate alias, so the newest
        // day comes first. Rows saved on the same day tie on pdate and fall back to the highest
        // _id, so the most recent insert wins.
        sort_date = "substr("+sort_date+", 7,4) || substr("+sort_date+", 4, 2) || substr("+sort_date+", 1,2) as pdate";

        String selectQuery = "select "
                +"*,"+sort_date
                +" from profile order by pdate DESC,_id DESC";

        Cursor cur = dbHelper.select(selectQuery);

        String name, sex, age, weight, height, activity, bmi_text, bmr, tdee, goal, profile_date;

        // No profile row means none has been set up yet, so the else branch opens ProfileActivity
        // instead of filling the form.
        if (cur.getCount() >= 1) {
            if (cur.moveToFirst()) {
                name = cur.getString(cur.getColumnIndexOrThrow("name"));
                sex = cur.getString(cur.getColumnIndexOrThrow("sex"));
                age = cur.getString(cur.getColumnIndexOrThrow("age"));
                weight = cur.getString(cur.getColumnIndexOrThrow("weight"));
                height = cur.getString(cur.getColumnIndexOrThrow("height"));
                activity = cur.getString(cur.getColumnIndexOrThrow("activity"));
                bmi_text = cur.getString(cur.getColumnIndexOrThrow("bmi"));
                bmr = cur.getString(cur.getColumnIndexOrThrow("bmr"));
                tdee = cur.getString(cur.getColumnIndexOrThrow("tdee"));
                goal = cur.getString(cur.getColumnIndexOrThrow("goal"));
                goal_type = cur.getInt(cur.getColumnIndexOrThrow("goal_type"));
                int id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
                Log.d(TAG,"Latest profile="+id);
                profile_date = cur.getString(cur.getColumnIndexOrThrow("profile_date"));
                Log.d(TAG,"profile date="+profile_date);

                Log.d(TAG, "profile="+sex+","+activity+",bmi="+bmi_text+",bmr="+bmr);

                RadioButton male = rootView.findViewById(R.id.male);
                RadioButton female = rootView.findViewById(R.id.female);
                ImageView profile_img = rootView.findViewById(R.id.profile_image);
                // Any stored sex other than exactly "Female" is shown as male.
                if (sex.equals("Female")) {
                    Log.d(TAG, "Female");
                    male.setChecked(false);
                    female.setChecked(true);
                    profile_img.setImageResource(R.drawable.ic_profile_female);
                } else {
                    Log.d(TAG, " male");
                    male.setChecked(true);
                    female.setChecked(false);
                    profile_img.setImageResource(R.drawable.ic_profile_male);
                }

                name_et.setText(name);
                age_et.setText(age);
                weight_et.setText(weight);
                height_et.setText(height);
                // activity holds the spinner position saved by saveProfile, so it maps straight
                // back to the same entry; validateForm never lets position 0 be saved.
                int act_pos = Integer.parseInt(activity);
                act_spin.setSelection(act_pos);//index 0 is the unselected hint

                TextView bmi_tv = rootView.findViewById(R.id.bmi);
                TextView bmr_tv = rootView.findViewById(R.id.bmr);
                TextView bmi_text_tv = rootView.findViewById(R.id.bmi_text);
                TextView tdee_tv = rootView.findViewById(R.id.tdee);

                CheckBMI checker = new CheckBMI();
                // Parsing as a double also accepts a decimal text, which is truncated for display;
                // for example, 23.8 shows as 23.
                double bmi_value = Double.parseDouble(bmi_text);
                bmi_tv.setText("" + (int) bmi_value);
                tdee_tv.setText(tdee);
                bmi_text_tv.setText(checker.checkBMIStandard(bmi_value));
                bmr_tv.setText(bmr);

                if (update) {
                    scrollTop();

                    animateText(bmi_tv);
                    animateText(bmr_tv);
                    animateText(tdee_tv);
                }

                // handle goal(own) of user
                goal_et = rootView.findViewById(R.id.goal_input);
                // A tap (ACTION_DOWN) on the goal field does one of two things. With own goals
                // allowed, it unlocks the field and returns false, so the EditText still handles
                // the touch and places the cursor. Otherwise it opens the activity's upgrade
                // dialog and returns true to swallow the touch. The listener captures goal as read
                // from this row.
                goal_et.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AppUtils.hideKeyboard(getActivity());

                            if (allow_own) {
                                Log.d(TAG, "allow edit own");
                                handleEditOwnGoal(goal);
                                goal_type = 1;
                                return false;
                            } else {
                                ((MainActivity) getActivity()).openUpgradeDialogNoReward();

                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // saveProfile writes both columns as ints, which Integer.parseInt needs. They are
                // parsed once per load and captured by the watcher, so warnings compare against
                // the row on screen, not against unsaved edits.
                final int tdeeInt = Integer.parseInt(tdee);
                final int bmrInt = Integer.parseInt(bmr);

                goal_warning = rootView.findViewById(R.id.goal_remark);

                // Removes the watcher from the previous call; on the first call there is none.
                if (goal_watcher != null) {
                    goal_et.removeTextChangedListener(goal_watcher);
                }
                goal_watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        Log.d(TAG,"after textchange edit own="+editable.toString()+","+goal_type);
                        // Passes the field goal_type as it is at the moment of the edit, so
                        // warnings appear only while the own-goal option is active.
                        handleGoalWarning(editable,goal_type,tdeeInt,bmrInt);
                    }
                };
                goal_et.addTextChangedListener(goal_watcher);

                // handle goal type tdee or own on save changed
                radio_goal_type = rootView.findViewById(R.id.goal_type);
                // Choosing own goal without permission switches the group back to TDEE and shows
                // the premium dialog. Choosing TDEE locks the field to the loaded row's TDEE and
                // clears any warning or error.
                radio_goal_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        Log.d(TAG, "check id=" + checkedId);

                        if (checkedId == R.id.goal_own) {
                            Log.d(TAG, "own click");
                            if (allow_own) {
                                handleEditOwnGoal(goal);
                                goal_type = 1;
                            } else {
                                radio_goal_type.check(R.id.goal_tdee);
                                openUpgradePremiumDialog();
                            }
                        } else if (checkedId == R.id.goal_tdee) {
                            Log.d(TAG, "tdee click");
                            goal_type = 0;
                            goal_et.setText("" + tdee);
                            goal_et.setEnabled(false);
                            goal_et.setError(null);
                            goal_warning.setVisibility(View.GONE);
                        }
                    }
                });

                Log.d(TAG, "goal_type="+goal_type+","+goal);
                // set radio button checked
                if (goal_type == 0) {
                    radio_goal_type.check(R.id.goal_tdee);
                    goal_warning.setVisibility(View.GONE);
                } else {
                    radio_goal_type.check(R.id.goal_own);
                }

                // show goal data
                goal_et.setText(goal);

            }
        } else {
            openProfileActivity();
        }

        // Closed in both branches, after the values have been read.
        cur.close();
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Picks a message and colour by where the own goal falls against TDEE and BMR. With tdeeInt
     * 2000 and bmrInt 1400: 2500 is above TDEE (blue), 2000 equals it (blue), 1500 is below TDEE
     * but not below BMR (blue), and 1200 is below BMR (red). An empty value or goal_type 0 leaves
     * the warning untouched. A non-number makes parseInt throw; the exception is caught and
     * logged, and the previous warning stays.
     */
    private void handleGoalWarning(Editable editable, int goal_type, final int tdeeInt, final int bmrInt){
        String text = "";
        String goal_value = editable.toString();
        Log.d(TAG, "handle goal warning:"+goal_value);

        try {
            // compare goal
            if (!goal_value.equals("") && goal_type == 1) {
                Log.d(TAG, "edit own goal");
                int goal_int = Integer.parseInt(goal_value);
                if (goal_int > tdeeInt) {
                    text = "เป้าหมายมากกว่าค่า TDEE<br><b>เหมาะสำหรับคนที่ต้องการเพิ่มน้ำหนัก</b>";
                    goal_warning.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                } else if (goal_int == tdeeInt) {
                    text = "เป้าหมายเท่ากับค่า TDEE<br><b>เหมาะสำหรับการควบคุมน้ำหนักให้คงที่</b>";
                    goal_warning.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                } else if (goal_int < tdeeInt) {
                    if (goal_int < bmrInt) {
                        text = "กรุณาระบุเป้าหมายไม่น้อยกว่าค่า BMR<br><b>เพราะจะทำให้ระบบเผาผลาญเสีย</b>";
                        goal_warning.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    } else {
                        goal_warning.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

                        text = "เป้าหมายน้อยกว่า TDEE<br><b>เหมาะสำหรับคนที่ต้องการลดน้ำหนัก</b>";
                    }
                }

                // set error message
                Log.d(TAG, "set goal warning message");
                AppUtils.setTextHTML(goal_warning, text);
                goal_warning.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            Log.d(TAG,"error:"+ex.getMessage());
        }
    }

    /**
     * Validates the form, computes BMI, BMR and TDEE, and inserts a new profile row rather than
     * updating the old one, so earlier profiles stay in the table and showProfileData picks the
     * newest. It returns early, saving nothing, when a check fails or the own goal is empty.
     */
    private void saveProfile() {

        Log.d(TAG, "save profile");
        View rootView = getView();
        RadioGroup sex_radio = rootView.findViewById(R.id.sex);
        // Relies on one sex button being checked; showProfileData checks one whenever a row
        // exists.
        RadioButton sex_radio_button = rootView.findViewById(sex_radio.getCheckedRadioButtonId());
        String sex_text = sex_radio_button.getText().toString();

        String name = name_et.getText().toString();
        String age = age_et.getText().toString();
        String weight = weight_et.getText().toString();
        String height = height_et.getText().toString();

        // validate input
        if (!validateForm(name, age, weight, height))
            return;

        // Get selected activity index
        int act_pos = act_spin.getSelectedItemPosition();
        String sex = getSexText(sex_text);
        String activity = Integer.toString(act_pos);

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sex", sex);
        values.put("age", age);
        values.put("weight", weight);
        values.put("height", height);
        values.put("activity", activity);

        // calculator for bmi, bmr, tdee
        CheckBMI checker = new CheckBMI(weight, height, age, sex);
        double bmi = checker.calculateBMI();
        double bmr = checker.calculateBMR();
        // The spinner position doubles as the activity level passed to CheckBMI.
        double tdee = checker.calculateTDEE(Integer.parseInt(activity));

        // check goal
        String goal = goal_et.getText().toString();
        // goal_type is derived afresh from the radio group, not taken from whatever value the
        // listeners left.
        goal_type = 0;
        if (radio_goal_type.getCheckedRadioButtonId() == R.id.goal_own) {
            Log.d(TAG, "checked own");
            goal_type = 1;
            if (goal.equals("")) {
                goal_et.setError(getResources().getString(R.string.error_required));
                goal_et.requestFocus();
                return;
            }
        } else {
            // With the TDEE option, the goal is the freshly computed TDEE, truncated (2150.7 saves
            // as "2150"), not the value shown in the field.
            goal = "" + (int) tdee;
        }

        // insert database(profile)
        values.put("bmi", (int) bmi);
        values.put("bmr", (int) bmr);
        values.put("tdee", (int) tdee);
        values.put("goal", goal);
        values.put("goal_type", goal_type);

        // add profile date
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Uses the same dd/MM/yyyy form that showProfileData's query rearranges for sorting and
        // that the log_main filter below matches.
        String log_date = sdf.format(cal.getTime());
        values.put("profile_date", log_date);

        // add record
        dbHelper.insert("profile", values);

        // update log main data for new day
        ContentValues values_upd = new ContentValues();
        // Unlike the profile row, bmr here is the untruncated double written as text.
        values_upd.put("bmr", String.valueOf(bmr));
        values_upd.put("goal", goal);
        values_upd.put("weight", weight);
        // update current day log_date
        String where = "log_date"+"='"+log_date+"'";
        dbHelper.update("log_main",values_upd,where);

        // Reloads from the database, which also re-registers the goal listeners and animates the
        // new values.
        showProfileData(getView(), true);
        Toast.makeText(getContext(), "บันทึกข้อมูลส่วนตัวเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the sex button's label to the stored "Male" or "Female". Only the first compared label
     * gives Male; every other label gives Female.
     */
    private String getSexText(String sex_text) {
        String sex;
        if (sex_text.equals("ชาย")) {
            sex = "Male";
        } else if (sex_text.equals("หญิง")) {
            sex = "Female";
        } else {
            sex = "Female";
        }

        return sex;
    }

    /**
     * Checks name, age, weight, height and activity in that order and stops at the first failure,
     * setting an error on that field and focusing it. Fields that pass have old errors cleared.
     * Each numeric field must be non-empty and parse to a value above 0.
     */
    private boolean validateForm(String name, String age, String weight, String height) {
        View rootView = getView();
        // Name is required
        if (TextUtils.isEmpty(name)) {
            name_et.setError(getResources().getString(R.string.error_required));
            name_et.requestFocus();
            return false;
        } else {
            name_et.setError(null);
        }

        // Age is required
        if (TextUtils.isEmpty(age)) {
            age_et.setError(getResources().getString(R.string.error_required));
            age_et.requestFocus();
            return false;
        } else {
            age_et.setError(null);
        }

        // Age must be > 0
        if (isNotPositive(age)) {
            age_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            age_et.requestFocus();
            return false;
        } else {
            age_et.setError(null);
        }

        // Weight is required
        if (TextUtils.isEmpty(weight)) {
            weight_et.setError(getResources().getString(R.string.error_required));
            weight_et.requestFocus();
            return false;
        } else {
            weight_et.setError(null);
        }

        // Weight must be > 0
        if (isNotPositive(weight)) {
            weight_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            weight_et.requestFocus();
            return false;
        } else {
            weight_et.setError(null);
        }

        // Height is required
        if (TextUtils.isEmpty(height)) {
            height_et.setError(getResources().getString(R.string.error_required));
            height_et.requestFocus();
            return false;
        } else {
            height_et.setError(null);
        }

        // Height must be > 0
        if (isNotPositive(height)) {
            height_et.setError("กรุณาระบุข้อมูลมากกว่า 0");
            height_et.requestFocus();
            return false;
        } else {
            height_et.setError(null);
        }

        // Get selected activity index
        int act_pos = act_spin.getSelectedItemPosition();
        // Position 0 of the spinner is the hint rather than an activity, so it counts as no
        // selection. The error goes on a separate activityError view.
        if (act_pos == 0) {
            Log.d(TAG, "not select activity");

            TextView act_text_tv = (TextView) rootView.findViewById(R.id.activityError);
            act_text_tv.setError(getResources().getString(R.string.error_required));
            act_text_tv.requestFocus();

            return false;

        }

        return true;
    }

    /** True for a value that is 0 or less, or that does not parse as a number, such as ".". */
    private boolean isNotPositive(String value) {
        try {
            // For example, "0" and "-2" give true, while "70.5" gives false.
            return Double.parseDouble(value) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Unlocks the goal field, puts the cursor after the current text and raises the keyboard. The
     * getActivity check skips the keyboard when the fragment has no activity.
     */
    private void handleEditOwnGoal(final String goal) {
        Log.d(TAG, "open edit own goal dialog");

        goal_et.setEnabled(true);
        goal_et.requestFocus();
        goal_et.setSelection(goal_et.getText().length());

        if (getActivity() != null) {
            AppUtils.showKeyboard(getActivity());
        }
    }

    private void openUpgradePremiumDialog() {
        Log.d(TAG, "upgrade");

        UpgradePremiumDialog dialog = UpgradePremiumDialog.newInstance();
        dialog.show(getParentFragmentManager(), "upgradePremiumDialog");
    }

    private void openProfileActivity() {
        Intent profile_intent = new Intent(getContext(), ProfileActivity.class);
        startActivity(profile_intent);
    }

    private void animateText(TextView tv) {
        Animation effect = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        tv.startAnimation(effect);
    }

    /**
     * Posting the scroll lets it run after the pending layout of the refreshed values.
     */
    private void scrollTop() {
        Log.d(TAG, "scroll to top");
        final NestedScrollView scroll_view = getView().findViewById(R.id.scroll_view);
        scroll_view.post(new Runnable() {
            @Override
            public void run() {
                scroll_view.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the screen under the class's simple name each time the fragment resumes.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // findItem returns null for an id not in the menu, so these calls rely on the activity's
        // menu holding every one of these items. Only m_more stays visible here.
        menu.findItem(R.id.m_report).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
    }

}
