/*
 * A full-screen dialog for finding recipes, in one of two modes chosen by its arguments. With an
 * empty searchBy it shows a search box and POSTs each submitted keyword to a web endpoint. With a
 * searchBy it hides the box and lists active Firestore "recipe" documents whose searchBy field
 * equals searchQuery, fetching more pages as the user scrolls to the bottom. Both modes fill the
 * single recipeList that the adapter displays, then call showSearchData or showNodata to switch
 * between the list and a message. Public methods open a RecipeDetailDialog for a chosen item, and
 * one of them also dismisses this dialog.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norrino.CalTrackerApp.adapter.RecipeLatestAdapter;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared by both modes, and the arguments must be read in onCreate before
 * onCreateView picks a mode.
 */
public class RecipeSearchDialog extends DialogFragment {

    private static final String TAG = "RecipeSearchDialog";
    private ProgressBar progress;
    private FirebaseFirestore db;
    private final List<RecipeFirebase> recipeList = new ArrayList<>();
    /**
     * Cursor for the next Firestore page, set to the last document of the latest non-empty page.
     * It stays null until a page returns documents, and while it is null the scroll listener never
     * pages.
     */
    private DocumentSnapshot lastVisible;
    private RecipeLatestAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Page size for both the first query and every later page.
     */
    private final int searchLimit = 20;
    private boolean isLoading = false;
    /**
     * Empty selects keyword-search mode; any other value is used as the field name in
     * whereEqualTo.
     */
    private String searchBy = "";
    private String searchQuery = "";
    /**
     * Text shown as the list header title in list mode.
     */
    private String desc = "";
    private TextView nodata_tv;
    private SearchView searchView;

