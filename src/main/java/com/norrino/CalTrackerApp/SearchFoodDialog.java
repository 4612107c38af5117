/*
 * Shows a food search dialog: once at least two characters are entered and submitted, it queries
 * the local database across foods, own favorites and recipes and fills the lists behind a
 * RecyclerView. Chips then narrow the shown list to all, own or recipe items. Unless the no-ads
 * preference is set, a copied row marked with a special id is inserted at a fixed interval. The
 * adapter is given this dialog, and the public openAddLogDialog checks premium and reward flags in
 * SharedPreferences to open either the add-log dialog or a reward or upgrade dialog. Window size
 * is worked out in onResume and switches to a fixed height after a search with more than five
 * rows.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.FoodSearchAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

public class SearchFoodDialog extends DialogFragment {
    private static final String TAG = "SearchFoodDialog";

    /**
     * Working list handed to the adapter; the own and recipe chips filter this list, and searchAll
     * clears and refills it in place.
     */
    private final List<Food> foodList = new ArrayList<>();
    private FoodSearchAdapter mAdapter;

    private RecyclerView recyclerView;
    private TextView nodata_tv;
    public Button confirm_bt;
    private SharedPreferences prefs;

    private DatabaseHelper dbHelper;

    private SearchView searchBox;
    private int dialogHeight;
    private int dialogWidth;
    /**
     * Remembers that a search produced more than five rows, so onResume reapplies the fixed height
     * instead of wrap-content.
     */
    private boolean setHeight = false;
    /**
     * Same rows as foodList, filled in the same loop; the all chip hands this list back to the
     * adapter unchanged.
     */
    private final List<Food> foodListAll = new ArrayList<>();

    private Chip chip_all;

    /**
     * Takes no arguments; all state is built in onCreateView.
     */
    public static SearchFoodDialog newInstance() {
        SearchFoodDialog frag = new SearchFoodDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search, container, false);
        // The database helper and the prefs file named after the package must be set before
        // prepareDialog, whose listeners and searches use them.
        dbHelper = DatabaseHelper.getInstance(getContext());
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        prepareDialog(view);
        return view;
    }

    private void prepareDialog(View v) {
        confirm_bt = v.findViewById(R.id.confirm_button);
        confirm_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyboard by click button confirm
                AppUtils.hideKeyboardDialog(v);
                // The confirm button is the single entry point for a search; keyboard submit also
                // routes here through performClick.
                SearchFoodDialog.this.searchAll();
            }
        });

        v.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //hide keyboard by click button close dialog
                AppUtils.hideKeyboardDialog(view);
                SearchFoodDialog.this.dismiss();
            }
        });

        searchBox = (SearchView) v.findViewById(R.id.search_view);
        ImageView closeButton = (ImageView) searchBox.findViewById(R.id.search_close_btn);
        EditText search_et = (EditText) searchBox.findViewById(R.id.search_src_text);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the text without submitting, so no search runs, and removes any length
                // error left by validateForm.
                searchBox.setQuery("", false);
                search_et.setError(null);
            }
        });

        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            // Submitting from the keyboard reuses the confirm button's click, so keyboard and
            // button share one path including hiding the keyboard; returning false leaves the
            // SearchView's default submit handling in place.
            public boolean onQueryTextSubmit(String query) {
                confirm_bt.performClick();
                return false;
            }
        });
        searchBox.requestFocus();
        AppUtils.showKeyboardDialog(getContext());

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // The adapter receives this dialog so item actions can call back into openAddLogDialog.
        mAdapter = new FoodSearchAdapter(foodList, getContext(), SearchFoodDialog.this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        nodata_tv = (TextView) v.findViewById(R.id.no_data);
        chip_all = (Chip) v.findViewById(R.id.chip_all);
        Chip chip_own = (Chip) v.findViewById(R.id.chip_own);
        Chip chip_recipe = (Chip) v.findViewById(R.id.chip_recipe);

        chip_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the full result set built by the last search.
                List<Food> foodFilter = filterAll(foodList);
                mAdapter.setFilter(foodFilter);
            }
        });

        chip_own.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Food> foodFilter = new ArrayList<>();
                // The ad rows are copies of the row before them, so they carry that row's filter
                // value and pass this filter whenever that row does.
                foodFilter = filterOwn(foodList);
                mAdapter.setFilter(foodFilter);
            }
        });

        chip_recipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Food> foodFilter = new ArrayList<>();
                foodFilter = filterRecipe(foodList);
                mAdapter.setFilter(foodFilter);
            }
        });
    }

    /**
     * Strips apostrophes so the query text can be embedded between the single quotes of the SQL
     * built in searchAll.
     */
    private String getEditText_search() {
        String query = searchBox.getQuery().toString();
        query = query.replace("'", "");
        Log.d(TAG, "query replace ' = " + query);
        return query;
    }

    /**
     * Accepts a query only when its raw text has two or more characters; otherwise it puts an
     * error on the inner EditText and refocuses the search box.
     */
    private boolean validateForm() {

        EditText search_et = (EditText) searchBox.findViewById(R.id.search_src_text);

        Log.d(TAG, "search:" + searchBox.getQuery().toString() + "," + search_et);

        if (!TextUtils.isEmpty(searchBox.getQuery().toString()) && searchBox.getQuery().toString().length() >= 2) {
            search_et.setError(null);
            return true;
        }

        search_et.setError("กรุณาใส่ตัวอักษรมากกว่า 2 ตัว");
        searchBox.requestFocus();
        return false;
    }

    private void searchAll() {
        // getView is needed for the filter and divider views, which are not kept as fields.
        View view = getView();
        String editText_search = getEditText_search();
        if (validateForm()) {
            recyclerView.setVisibility(View.VISIBLE);

            // Each UNION branch labels its rows with a constant filter column of food, own or
            // recipe, and the recipe branch also fixes subtype and food_type. Rows whose food_desc
            // equals the fixed word sort first, those starting with it second, the rest third,
            // then alphabetically using Android's LOCALIZED collation.
            String sqlAll = "select _id,food_desc,kcal,unit,subtype,status,food_type,food_img1,filter from " +
                    "(select _id,food_desc,food_desc2,food_desc3,food_cal as kcal,food_unit as unit,food_subtype as subtype,status,food_type,food_img1,'food' as filter from food where food_desc like '%" + editText_search + "%' or food_desc2 like '%" + editText_search + "%' or food_desc3 like '%" + editText_search + "%'" +
                    " union select _id,food_desc,food_desc2,'' as food_desc3,food_cal as kcal,food_unit as unit,food_subtype as subtype,'' as status,food_type,food_img1, 'own' as filter from favorite where food_type = 'own' and (food_desc like '%" + editText_search + "%' or food_desc2 like '%" + editText_search + "%')" +
                    "union select _id,name as food_desc,name as food_desc2, name as food_desc3,kcal,unit,'recipe' as subtype,'' as status,'55' as food_type ,'' as food_img1 , 'recipe' as filter from recipe where food_desc like '%" + editText_search + "%' ) results" +
                    " ORDER BY (CASE WHEN food_desc like 'ข้าว' THEN 1 " +
                    "WHEN food_desc LIKE 'ข้าว%' THEN 2 ELSE 3 END),food_desc COLLATE LOCALIZED";
            Log.d(TAG, "sql=" + sqlAll);
            Cursor c = dbHelper.select(sqlAll);
            Log.d(TAG, "count=" + c.getCount());

            // On no match both lists are cleared, the list and filter row are hidden, the no-data
            // text is shown and an analytics event records the query.
            if (c.getCount() < 1) {
                foodList.clear();
                foodListAll.clear();
                nodata_tv.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.filter_result).setVisibility(View.GONE);
                AppUtils.logFirebaseClick(getContext(), "search_food_notfound", "food_notfound", editText_search);
            } else {
                foodList.clear();
                foodListAll.clear();

                if (c.moveToFirst()) {
                    // Counts list entries, ad rows included, and so drives both the ad interval
                    // and the height check below.
                    int row = 0;
                    do {
                        String _id = c.getString(c.getColumnIndexOrThrow("_id"));
                        String desc = c.getString(c.getColumnIndexOrThrow("food_desc"));
                        String unit = c.getString(c.getColumnIndexOrThrow("unit"));
                        String kcal = c.getString(c.getColumnIndexOrThrow("kcal"));
                        String wgt = "";
                        String image = c.getString(c.getColumnIndexOrThrow("food_img1"));
                        String subtype = c.getString(c.getColumnIndexOrThrow("subtype"));
                        String foodtypeAll = c.getString(c.getColumnIndexOrThrow("food_type"));
                        String group = "";
                        String filter = c.getString(c.getColumnIndexOrThrow("filter"));
                        String status = c.getString(c.getColumnIndexOrThrow("status"));
                        Food food = new Food(_id, desc, kcal, unit, image, wgt, group, subtype, foodtypeAll, "", filter, status);
                        row++;
                        foodList.add(food);
                        foodListAll.add(food);
                        Log.d(TAG, "recipe:" + food.getFdesc());

                        // Ads are skipped only when the permission_noads preference is true; a
                        // missing key counts as false.
                        if (prefs.getBoolean("permission_noads", false) == false) {
                            // insert an ads row after every 11 rows
                            if (row != 0 && row % AppParameters.AD_POSITION == 0) {
                                Log.d(TAG, "add ads row " + row);

                                // The ad row copies the current food and is told apart only by the
                                // fixed id given to it next.
                                Food adsRow = new Food(_id, desc, kcal, unit, image, wgt, group, subtype, foodtypeAll, "", filter, status);
                                adsRow.setFood_id(55555555);

                                foodList.add(adsRow);
                                foodListAll.add(adsRow);
                                // Counting the ad row shifts later ads. For example, with
                                // AD_POSITION 11 the first ad follows the 11th food (row goes to
                                // 12), and the next follows when row reaches 22, after ten more
                                // foods.
                                row++;
                            }
                        } else {
                            Log.d(TAG, "not add ads row");
                        }

                    } while (c.moveToNext());
                    view.findViewById(R.id.cancel_line).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.filter_result).setVisibility(View.VISIBLE);
                    nodata_tv.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // More than five entries, ads included, switch the window to the fixed height
                    // computed in calculateDialogSize; fewer leave the earlier size as it was.
                    if (row > 5) {
                        setDialogHeight();
                        setHeight = true;
                        Log.d(TAG, "setDialogHeight>5");
                    }
                }
            }
            c.close();
            // Clicking the all chip resets the adapter to the full new result, dropping any own or
            // recipe filter chosen before the search.
            chip_all.performClick();
            mAdapter.notifyDataSetChanged();
        }
    }

    private List<Food> filterAll(List<Food> filterFoodList) {
        return foodListAll;
    }

    private List<Food> filterOwn(List<Food> filterFoodList) {
        List<Food> mFoodList = new ArrayList<>();
        for (Food food : filterFoodList) {
            if (food.getFdesc3().equals("own")) {
                mFoodList.add(food);
            }
        }
        Log.d(TAG, "filter own list=" + mFoodList.size());
        return mFoodList;
    }

    private List<Food> filterRecipe(List<Food> filterFoodList) {
        List<Food> mFoodList = new ArrayList<>();
        for (Food food : filterFoodList) {
            if (food.getFdesc3().equals("recipe")) {
                mFoodList.add(food);
            }
        }
        Log.d(TAG, "filter recipe list=" + mFoodList.size());
        return mFoodList;
    }

    /**
     * Sets a transparent background and removes the title; requestFeature must run before the
     * dialog's content is set, which DialogFragment does after this method returns.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

        // Sizes are recomputed on every resume so both setters below use current screen measures.
        calculateDialogSize();

        if (setHeight) {
            setDialogHeight();
        } else {
            setDialogWrapContent();
        }
    }

    private void calculateDialogSize() {
        // Width is a fixed share of the screen width; height is 85 percent of the screen height,
        // so a 2000-pixel screen gives a 1700-pixel dialog.
        dialogWidth = (int)(AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        dialogHeight = (int)(AppUtils.getScreenHeight(getContext()) * 0.85F);
    }

    private void setDialogWrapContent() {
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    private void setDialogHeight() {
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides any keyboard opened by the search box when the dialog stops.
        AppUtils.hideKeyboardDialog(getView());
    }

    /**
     * If neither the reward_all flag nor isPremium is set, no log dialog opens; the user is sent
     * to the reward or upgrade path instead.
     */
    public void openAddLogDialog(String desc, String kcal, String unit, String id, boolean isPremium, String type) {
        boolean isReward = prefs.getBoolean("reward_all", false);
        Log.d(TAG, "isReward:" + isReward + "," + isPremium);
        if (!isReward && !isPremium) {
            openUpgradePremiumDialog();
        } else {
            boolean use_reward = false;

            // Items from the own filter are passed on with the type search_own; other types go
            // through unchanged.
            if (type.equals("own")) {
                type = "search_own";
            }
            // A reward is used up only when it stands in for premium; premium users keep theirs.
            if (isReward && !isPremium) {
                use_reward = true;
                useReward();
            }
            // This dialog is dismissed before the add-log dialog is shown on the parent fragment
            // manager.
            dismiss();
            AddLogDialog.newInstance(false, desc, kcal, unit, id, type, use_reward).show(getParentFragmentManager(), "addLogDialog");
        }

    }

    private void openUpgradePremiumDialog() {
        Log.d(TAG, "openUpgradePremiumDialog");
        // When the reward_all_enable preference is true the reward ad dialog opens; otherwise the
        // upgrade dialog does.
        boolean isEnable = prefs.getBoolean("reward_all_enable", false);
        Log.d(TAG, "reward enable:" + isEnable);
        if (isEnable) {
            String reward_type = "main";
            // The reward type tells the reward dialog whether the search came from CameraActivity
            // or elsewhere.
            if ((getActivity() instanceof CameraActivity)) {
                reward_type = "camera-search";
            }
            Log.d(TAG, "open reward from :" + reward_type);
            RewardAdsDialog.newInstance(reward_type).show(getParentFragmentManager(), "RewardAdsDialog");
        } else {
            // open upgrade premium dialog
            UpgradePremiumDialog.newInstance().show(getParentFragmentManager(), "upgradePremiumDialog");
        }

    }

    private void useReward() {
        // Clearing reward_all makes the reward single-use: the next item needs premium or a new
        // reward.
        prefs.edit().putBoolean("reward_all", false).apply();

        String text = "คุณได้ใช้รางวัลของคุณแล้วค่ะ";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getContext(), text, duration);
        toast.show();
    }
}
