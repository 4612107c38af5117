/*
 * Shows logged meals that have a photo as a three-column grid, highest `_id` first, read from the
 * `log` table in pages of up to 51 rows. onCreateView wires the buttons and the grid, then loads
 * the first page. Scrolling until the last item is fully visible appends the next older page. The
 * refresh button, a swipe or an outside call to refreshData clears the list and reloads from the
 * newest row. eatList is the one list shared by the loaders and the adapter, and lastID carries
 * the paging position from one load to the next. The adapter is given this fragment, and
 * openLogDetailDialog is the public entry for showing one entry's detail dialog.
 */
package com.norrino.CalTrackerApp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrino.CalTrackerApp.adapter.GalleryAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.EatDetail;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

    public String TAG = "GalleryFragment";
    /**
     * Used only as the source of the application context in getMyContext; while it is null,
     * getMyContext falls back to the fragment's own context.
     */
    private MyViewModel viewModel;
    /**
     * Set in onAttach and again in onCreate; the loaders fetch it again if it is still null and a
     * context is available.
     */
    private DatabaseHelper dbHelper;
    private RecyclerView recyclerView;
    private LinearLayout nodata_ll;
    private GalleryAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The grid's backing list, final so the adapter and every loader work on one instance; each
     * load changes it and the adapter is then notified.
     */
    private final List<EatDetail> eatList = new ArrayList<>();
    /**
     * The `_id` of the last row read by getGalleryData, so the lowest `_id` seen so far; it is the
     * exclusive upper bound of the next older page.
     */
    private int lastID=0;
    private int maxID = 0;
    /**
     * Checked in onScrolled before paging on; loadMore sets it back to false once its page is in
     * eatList.
     */
    private boolean isLoading = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where this screen hides most of
        // the activity's menu items.
        setHasOptionsMenu(true);

        // Created before dbHelper is fetched, so getMyContext already returns the application
        // context here.
        viewModel =
                new ViewModelProvider(this).get(MyViewModel.class);

        dbHelper = DatabaseHelper.getInstance(getMyContext());

        Log.d(TAG,"onCreate dbHelper:"+dbHelper);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_gallery,container,false);

        // initialAction must run first: it sets nodata_ll, which the first page load inside
        // initialRecycleView shows or hides.
        initialAction(root);
        initialRecycleView(root);

        return root;
    }

    private void initialAction(View root){
        root.findViewById(R.id.refresh_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the spinner at once, then reloads after 2000 ms; refreshData turns the
                // spinner off again. The no-argument Handler is bound to the looper of the thread
                // running onClick, the main thread, so the reload runs there too.
                mSwipeRefreshLayout.setRefreshing(true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        refreshData();
                    }
                }, 2000);
            }
        });
        // The camera icon and the opencamera_text prompt in the no-data panel both open
        // CameraActivity in the same way.
        root.findViewById(R.id.camera_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getMyContext(), CameraActivity.class);
                startActivity(intent);
            }
        });

        nodata_ll = (LinearLayout) root.findViewById(R.id.nodata_layout);

        root.findViewById(R.id.opencamera_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getMyContext(), CameraActivity.class);
                startActivity(intent);
            }
        });
    }

    private void addTestRecord(){
        String sql = "select * from log order by _id DESC LIMIT 1";
        Cursor cursor = dbHelper.select(sql);

        EatDetail eatDetail=null;

        if(cursor.getCount() >= 1 && cursor.moveToFirst()) {
            do {
                try {
                    String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    String food_desc = cursor.getString(cursor.getColumnIndexOrThrow("food_desc"));
                    String food_amount = cursor.getString(cursor.getColumnIndexOrThrow("food_amount"));
                    String food_unit = cursor.getString(cursor.getColumnIndexOrThrow("food_unit"));
                    String food_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_cal"));
                    String food_total_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_total_cal"));

                    String image_path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                    String log_date = cursor.getString(cursor.getColumnIndexOrThrow("log_date"));

                    eatDetail = new EatDetail(_id, food_desc, food_cal
                            , food_unit, log_date, food_amount, food_total_cal);
                    eatDetail.setImage_path(image_path);
                } catch (Exception e) {
                    Log.d(TAG, "Exception get eat data:" + e.getMessage());
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        //insert test
        for(int i=0;i< 10;i++) {
            ContentValues values = new ContentValues();
            values.put("log_date", eatDetail.getEat_date());
            values.put("food_id", eatDetail.getFid());
            values.put("food_desc", eatDetail.getFdesc());
            values.put("food_amount", eatDetail.getEat_amount());
            values.put("food_unit", eatDetail.getFunit());
            values.put("food_cal", eatDetail.getFcal());
            values.put("food_total_cal", eatDetail.getCal_total());
            values.put("oil_deduct", "0");
            values.put("is_airfryer", "");
            values.put("food_type", "normal");
            values.put("firebase_id", "");
            values.put("image_path", eatDetail.getImage_path());

            Log.d(TAG, "add log=" + values.get("food_desc") + ",fid=" + values.get("food_id") + "," + values.get("food_type"));

            dbHelper.insert("log", values);

            addLogMain(eatDetail.getEat_date(), Integer.parseInt(eatDetail.getCal_total()));
        }
    }

    private void addLogMain(String log_date,int eat_cal){
        Log.d(TAG,"addLogMain="+log_date+",eat="+eat_cal);
        Profile profile = getCurrentProfile();

        String sql = "select * from log_main where log_date = '"+log_date+"'";
        Cursor cursor = dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);

        if(cursor.getCount() <= 0){
            Log.d(TAG, "no log main record==insert");
            ContentValues values = new ContentValues();
            values.put("log_date", log_date);
            values.put("activity", profile.getActivity());
            values.put("bmr", profile.getBmr());
            values.put("goal", profile.getGoal());
            values.put("total_cal", eat_cal);
            values.put("eat_cal", eat_cal);
            values.put("burned_cal", 0);
            values.put("weight", profile.getWeight());

            dbHelper.insert("log_main", values);

            Log.d(TAG,"insert log_main:"+profile);
        } else {
            Log.d(TAG,"has log main record : update");
            //update

            cursor.moveToFirst();

            String total_cal = cursor.getString(cursor.getColumnIndexOrThrow("total_cal"));
            String eat_cal_old = cursor.getString(cursor.getColumnIndexOrThrow("eat_cal"));

            int new_total_cal = Integer.parseInt(total_cal) + eat_cal;
            int new_eat_cal = Integer.parseInt(eat_cal_old) + eat_cal;

            ContentValues values = new ContentValues();
            values.put("total_cal", new_total_cal);
            values.put("eat_cal", new_eat_cal);

            dbHelper.update("log_main", values,"log_date='"+log_date+"'");

            Log.d(TAG, "update log main=" + log_date + ",total_cal=" + new_total_cal);
        }
        cursor.close();
    }

    /**
     * Requires the fragment to be attached to a MainActivity; the cast fails for any other host,
     * and getActivity() is null while detached.
     */
    private Profile getCurrentProfile(){
        MainActivity activity = (MainActivity) getActivity();
        return activity.getCurrentProfile();
    }

    private void initialRecycleView(View root){
        // Three items per grid row, so a full page of 51 rows fills at most 17 rows of the grid.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getMyContext(), 3);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // The adapter gets eatList and this fragment; later loads change eatList in place and then
        // call notifyDataSetChanged.
        mAdapter = new GalleryAdapter(eatList, getMyContext(), this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout=(SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads from the newest row and stops the spinner; the analytics event
                        // is logged after the reload.
                        refreshData();
                        AppUtils.logFirebaseEvent(getActivity(),getMyContext(),"gallery_swipe_refresh","","");
                    }
                }
        );

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // GridLayoutManager extends LinearLayoutManager, so this cast holds, and
                // findLastCompletelyVisibleItemPosition counts items, not grid rows.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                Log.d(TAG,"onscroll isLoading:"+isLoading);
                if (!isLoading) {
                    if (eatList.size() > 0){
                        int lastPosition = eatList.size() - 1;
                        Log.d(TAG, "onScroll:" + layoutManager.findLastCompletelyVisibleItemPosition() + "," + lastPosition);

                        // Pages on only when the last item of eatList is fully on screen. For
                        // example, with 51 items lastPosition is 50, and loadMore runs once
                        // position 50 is fully visible. A list of one item never pages on, since
                        // lastPosition must be above 0.
                        if ((layoutManager != null) && (lastPosition > 0) && (layoutManager.findLastCompletelyVisibleItemPosition() == lastPosition)) {
                            //bottom of list!
                            Log.d(TAG, "last item:" + dy);
                            if(eatList.size() > 1){
                                loadMore();
                            }
                        }
                    }
                }
            }
        });

        // First page: clears eatList and reads the 51 newest rows; the notify below then shows
        // whatever was added.
        getGalleryData(0,false);

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Appends rows older than lastID to eatList, then posts the adapter notify so that it runs
     * after the current scroll callback returns rather than inside it.
     */
    private void loadMore(){
        Log.d(TAG, "loading more");

        //load data function here
        getGalleryData(lastID,true);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        Log.d(TAG, "after notify load more");
        // Cleared after the page is already in eatList, so the next scroll to the bottom can load
        // again.
        isLoading = false;
    }

    /**
     * Reads up to 51 `log` rows in descending `_id`. When `is_more` is false, the list is cleared
     * and the read starts from the newest row, ignoring `last_id`. Only rows with a non-empty
     * image path are added, so one call can add anywhere from 0 to 51 items; one that reads 51
     * rows and adds none reads the next page as well.
     */
    private void getGalleryData(int last_id,boolean is_more){
        // Older page: only `_id` strictly below last_id. For example, if a page read rows 120 down
        // to 70, lastID is 70 and this reads from the highest `_id` below 70.
        String sql = "select * from log where _id <"+last_id+" order by _id DESC LIMIT 51";
        if(!is_more){
            eatList.clear();

            sql = "select * from log order by _id DESC LIMIT 51";
        }

        Log.d(TAG,"load more:"+is_more+","+last_id);

        Log.d(TAG,"load more:"+is_more+","+last_id);
        // Covers calls made before onAttach has set dbHelper; if no context is available either,
        // the failure of the select below is caught by the outer catch and logged.
        if (dbHelper == null && getMyContext() != null){
            dbHelper = DatabaseHelper.getInstance(getMyContext());
        }
        int total=0;
        try {
            Cursor cursor = dbHelper.select(sql);
            Log.d(TAG, "sql=" + sql);
            Log.d(TAG, "select log detail=" + cursor.getCount());
            EatDetail eatDetail=null;
            // The count check comes first, so an empty page skips the loop.
            if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                Log.d(TAG,"found log>0:"+cursor.getCount());
                do {
                    try {
                        String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        String food_desc = cursor.getString(cursor.getColumnIndexOrThrow("food_desc"));
                        String food_amount = cursor.getString(cursor.getColumnIndexOrThrow("food_amount"));
                        String food_unit = cursor.getString(cursor.getColumnIndexOrThrow("food_unit"));
                        String food_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_cal"));
                        String food_total_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_total_cal"));

                        String image_path = "";
                        // If the image_path column is missing, the failure is logged and
                        // image_path stays empty, so the row counts as having no photo.
                        try {
                            image_path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                        } catch (Exception exx){
                            Log.d(TAG,"no image path");
                        }
                        String log_date = cursor.getString(cursor.getColumnIndexOrThrow("log_date"));

                        // Rows whose path is null or empty are read but not shown.
                        if(image_path != null && !image_path.equalsIgnoreCase("")){
                            eatDetail = new EatDetail(_id, food_desc, food_cal
                                    , food_unit, log_date, food_amount, food_total_cal);
                            eatDetail.setImage_path(image_path);
                            eatList.add(eatDetail);

                            total++;
                        }
                        // Every row read moves the page on, with or without a photo.
                        lastID = Integer.parseInt(_id);

                        if(maxID == 0 && total == 0)
                            maxID = Integer.parseInt(_id);
                    } catch (Exception e) {
                        // A row that fails is logged and skipped, and the loop goes on with the
                        // next row.
                        Log.d(TAG, "Exception get eat data:" + e.getMessage());
                    }

                } while (cursor.moveToNext());
                // The no-data panel follows the whole list, not this page, so after an appended
                // page it stays hidden as long as earlier items exist.
                if(eatList.size() <= 0) {
                    nodata_ll.setVisibility(View.VISIBLE);
                } else {
                    nodata_ll.setVisibility(View.GONE);
                }
            } else if(!is_more) {
                nodata_ll.setVisibility(View.VISIBLE);
            }

            Log.d(TAG,"total eat:"+total+","+eatList.size());

            // The row count is taken before close, since a closed cursor can no longer be queried.
            int rows = cursor.getCount();
            cursor.close();
            // A full page without a photo gives the list nothing to scroll to, so the next page
            // is read at once.
            if (total == 0 && rows == 51) getGalleryData(lastID, true);
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"error gallery:"+e.getMessage());
        }

    }

    private void getLatestData(){
        String sql = "select * from log where _id >"+maxID+" order by _id LIMIT 51";


        if (dbHelper == null && getMyContext() != null){
            dbHelper = DatabaseHelper.getInstance(getMyContext());
        }
        int total=0;
        try {
            Cursor cursor = dbHelper.select(sql);
            Log.d(TAG, "sql=" + sql);
            Log.d(TAG, "select log detail=" + cursor.getCount());
            EatDetail eatDetail=null;
            if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                Log.d(TAG,"found log>0:"+cursor.getCount());
                do {
                    try {
                        String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        String food_desc = cursor.getString(cursor.getColumnIndexOrThrow("food_desc"));
                        String food_amount = cursor.getString(cursor.getColumnIndexOrThrow("food_amount"));
                        String food_unit = cursor.getString(cursor.getColumnIndexOrThrow("food_unit"));
                        String food_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_cal"));
                        String food_total_cal = cursor.getString(cursor.getColumnIndexOrThrow("food_total_cal"));

                        String image_path = "";
                        try {
                            image_path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                        } catch (Exception exx){
                            Log.d(TAG,"no image path");
                        }
                        String log_date = cursor.getString(cursor.getColumnIndexOrThrow("log_date"));

                        if(image_path != null && !image_path.equalsIgnoreCase("")){
                            eatDetail = new EatDetail(_id, food_desc, food_cal
                                    , food_unit, log_date, food_amount, food_total_cal);
                            eatDetail.setImage_path(image_path);
                            maxID = Integer.parseInt(_id);
                            eatList.add(0,eatDetail);
                            total++;
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Exception get eat data:" + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }

            Log.d(TAG,"total eat:"+total+","+eatList.size());

            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"error gallery:"+e.getMessage());
        }

    }

    /**
     * Shows the detail dialog for one entry, passing the source tag "gallery" and this fragment;
     * STYLE_NO_TITLE removes the dialog's title area.
     */
    public void openLogDetailDialog(EatDetail eatItem){
        LogDetailDialog dialog = LogDetailDialog.newInstance(eatItem,"gallery",this);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(getParentFragmentManager(), "logDetail");

        AppUtils.logFirebaseEvent(getActivity(),getMyContext(),"dashboard_open_detail","","");
    }

    /**
     * Public reload: clears eatList and reads again from the newest row, then stops the spinner
     * and notifies the adapter. mSwipeRefreshLayout and mAdapter are null until initialRecycleView
     * has run, hence the checks.
     */
    public void refreshData(){
        Log.d(TAG, "refresh data");
        getGalleryData(0,false);
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.m_report).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);

        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_noti).setVisible(false);

        menu.findItem(R.id.m_more).setVisible(true);
    }


    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"onAttach");
        super.onAttach(context);
        // Runs before onCreate, so dbHelper is set from the start of the lifecycle; onCreate
        // fetches it again through getMyContext.
        dbHelper= DatabaseHelper.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    /**
     * Prefers the view model's application context, which does not depend on the fragment being
     * attached; before viewModel is set it returns getContext(), which is null while the fragment
     * is detached.
     */
    private Context getMyContext(){
        if(viewModel != null)
            return viewModel.getApplication().getApplicationContext();
        else
            return getContext();
    }
}
