/*
 * Builds the recipe home screen from Firestore: it reads the active "recipe_topic" documents in
 * ascending "order" and, for each one, inflates a section template (horizontal list, vertical
 * list, icon grid or image banner) into the body layout. Each section then runs its own Firestore
 * query and fills its adapter when the result arrives. All Firestore callbacks update views
 * directly, and the permission flag read from shared preferences is passed into the recipe
 * adapters when each section is built. A swipe-to-refresh clears the body and repeats the whole
 * load. Tapping the search bar, a "see all" link, or an adapter item leads to the search or detail
 * dialogs opened here.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.norrino.CalTrackerApp.adapter.ImageBannerAdapter;
import com.norrino.CalTrackerApp.adapter.RecipeIconAdapter;
import com.norrino.CalTrackerApp.adapter.RecipeLatestAdapter;
import com.norrino.CalTrackerApp.adapter.RecipeRecommendAdapter;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment hosting the topic sections; it also acts as the callback target handed to its adapters,
 * through the fm field.
 */
public class RecipeListFragment extends Fragment{
    private static final String TAG="RecipeListFragment";

    /**
     * Container that receives one inflated template per topic; refreshData empties it before
     * reloading so sections are not duplicated.
     */
    private LinearLayout body;
    private FirebaseFirestore db;
    /**
     * Copy of the "permission_recipe" preference, refreshed in onResume and refreshData; false
     * until one of those reads it. Each recipe adapter receives whatever value this holds at the
     * moment its section is built.
     */
    private boolean isAllow=false;
    /**
     * Self reference, set in onCreate and passed to the adapters and banner pager so they hold
     * this fragment.
     */
    private RecipeListFragment fm;
    /**
     * App-private preferences file named after the package name, opened once in onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Swipe layout whose indicator is cleared by loadRecipeTopic after each load is started.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        db = FirebaseFirestore.getInstance();
        // Preferences are opened here, before onCreateView and onResume, because onResume reads
        // from prefs without a null check.
        prefs=this.getContext().getSharedPreferences(this.getContext().getPackageName(), Context.MODE_PRIVATE);
        fm=this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate without attaching to the container; the fragment manager attaches the returned
        // view.
        View view= inflater.inflate(R.layout.fragment_recipe_list, container, false);
        // Search is wired before the topics so the focus reset below runs before any section is
        // added.
        initialSearch(view);
        initialTopic(view);
        return view;
    }


    /**
     * Turns the search view into a button that opens the search dialog instead of accepting typed
     * text in place.
     */
    private void initialSearch(View view){
        //reset focus first
        View layout = view.findViewById(R.id.main_layout);
        // Moving focus to the main layout keeps the search view from starting focused, which would
        // fire the focus listener and open the dialog as soon as the screen appears.
        layout.requestFocus();
        SearchView searchView= (SearchView) view.findViewById(R.id.search_view);
        // The inner text field of the AppCompat SearchView is looked up by the library's own id so
        // its color, size and padding can be styled.
        TextView searchText = (TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean state) {
                Log.d(TAG,"on search query text focus change:"+state);
                // Only a gain of focus opens the dialog and logs the click; a loss of focus just
                // falls through.
                if(state){
                    Log.d(TAG,"after clear focus");
                    openRecipeSearchDialog();
                    AppUtils.logFirebaseClick(getContext(),"recipe_list_open_search","","");
                }
                // Focus is always dropped afterwards, so the next tap gains focus again and
                // reopens the dialog rather than doing nothing.
                view.clearFocus();
            }
        });

        searchText.setTextSize(14);
        searchText.setPadding(0, 0, 0, 0);

    }

    /**
     * Binds the body and swipe layout fields and starts the first topic load; body must be set
     * here before any topic callback adds views to it.
     */
    private void initialTopic(View view){
        body=(LinearLayout) view.findViewById(R.id.body_layout);
        mSwipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);


        mSwipeRefreshLayout.setEnabled(true);

        // A pull gesture goes through refreshData, which re-reads the permission flag and clears
        // old sections before loading again.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d(TAG,"onSwipe");
                        refreshData();
                    }
                }
        );

        loadRecipeTopic();
    }

    /**
     * Shows the search dialog with no preset query, using the parent fragment manager under the
     * tag "recipeSearchDialog".
     */
    private void openRecipeSearchDialog(){
        Log.d(TAG,"open recipe search dialog");
        RecipeSearchDialog recipeDialog= RecipeSearchDialog.newInstance();
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        recipeDialog.show(ft, "recipeSearchDialog");

    }

    /**
     * Opens the search dialog preset to filter by field searchBy equal to queryString, showing
     * title; the vertical sections' "see all" links call this, passing for example ("subtype", a
     * topic's subtype, its title) or ("type", "own", its title).
     */
    public void openRecipeSearchDialogByQuery(String searchBy, String queryString, String title){
        Log.d(TAG,"open recipe search dialog:"+searchBy+","+queryString);
        RecipeSearchDialog recipeDialog= RecipeSearchDialog.newInstance(searchBy,queryString,title);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        recipeDialog.show(ft, "recipeSearchDialog");

    }


    /**
     * Reloads every section: updates isAllow first so the rebuilt adapters get the current
     * permission, removes all existing section views, then loads topics again. If prefs is null
     * nothing happens, and any exception is logged and swallowed so a swipe never crashes the
     * screen.
     */
    public void refreshData(){
        try {
            Log.d(TAG, "recipe list refresh data:" + prefs + "," + body);
            if (prefs != null) {


                isAllow = prefs.getBoolean("permission_recipe", false);
                Log.d(TAG, "refresh check permission:" + isAllow);

                body.removeAllViews();
                Log.d(TAG, "in refresh data");

                loadRecipeTopic();
            }

        }catch(Exception e){
            Log.d(TAG,"refresh data:"+e.getMessage());
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Re-read on every resume so sections built afterwards reflect a permission change made
        // elsewhere.
        isAllow = prefs.getBoolean("permission_recipe", false);
        Log.d(TAG,"onResume:"+isAllow);
        // Reports this screen to analytics under the class's simple name.
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());
    }

    /**
     * Opens the detail dialog for one recipe through the parent fragment manager, tagged
     * "recipeDetailDialog".
     */
    public void openRecipeDetail(RecipeFirebase recipe){
        Log.d(TAG,"to open recipe detail:"+recipe.getName());
        RecipeDetailDialog recipeDialog= RecipeDetailDialog.newInstance(recipe);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        recipeDialog.show(ft, "recipeDetailDialog");
    }

    /**
     * Starts the topic query on a fresh single-thread executor, then posts the refresh-indicator
     * reset to the main thread.
     */
    private void loadRecipeTopic(){

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The Firestore get() inside returns at once and delivers its result later through
            // listeners, so the indicator below is cleared once the query has been issued, not
            // when the sections are filled.
            getRecipeTopic();
            handler.post(() -> {

                mSwipeRefreshLayout.setRefreshing(false);
            });
        });
        // shutdown lets the already submitted task finish and then ends the executor's thread; a
        // new executor is created on every load.
        executor.shutdown();
    }

    /**
     * Fetches active topics sorted by ascending "order" and adds one section per document in that
     * order. The listener runs on the main thread, which is why it can add views to body directly.
     */
    private void getRecipeTopic() {

        db.collection("recipe_topic")
                .whereEqualTo("status","active")
                .orderBy("order", Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"result="+task.getResult().size());
                            // Ids are assigned from 9001 upward in result order, so the first
                            // topic's template gets 9001, the second 9002, and so on; the counter
                            // restarts on every load.
                            int viewId=9000;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                viewId++;

                                // Errors are caught per document, so one bad topic is logged and
                                // skipped while later topics still load; for example, a missing
                                // "type" makes the string switch throw a NullPointerException and
                                // lands here.
                                try {

                                    Log.d(TAG, "recipe topic:" + document.getString("name") + "," + document.getString("type") + "," + document.getLong("order"));
                                    String listType = document.getString("type");
                                    String topicName = document.getString("name");
                                    String topicDescription = document.getString("description");

                                    // Each case inflates its template, gives it the next id, adds
                                    // it to body, then fills it. The topic's "name" is passed as
                                    // the first argument (used by the handlers as the subtype or
                                    // promotion name to query) and "description" as the second
                                    // (shown as the section title). A type matching no case adds
                                    // nothing.
                                    switch (listType) {
                                        case "horizontal":
                                            LinearLayout homeHorizontalTemplate = (LinearLayout) LayoutInflater.from(RecipeListFragment.this.getContext()).inflate(R.layout.recipe_topic_template_horizontal, null);
                                            homeHorizontalTemplate.setId(viewId);
                                            body.addView(homeHorizontalTemplate);
                                            handleHorizontalRecipe(topicName,topicDescription,homeHorizontalTemplate);
                                            break;
                                        case "vertical":
                                            LinearLayout homeVerticalTemplate = (LinearLayout) LayoutInflater.from(RecipeListFragment.this.getContext()).inflate(R.layout.recipe_topic_template_vertical, null);
                                            homeVerticalTemplate.setId(viewId);
                                            body.addView(homeVerticalTemplate);
                                            handleVerticalRecipe(topicName,topicDescription,homeVerticalTemplate);
                                            break;

                                        case "icon":
                                            LinearLayout homeIconTemplate = (LinearLayout) LayoutInflater.from(RecipeListFragment.this.getContext()).inflate(R.layout.recipe_topic_template_icon, null);
                                            homeIconTemplate.setId(viewId);
                                            body.addView(homeIconTemplate);
                                            handleIconRecipe(topicName,topicDescription,homeIconTemplate);
                                            break;

                                        case "banner":
                                            LinearLayout homeBannerTemplate = (LinearLayout) LayoutInflater.from(RecipeListFragment.this.getContext()).inflate(R.layout.recipe_topic_template_banner, null);
                                            homeBannerTemplate.setId(viewId);
                                            body.addView(homeBannerTemplate);
                                            handleBannerRecipe(topicName,topicDescription,homeBannerTemplate);
                                            break;
                                    }
                                }catch(Exception e){
                                    Log.d(TAG,"error:"+e.getMessage());
                                }
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"Error get property list",e);

                    }
                });
    }


    /**
     * Fills an icon section from the single active "promotion" document whose name equals subtype,
     * for page "recipe" and type "icon", in a three-column grid. The adapter is attached first
     * with empty lists and is filled in place when the query returns, so it must keep these same
     * list instances.
     */
    private void handleIconRecipe(String subtype,String topicName,LinearLayout homeTemplate){
        ProgressBar loadingPanel = (ProgressBar) homeTemplate.findViewById(R.id.progress);
        loadingPanel.setVisibility(View.VISIBLE);
        Log.d(TAG,"in handle icon recipe1");
        final List<String> infoURLlist = new ArrayList<>();
        final List<String> imageURLlist = new ArrayList<>();
        final List<String> imageNamelist = new ArrayList<>();
        // searchQuery and actionData stay empty unless the promotion's action is "openRecipeList".
        final List<String> searchQuery = new ArrayList<>();
        final List<String> actionData = new ArrayList<>();
        Log.d(TAG,"in handle icon recipe2");
        GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), 3);


        RecyclerView mRecyclerView= (RecyclerView) homeTemplate.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        final RecipeIconAdapter mAdapter=new RecipeIconAdapter(infoURLlist,imageURLlist,imageNamelist,actionData,searchQuery,getContext(),fm);
        mRecyclerView.setAdapter(mAdapter);

        Log.d(TAG,"in handle icon recipe3");

        TextView title_tv = (TextView) homeTemplate.findViewById(R.id.topic);

        Log.d(TAG,"in handle icon recipe4");

        db.collection("promotion")
                .whereEqualTo("name", subtype)
                .whereEqualTo("page", "recipe")
                .whereEqualTo("type", "icon")
                .whereEqualTo("status","active")
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"result icon = "+task.getResult().size()+","+subtype);
                            // An empty result leaves the title hidden and the grid empty; only the
                            // spinner is hidden below.
                            if(task.getResult().size()>0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    try {

                                        // Image URLs, info URLs and names are appended as three
                                        // parallel lists read from array fields of the document.
                                        imageURLlist.addAll((List<String>) document.get("image_url"));
                                        infoURLlist.addAll((List<String>) document.get("info_url"));
                                        imageNamelist.addAll((List<String>) document.get("image_name"));

                                        String action=document.getString("action");
                                        // actionData always holds the action at index 0; for
                                        // "openRecipeList" the "search_by" field is added at index
                                        // 1 and the per-icon query values go into searchQuery.
                                        actionData.add(action);
                                        if(action.equals("openRecipeList")){
                                            String searchBy=document.getString("search_by");
                                            actionData.add(searchBy);
                                            searchQuery.addAll((List<String>) document.get("search_query"));

                                            Log.d(TAG, "action data:" + actionData.get(0) + "," + actionData.get(1));
                                        }

                                    } catch (Exception e) {
                                        Log.d(TAG, "error icon:" + e.getMessage());
                                    }
                                }

                                title_tv.setVisibility(View.VISIBLE);
                                title_tv.setText(topicName);
                                // Notify the grid of the filled lists, then let the adapter pick
                                // up the action data, which was also filled in place.
                                mAdapter.notifyDataSetChanged();
                                mAdapter.updateAction();


                            }else{
                                Log.d(TAG,"show no data");
                            }

                            // The spinner is hidden whether or not a promotion was found, and also
                            // on failure below.
                            loadingPanel.setVisibility(View.GONE);

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            loadingPanel.setVisibility(View.GONE);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"Error get property list",e);
                        loadingPanel.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Fills a banner section from the single active "promotion" document whose name equals
     * subtype, for page "recipe" and type "banner". Nothing is shown until the query returns, and
     * the pager is only created when at least one image URL exists.
     */
    private void handleBannerRecipe(String subtype,String topicName,LinearLayout homeTemplate){
        Log.d(TAG,"initial banner:"+subtype);
        final List<String> infoURLlist = new ArrayList<>();
        final List<String> imageURLlist = new ArrayList<>();

        db.collection("promotion")
                .whereEqualTo("name", subtype)
                .whereEqualTo("page", "recipe")
                .whereEqualTo("type", "banner")
                .whereEqualTo("status","active")
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"result banner="+task.getResult().size());
                            if(task.getResult().size()>0) {
                                // Defaults used only until the document loop overwrites them with
                                // its "size" and "action" fields.
                                String bannerSize="small";
                                String action="openBrowser";
                                for (QueryDocumentSnapshot document : task.getResult()) {

                                    imageURLlist.addAll((List<String>) document.get("image_url"));
                                    infoURLlist.addAll((List<String>) document.get("info_url"));
                                    action=document.getString("action");

                                    bannerSize=document.getString("size");
                                }

                                // A "big" banner sets the top layout's height to 100 dp converted
                                // to pixels; any other size keeps the template's height.
                                if(bannerSize.equals("big")){

                                    Log.d(TAG,"set banner big size");

                                    int height=AppUtils.dpToPx(100);
                                    RelativeLayout topLayout = (RelativeLayout) homeTemplate.findViewById(R.id.top_layout);
                                    topLayout.getLayoutParams().height = height;

                                }

                                Log.d(TAG,"image banner list:"+imageURLlist.size()+","+(imageURLlist.isEmpty() ? "" : imageURLlist.get(0)));
                                if(imageURLlist.size()>0) {
                                    Log.d(TAG, "add banner template");

                                    ViewPager viewPager = (ViewPager) homeTemplate.findViewById(R.id.viewPager);
                                    ImageBannerAdapter pagerAdapter = new ImageBannerAdapter(RecipeListFragment.this.getContext(),infoURLlist,imageURLlist,fm,action);
                                    // The pager adapter receives the info URLs, image URLs, this
                                    // fragment and the action, so each page can act on its own
                                    // link.
                                    viewPager.setAdapter(pagerAdapter);
                                    TabLayout indicator = (TabLayout) homeTemplate.findViewById(R.id.tabDots);
                                    // Linking the tab dots to the pager makes one dot per page
                                    // that follows swipes.
                                    indicator.setupWithViewPager(viewPager, true);

                                    //hide dot if only one image
                                    if(imageURLlist.size()<=1){
                                        indicator.setVisibility(View.GONE);
                                    }
                                }

                            }else{
                                Log.d(TAG,"show no data");
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"Error get property list",e);

                    }
                });
    }

    /**
     * Fills a vertical list section. A subtype of "latest" loads up to 20 active recipes of type
     * "own"; any other subtype loads up to 4 active "recommend" recipes with that subtype. Both
     * orders are ascending priority, then newest updated_date first.
     */
    private void handleVerticalRecipe(String subtype,String topicName,LinearLayout homeTemplate){

        ProgressBar loadingPanel = (ProgressBar) homeTemplate.findViewById(R.id.progress);
        loadingPanel.setVisibility(View.VISIBLE);
        final List<RecipeFirebase> recipeList = new ArrayList<>();


        RecyclerView mRecyclerView= (RecyclerView) homeTemplate.findViewById(R.id.recycler_view);
        // The adapter gets the current isAllow value and the same list instance that the callback
        // fills later.
        final RecipeLatestAdapter mAdapter=new RecipeLatestAdapter(recipeList,fm,isAllow);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_with_padding);
        dividerItemDecoration.setDrawable(dividerDrawable);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);


        TextView title_tv = (TextView) homeTemplate.findViewById(R.id.topic);
        TextView seeall_tv = (TextView) homeTemplate.findViewById(R.id.see_all);

        // These pick what "see all" searches by: by default subtype equals the section's subtype;
        // for "latest" they become type equals "own", matching the query built below.
        String typeQuery="subtype";
        String valueQuery=subtype;

        CollectionReference collection=db.collection("recipe");
        Query query;
        if (subtype.equals("latest")) {
            query= collection.whereEqualTo("type","own")
                .whereEqualTo("status","active")
                .orderBy("priority", Query.Direction.ASCENDING)
                .orderBy("updated_date", Query.Direction.DESCENDING)
                .limit(20);
            typeQuery="type";
            valueQuery="own";
        }else{

            query= collection.whereEqualTo("type","recommend")
                    .whereEqualTo("subtype",subtype)
                    .whereEqualTo("status","active")
                    .orderBy("priority", Query.Direction.ASCENDING);

            query=query.orderBy("updated_date", Query.Direction.DESCENDING).limit(4);

        }

        query
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"result="+task.getResult().size());
                            // An empty result keeps the title and "see all" link hidden, so the
                            // section shows only its empty list.
                            if(task.getResult().size()>0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    try {

                                        RecipeFirebase recipe=prepareRecipeData(document);
                                        // The Firestore document id is stored as the recipe id,
                                        // the same value prepareRecipeData already passed to the
                                        // constructor.
                                        recipe.setRecipeId(document.getId());

                                        recipeList.add(recipe);

                                        Log.d(TAG,"recipe vertical:"+recipe.getName()+","+recipe.getRecipeId());
                                    }catch(Exception e){
                                        Log.d(TAG,"error:"+e.getMessage());
                                    }
                                }

                                seeall_tv.setVisibility(View.VISIBLE);
                                title_tv.setVisibility(View.VISIBLE);

                                // The trailing space is appended to the section title only in this
                                // vertical layout.
                                title_tv.setText(topicName+" ");


                            }else{
                                Log.d(TAG,"show no data");
                            }
                            // The spinner is hidden and the list refreshed for any successful
                            // result, empty or not; on failure only the spinner is hidden.
                            loadingPanel.setVisibility(View.GONE);

                            mAdapter.notifyDataSetChanged();
                            Log.d(TAG,"notify data changed");

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"Error get property list",e);
                        loadingPanel.setVisibility(View.GONE);

                    }
                });

        // Effectively final copies so the click listener can capture values that were reassigned
        // above.
        String finalTypeQuery = typeQuery;
        String finalValueQuery = valueQuery;
        seeall_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecipeSearchDialogByQuery(finalTypeQuery, finalValueQuery,topicName);
            }
        });
    }

    /**
     * Fills a horizontal carousel with up to 10 active "recommend" recipes of the given subtype,
     * sorted by ascending priority then newest updated_date. Unlike the vertical section it has no
     * "see all" link.
     */
    private void handleHorizontalRecipe(String subtype,String topicName,LinearLayout homeTemplate){
        Log.d(TAG,"subtype="+subtype);
        ProgressBar loadingPanel = (ProgressBar) homeTemplate.findViewById(R.id.progress);
        loadingPanel.setVisibility(View.VISIBLE);

        final List<RecipeFirebase> recipeList = new ArrayList<>();


        RecyclerView mRecyclerView= (RecyclerView) homeTemplate.findViewById(R.id.recycler_view);
        // The recommend adapter gets the current isAllow value and the same list instance filled
        // by the callback below.
        final RecipeRecommendAdapter mAdapter=new RecipeRecommendAdapter(recipeList,fm,isAllow);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(),LinearLayoutManager.HORIZONTAL, false);


        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);


        TextView title_tv = (TextView) homeTemplate.findViewById(R.id.topic);


        Query query = db.collection("recipe")
                .whereEqualTo("type", "recommend")
                .whereEqualTo("subtype", subtype)
                .whereEqualTo("status","active")
                .orderBy("priority", Query.Direction.ASCENDING);
                query=query
                        .orderBy("updated_date", Query.Direction.DESCENDING)
                        .limit(10);


        query
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"result="+task.getResult().size());
                            // With no results the title stays hidden; the list remains empty after
                            // the notify below.
                            if(task.getResult().size()>0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    // A document that fails to map is logged and left out, while
                                    // the rest still appear.
                                    try {

                                        RecipeFirebase recipe=prepareRecipeData(document);
                                        recipe.setRecipeId(document.getId());

                                        recipeList.add(recipe);

                                        Log.d(TAG,"recipe:"+recipe.getName()+","+recipe.getRecipeId());
                                    }catch(Exception e){
                                        Log.d(TAG,"error:"+e.getMessage());
                                    }
                                }

                                title_tv.setVisibility(View.VISIBLE);
                                title_tv.setText(topicName);


                            }else{
                                Log.d(TAG,"show no data");
                            }
                            loadingPanel.setVisibility(View.GONE);

                            mAdapter.notifyDataSetChanged();
                            Log.d(TAG,"notify data changed");

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,"Error get property list",e);
                        loadingPanel.setVisibility(View.GONE);

                    }
                });

    }


    /**
     * Maps one recipe document onto a RecipeFirebase in the constructor's argument order. The
     * numeric fields id, kcal, favorite, priority and created_date are read as Long and unboxed,
     * so a document missing one of them throws here; both list sections call this inside a
     * per-document try block that then skips that recipe. updated_date is read as a Date and the
     * document id is passed as the final argument.
     */
    private RecipeFirebase prepareRecipeData(DocumentSnapshot document){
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


}
