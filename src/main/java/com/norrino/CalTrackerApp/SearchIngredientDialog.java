/*
 * Lets the user search the local ingredient table and hand a chosen ingredient to the recipe
 * dialog that opened it, together with the recipe line number it was opened for. The confirm
 * button, or submitting the search box, validates the query, runs a ranked LIKE query, and refills
 * the shared list the adapter shows, inserting ad rows unless the no-ads preference is set. When
 * nothing matches, a link swaps in a form for a custom ingredient whose total calories are
 * computed as the user types. Window size is reapplied on each resume, and it switches to a fixed
 * height once a search has returned more than five rows.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.IngredientAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Ingredient;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchIngredientDialog extends DialogFragment{

    private static final String TAG = "SearchIngredientDialog";
    /**
     * Receives every ingredient this dialog accepts, through addIngredient(ig, lineNumber); only
     * newInstance sets it.
     */
    private RecipeNewDialog rd;
    public Button confirm_bt;
    private RecyclerView recyclerView;
    private SearchView searchBox;
    /**
     * Backs the adapter directly: each search clears and refills this same instance and then calls
     * notifyDataSetChanged, so the list must not be replaced.
     */
    private final List<Ingredient> ingredientList = new ArrayList<>();
    private IngredientAdapter mAdapter;
    /**
     * Passed back unchanged with each ingredient so the recipe dialog knows which of its lines the
     * choice belongs to.
     */
    private int lineNumber=0;
    /**
     * Set once a search yields more than five rows (ad rows included) and never reset, so later
     * resumes keep the fixed height instead of wrapping content.
     */
    private boolean setHeight=false;
    /**
     * Window size in pixels, recomputed from the screen in every onResume before it is applied.
     */
    private int width;
    private int height;
    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;

    /**
     * The recipe dialog and line number are stored in plain fields, not in the arguments bundle.
     * Every path that adds an ingredient calls rd.addIngredient, so r must not be null; after a
     * recreation both are lost and onCreateView closes the dialog.
     */
    public static SearchIngredientDialog newInstance(RecipeNewDialog r, int i){
        SearchIngredientDialog frag = new SearchIngredientDialog();
        frag.rd = r;
        frag.lineNumber = i;
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_search_ingredient, container, false);
        // Both are read later: prefs supplies the no-ads flag during searches and the reward flag
        // in addIngredient.
        dbHelper = DatabaseHelper.getInstance(getContext());
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), 0);
        prepareDialog(rootView);
        // A dialog the system recreated has no recipe dialog to add to, so it closes.
        if (rd == null) dismiss();
        return rootView;
    }

    private void prepareDialog(View view) {

        confirm_bt = view.findViewById(R.id.confirm_button);
        confirm_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then runs the search; a submit from the keyboard also
                // arrives here through performClick.
                AppUtils.hideKeyboardDialog(v);
                searchIngredient();
            }
        });
        View close_bt = view.findViewById(R.id.close_image);
        close_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardDialog(v);
                dismiss();
            }
        });

        searchBox = view.findViewById(R.id.search_view);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting goes through the confirm button so both paths hide the keyboard and
                // search the same way; returning false leaves the SearchView's own submit handling
                // in place.
                confirm_bt.performClick();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchBox.requestFocus();
        AppUtils.showKeyboardDialog(getContext());

        recyclerView = view.findViewById(R.id.recycler_view);

        mAdapter = new IngredientAdapter(ingredientList, getContext(), this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

    }

    private String getEditText_search(){
        return searchBox.getQuery().toString();
    }

    /**
     * Rejects a query shorter than two characters ("a" fails, "ab" passes) by setting an error on
     * the SearchView's inner text field, found by its AppCompat id, and refocusing the box; a
     * valid query clears any earlier error.
     */
    private boolean validateForm() {
        EditText editText = searchBox.findViewById(androidx.appcompat.R.id.search_src_text);
        Log.d(TAG,"search:"+searchBox.getQuery().toString()+","+editText);
        if (TextUtils.isEmpty(searchBox.getQuery().toString()) || searchBox.getQuery().toString().length()<2) {
            editText.setError("กรุณาใส่ตัวอักษรมากกว่า 2 ตัว");
            searchBox.requestFocus();
            return false;
        } else {
            editText.setError(null);
        }
        return true;
    }

    /**
     * Runs on each confirm: validates, queries, rebuilds ingredientList from the cursor and
     * refreshes the adapter. An invalid query returns early and leaves the previous results on
     * screen.
     */
    private void searchIngredient() {
        String search_text = getEditText_search();
        if(validateForm()) {
            recyclerView.setVisibility(View.VISIBLE);

            // escape quotes so the search text stays a string literal in the query
            String search_sql = search_text.replace("'", "''");
            // Matches the text anywhere in any of the three description columns, then ranks an
            // exact food_desc match first, a food_desc prefix match second and everything else
            // third, breaking ties by food_type and then food_desc in Android's LOCALIZED
            // collation. For "egg", "Egg" ranks 1 because LIKE ignores ASCII case, "Egg noodle"
            // ranks 2 and "Boiled egg" ranks 3.
            String sql =    "select * from ingredient where " +
                    "(food_desc like '%" + search_sql + "%' or food_desc2 like '%" + search_sql + "%' or food_desc3 like '%" + search_sql + "%' )" +
                    "ORDER BY (CASE " +
                    "WHEN food_desc like '"+search_sql+"' THEN 1 " +
                    "WHEN food_desc LIKE '" +search_sql + "%' THEN 2 " +
                    "ELSE 3 END), food_type,food_desc COLLATE LOCALIZED";
            Log.d(TAG,"sql="+sql);
            Cursor ingredientCursor = dbHelper.select(sql);

            // Column indexes are looked up once, so each row is read by position rather than by
            // name.
            int food_id = ingredientCursor.getColumnIndex("_id");
            int food_desc = ingredientCursor.getColumnIndex("food_desc");
            int food_cal = ingredientCursor.getColumnIndex("food_cal");
            int food_unit = ingredientCursor.getColumnIndex("food_unit");
            int food_img = ingredientCursor.getColumnIndex("food_img1");
            int food_img2 = ingredientCursor.getColumnIndex("food_img2");
            int food_desc2 = ingredientCursor.getColumnIndex("food_desc2");
            int food_sub = ingredientCursor.getColumnIndex("food_subtype");
            int food_type = ingredientCursor.getColumnIndex("food_type");
            int food_sub2 = ingredientCursor.getColumnIndex("food_subtype2");
            int food_desc3 = ingredientCursor.getColumnIndex("food_desc3");
            int status = ingredientCursor.getColumnIndex("status");
            // Counts the rows placed in the list, ad rows included; the count sets the ad spacing
            // and the switch to the fixed height after five rows.
            int i=0;
            Log.d(TAG,"count="+ingredientCursor.getCount());
            // With no match the list is emptied and the not-found message and the add-your-own
            // link are shown; the link opens the custom ingredient form.
            if(ingredientCursor.getCount() < 1){
                ingredientList.clear();
                getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.add_own_link).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.add_own_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddOwnIngredient();
                    }
                });
                AppUtils.logFirebaseClick(getContext(),"search_ingredient_notfound","ingredient_notfound",search_text);

            }else{
                getView().findViewById(R.id.no_data).setVisibility(View.GONE);
                getView().findViewById(R.id.add_own_link).setVisibility(View.GONE);
                ingredientList.clear();
                if (ingredientCursor.moveToFirst()) {
                    do {
                        Log.d(TAG, "food i" + i + "," + ingredientCursor.getString(food_desc)+","+ingredientCursor.getString(food_unit)+","+ingredientCursor.getString(food_cal));
                        Ingredient ingredient = new Ingredient(ingredientCursor.getString(food_id), ingredientCursor.getString(food_desc),
                                ingredientCursor.getString(food_cal), ingredientCursor.getString(food_unit), ingredientCursor.getString(food_img),
                                ingredientCursor.getString(food_img2), ingredientCursor.getString(food_desc2), ingredientCursor.getString(food_sub),
                                ingredientCursor.getString(food_type), ingredientCursor.getString(food_sub2),ingredientCursor.getString(food_desc3),
                                ingredientCursor.getString(status));
                        i++;
                        ingredientList.add(ingredient);

                        // Unless the no-ads preference is true, an extra row is appended whenever
                        // the running count reaches a multiple of AppParameters.AD_POSITION. It
                        // copies the current row but gets a fixed food id, and it also counts
                        // toward i. If AD_POSITION were 4, rows 1-4 give i=4, an ad makes i=5,
                        // rows 5-7 give i=8 and the next ad follows, so after the first ad one
                        // appears every three ingredients.
                        if(!prefs.getBoolean("permission_noads",false)) {
                            // add ADS
                            if (i != 0 && i % AppParameters.AD_POSITION == 0) {
                                Log.d(TAG, "add ads row " + i);
                                Ingredient adRow = new Ingredient(ingredientCursor.getString(food_id), ingredientCursor.getString(food_desc),
                                        ingredientCursor.getString(food_cal), ingredientCursor.getString(food_unit), ingredientCursor.getString(food_img),
                                        ingredientCursor.getString(food_img2), ingredientCursor.getString(food_desc2), ingredientCursor.getString(food_sub),
                                        ingredientCursor.getString(food_type), ingredientCursor.getString(food_sub2),ingredientCursor.getString(food_desc3),
                                        ingredientCursor.getString(status));
                                adRow.setFood_id(55555555);
                                ingredientList.add(adRow);
                                i++;
                            }
                        }
                        else
                            Log.d(TAG, "not add ads row");

                    } while (ingredientCursor.moveToNext());
                    getView().findViewById(R.id.cancel_line).setVisibility(View.VISIBLE);
                    // More than five list rows switches the window to the fixed height now, and
                    // setHeight keeps that height on later resumes.
                    if(i>5){
                        setDialogHeight();
                        setHeight = true;
                        Log.d(TAG,"setDialogHeight>5");
                    }
                }
            }
            // The cursor is closed on both branches before the adapter refresh, which reads only
            // ingredientList.
            ingredientCursor.close();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the search results with the custom ingredient form and wires its add button and
     * calculator. Total calories are round(total amount × kcal per unit), recomputed whenever
     * either input changes. An empty other field counts as 0, and emptying the edited field shows
     * 0.
     */
    private void showAddOwnIngredient() {
        View view = getView();
        Log.d(TAG,"show add own ingredient");
        view.findViewById(R.id.own_ingredient).setVisibility(View.VISIBLE);
        view.findViewById(R.id.search_result).setVisibility(View.GONE);
        Button add_bt = view.findViewById(R.id.add_own_button);
        add_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOwnIngredient();
            }
        });
        TextInputEditText total_et = view.findViewById(R.id.total_input);
        TextInputEditText kcal_et = view.findViewById(R.id.kcal_input);
        TextInputEditText total_kcal_et = view.findViewById(R.id.total_kcal_input);
        // Example: total 2.5 with kcal 80 shows 200; with kcal empty it shows 0.
        total_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String new_value = s.toString();
                if (new_value != null && !new_value.equals("")) {
                    try {
                        String kcal_value = kcal_et.getText().toString();
                        float kcal = 0;
                        if(kcal_value!=null && !kcal_value.equals("")) kcal = Float.parseFloat(kcal_value);
                        float value = kcal * Float.parseFloat(new_value);
                        total_kcal_et.setText("" + Math.round(value));
                    } catch (Exception e) {
                        int sLength = new_value.length();
                        String lastTwo = "";
                        // extract right 2 digit
                        if (sLength > 2)
                            lastTwo = new_value.substring(sLength - 2, sLength);
                        else
                            lastTwo = new_value.substring(0, sLength);
                        Log.d(TAG, "error parseFloat=" + lastTwo + "," + sLength);
                        if (lastTwo.equals("..")) {
                            // remove last .
                            total_et.setText(new_value.substring(0, sLength - 1));
                            total_et.setSelection(total_et.getText().length());//set cursor to last
                        }
                    }
                } else
                    total_kcal_et.setText("0");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same as the watcher above with the two inputs' roles swapped, so either field can be
        // typed first.
        kcal_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String new_value = s.toString();
                if (new_value != null && !new_value.equals("")) {
                    try {
                        String total_value = total_et.getText().toString();
                        float total = 0;
                        if(total_value!=null && !total_value.equals("")) total = Float.parseFloat(total_value);
                        float value = total * Float.parseFloat(new_value);
                        total_kcal_et.setText("" + Math.round(value));
                    } catch (Exception e) {
                        int sLength = new_value.length();
                        String lastTwo = "";
                        // extract right 2 digit
                        if (sLength > 2)
                            lastTwo = new_value.substring(sLength - 2, sLength);
                        else
                            lastTwo = new_value.substring(0, sLength);
                        Log.d(TAG, "error parseFloat=" + lastTwo + "," + sLength);
                        if (lastTwo.equals("..")) {
                            // remove last .
                            kcal_et.setText(new_value.substring(0, sLength - 1));
                            kcal_et.setSelection(kcal_et.getText().length());//set cursor to last
                        }
                    }
                } else
                    total_kcal_et.setText("0");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Description and unit must be non-empty, and the total and kcal fields must parse to numbers
     * above zero. Checks stop at the first failing field, so only that field shows an error and
     * takes focus. On success the ingredient is built with a fixed id and the computed total
     * calories in the calorie position, handed to the recipe dialog, and this dialog closes.
     */
    private void addOwnIngredient() {
        View view = getView();
        TextInputEditText desc_et = view.findViewById(R.id.desc_input);
        TextInputEditText total_et = view.findViewById(R.id.total_input);
        TextInputEditText unit_et = view.findViewById(R.id.unit_input);
        TextInputEditText kcal_et = view.findViewById(R.id.kcal_input);
        TextInputEditText total_kcal_et = view.findViewById(R.id.total_kcal_input);
        if(validateInput(desc_et,false) && validateInput(total_et,true)
                && validateInput(unit_et,false) && validateInput(kcal_et,true)) {
            Ingredient ig = new Ingredient("454545", desc_et.getText().toString(),
                    total_kcal_et.getText().toString(), unit_et.getText().toString(),
                    "", "", "", "",
                    "", "", total_et.getText().toString(),
                    "active");
            // call to add this ingredient to reicpe list
            rd.addIngredient(ig,lineNumber);
            Log.d(TAG,"add own ingredient:"+ig.getFdesc());
            dismiss(); // close dialog
        }
    }

    /**
     * Returns false and focuses the field when the text is empty. When check_number is set it also
     * fails text that does not parse as a double or is not above zero: "0" and "abc" fail, "0.5"
     * passes. Non-numeric text is treated as 0 rather than thrown.
     */
    private boolean validateInput(TextInputEditText input, boolean check_number){
        boolean valid=true;
        String edit_text = input.getText().toString();
        if (TextUtils.isEmpty(edit_text)) {
            input.setError(getResources().getString(R.string.error_required));
            input.requestFocus();
            valid = false;
        }else{
            input.setError(null);
            if(check_number) {
                double number = 0;
                try {
                    number = Double.parseDouble(edit_text);
                } catch (NumberFormatException e) {
                    number = 0;
                }
                if (number > 0) input.setError(null);
                else {
                    input.setError("กรุณาระบุข้อมูลมากกว่า 0");
                    input.requestFocus();
                    valid = false;
                }
            }
        }
        return valid;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // remove title or header line of dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature is requested here because requestFeature must run before the window
        // gets its content view, which is set only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true); // touch outside popup to close
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());

        // Size is recomputed on every resume so the window follows the current screen size, for
        // example after rotation; setHeight then chooses the fixed height or content wrapping.
        calculateDialogSize();
        if(setHeight) {
            setDialogHeight();
        }
        else{
            setDialogWrapContent();
        }
    }

    private void calculateDialogSize() {
        // On a screen 1080 px wide and 2000 px tall the fixed height is 1500 px and the width is
        // 1080 × DIALOG_WIDTH_RATIO; the int casts drop any fraction.
        width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO );//90%
        height = (int) (AppUtils.getScreenHeight(getContext()) * 0.75f );//75%
    }

    private void setDialogWrapContent(){
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    private void setDialogHeight(){
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;
        params.height = height;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the dialog stops, including after dismiss, so it does not
        // stay over the screen underneath.
        AppUtils.hideKeyboardDialog(getView());
    }

    /**
     * Adds a picked ingredient only when allowed. If adapter_use_reward is true it is added with
     * no reward spent. Otherwise, if the reward_all preference is true, one reward use is consumed
     * through MainActivity.useReward first. Otherwise nothing is added and the upgrade dialog
     * opens. The host activity must be MainActivity, or the casts throw ClassCastException.
     */
    public void addIngredient(Ingredient ig, boolean adapter_use_reward) {
        //check still have reward or not here with prefs
        boolean permission_reward = prefs.getBoolean("reward_all",false);
        if(adapter_use_reward || permission_reward) {
        // if still reward then subtract or allow load into recipe which include this data already
            if(permission_reward && !adapter_use_reward){
        // subtract use time reward
                ((MainActivity)getActivity()).useReward();
            }
            // call to add this ingredient to reicpe list
            rd.addIngredient(ig,lineNumber);
            Log.d(TAG,"add ingredient:"+ig.getFdesc());
        }else{
        // if no reward active more then show popup to ask user to buy premium or not, / or for reward
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
        }
    }
}