    /**
     * Read from the "permission_recipe" preference in onCreate, defaulting to false, and handed to
     * the adapter when it is built.
     */
    private boolean isAllow = false;
    /**
     * Created on the first submitted keyword search and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    public RecipeSearchDialog() {
    }

    /**
     * No arguments are set, so searchBy stays empty and the dialog opens in keyword-search mode.
     */
    public static RecipeSearchDialog newInstance() {
        return new RecipeSearchDialog();
    }
    /**
     * These values are kept in the arguments and copied to fields, and they decide
     * which mode onCreateView builds.
     */
    public static RecipeSearchDialog newInstance(String searchBy, String searchQuery, String desc) {
        // Passing an empty searchBy still gives keyword-search mode, the same as the no-argument
        // factory.
        RecipeSearchDialog dialog = new RecipeSearchDialog();
        Bundle args = new Bundle();
        args.putString("searchBy", searchBy);
        args.putString("searchQuery", searchQuery);
        args.putString("desc", desc);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.FullScreenDialogStyle;
        // STYLE_NORMAL keeps the standard dialog frame, while the FullScreenDialogStyle theme sets
        // its look.
        setStyle(style, theme);

        // Bundle.getString with a default returns "" when a key is missing or holds null, so the
        // equals checks on searchBy later never see null.
        if (getArguments() != null) {
            searchBy = getArguments().getString("searchBy", "");
            searchQuery = getArguments().getString("searchQuery", "");
            desc = getArguments().getString("desc", "");
        }

        db = FirebaseFirestore.getInstance();

        // The preferences file is named after the app's package name.
        SharedPreferences pref = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        isAllow = pref.getBoolean("permission_recipe",false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The recycler, progress bar and no-data text are set up before the mode branch because
        // both modes use these fields.
        View view = inflater.inflate(R.layout.dialog_recipe_search, container, false);
        setupToolBar(view);
        initialRecyclerView(view);
        Log.d(TAG, "searchBy:"+searchBy+","+searchQuery);
        // Example: newInstance() or newInstance("", …) goes to initialSearch, while
        // newInstance("type", "x", "Title") goes to showRecipeList.
        if(searchBy.equals("")){
            initialSearch(view);
        }else{
            showRecipeList(view);
        }

        return view;
    }

    private void initialRecyclerView(View view) {
        nodata_tv = view.findViewById(R.id.no_data);
        progress = view.findViewById(R.id.progress);
        recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter holds this same recipeList instance, so rows change only after the list is
        // edited and notifyDataSetChanged is called.
        mAdapter = new RecipeLatestAdapter(recipeList, this, isAllow);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // Only list mode pages, since a keyword search gets its whole result in one response.
        if(!searchBy.equals(""))
            initScrollListener();

        Log.d(TAG, "initial endlessscroll");
    }

    private void initScrollListener() {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // This is the LinearLayoutManager set in initialRecyclerView.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    Log.d(TAG, "onScrolled:"+dx+","+dy);
                    // isLoading stops repeated page requests while the user keeps scrolling at the
                    // bottom. It is cleared when loadMoreRecipe completes, successfully or not.
                    // An empty list (-1 on both sides) has no last document to page after.
                    if (!isLoading && lastVisible != null) {
                        // Example: with 20 rows loaded, the last fully visible position reaching
                        // 19 (size minus one) starts the next page.
                        if (manager != null && manager.findLastCompletelyVisibleItemPosition() == recipeList.size() - 1){
                            Log.d(TAG, "bottom of list , loading more:"+manager.findLastCompletelyVisibleItemPosition());
                            loadMoreRecipe();
                            // The flag is set after the call, but the query is asynchronous and
                            // its listener runs later on the main thread, so the flag is in place
                            // before any result arrives.
                            isLoading = true;
                        }
                    }
                }
            });
        }

    /**
     * First page in list mode: documents where searchBy equals searchQuery and status is "active",
     * ordered by priority ascending and then updated_date descending, at most searchLimit
     * documents.
     */
    private void showRecipeList(View view) {
        Log.d(TAG, "show recipe list:"+searchBy+","+searchQuery);
        // The progress bar stays visible until the query completes or fails.
        progress.setVisibility(View.VISIBLE);

        // prepare UI
        view.findViewById(R.id.search_box).setVisibility(View.GONE);

        view.findViewById(R.id.list_header).setVisibility(View.VISIBLE);
        TextView list_title = view.findViewById(R.id.list_title);
        list_title.setText(desc);



        // start query
        db.collection("recipe")
                .whereEqualTo(searchBy, searchQuery)
                .whereEqualTo("status", "active")
                .orderBy("priority",Query.Direction.ASCENDING)
                .orderBy("updated_date",Query.Direction.DESCENDING)
                .limit(searchLimit)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // This listener and the failure listener below can both run for one failed
                        // query.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "result="+task.getResult().size());
                            int size = task.getResult().size();
                            // With no results lastVisible stays null, so the scroll listener never
                            // asks for another page.
                            if(size>0) {
                                // Get the last visible document
                                lastVisible = task.getResult().getDocuments()
                                        .get(task.getResult().getDocuments().size() -1);
                                for (DocumentSnapshot document : task.getResult()) {
                                    try{
                                        // A document that cannot be converted, for example one
                                        // whose numeric field is missing so that unboxing throws,
                                        // is logged and skipped, and the remaining documents are
                                        // still added.
                                        RecipeFirebase item = prepareRecipeData(document);
                                        item.setRecipeId(document.getId());
                                        recipeList.add(item);
                                        Log.d(TAG, "recipe vertical:"+item.getName()+","+item.getRecipeId());
                                    }catch(Exception e) {
                                        Log.d(TAG,"error:"+e.getMessage());
                                    }
                                }
                            }else{
                                Log.d(TAG, "show no data");

                            }

                            progress.setVisibility(View.GONE);

                            // The choice uses the number of documents returned, not the number of
                            // rows added, so the list view is shown even if every document was
                            // skipped.
                            if(size>0)
                                showSearchData();
                            else
                                showNodata("ไม่พบข้อมูล");

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "Error get property list", exception);
                progress.setVisibility(View.GONE);

            }
        });
    }
    /**
     * Next page in list mode. It must use exactly the same filters and ordering as showRecipeList,
     * because startAfter(lastVisible) positions the cursor within that ordering.
     */
    private void loadMoreRecipe() {

        Log.d(TAG, "load more recipe:"+searchBy+","+searchQuery);

        // start query
        db.collection("recipe")
                .whereEqualTo(searchBy, searchQuery)
                .whereEqualTo("status", "active")
                .orderBy("priority",Query.Direction.ASCENDING)
                .orderBy("updated_date",Query.Direction.DESCENDING)
                .startAfter(lastVisible)
                .limit(searchLimit)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "result="+task.getResult().size());

                            int hero_size = task.getResult().size();

                            // An empty page leaves lastVisible unchanged and adds no rows.
                            if(hero_size>0) {
                                // Get the last visible document
                                lastVisible = task.getResult().getDocuments()
                                        .get(task.getResult().getDocuments().size() -1);

                                for (DocumentSnapshot document : task.getResult()) {
                                    try{
                                        RecipeFirebase item = prepareRecipeData(document);
                                        item.setRecipeId(document.getId());
                                        recipeList.add(item);
                                        Log.d(TAG, "recipe vertical:"+item.getName()+","+item.getRecipeId());
                                    }catch(Exception e) {
                                        Log.d(TAG,"error:"+e.getMessage());
                                    }
                                }
                            }else{
                                Log.d(TAG, "show no data");
                            }


                            // The whole list is redrawn rather than only the added range, and
                            // isLoading is cleared so scrolling can request again.
                            mAdapter.notifyDataSetChanged();
                            isLoading = false;
                            Log.d(TAG, "notify data changed of load more");

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            isLoading = false;
                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "Error get property list", exception);
                progress.setVisibility(View.GONE);

            }
        });
    }
    /**
     * Maps one Firestore document to a RecipeFirebase. getLong returns a boxed Long, so a missing
     * numeric field makes intValue or longValue throw, and the callers catch and log that. The
     * document id is passed here as the last argument and is also set again by the callers through
     * setRecipeId.
     */
    private RecipeFirebase prepareRecipeData( DocumentSnapshot document){
        return new RecipeFirebase(
                document.getLong("id").intValue(),
                document.getString("name"),
                document.getLong("kcal").intValue(),
                document.getString("unit"),
                document.getString("type"),
                document.getString("how"),
                document.getString("infoURL"),
                document.getString("imageURL"),
                document.getString("ownerURL"),
                document.getLong("favorite").intValue(),
                document.getLong("priority").intValue(),
                document.getString("status"),
                document.getString("ingredient"),
                document.getString("nutrition"),
                document.getString("created_by"),
                document.getString("created_by_id"),
                document.getLong("created_date").longValue(),
                document.getString("imageURL1"),
                document.getString("imageURL2"),
                document.getString("imageURL3"),
                document.getDate("updated_date"),
                document.getId()
        );
    }

    /**
     * Keyword mode: only submitting a query triggers a search, and the close button clears the
     * text.
     */
    private void initialSearch(View view) {
        searchView = view.findViewById(R.id.search_view);
        // search_src_text is the appcompat SearchView's inner text field; setTextSize with a plain
        // number uses sp units.
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(14);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "submit search:"+query);
                progress.setVisibility(View.VISIBLE);
                callSearchRecipeAPI(query);
                // Returning false lets the SearchView also perform its default submit handling
                // after the request is started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no request; only submit does.
                return false;
            }
        });
        // Clearing uses setQuery with submit false, so no search runs. Rows from the previous
        // search stay in the list and only the message is hidden.
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "close searchView");
                searchView.setQuery("", false);
                searchView.clearFocus();
                nodata_tv.setVisibility(View.GONE);
            }
        });
        searchView.requestFocus();
    }

    /**
     * Sends {"keyword": query} as a POST to the URL_SEARCH_RECIPE resource and expects a JSON
     * array of objects. Each object must have name, kcal as a numeric string, unit, imageURL1,
     * created_by and objectID. Each result becomes a RecipeFirebase whose type is set to "search".
     */
    private void callSearchRecipeAPI(String query) {


        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("keyword", query);;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "json input exception:" + e.getMessage());
        }

        String url = getString(R.string.URL_SEARCH_RECIPE);


        // The list is cleared before the request is sent, so each submitted search replaces the
        // earlier results instead of adding to them. The adapter is refreshed right after the
        // clear and again in the response or error handlers.
        recipeList.clear();
        // Refreshing at once removes the old rows while the new request is in flight.
        mAdapter.notifyDataSetChanged();

        CustomJsonArrayRequest jsonRequest = new CustomJsonArrayRequest (Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d(TAG, "onResponse:" + response);
                        try {
                            // A bad entry, for example kcal "abc" throwing NumberFormatException,
                            // stops the loop. Rows added before it stay in the list, and the catch
                            // shows the error message beneath them.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject meal = response.getJSONObject(i);
                                Log.d(TAG, "found recipe:" + meal.getString("name")+","+meal.getString("imageURL1"));
                                RecipeFirebase item = new RecipeFirebase(
                                        meal.getString("name"),
                                        Integer.parseInt(meal.getString("kcal")),
                                        meal.getString("unit"),
                                        "search",
                                        meal.getString("imageURL1"),
                                        meal.getString("created_by"),
                                        meal.getString("objectID"));
                                recipeList.add(item);
                            }

                            // An empty array is logged as an analytics event that records the
                            // query before the not-found message is shown.
                            if (response.length() > 0) {
                                showSearchData();
                            } else {
                                AppUtils.logFirebaseClick(getContext(),"search_recipe_notfound", "recipe_notfound", query);
                                showNodata("ไม่พบข้อมูล");
                            }

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            Log.d(TAG, "json exception:" + e.getMessage());
                            showNodata("ระบบขัดข้องกรุณาลองใหม่อีกครั้ง");

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error:"+error.getMessage());

                // Network or server errors show the same message as a parse failure, and the list
                // stays cleared.
                showNodata("ระบบขัดข้องกรุณาลองใหม่อีกครั้ง");

            }
        });

        // One Volley request queue is created on the first submitted search and reused.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());
        // The first search creates the queue and later searches add to the same queue.
        requestQueue.add(jsonRequest);

    }

    /**
     * The list state: hides the progress bar and message, then redraws the rows from recipeList.
     */
    private void showSearchData(){

        progress.setVisibility(View.GONE);
        nodata_tv.setVisibility(View.GONE);

        mAdapter.notifyDataSetChanged();

    }
    /**
     * The message state: hides the progress bar and shows the given text. The adapter is still
     * refreshed, so any rows in recipeList stay visible.
     */
    private void showNodata(String text){

        progress.setVisibility(View.GONE);

        nodata_tv.setVisibility(View.VISIBLE);
        nodata_tv.setText(text);

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Shows the detail dialog through the parent fragment manager so it does not depend on this
     * dialog, then dismisses this one.
     */
    public void openRecipeDetail(RecipeFirebase item) {
        Log.d(TAG, "open recipe detail dialog:"+item.getName());

        // open RecipeDetail Dialog
        DialogFragment recipeDialog = RecipeDetailDialog.newInstance(item);
        recipeDialog.show(getParentFragmentManager().beginTransaction(), "recipeDetailDialog");

        // close this dialog
        this.dismiss();
    }
    /**
     * Same as openRecipeDetail, but this dialog stays open beneath the detail dialog.
     */
    public void openRecipeDetailDialog(RecipeFirebase item) {
        Log.d(TAG, "open recipe detail dialog:"+item.getName());

        // open RecipeDetail Dialog
        DialogFragment recipeDialog = RecipeDetailDialog.newInstance(item);
        recipeDialog.show(getParentFragmentManager().beginTransaction(), "recipeDetailDialog");

    }

    /**
     * The toolbar close view dismisses the whole dialog in either mode.
     */
    private void setupToolBar(View view) {
        View close = view.findViewById(R.id.toolbar_close);
        close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Log.d(TAG, "click close");
                dismiss();
            }
        });
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Removes the title bar, and on SDK 23 and above draws the status bar background in the
        // secondary colour.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set background color status bar
        if (Build.VERSION.SDK_INT >= 23) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryLightDark));
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, named by this class's simple name.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Stopping the queue ends its dispatch, so pending keyword searches are not processed
        // after the dialog is destroyed.
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Only calls through to the superclass; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
