/*
 * Shows the recipes stored in the local recipe table as a list that can be searched by name,
 * refreshed by swiping and opened into a detail dialog. onCreateView builds the search box, then
 * the buttons, then the list, and the last step starts the first load. loadRecipeList reads every
 * row on a background thread. On the main looper it then fills recipeList, which the adapter
 * shows, and recipeFilteredList, the full copy that every search runs against. The query sets
 * hasData, and the posted callback reads it to choose between the list and the no-data text. The
 * fragment passes itself to the adapter and to both dialogs.
 */
package com.norrino.CalTrackerApp;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.adapter.RecipeAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Recipe;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecipeMyFragment extends Fragment {

    private static final String TAG = "RecipeMyFragment";

    private RecipeAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Same list object given to the adapter's constructor; loads refill it in place rather than
     * replacing it.
     */
    private final List<Recipe> recipeList = new ArrayList<>();
    /**
     * Unfiltered copy of the last load, used only as the source for name searches.
     */
    private final List<Recipe> recipeFilteredList = new ArrayList<>();

    private boolean isLoading = false;
    /**
     * Written on the executor thread by the query and read afterwards in the posted callback;
     * starts true, so nothing is hidden before the first load finishes.
     */
    private boolean hasData = true;
    private DatabaseHelper dbHelper;

    private SearchView searchView;

    private TextView nodata_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Taken in onCreate, which runs before onCreateView, so it is already set when
        // initialRecyclerView starts the first load.
        dbHelper = DatabaseHelper.getInstance(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recipe_my, container, false);

        initialSearch(view);
        initialAction(view);
        // Must stay last: it starts the load, whose callback needs nodata_tv from initialAction
        // and the adapter and refresh layout created inside this call.
        initialRecyclerView(view);
        return view;
    }

    private void initialAction(View view) {
        LinearLayout search_box = view.findViewById(R.id.search_box);
        view.findViewById(R.id.search_recipe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchView.getVisibility()==View.GONE) {
                    searchView.setVisibility(View.VISIBLE);
                    search_box.setVisibility(View.VISIBLE);
                } else {
                    searchView.setVisibility(View.GONE);
                    searchView.setQuery("", false);
                    search_box.setVisibility(View.GONE);
                }
                AppUtils.logFirebaseClick(getContext(), "myrecipe_click_search", "", "");

            }
        });
        view.findViewById(R.id.new_recipe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewRecipe();
            }
        });

        nodata_tv = view.findViewById(R.id.no_data);
    }

    private void initialRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        mAdapter = new RecipeAdapter(recipeList, this.getContext(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.divider_with_padding));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.d(TAG, "onSwipe");
                refreshData();
            }
        });

        loadRecipeList();
    }

    private void initialSearch(View view) {
        searchView = view.findViewById(R.id.search_view);

        // search_src_text is the SearchView's own inner text field, reached here only to restyle
        // it.
        TextView txtSearch = (TextView) searchView.findViewById(R.id.search_src_text);
        txtSearch.setTextSize(14);
        txtSearch.setTextColor(ContextCompat.getColor(this.getContext(), R.color.textColorPrimary));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the full copy, not the adapter's current rows, so deleting a letter
                // widens the result again: typing "ka" then backspacing to "k" searches all loaded
                // recipes for "k".
                List<Recipe> filteredList = filterSearch(recipeFilteredList, newText);    // all data
                mAdapter.setFilter(filteredList);                   // filter result
                return false;
            }
        });

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        // Replaces the default close action, which clears the text and focus but keeps the box
        // visible; only the search button hides it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "close searchView");
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });
    }

    /**
     * Case-insensitive substring match on the name that keeps the input order, newest _id first.
     * For example, "rice" matches both "Fried Rice" and "RICE soup". An empty query returns every
     * item.
     */
    private List<Recipe> filterSearch(List<Recipe> objectList, String query) {
        query = query.toLowerCase();

        final List<Recipe> filteredList = new ArrayList<>();
        for (int i=0; i < objectList.size(); i++) {
            Recipe object = objectList.get(i);

            final String text = object.getName().toLowerCase();
            if (text.contains(query)) {
                filteredList.add(object);
                Log.d(TAG, "add found recipe="+ text);
            }
        }
        return filteredList;
    }

    private void openNewRecipe(){
        AppUtils.logFirebaseClick(getContext(), "myrecipe_click_new", "", "");
        Log.d(TAG, "open new recipe dialog");
        // Passes this fragment to the dialog when creating it.
        RecipeNewDialog.newInstance(this).show(getParentFragmentManager().beginTransaction(), "recipeNewDialog");
    }

    public void openRecipeDetail(Recipe recipe){

        Log.d(TAG, "recipe date:"+ recipe.getUpdated_date());
        int kcal = recipe.getKcal();
        Log.d(TAG, "kcal :"+ recipe.getKcal() +","+ kcal);

        // Copies the row into a RecipeFirebase. The three fields after created_date are given
        // empty strings, and the updated_date text is turned into a Date through AppUtils. The
        // argument order differs from Recipe's constructor, where how comes last.
        RecipeFirebase recpFb = new RecipeFirebase(recipe.getId(), recipe.getName(), kcal, recipe.getUnit(), recipe.getType(),
                recipe.getHow(), recipe.getInfoURL(), recipe.getImageURL(), recipe.getOwnerURL(), recipe.getFavorite(),
                recipe.getPriority(), recipe.getStatus(), recipe.getIngredient(), recipe.getNutrition(), recipe.getCreated_by(),
                recipe.getCreated_by_id(), recipe.getCreated_date(), "", "", "",
                AppUtils.convertStringToDate(recipe.getUpdated_date()), recipe.getFirebase_id());

        Log.d(TAG, "open recipe detail dialog:"+ recipe.getName());
        RecipeDetailDialog.newInstance(recpFb, true, this)
                .show(getParentFragmentManager().beginTransaction(), "recipeDetailDialog");
    }

    public void refreshData() {
        try {
            Log.d(TAG, "refresh my recipe:"+ mAdapter +","+ this.getView());
            // A null adapter means the view has not been built yet, so an early call does nothing.
            if (mAdapter != null) {
                Log.d(TAG, "refresh view:" + this.getView());
                // While a load is running the refresh is skipped, so only one load runs at a time.
                if (!isLoading) {
                    // Clearing before the load empties what the adapter holds until the callback
                    // refills it. A swipe that arrives mid-load is dropped, but the running load's
                    // callback still stops the spinner.
                    recipeList.clear();
                    recipeFilteredList.clear();
                    loadRecipeList();
                }
            }
        }catch(Exception e){
            Log.d(TAG, "refresh data:"+ e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:");
        // Logged on every resume, including returns from the dialogs.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    /**
     * isLoading is set here and cleared at the end of the posted callback, both on the main
     * thread. The database query runs on a new single-thread executor, and the lists, the adapter
     * and views are only touched on the main looper.
     */
    private void loadRecipeList() {
        isLoading = true;
        // A fresh executor per load; shutdown() below still lets the one queued task finish, then
        // the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            List<Recipe> rows = queryMyRecipeDataAsync();
            // Hands the rows back to the main thread, where the UI fields are touched.
            handler.post(() -> {
                //UI Thread work here
                recipeList.clear();
                recipeList.addAll(rows);
                recipeFilteredList.clear();
                recipeFilteredList.addAll(rows);
                // Stops the spinner whether the load came from a swipe or from the first display.
                mSwipeRefreshLayout.setRefreshing(false);
                // Passes the full list back to the adapter, which replaces any filtered result
                // left over from an earlier search.
                mAdapter.refresh(recipeList);
                // hasData is true when at least one row loaded. Rows that throw are skipped, and
                // an empty table, or one where every row fails, sets it false.
                if (hasData)
                    showRecipeData();
                else
                    showNodata("ไม่มีข้อมูลที่บันทึกไว้");

                isLoading = false;
            });
        });
        executor.shutdown();
    }


    /**
     * Makes the message visible and sets its text; showRecipeData hides it again when rows exist.
     */
    private void showNodata(String text) {
        nodata_tv.setVisibility(View.VISIBLE);
        nodata_tv.setText(text);
    }

    private void showRecipeData() {
        // data found
        nodata_tv.setVisibility(View.GONE);
    }

    /**
     * Despite its name this runs synchronously; it is called only from the executor thread in
     * loadRecipeList and blocks until every row is read.
     */
    private List<Recipe> queryMyRecipeDataAsync(){
        List<Recipe> rows = new ArrayList<>();
        // Selects all rows, newest first by _id, so the list and search results show the latest
        // recipes at the top.
        String sql = "select * from recipe order by _id DESC";
        Cursor c = dbHelper.select(sql);
        Log.d(TAG, "sql="+ sql);
        Log.d(TAG, "select recipe="+ c.getCount());
        // recipe data found
        if (c.getCount() >= 1) {
            if (c.moveToFirst()) {
                // Set before the loop; each row then sets or resets it, so the final value
                // reflects the rows actually read.
                hasData = true;
                do {
                    try {
                        // Columns are found by name with getColumnIndexOrThrow, so a missing
                        // column throws IllegalArgumentException inside the try, and only that row
                        // is skipped.
                        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                        String name = c.getString(c.getColumnIndexOrThrow("name"));
                        int kcal = c.getInt(c.getColumnIndexOrThrow("kcal"));
                        String unit = c.getString(c.getColumnIndexOrThrow("unit"));
                        String type = c.getString(c.getColumnIndexOrThrow("type"));
                        String infoUrl = c.getString(c.getColumnIndexOrThrow("infoURL"));
                        String imageUrl = c.getString(c.getColumnIndexOrThrow("imageURL"));
                        String ownerUrl = c.getString(c.getColumnIndexOrThrow("ownerURL"));
                        int favorite = c.getInt(c.getColumnIndexOrThrow("favorite"));
                        int priority = c.getInt(c.getColumnIndexOrThrow("priority"));
                        String status = c.getString(c.getColumnIndexOrThrow("status"));
                        String ingredient = c.getString(c.getColumnIndexOrThrow("ingredient"));
                        String nutrition = c.getString(c.getColumnIndexOrThrow("nutrition"));
                        String createdBy = c.getString(c.getColumnIndexOrThrow("created_by"));
                        String createdById = c.getString(c.getColumnIndexOrThrow("created_by_id"));
                        // created_date is read as a long, while updated_date stays text that
                        // openRecipeDetail later parses.
                        long createdDate = c.getLong(c.getColumnIndexOrThrow("created_date"));
                        String updatedDate = c.getString(c.getColumnIndexOrThrow("updated_date"));
                        String firebaseId = c.getString(c.getColumnIndexOrThrow("firebase_id"));
                        String how = c.getString(c.getColumnIndexOrThrow("how"));
                        Log.d(TAG, "recipe detail="+ name +","+ id +","+ c.getString(c.getColumnIndexOrThrow("updated_date")));

                        // Argument order puts firebaseId and how last; keep it matched to the
                        // column reads above.
                        Recipe recipe = new Recipe(id, name, kcal, unit, type, infoUrl, imageUrl, ownerUrl, favorite, priority,
                                status, ingredient, nutrition, createdBy, createdById, createdDate, updatedDate, firebaseId, how);

                        rows.add(recipe);

                        hasData = true;

                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                        // A failing row keeps hasData true if earlier rows loaded. For example,
                        // with three rows where the second throws, two rows are returned and
                        // hasData is true; if only the first throws, it is false until the next
                        // row succeeds.
                        hasData = !rows.isEmpty();
                    }
                } while (c.moveToNext());
            }
        } else {
            hasData = false;
        }

        // The cursor is closed only after every row has been copied into the list.
        c.close();
        return rows;
    }


}
