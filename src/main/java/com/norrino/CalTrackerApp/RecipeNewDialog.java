/*
 * Lets the user build a recipe from ingredient lines in a full-screen dialog, then stores it in
 * the local SQLite "recipe" table and, if the share switch is on, in the Firestore "recipe"
 * collection. Each ingredient line is a pair of inflated table rows whose fields get numeric view
 * ids made from the line index plus a fixed offset, and every later lookup finds them by those
 * ids. Ingredients come back from SearchIngredientDialog through addIngredient. Amount edits
 * recompute that line's kcal and then the recipe total. Saving is gated by a terms flag, a recipe
 * permission flag and a trial counter, all kept in SharedPreferences.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Ingredient;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecipeNewDialog extends DialogFragment {

    private static final String TAG = "RecipeNewDialog";
    private DatabaseHelper dbHelper;
    private FirebaseFirestore db;
    /**
     * Host activity, cast in onCreate; it provides the Firebase user, the upgrade dialog, the
     * toast context and useReward, so this dialog must be shown from a MainActivity.
     */
    private MainActivity mact;

    /**
     * Set only by newInstance(RecipeMyFragment); when it is null, openMyRecipeList just dismisses
     * without refreshing any list.
     */
    private RecipeMyFragment mf;

    private TextInputEditText name_et;
    private TextInputEditText total_kcal_et;
    private TextInputEditText unit_et;
    private TextView kcal_show_txt;

    /**
     * Indexed by line number: addNewIngredientLine appends a null slot for each line, and
     * addIngredient replaces that slot with the chosen ingredient; hidden (deleted) lines keep
     * their slot so indexes stay aligned.
     */
    private final List<Ingredient> ingredientList = new ArrayList<>();

    private TableLayout table;
    /**
     * Count of lines ever added, including lines later hidden by deleteIngredient; it is both the
     * next line index and the loop bound for summing and saving.
     */
    private int totalLine = 0;
    /**
     * Recipe total rounded to two decimals; sumTotalKcal recomputes it from all visible lines,
     * while deleteIngredient adjusts it by subtraction.
     */
    private double totalKcal = 0.0;
    private boolean isShowSearch = false;
    /**
     * Stays empty when no user is signed in at view creation, and is saved as created_by_id in
     * both stores.
     */
    private String userFirebaseId = "";

    /**
     * Recipe permission flag; checkPermission also turns it on, and persists it, when the food
     * permission is already granted.
     */
    private boolean allow = false;
    private SharedPreferences prefs;
    /**
     * Number of recipes saved without permission, read from "my_recipe_trial_count" and
     * incremented after each such save.
     */
    private int count = 0;

    public static RecipeNewDialog newInstance() {
        RecipeNewDialog f = new RecipeNewDialog();
        return f;
    }

    /**
     * Keeps the list fragment so it can be refreshed after a save.
     */
    public static RecipeNewDialog newInstance(RecipeMyFragment mf) {
        RecipeNewDialog f = new RecipeNewDialog();
        f.mf = mf;
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        mact = (MainActivity) getActivity();

        dbHelper = DatabaseHelper.getInstance(getContext());
        db = FirebaseFirestore.getInstance();
        // Mode 0 is Context.MODE_PRIVATE; the file is named after the package, and every flag this
        // dialog reads or writes lives in it.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), 0);
        // Both checks need prefs, so they must run after it is assigned; the terms result is
        // ignored here and only shows TermsDialog, while saveRecipe checks it again and stops.
        checkTermsAccecpt();
        checkPermission();
    }

    /**
     * Returns true only when "accept_terms_recipe" is set; otherwise it opens TermsDialog and
     * returns false.
     */
    private boolean checkTermsAccecpt() {
        boolean isAccept = prefs.getBoolean("accept_terms_recipe", false);
        if (!isAccept) {
            TermsDialog.newInstance().show(getParentFragmentManager(), "termsDialog");
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_recipe_new, container, false);
        setupToolBar(v);
        // Runs before initialNewRecipe so userFirebaseId is filled, when a user exists, before any
        // save can happen.
        checkFirebaseAuthentication();
        initialNewRecipe(v);
        initialUnitChip(v);
        return v;
    }

    /**
     * Each of the four chips overwrites the unit field with a fixed label; the listeners run only
     * after initialNewRecipe has assigned unit_et.
     */
    private void initialUnitChip(View v) {
        Chip chip1 = (Chip) v.findViewById(R.id.chip_1);
        Chip chip2 = (Chip) v.findViewById(R.id.chip_2);
        Chip chip3 = (Chip) v.findViewById(R.id.chip_3);
        Chip chip4 = (Chip) v.findViewById(R.id.chip_4);

        chip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 จาน");
            }
        });
        chip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 ชาม");
            }
        });
        chip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 ถ้วย");
            }
        });
        chip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unit_et.setText("1 แก้ว");
            }
        });
    }

    /**
     * A false "permission_recipe" with a true "permission_food" grants recipe permission once and
     * writes it back, so later opens read it as already allowed.
     */
    private void checkPermission() {
        allow = prefs.getBoolean("permission_recipe", false);
        count = prefs.getInt("my_recipe_trial_count", 0);
        boolean foodPer = prefs.getBoolean("permission_food", false);
        if (!allow && foodPer) {
            Log.d(TAG, "has food permission, no recipe permission, to grant");
            prefs.edit().putBoolean("permission_recipe", true).apply();
            allow = true;
        }
        Log.d(TAG, "allow recipe:" + allow + "," + count);
    }

    private void setupToolBar(View v) {
        View closeBtn = v.findViewById(R.id.toolbar_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "click close");
                dismiss();
            }
        });
    }

    /**
     * Wires the add and confirm buttons, looks up the fields, adds the table header and the first
     * ingredient line, and shows the remaining trial count when permission is missing.
     */
    private void initialNewRecipe(View v) {
        Button addBtn = (Button) v.findViewById(R.id.add_ingredient_button);
        Button confirmBtn = (Button) v.findViewById(R.id.confirm_button);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "click add line");
                addNewIngredientLine(v);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "click save recipe");
                saveRecipe(v);
            }
        });

        name_et = (TextInputEditText) v.findViewById(R.id.name_input);
        total_kcal_et = (TextInputEditText) v.findViewById(R.id.total_kcal);
        unit_et = (TextInputEditText) v.findViewById(R.id.unit);

        table = (TableLayout) v.findViewById(R.id.table_ingredient);
        // The header is added before any ingredient row, so ingredient rows always follow it in
        // the table.
        TableRow tr_head = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_recipe_header, null);
        table.addView(tr_head);

        // The dialog opens with one empty line, index 0.
        addNewIngredientLine(v);

        TextView trialText = (TextView) v.findViewById(R.id.trial_text);
        if (!allow) {
            // Three trial saves are allowed; with count 1 this shows 2 remaining, and with count 5
            // the negative result is clamped to 0.
            int remain = 3 - count;
            if (remain < 0) remain = 0;
            trialText.setVisibility(View.VISIBLE);
            trialText.setText("ทดลองใช้งาน\n(เหลือ " + remain + " ครั้ง)");
        }

        kcal_show_txt = (TextView) v.findViewById(R.id.kcal_show_txt);
    }

    /**
     * When no user is signed in, it asks the activity to start authentication; userFirebaseId is
     * not re-read here afterwards.
     */
    private void checkFirebaseAuthentication() {
        FirebaseUser user = mact.getFirebaseUser();
        if (user != null) {
            userFirebaseId = user.getUid();
            Log.d(TAG, "user signed in id=" + userFirebaseId);
        } else {
            Log.d(TAG, "user not signed in");
            mact.checkFirebaseAuthentication();
        }

    }

    /**
     * Opens the ingredient search for one line, unless trial limits block it;
     * SearchIngredientDialog is given this dialog and the line number so it can call
     * addIngredient.
     */
    public void showSearchDialog(View view, int lineNumber) {
        boolean hasRewardAll = prefs.getBoolean("reward_all", false);
        if (!hasRewardAll) {
            // With allow true, this is false; with allow false, it is true only when count is 3 or
            // more, so the upgrade dialog replaces the search from the fourth use on. Setting
            // "reward_all" skips this check entirely.
            if (!allow && ( allow || count>=3 )) {
                mact.openUpgradePremiumDialog();
                return;
            }
        }
        AppUtils.hideKeyboard(getActivity());
        SearchIngredientDialog.newInstance(this, lineNumber).show(getParentFragmentManager(), "searchRecipeDialog");
        isShowSearch = false;

    }

    /**
     * Fills one line from a chosen ingredient, sets its per-unit kcal, recomputes the total and
     * stores the ingredient in that line's slot for saving.
     */
    public void addIngredient(Ingredient ing, int lineNumber) {
        View v = getView();
        Log.d(TAG, "lineNumber:" + lineNumber + "," + ing.getFdesc());
        TextInputEditText name_et = (TextInputEditText) v.findViewById(lineNumber + 1000);
        TextInputEditText total_et = (TextInputEditText) v.findViewById(lineNumber + 2000);
        TextInputEditText kcal_et = (TextInputEditText) v.findViewById(lineNumber + 3000);
        TextView unit_tv = (TextView) v.findViewById(lineNumber + 4000);
        TextView kcal_ori_tv = (TextView) v.findViewById(lineNumber + 5000);
        float kcal = (float) ing.getFcalNumber();

        name_et.setText(ing.getFdesc());
        // For this fid the amount is taken from fdesc3; for every other ingredient the amount
        // starts at 1.
        if (ing.getFid().equals("454545")) {
            total_et.setText(ing.getFdesc3());
        } else {
            total_et.setText("1");
        }
        // Setting the amount above fires its text watcher, which computes kcal from the old
        // per-unit value (0 when empty), so the kcal field is written again here with the
        // ingredient's own value.
        kcal_et.setText(kcal + "");
        // An own ingredient comes with the kcal of its whole amount; the original kcal is per unit.
        kcal_ori_tv.setText((ing.getFid().equals("454545") ? kcal / Float.parseFloat(ing.getFdesc3()) : kcal) + "");
        unit_tv.setText(ing.getFunit());
        sumTotalKcal(v);
        // each line already holds a placeholder slot
        ingredientList.set(lineNumber, ing);

    }

    /**
     * Adds a new line as two table rows, renames their fields to index-based ids and attaches
     * listeners that capture this line's index.
     */
    private void addNewIngredientLine(View v) {
        Log.d(TAG, "addNewLine:" + totalLine);
        // Captured so each listener keeps acting on its own line after totalLine moves on.
        final int line = totalLine;

        TableRow tr_line = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_recipe_row, null);
        TableRow tr_unit_line = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_recipe_unit_row, null);
        // Rows get ids 500000+n and 600000+n, which sumTotalKcal, saveRecipe and deleteIngredient
        // use to check and change visibility.
        tr_line.setId(totalLine + 500000);
        tr_unit_line.setId(totalLine + 600000);
        table.addView(tr_line);
        table.addView(tr_unit_line);
        // earlier rows had their ids renamed, so this finds the new row's field
        TextInputEditText ingName = (TextInputEditText) table.findViewById(R.id.ingredient);
        // TYPE_NULL stops keyboard entry, so the name can only be filled through the search dialog
        // opened on click or focus.
        ingName.setInputType(InputType.TYPE_NULL);
        ingName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "clicked ingredient:");
                if (!isShowSearch) {
                    showSearchDialog(v, line);
                }
            }
        });
        ingName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (!isShowSearch) {
                        Log.d(TAG, "focused ingredient:");
                        showSearchDialog(v, line);
                    }

                }
            }
        });

        TextInputEditText name_et = (TextInputEditText) tr_line.findViewById(R.id.ingredient);
        // The renaming must happen before the next line is added; otherwise the table-wide lookup
        // of R.id.ingredient above would find an earlier row.
        name_et.setId(totalLine + 1000);
        TextView unit_tv = (TextView) tr_unit_line.findViewById(R.id.unit);
        unit_tv.setId(totalLine + 4000);
        TextView delete_tv = (TextView) tr_unit_line.findViewById(R.id.delete_text);
        delete_tv.setId(totalLine + 9000);
        delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting only hides the line; its index, ids and list slot stay in place.
                deleteIngredient(line);
            }
        });
        final TextView kcal_ori_tv = (TextView) tr_line.findViewById(R.id.kcal_ori);
        kcal_ori_tv.setId(totalLine + 5000);
        final TextInputEditText kcal_et = (TextInputEditText) tr_line.findViewById(R.id.kcal);
        kcal_et.setId(totalLine + 3000);

        final TextInputEditText total_et = (TextInputEditText) tr_line.findViewById(R.id.total);
        total_et.setId(totalLine + 2000);
        total_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value = charSequence.toString();
                // An emptied amount sets the line kcal to 0; the line is still counted but adds
                // nothing to the total.
                if (value == null || value.equals("")) {
                    kcal_et.setText("0");
                } else {
                    try {
                        float kcalPerUnit = 0;
                        String sVal = kcal_ori_tv.getText().toString();
                        if (sVal == null || sVal.equals("")) {
                        } else {
                            kcalPerUnit = Float.parseFloat(sVal);
                        }
                        float amount = Float.parseFloat(value);
                        float kcal = kcalPerUnit * amount;
                        // Rounds to two decimals: per-unit 33.333 with amount 3 gives 99.999, and
                        // Math.round(9999.9) is 10000, so 100.0 is shown.
                        float roundedKcal = (float) (Math.round(kcal * 100.0) / 100.0);

                        Log.d(TAG, "float =" + kcalPerUnit + "," + amount + "," + kcal + "," + roundedKcal);
                        kcal_et.setText(roundedKcal + "");
                    } catch (Exception e) {
                        String strCheckFloat;
                        int len = value.length();
                        if (len > 2) {
                            strCheckFloat = value.substring(len - 2, len);
                        } else {
                            strCheckFloat = value.substring(0, len);
                        }
                        Log.d(TAG, "error parseFloat=" + strCheckFloat + "," + len);
                        // For "1.." the last character is cut, giving "1.", which re-fires this
                        // watcher and parses as 1.0; the cursor is then moved to the end.
                        if (strCheckFloat.equals("..")) {
                            total_et.setText(value.substring(0, len - 1));
                            total_et.setSelection(total_et.getText().length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every amount change, after the line kcal has been rewritten, so the
                // total includes the new value.
                sumTotalKcal(v);
            }
        });

        // Incremented after the new ids are set, so the next line gets the next index and the
        // summing loops cover this line.
        totalLine = totalLine + 1;
        table.invalidate();
        // Placeholder slot that addIngredient later replaces with set(lineNumber, ...).
        ingredientList.add(null);
        Log.d(TAG, "finish add line");

    }

    /**
     * Hides both rows of the line and subtracts its kcal from the running total, instead of
     * recounting all lines.
     */
    private void deleteIngredient(int lineNumber) {
        View v = getView();
        TableRow tr_line = (TableRow) v.findViewById(500000 + lineNumber);
        TableRow tr_unit_line = (TableRow) v.findViewById(600000 + lineNumber);
        tr_line.setVisibility(View.GONE);
        tr_unit_line.setVisibility(View.GONE);
        TextInputEditText kcal_et = (TextInputEditText) v.findViewById(lineNumber + 3000);

        String value = kcal_et.getText().toString();
        float temp = 0;
        if (value == null || value.equals("")) {
        } else {
            temp = Float.parseFloat(value);
        }
        // A total of 150.5 with a deleted line of 50.25 becomes 100.25; the rounding keeps two
        // decimals after float-to-double subtraction.
        totalKcal = totalKcal - temp;
        totalKcal = Math.round(totalKcal * 100.0) / 100.0;
        String suffix = totalKcal + " kcal";
        SpannableStringBuilder sb = new SpannableStringBuilder(suffix);
        RelativeSizeSpan halfSizeSpan = new RelativeSizeSpan(0.5f);
        // For "100.25 kcal" (length 11) the span covers indexes 7 to 11, so only "kcal" is drawn
        // at half size.
        sb.setSpan(halfSizeSpan, suffix.length() - 4, suffix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        total_kcal_et.setText(sb);
        // The summary text shows the whole-number total, here 100.
        kcal_show_txt.setText(Math.round(totalKcal) + "");
    }

    /**
     * Recounts the total from scratch over every line index, skipping hidden lines, and writes
     * both the spanned total field and the rounded summary.
     */
    private void sumTotalKcal(View v) {
        float total = 0;
        for (int i = 0; i < totalLine; i++) {
            TableRow tr_line = (TableRow) v.findViewById(500000 + i);
            // 0 is View.VISIBLE, so lines hidden by deleteIngredient (GONE) are left out of the
            // sum.
            if (tr_line.getVisibility() == 0) {
                TextInputEditText kcal_et = (TextInputEditText) v.findViewById(i + 3000);
                String value = kcal_et.getText().toString();
                if (value == null || value.equals("")) {
                } else {
                    total = total + Float.parseFloat(value);
                }
            }

        }
        // Sum of 78.75 and 20.1 gives about 98.85 after rounding to two decimals, shown as "98.85
        // kcal" and 99.
        totalKcal = Math.round(total * 100.0) / 100.0;
        String suffix = totalKcal + " kcal";
        SpannableStringBuilder sb = new SpannableStringBuilder(suffix);
        RelativeSizeSpan halfSizeSpan = new RelativeSizeSpan(0.5f);
        sb.setSpan(halfSizeSpan, suffix.length() - 4, suffix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        total_kcal_et.setText(sb);
        kcal_show_txt.setText(Math.round(totalKcal) + "");
    }

    /**
     * Checks terms and trial limits, validates the name, a total of at least 1 kcal, each visible
     * line and the unit, then inserts locally, optionally shares online, and closes the dialog.
     */
    private void saveRecipe(View v) {
        boolean isAccept = checkTermsAccecpt();
        if (!isAccept) {
            return;
        }
        boolean hasRewardAll = prefs.getBoolean("reward_all", false);
        if (!hasRewardAll) {
            // Same gate as showSearchDialog: without "reward_all", a user without recipe
            // permission is sent to the upgrade dialog once count reaches 3.
            if (!allow && ( allow || count>=3 )) {
                AppUtils.logFirebaseClick(getContext(), "create_my_recipe", "permission", "no");
                mact.openUpgradePremiumDialog();
                return;
            }
        }
        AppUtils.logFirebaseClick(getContext(), "create_my_recipe", "permission", "yes");
        if (!validateInput(name_et, false, true)) {
            return;
        }
        // totalKcal reflects the last sum or delete, so a recipe whose visible lines total under 1
        // kcal is refused before any line is checked.
        if(totalKcal<1){
            AppUtils.showDialogAlert("กรุณาบันทึกสูตรที่มีแคลอรี่มากกว่า 1 kcal", "", getParentFragmentManager());
            return;
        }
        List<Ingredient> tempList = new ArrayList<>();
        Log.d(TAG, "size:" + totalLine);
        for (int i = 0; i < totalLine; i++) {
            TableRow tr_line = (TableRow) v.findViewById(500000 + i);
            TextInputEditText name_et = (TextInputEditText) v.findViewById(i + 1000);
            TextInputEditText total_et = (TextInputEditText) v.findViewById(i + 2000);
            TextInputEditText kcal_et = (TextInputEditText) v.findViewById(i + 3000);
            // Only visible lines are validated and saved; the name is checked without taking
            // focus, and the amount must parse as a number above 0.
            if (tr_line.getVisibility() == 0) {
                if (!validateInput(name_et, false, false)) {
                    return;
                }
                if (!validateInput(total_et, true, true)) {
                    return;
                }
                //for json
                Ingredient tObj = ingredientList.get(i);
                // The amount and kcal strings are written onto the stored ingredient object, so
                // the JSON holds each line's final values.
                tObj.setAmount(total_et.getText().toString());
                tObj.setTotal_kcal(kcal_et.getText().toString());
                tempList.add(tObj);
            }
        }
        Log.d(TAG, "ingredient save list size:" + tempList.size());

        // The saved ingredient list is stored as a JSON string in both the local row and the
        // online document.
        String json = new Gson().toJson(tempList);
        Log.d(TAG, "ingredient json:" + json);

        // The unit is checked last, after the ingredient JSON is built, so a missing unit still
        // stops before anything is stored.
        if (!validateInput(unit_et, false, true)) {
            return;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        TextInputEditText how_et = (TextInputEditText) v.findViewById(R.id.how_input);
        String how = how_et.getText().toString();
        // The stored kcal is the whole-number total: 98.85 becomes 99.
        int kcal = (int) Math.round(totalKcal);
        Log.d(TAG, "total kcal for save:" + totalKcal + "," + kcal);
        ContentValues values = new ContentValues();
        values.put("name", name_et.getText().toString());
        values.put("kcal", kcal);
        values.put("unit", unit_et.getText().toString());
        values.put("type", "own");
        values.put("infoURL", "");
        values.put("imageURL", "");
        values.put("ownerURL", "");
        values.put("favorite", 0);
        values.put("priority", 99);
        values.put("status", "active");
        values.put("ingredient", json);
        values.put("nutrition", "");
        values.put("created_by", "Anonymous");
        values.put("created_by_id", userFirebaseId);
        values.put("created_date", now);
        Date updatedDate = Calendar.getInstance().getTime();
        // created_date is stored as epoch milliseconds, while updated_date is the Date's toString
        // text.
        String updatedDateString = String.valueOf(updatedDate);
        values.put("updated_date", updatedDateString);
        values.put("how", how);

        Log.d(TAG, "validated success, saved recipe:" + now);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; that id is
        // reused as the online document's id field.
        long rowId = db.insert("recipe", "", values);
        Log.d(TAG, "inserted id:" + rowId);
        // Only saves made without permission use up a trial.
        if(!allow){
            count++;
            prefs.edit().putInt("my_recipe_trial_count", count).apply();
            AppUtils.logFirebaseClick(getContext(), "create_my_recipe", "permission", "trial");
        }

        String name = name_et.getText().toString();
        String unit = unit_et.getText().toString();
        // The online copy is built with status "pending", while the local row is "active".
        RecipeFirebase rf = new RecipeFirebase((int) rowId, name, kcal, unit, "own", how, "", "",
                "", 0, 99, "pending", json, "",
                "Anonymous", userFirebaseId, now);

        Toast.makeText(mact, "สร้างสูตรอาหารเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
        SwitchMaterial switchBtn = (SwitchMaterial) v.findViewById(R.id.share_switch);
        // Sharing is optional; when the switch is off, only an analytics event is logged.
        if (switchBtn.isChecked()) {
            saveRecipeOnline(rf);
        }else{
            AppUtils.logFirebaseClick(getContext(), "myrecipe_not_share", "", "");
        }
        // Runs only for users with "reward_all" and no permission: for example count 3 before this
        // save becomes 4, so useReward is called.
        if(!allow && hasRewardAll && count>3) {
            ((MainActivity) getActivity()).useReward();
        }
        // Refreshes the list fragment, when one was given, and closes the dialog without waiting
        // for the Firestore write.
        openMyRecipeList();

    }

    /**
     * Adds the recipe as a new Firestore document and, on success, writes the generated document
     * id into the local row's firebase_id so the two copies are linked.
     */
    private void saveRecipeOnline(RecipeFirebase rf) {
        Log.d(TAG, "save recipe to firestore");
        db.collection("recipe")
                .add(rf)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "save recipe success:" + task.getResult().getId());
                            ContentValues values = new ContentValues();
                            values.put("firebase_id", task.getResult().getId());
                            // Matches the local row by the id stored in the RecipeFirebase object,
                            // that is, the row id returned by the insert.
                            dbHelper.update("recipe", values, "_id=" + rf.getId());
                        } else {
                            // A failed write is only logged; the local row keeps no firebase_id.
                            Exception e = task.getException();
                            if (e instanceof FirebaseFirestoreException) {
                                FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                Log.d(TAG, "save recipe error:" + firestoreException.getCode() + "," + firestoreException.getMessage());
                            } else {
                                Log.d(TAG, "save recipe error:" + e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Called only after a successful local insert.
     */
    private void openMyRecipeList() {

        Log.d(TAG, "refresh my recipe list");
        if (mf != null) {
            mf.refreshData();
        }
        dismiss();
    }

    /**
     * Returns true only for non-empty text, and for numeric fields only when the text parses as a
     * double above 0. An empty field requests focus only when isFocus is set, while number errors
     * always request focus.
     */
    private boolean validateInput(TextInputEditText inputField, boolean isNum, boolean isFocus) {
        String text = inputField.getText().toString();
        if (TextUtils.isEmpty(text)) {
            inputField.setError(getResources().getString(R.string.error_required));
            if (isFocus) {
                inputField.requestFocus();
            }
        } else { //field is not empty
            inputField.setError(null);
            if (isNum) {
                double a;
                try {
                    a = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    inputField.setError(getResources().getString(R.string.error_required));
                    inputField.requestFocus();
                    return false;
                }
                // "0" and "-2" fail here with the greater-than-zero message, and "abc" fails in
                // the parse above.
                if (a <= 0) {
                    inputField.setError("กรุณาระบุข้อมูลมากกว่า 0");
                    inputField.requestFocus();
                    return false;
                } else {
                    inputField.setError(null);
                }
            }
            return true;
        }

        // Reached only for empty text; the required-field error is already set.
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //requesting no title since no need to display title inside dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Changing dialog statusBar Color on API 23 and higher
        if (Build.VERSION.SDK_INT >= 23) {
            // The flag lets the dialog window draw the status bar background so the color set
            // below takes effect; setStatusBarColor needs API 21, and this block runs only from
            // API 23.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryLightDark));
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs this dialog as a screen view each time it resumes, using the class's simple name.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
