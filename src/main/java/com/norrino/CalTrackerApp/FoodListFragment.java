/*
 * Shows a scrollable food list read from the local database, narrowed by text search and by
 * category and calorie checkboxes, and re-sorted by name, category or calories. Ad placeholder
 * rows are mixed in unless the no-ads preference is set. loadLogList runs getFoodDataAsync on a
 * background thread, which posts rows to the main thread through replaceLoadedRows: foodList gets
 * the rows with ads and filterListNew the rows without ads. showFoodData then makes filterList the
 * same list object as filterListNew. Checkbox filters start from filterList, search and sorts
 * start from filterListNew, and each re-adds ad rows through addAdsItem; loadGeneration lets
 * results of a superseded load be dropped.
 */
package com.norrino.CalTrackerApp;

import static android.view.View.GONE;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.adapter.FoodAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Ads;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FoodListFragment extends Fragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public String TAG = "FoodListFragment";
    private RecyclerView recyclerView;
    /**
     * Rows the adapter was built on, ad placeholder rows included; being final it survives view
     * recreation, which lets initialRecycleView skip reloading while it still holds data.
     */
    private final List<Food> foodList = new ArrayList<>();
    /**
     * Unfiltered rows without ads that the checkbox filters always start from; after showFoodData
     * it is the same object as filterListNew until a checkbox change replaces filterListNew.
     */
    private List<Food> filterList = new ArrayList<>();
    /**
     * Current working set without ad rows: search and every sort read it, a checkbox change
     * replaces it with the filtered result, and replaceLoadedRows refills it in place.
     */
    private List<Food> filterListNew = new ArrayList<>();
    private LinearLayout searchBox;
    private SearchView searchView;
    private MaterialCardView filterCard;

    private DatabaseHelper dbHelper;
    private FoodAdapter mAdapter;
    private ProgressBar pbar;
    /**
     * Selects the header, the flags and the query that loads data; stays null when the fragment
     * has no arguments, which initialData treats as the plain list.
     */
    private String action;
    /**
     * isFavorite is set for both "favorite" and "own" because both read the favorite table;
     * isCategory selects the category query.
     */
    private boolean isFavorite = false, isCategory = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String category;
    private SharedPreferences prefs;
    private final List<Ads> adsList = new ArrayList<>();
    private ExtendedFloatingActionButton top_cv;
    /**
     * Read from the "permission_food" preference and passed to the calorie sorts when they read
     * each food's calorie value.
     */
    private boolean premium_food_allow = false;

    /**
     * Main-thread handler recreated by each loadLogList call; getFoodDataAsync also posts its
     * partial and final results through it.
     */
    private Handler handler;
    /**
     * Row count of the latest query; results of 100 or more rows are published in parts while
     * loading.
     */
    private int totalItem;
    /**
     * Incremented on the main thread for each load and read on the worker thread; each load
     * captures its value so its posts can tell when a newer load has started.
     */
    private volatile int loadGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        dbHelper = DatabaseHelper.getInstance(getContext());
        prefs = getActivity().getSharedPreferences(
                getActivity().getPackageName(), Context.MODE_PRIVATE);

        Log.d(TAG, "oncreate foodlist");

        // Missing keys default to empty strings, but a missing bundle leaves action and category
        // null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            action = bundle.getString("action", "");
            category = bundle.getString("category", "");
            Log.d(TAG, "action=" + action);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_foodlist, container, false);

        Log.d(TAG, "oncreateview foodlist");
        // Order matters: initialData sets isFavorite, isCategory and the views that
        // initialRecycleView reads when it builds the adapter and starts the first load.
        initialData(view);
        initialRecycleView();
        initialFilterBar(view);
        initialSearch(view);

        return view;
    }

    // INITIAL
    private void initialData(View v) {
        recyclerView = v.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);

        TextView txt = v.findViewById(R.id.foodlist_header);
        // "favorite" and "own" both set isFavorite, "category" sets isCategory, and anything else,
        // null or empty included, is the full list.
        if (action != null && action.equals("favorite")) {
            txt.setText("รายการอาหารโปรด");
            isFavorite = true;
        } else {
            if (action != null && action.equals("category")) {
                txt.setText("รายการอาหาร");
                isCategory = true;
            } else {
                if (action != null && action.equals("own")) {
                    txt.setText("รายการอาหารส่วนตัว");
                    isFavorite = true;
                } else {
                    isFavorite = false;
                    txt.setText("รายการอาหาร");
                }
            }
        }

        top_cv = v.findViewById(R.id.card_top_foodlist);
        top_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "scroll to top clicked");
                gotoTopOfList();
            }
        });

        // Read once per view creation, so a change to this preference shows in the calorie sorts
        // only after the view is rebuilt.
        premium_food_allow = prefs.getBoolean("permission_food", false);

        pbar = v.findViewById(R.id.progressBar);
    }

    private void gotoTopOfList() {
        // The cast holds because initialRecycleView installs a LinearLayoutManager; offset 0 puts
        // item 0 flush with the top edge.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    public void showGotoTopButton(boolean val) {
        if (val) {
            top_cv.setVisibility(View.VISIBLE);
        } else {
            top_cv.setVisibility(View.GONE);
        }

    }

    private void initialRecycleView() {
        // The adapter receives isFavorite, so initialData must have run first.
        mAdapter = new FoodAdapter(foodList, getContext(), this, isFavorite, adsList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // SWIPE TO REFRESH
        mSwipeRefreshLayout.setEnabled(true);
        // Pull-to-refresh reloads with the same query as the first load; showFoodData or a partial
        // update stops the refresh indicator.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d(TAG, "call get data from swipe,page=");
                        refreshFoodData();
                    }
                }
        );


        // Same preference that addAdsItem and getFoodDataAsync check before inserting ad rows.
        boolean noads = prefs.getBoolean("permission_noads", false);
        mAdapter.setNoads(noads);

        if (action != null && action.equals("own"))
            mAdapter.setByOwn();

        // When foodList still holds rows, the list is only redrawn; otherwise the query follows
        // the flags: the action itself for favorite or own, the category query with the stored
        // category, or all foods.
        if (foodList.size() <= 0) {
            Log.d(TAG,"LoadFoodListAsync");
            if (isFavorite)
                loadLogList(action, "");
            else {
                if (isCategory)
                    loadLogList("category", category);
                else
                    loadLogList("all", "");
            }
        } else {
            Log.d(TAG,"Not LoadFoodListAsync");
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initialSearch(View v) {
        searchBox = v.findViewById(R.id.search_box);
        searchView = v.findViewById(R.id.search_bar);

        // SearchView's inner parts are reached through platform resource ids looked up by name:
        // the plate background becomes transparent and the magnifier icon is shrunk to zero size.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = searchView.findViewById(searchIconId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        searchIcon.setLayoutParams(params);

        // Font, size and colors are applied to the query text field found the same way.
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mitr_light);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = searchView.findViewById(id);
        searchTextView.setTypeface(typeface);
        searchTextView.setTextSize(16);
        searchTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        searchTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        // Sets the cursor drawable through reflection on a non-public TextView field; any
        // exception is only logged, so the cursor keeps its default look when the field cannot be
        // set.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor_primary);
        } catch (Exception e) {
            Log.d(TAG, "error:" + e.getMessage());
        }
        // Drops focus so the keyboard does not open when the view first appears.
        searchView.clearFocus();
    }

    public void refreshFoodData() {
        Log.d(TAG, "refresh food data");
        // filterList and filterListNew may refer to the same list after showFoodData or a filter
        // button, so clearing both is harmless. loadLogList then refills them.
        foodList.clear();
        filterListNew.clear();
        filterList.clear();

        // Same query choice as initialRecycleView, so a refresh reloads the list that was first
        // shown.
        if (isFavorite) {
            Log.d(TAG, "action in refresh food=" + action);
            loadLogList(action, "");
        } else {
            if (isCategory)
                loadLogList("category", category);
            else
                loadLogList("all", "");
        }
    }

    private void initialFilterBar(View v) {
        Log.d(TAG, "in initial filterbar");
        filterCard = v.findViewById(R.id.card_filter);

        LinearLayout cat_layout = v.findViewById(R.id.filter_by_cat);
        // One checkbox per category label, with id 9000 plus its index so that onCheckedChanged
        // can map the id back to the same index in filter_by_cat_value.
        String[] cat_arr = getResources().getStringArray(R.array.filter_by_cat);
        CheckBox checkbox;
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.mitr_light);
        int size = AppUtils.getScreenHeight(getContext());
        // Top padding drops from 4 to 0 on screens shorter than AppParameters.SMALL_SCREEN_HEIGHT.
        int padding = size < AppParameters.SMALL_SCREEN_HEIGHT ? 0 : 4;

        for (int i = 0; i < cat_arr.length; i++) {
            checkbox = new CheckBox(getContext());
            checkbox.setText(cat_arr[i]);
            checkbox.setId(9000 + i);
            // Checked before the listener is attached, so building the bar runs no filter; with
            // every box on, the filters keep every row.
            checkbox.setChecked(true);
            checkbox.setPadding(0, padding, 10, 0);
            checkbox.setTypeface(typeface);
            checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            checkbox.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            checkbox.setOnCheckedChangeListener(this);
            checkbox.setGravity(Gravity.CENTER_VERTICAL);
            checkbox.setScaleX(1.0f);
            checkbox.setScaleY(1.0f);
            checkbox.setCompoundDrawablePadding(0);
            cat_layout.addView(checkbox);
        }

        LinearLayout cal_layout = v.findViewById(R.id.filter_by_cal);
        // Calorie boxes use ids 8000 plus their index, matched to filter_by_cal_value in the same
        // way.
        String[] cal_arr = getResources().getStringArray(R.array.filter_by_cal);
        Log.d(TAG, "filter size=" + cal_arr.length+","+cal_arr[1]);
        for (int i = 0; i < cal_arr.length; i++) {
            checkbox = new CheckBox(getContext());
            checkbox.setText(cal_arr[i]);
            checkbox.setId(8000 + i);
            checkbox.setChecked(true);
            checkbox.setPadding(0, padding, 10, 0);
            checkbox.setTypeface(typeface);
            checkbox.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
            checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            checkbox.setOnCheckedChangeListener(this);
            checkbox.setGravity(Gravity.CENTER_VERTICAL);
            checkbox.setScaleX(1.0f);
            checkbox.setScaleY(1.0f);
            checkbox.setCompoundDrawablePadding(0);
            cal_layout.addView(checkbox);
        }

        Button btnSelect = v.findViewById(R.id.select_filter);
        Button btnClear = v.findViewById(R.id.clear_filter);
        Button btnClose = v.findViewById(R.id.close_filter);

        // All three buttons are handled by this fragment's onClick.
        btnSelect.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnClose.setOnClickListener(this);

    }

    public void openBrowser(String url) {
        if (url != null && !url.equals("")) {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    // OPEN ADD LOG DIALOG
    public void openAddLogDialog(String fdesc, String fcal, String funit, String fid,
                                 boolean premium, String logtype) {
        FragmentManager fm = getParentFragmentManager();

        // Adding a log needs a premium-allowed item or the "reward_all" preference; otherwise
        // MainActivity's upgrade dialog opens.
        boolean reward_all = prefs.getBoolean("reward_all",false);
        if (premium || reward_all) {
            Log.d(TAG, "food type:" + logtype);
            // "own" and "fav" items use the dialog variant that receives this fragment; other
            // items use the variant that takes a reward flag.
            if (logtype.equals("own")) {
                AddLogDialog addlogDialog = AddLogDialog.newInstance(false, fdesc, fcal, funit, fid, logtype, this);
                addlogDialog.show(fm, "addLogDialogOwnFoodList");
            } else {
                if (logtype.equals("fav")) {
                    AddLogDialog addlogDialog = AddLogDialog.newInstance(false, fdesc, fcal, funit, fid, this);
                    addlogDialog.show(fm, "addLogDialogFoodList");
                } else {
                    boolean useReward = false;
                    // When only the reward grants access, MainActivity.useReward is called before
                    // the dialog opens and the dialog is told that a reward was used.
                    if (reward_all && !premium) {
                        ((MainActivity) getActivity()).useReward();
                        useReward = true;
                    }

                    AddLogDialog addlogDialog = AddLogDialog.newInstance(false, fdesc, fcal, funit, fid, logtype, useReward);
                    addlogDialog.show(fm, "addLogDialog");
                }
            }
        } else {
            ((MainActivity) getActivity()).openUpgradePremiumDialog();
        }
    }

    public void showConfirmDeleteFood(final String fid, final int pos) {
        String desc;
        // The message depends on the fragment's action; the delete runs only from the positive
        // button.
        desc = (action.equals("own")) ? "กดยืนยันเพื่อลบเมนูอาหารส่วนตัว" : "กดยืนยันเพื่อลบเมนูอาหารโปรด";
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการลบข้อมูล")
                .setMessage(desc)
                .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFoodFavorite(fid, pos, action);
                    }
                })
                .setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void deleteFoodFavorite(String fid, int pos, String act) {
        Log.d(TAG, "delete id=" + fid + ",pos=" + pos + ",act=" + act);
        // Removes the favorite-table row whose _id is fid, for own and favorite items alike; pos
        // is only logged, and the list is reloaded afterwards so positions match the database
        // again.
        dbHelper.delete("favorite", "_id=" + fid);
        String desc;
        desc = (act.equals("own")) ? "ลบรายการอาหารส่วนตัวเรียบร้อยแล้วค่ะ" : "ลบรายการอาหารโปรดเรียบร้อยแล้วค่ะ";
        Toast.makeText(getContext(), desc, Toast.LENGTH_SHORT).show();

        hideSearchBar();
        refreshFoodData();
    }

    private void hideSearchBar() {
        // Hides the keyboard, empties the query without submitting it and hides the search box;
        // getView must be non-null.
        AppUtils.hideKeyboard(getActivity());
        SearchView searchBar = getView().findViewById(R.id.search_bar);
        searchBar.setQuery("", false);
        searchBox.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The query listener is attached here and needs the fragment's view to exist when the menu
        // is created.
        SearchView searchView = getView().findViewById(R.id.search_bar);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                // Each keystroke searches filterListNew, so search stays within the active
                // checkbox filters and the current sort order; the result, with ads added,
                // replaces what the adapter shows.
                List<Food> filteredFoodList = searchByText(filterListNew, search);
                mAdapter.setFilter(filteredFoodList);
                return false;
            }
        });

    }

    private List<Food> addAdsItem(List<Food> list) {
        // Works on a copy so the caller's list gets no ad rows.
        List<Food> newList = new ArrayList<>(list);

        boolean noads = prefs.getBoolean("permission_noads", false);
        if (!noads) {
            Log.d(TAG, "in add ads="+prefs.getBoolean("permission_noads", false));
            // One shared placeholder object, marked by food_id 55555555, is inserted at every ad
            // position.
            Food ads = new Food("55555555", "", "", "",
                    "", "", "",
                    "", "", 55555555);
            // The bound allows for growth as placeholders go in: 25 foods give 25 + 25/10 + 1 =
            // 28, so indexes 0 to 28 are checked, and each index divisible by
            // AppParameters.AD_POSITION gets a placeholder, counted in the list as it stands after
            // earlier inserts.
            int news_size = list.size();
            news_size = news_size + (news_size / 10 + 1);
            Log.d(TAG, "food list size=" + news_size);
            for (int i = 0; i <= news_size; i++) {
                if ((i % AppParameters.AD_POSITION) == 0) {
                    newList.add(i, ads);
                    Log.d(TAG, "add ads at position=" + i + ",");
                }
            }
        }

        return newList;
    }

    private List<Food> searchByText(List<Food> foods, String query) {
        // Case-insensitive substring match tried on fdesc, then fdesc2, then fdesc3; a food is
        // added at most once, and null entries and ad rows (food_id 55555555) are skipped. An
        // empty query keeps every food because every string contains the empty string.
        String userInput = query.toLowerCase();
        List<Food> newList = new ArrayList<>();

        for (int i = 0; i < foods.size(); i++) {
            Food food = foods.get(i);
            if (food != null && food.getFood_id() != 55555555) {
                String fdesc = food.getFdesc().toLowerCase();
                if (fdesc.contains(userInput)) {
                    newList.add(food);
                    Log.d(TAG, "add found food1=" + fdesc);
                } else {
                    if (food.getFdesc2() != null && !food.getFdesc2().equals("")
                            && food.getFdesc2().toLowerCase().contains(userInput)) {
                        String fdesc2 = food.getFdesc2().toLowerCase();
                        newList.add(food);
                        Log.d(TAG, "add found food2=" + fdesc2);
                    } else {
                        // fdesc3 is checked when fdesc2 is null, empty or does not match.
                        if (food.getFdesc3() != null && !food.getFdesc3().equals("")) {
                            String fdesc3 = food.getFdesc3().toLowerCase();
                            if (fdesc3.contains(userInput)) {
                                newList.add(food);
                                Log.d(TAG, "add found food3=" + fdesc3);
                            }
                        }
                    }
                }
            }
        }
        // Ad rows are inserted again into the fresh result for display.
        newList = addAdsItem(newList);
        return newList;
    }

    /**
     * Toggles the search box; opening it hides the filter card and the go-to-top button, focuses
     * the field and shows the keyboard, and closing it hides both panels and the keyboard. The
     * bottom menu gets true in both cases.
     */
    private void openSearchBar() {
        ((MainActivity) getActivity()).toggleBottomMenu(true);
        if (searchBox.getVisibility() == GONE) {
            searchBox.setVisibility(View.VISIBLE);
            filterCard.setVisibility(GONE);

            searchView.requestFocus();
            AppUtils.showKeyboard(getActivity());
            showGotoTopButton(false);

        } else {
            searchView.clearFocus();
            searchBox.setVisibility(GONE);
            filterCard.setVisibility(GONE);

            AppUtils.hideKeyboard(getActivity());
        }
    }

    private void openFilterBar() {

        // The search box is hidden either way; MainActivity's bottom menu gets false while the
        // card shows and true when it closes.
        if (filterCard.getVisibility() == GONE) {
            Log.d(TAG, "filter card GONE");
            filterCard.setVisibility(View.VISIBLE);
            searchBox.setVisibility(GONE);
            ((MainActivity) getActivity()).toggleBottomMenu(false);
        } else {
            Log.d(TAG, "filter card VISIBLE");
            filterCard.setVisibility(GONE);
            searchBox.setVisibility(GONE);
            ((MainActivity) getActivity()).toggleBottomMenu(true);
        }

    }
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Of these items only search, sort and filter are shown.
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);

        menu.findItem(R.id.m_search).setVisible(true);
        menu.findItem(R.id.m_sort).setVisible(true);
        menu.findItem(R.id.m_filter).setVisible(true);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);
    }

    // MENU CLICK
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "item click=" + item.getTitle());
        // Every item returns true, handled or not; each handled one also logs a click event under
        // its own name.
        switch (item.getItemId()) {
            case R.id.m_filter:
                openFilterBar();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_filter","","");
                break;
            case R.id.m_search:
                openSearchBar();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_search","","");
                break;
            case R.id.sort_by_name:
                sortByNameLocale();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_sortname","","");
                break;
            case R.id.sort_by_name_desc:
                sortByNameDescLocale();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_sortname_desc","","");
                break;
            case R.id.sort_by_cat:
                sortByCat();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_sortcat","","");
                break;
            case R.id.sort_by_cal:
                sortByCal();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_sortcal","","");
                break;
            case R.id.sort_by_cal_desc:
                sortByCalDesc();
                AppUtils.logFirebaseClick(getContext(),
                        "click_food_sortcal_desc","","");
                break;
        }
        return true;
    }

    // ON RESUME
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    // CLICK
    @Override
    public void onClick(View v) {
        Log.d(TAG, "click=" + v.getId());
        switch (v.getId()) {
            case R.id.select_filter:
                Log.d(TAG, "select filter");
                // Each setChecked that changes a box runs onCheckedChanged; afterwards
                // filterListNew is reset to the unfiltered filterList and the adapter shows
                // foodList, replacing those intermediate results. The loops expect ids 8000–8008
                // and 9000–9009, nine calorie and ten category boxes.
                for (int i = 8000; i < 8009; i++) {
                    ((CheckBox) getView()
                            .findViewById(i))
                            .setChecked(true);
                }
                for (int i = 9000; i < 9010; i++) {
                    ((CheckBox) getView()
                            .findViewById(i))
                            .setChecked(true);
                }

                filterListNew = filterList;
                mAdapter.setFilter(foodList);

                break;
            case R.id.clear_filter:
                Log.d(TAG, "clear filter");
                // Clearing every box leaves the screen empty, while filterListNew goes back to the
                // unfiltered filterList, so search and sorts then act on all rows.
                for (int i = 8000; i < 8009; i++) {
                    ((CheckBox) getView()
                            .findViewById(i))
                            .setChecked(false);
                }
                for (int i = 9000; i < 9010; i++) {
                    ((CheckBox) getView()
                            .findViewById(i))
                            .setChecked(false);
                }
                filterListNew = filterList;
                mAdapter.setFilter(new ArrayList<>());
                break;
            case R.id.close_filter:
                // Only hides the card; the checkbox state and the shown list are kept.
                filterCard.setVisibility(GONE);
                ((MainActivity) getActivity()).toggleBottomMenu(true);
                break;
        }
    }

    // CHECK BOX FILTER CLICK
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mAdapter.clearFilter(foodList);
        Log.d(TAG, "buttonview=" + buttonView.getId());

        //get cal filter value
        ArrayList<String> calList = new ArrayList<>();
        // Box id 8000 + n maps to entry n of filter_by_cal_value, e.g. id 8003 to entry 3, and
        // 9000 + n maps to entry n of filter_by_cat_value.
        for (int i = 8000; i < 8009; i++) {
            if (((CheckBox) getView().findViewById(i)).isChecked()) {
                String str = getResources().getStringArray(R.array.filter_by_cal_value)[i - 8000];
                calList.add(str);
                Log.d(TAG, "i=" + i + "," + getResources().getStringArray(R.array.filter_by_cal_value)[i - 8000]);
            }
        }

        //get cat filter
        ArrayList<String> catList = new ArrayList<>();
        for (int i = 9000; i < 9010; i++) {
            if (((CheckBox) getView().findViewById(i)).isChecked()) {
                String str = getResources().getStringArray(R.array.filter_by_cat_value)[i - 9000];
                catList.add(str);
                Log.d(TAG, "i=" + i + "," + getResources().getStringArray(R.array.filter_by_cat_value)[i - 9000]);
            }
        }

        Log.d(TAG, "food size=" + foodList.size());
        // Filtering always starts from the unfiltered filterList, category first and then
        // calories; the result is shown with ads and kept without ads in filterListNew for search
        // and sorts.
        List<Food> filteredFoodList = filterByCat(filterList, catList);
        filteredFoodList = filterByCal(filteredFoodList, calList);

        mAdapter.setFilter(addAdsItem(filteredFoodList));
        filterListNew = filteredFoodList;
    }

    private List<Food> filterByCat(List<Food> pl, ArrayList<String> cat) {
        // A food is kept when its ftype equals a selected value exactly; it is added once per
        // matching entry, and an empty selection keeps nothing.
        List<Food> foodfiltered = new ArrayList<>();
        boolean isfound;
        int catsize = cat.size();
        int i;

        for (Food food : pl) {
            for (i = 0; i < catsize; i++) {
                String catnew = cat.get(i);
                isfound = food.getFtype().equals(catnew);
                if (isfound) {
                    Log.d(TAG, "cat match=" + food.getFtype() + "," + food.getFdesc() + "," + catnew);
                    foodfiltered.add(food);
                }
            }
        }
        Log.d(TAG, "filter list=" + foodfiltered.size());
        return foodfiltered;
    }

    private List<Food> filterByCal(List<Food> pl, ArrayList<String> cal) {
        List<Food> foodfiltered = new ArrayList<>();
        double maxCal, minCal;

        for (Food food : pl) {
            for (int j = 0; j < cal.size(); j++) {
                // Each value is the upper bound of a bucket covering the 100 calories below it,
                // lower end open: "300" keeps foods with 200 < calories <= 300. A food is added
                // once per bucket that holds it, and no selected values keep nothing.
                maxCal = Double.parseDouble(cal.get(j));
                minCal = maxCal - 100;
                // the 9999 bucket covers everything above 800
                if (maxCal == 9999) {
                    minCal = 800.0;
                }
                if (food.getFcalNumber() > minCal && food.getFcalNumber() <= maxCal) {
                    foodfiltered.add(food);
                }
            }
        }
        return foodfiltered;
    }

    // SORT NAME LOCALE
    private void sortByNameLocale() {
        Log.d(TAG, "sort by name locale");
        // Sorts filterListNew in place with a Thai-locale collator; when filterList is the same
        // object, this also reorders the base the checkbox filters start from. The sorted list
        // gets ads added for display.
        Collections.sort(filterListNew, new Comparator<Food>() {
            @Override
            public int compare(Food lhs, Food rhs) {
                Collator thaiCollator = Collator.getInstance(new Locale("th"));
                thaiCollator.setStrength(Collator.PRIMARY);
                //compare base letters only
                return thaiCollator.compare(lhs.getFdesc(), rhs.getFdesc());
            }
        });
        mAdapter.setFilter(addAdsItem(filterListNew));
    }

    private void sortByNameDescLocale() {
        Log.d(TAG, "sort by name locale");
        // Same as sortByNameLocale with the operands swapped for descending order.
        Collections.sort(filterListNew, new Comparator<Food>() {
            @Override
            public int compare(Food lhs, Food rhs) {
                Collator thaiCollator = Collator.getInstance(new Locale("th"));
                thaiCollator.setStrength(Collator.PRIMARY);
                //compare base letters only
                return thaiCollator.compare(rhs.getFdesc(), lhs.getFdesc());
            }
        });
        mAdapter.setFilter(addAdsItem(filterListNew));
    }


    // SORT BY CAT
    private void sortByCat() {
        Log.d(TAG, "sort by cat");
        // Orders in place by the natural order of getFoodCatForSort.
        Collections.sort(filterListNew, new Comparator<Food>() {
            public int compare(Food lhs, Food rhs) {
                return lhs.getFoodCatForSort().compareTo(rhs.getFoodCatForSort());
            }
        });
        mAdapter.setFilter(addAdsItem(filterListNew));
    }

    // SORT BY CAL
    private void sortByCal() {
        Log.d(TAG, "sort by cal");
        // Ascending by getFcalNumberNoPremium, called with premium_food_allow and false.
        Collections.sort(filterListNew, new Comparator<Food>() {
            public int compare(Food lhs, Food rhs) {
                double lhs_cal = lhs.getFcalNumberNoPremium(premium_food_allow,false);
                double rhs_cal = rhs.getFcalNumberNoPremium(premium_food_allow,false);
                return Double.compare(lhs_cal, rhs_cal);
            }
        });
        mAdapter.setFilter(addAdsItem(filterListNew));
    }

    private void sortByCalDesc() {
        Log.d(TAG, "sort by cal");
        // Descending: calls getFcalNumberNoPremium with true and swaps the operands to
        // Double.compare.
        Collections.sort(filterListNew, new Comparator<Food>() {
            public int compare(Food lhs, Food rhs) {
                double lhs_cal = lhs.getFcalNumberNoPremium(premium_food_allow,true);
                double rhs_cal = rhs.getFcalNumberNoPremium(premium_food_allow,true);
                return Double.compare(rhs_cal, lhs_cal);
            }
        });
        mAdapter.setFilter(addAdsItem(filterListNew));
    }

    public void showExceptionDialog() {
        AppUtils.showDialogAlert(this.getString(R.string.error_general)
                , "", getParentFragmentManager());
    }

    // LOAD LOG LIST
    private void loadLogList(final String param, final String cat) {
        // Bumping the generation first makes any queued post of an earlier load see a mismatch and
        // skip replacing rows.
        loadGeneration++;
        if (mAdapter != null) {
            // Shows the spinner and empties the list on screen during the load; skipped while no
            // adapter exists yet.
            pbar.setVisibility(View.VISIBLE);
            foodList.clear();
            filterListNew.clear();
            mAdapter.notifyDataSetChanged();

        }

        // Each load gets a fresh single-thread executor; shutdown after submitting lets its thread
        // end once the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // handler must be assigned before execute, since getFoodDataAsync posts through it from
        // the worker thread.
        handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            //Background work here
            getFoodDataAsync(param, cat);

            // Queued after getFoodDataAsync's final replaceLoadedRows post on the same main-looper
            // queue, so showFoodData runs once the rows are in place.
            handler.post(() -> {
                //UI Thread work here
                showFoodData();
            });
        });
        executor.shutdown();

    }

    private void showFoodData() {
        // Skips the UI work when the fragment is no longer attached, since the load can finish
        // after it leaves.
        if (isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mAdapter.setFilter(foodList);
            mAdapter.notifyDataSetChanged();
            // From here on, filterList and filterListNew are the same list object.
            filterList = filterListNew;
            gotoTopOfList();
            pbar.setVisibility(GONE);
        }
    }

    public void getFoodDataAsync(String param, String cat) {
        // Captured on the worker thread and compared in each post below.
        final int generation = loadGeneration;
        final List<Food> rows = new ArrayList<>();
        final List<Food> rowsNoAds = new ArrayList<>();
        String sql = "";
        Log.d(TAG, "getFoodDataAsync param=" + param + "," + cat);

        // Per param: every food ordered by food_type taken as a number and then by localized name;
        // the category query; or favorite-table rows of type 'fav' or 'own', newest _id first.
        switch (param) {
            case "all":
                sql = "select * from food"
                        + " order by food_type+0,food_desc COLLATE LOCALIZED";
                break;
            case "category":
                sql = queryCategory(cat);
                break;
            case "favorite":
                sql = "select * from favorite where food_type = 'fav'"
                        + " order by _id DESC";
                break;
            case "own":
                sql = "select * from favorite where food_type = 'own' order by _id DESC";
                break;
        }
        Log.d(TAG, "SQL=" + sql);

        Cursor cursor = dbHelper.select(sql);
        // Columns present in both tables are resolved once; table-specific columns are looked up
        // per row below.
        int col_id = cursor.getColumnIndexOrThrow("_id");
        int col_fdesc = cursor.getColumnIndexOrThrow("food_desc");
        int col_fcal = cursor.getColumnIndexOrThrow("food_cal");
        int col_funit = cursor.getColumnIndexOrThrow("food_unit");
        int col_fimg1 = cursor.getColumnIndexOrThrow("food_img1");
        int col_fimg2 = cursor.getColumnIndexOrThrow("food_img2");
        int col_desc2 = cursor.getColumnIndexOrThrow("food_desc2");
        int col_subtype = cursor.getColumnIndexOrThrow("food_subtype");
        int col_ftype = cursor.getColumnIndexOrThrow("food_type");
        Log.d(TAG, "count=" + cursor.getCount());

        // An empty result yields one placeholder row with id 99999999 in both lists.
        if (cursor.getCount() < 1) {
            Food food = new Food("99999999", "ไม่พบข้อมูล", "", "", "",
                    "", "", "", "", 99999999);
            rows.add(food);
            rowsNoAds.add(food);
        } else {
            if (cursor.moveToFirst()) {
                totalItem = cursor.getCount();
                Log.d(TAG, "total item=" + totalItem);
                int count = 0;
                do {
                    Food food;
                    // Favorite-table rows carry a food_id column and use the ten-argument
                    // constructor; food-table rows add food_subtype2, food_desc3 and status.
                    if (param.equals("favorite") || param.equals("own")) {
                        food = new Food(
                                cursor.getString(col_id),
                                cursor.getString(col_fdesc),
                                cursor.getString(col_fcal),
                                cursor.getString(col_funit),
                                cursor.getString(col_fimg1),
                                cursor.getString(col_fimg2),
                                cursor.getString(col_desc2),
                                cursor.getString(col_subtype),
                                cursor.getString(col_ftype),
                                cursor.getInt(cursor.getColumnIndexOrThrow("food_id")));
                    } else {
                        food = new Food(
                                cursor.getString(col_id),
                                cursor.getString(col_fdesc),
                                cursor.getString(col_fcal),
                                cursor.getString(col_funit),
                                cursor.getString(col_fimg1),
                                cursor.getString(col_fimg2),
                                cursor.getString(col_desc2),
                                cursor.getString(col_subtype),
                                cursor.getString(col_ftype),
                                cursor.getString(cursor.getColumnIndexOrThrow("food_subtype2")),
                                cursor.getString(cursor.getColumnIndexOrThrow("food_desc3")),
                                cursor.getString(cursor.getColumnIndexOrThrow("status")));
                    }

                    // count counts entries in rows, ads included; whenever it is a multiple of
                    // AppParameters.AD_POSITION before a food, a copy of that food marked with
                    // food_id 55555555 goes in front of it, so the first row is always an ad.
                    // rowsNoAds gets only real foods.
                    boolean noads = prefs.getBoolean("permission_noads", false);
                    if (!noads) {
                        if ((count % AppParameters.AD_POSITION) == 0) {
                            Food ads = new Food(food.getFid(), food.getFdesc(), food.getFcal(), food.getFunit(),
                                    food.getFimg1(), food.getFimg2(),
                                    food.getFdesc2(),
                                    food.getFsub(), food.getFtype(), food.getFsub2(),
                                    food.getFdesc3(), food.getStatus()
                            );
                            ads.setFood_id(55555555);
                            rows.add(ads);
                            count++;
                        }
                    }

                    rows.add(food);
                    rowsNoAds.add(food);
                    count++;

                    // For 100 or more rows, whenever count reaches a multiple of 100, copies of
                    // both lists are posted so the screen fills while loading; copies are needed
                    // because the worker keeps appending. A stale copy is dropped, but the spinner
                    // and refresh indicator are still turned off.
                    if (totalItem >= 100) {
                        if ((count % 100) == 0) {
                            final List<Food> partRows = new ArrayList<>(rows);
                            final List<Food> partRowsNoAds = new ArrayList<>(rowsNoAds);
                            handler.post(() -> {
                                //UI Thread work here
                                Log.d(TAG,"update progress");
                                if (generation == loadGeneration)
                                    replaceLoadedRows(partRows, partRowsNoAds);
                                mSwipeRefreshLayout.setRefreshing(false);
                                mAdapter.notifyDataSetChanged();
                                pbar.setVisibility(GONE);
                            });

                        }
                    }

                } while (cursor.moveToNext());
            }
        }


        // The final post replaces rows only when no newer load has started.
        cursor.close();
        Log.d(TAG,"after cursor closed");
        handler.post(() -> {
            if (generation == loadGeneration) {
                replaceLoadedRows(rows, rowsNoAds);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void replaceLoadedRows(List<Food> rows, List<Food> rowsNoAds) {
        // Refills the existing list objects in place, so the filterList alias set by showFoodData
        // sees the new rows too.
        foodList.clear();
        foodList.addAll(rows);
        filterListNew.clear();
        filterListNew.addAll(rowsNoAds);
    }

    private String queryCategory(String cat) {
        String sql;
        // escape quotes so the value stays inside the SQL string literal
        if (cat.contains("9-")) {
            sql = "select * from food"
                    + " where food_img1 = '" + cat.substring(2, cat.length()).replace("'", "''") + "'"
                    + "order by food_desc COLLATE LOCALIZED";
        } else {
            sql = "select * from food"
                    + " where food_type='" + cat.replace("'", "''") + "' order by food_desc COLLATE LOCALIZED";
        }
        Log.d(TAG, "sql cat=" + sql);
        return sql;
    }

}
