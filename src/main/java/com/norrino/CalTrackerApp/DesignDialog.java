/*
 * A full-screen dialog that shows one tab for each design collection whose status is not inactive,
 * with a DesignListFragment on each ViewPager2 page. onCreate sets the style, the preferences and
 * the DatabaseHelper. onCreateView then loads collectionList, collectionMap and tabTitlesList
 * before building the pager, so the adapter and the tab titles read lists that are already filled.
 * The tab that opens first is the collection stored under "selected_collection", or the one after
 * it when the dialog was built with overflow set.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.DesignCollection;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DesignDialog extends DialogFragment {

    private static final String TAG = "DesignDialog";
    /**
     * Set to this dialog in onCreate and handed to every page fragment that createFragment builds.
     */
    private DesignDialog dd;
    private DesignFragmentPagerAdapter designAdapter;

    private final List<DesignCollection> collectionList = new ArrayList<DesignCollection>();
    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;
    /**
     * Set only through newInstance(boolean). It makes initialTabLayout open the collection after
     * the saved one.
     */
    private boolean overflow = false;

    private String[] tabTitles;
    /**
     * Filled in the same row order as collectionList, so index i holds the title of the collection
     * on page i.
     */
    ArrayList<String> tabTitlesList = new ArrayList<String>();

    // collection id -> pager position
    private final HashMap<Integer,Integer> collectionMap = new HashMap<Integer,Integer>();

    public DesignDialog() {

    }

    public static DesignDialog newInstance() {
        DesignDialog dialog = new DesignDialog();
        return dialog;
    }
    public static DesignDialog newInstance(boolean overflow) {
        DesignDialog dialog = new DesignDialog();
        dialog.overflow = overflow;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is built, and onCreate comes before onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // The preferences file is named after the app's package and holds the saved selected
        // collection id.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

        dbHelper = DatabaseHelper.getInstance(getContext());
        dd = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_design, container, false);

        setupToolBar(view);
        // The data has to load before initialTabLayout, because the adapter and the mediator read
        // the lists as soon as they are attached.
        getCollectionData();

        initialTabLayout(view);

        return view;
    }

    private void setupToolBar(View view) {
        View toolbar = view.findViewById(R.id.toolbar_close);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"click close");
                dismiss();
            }
        });
    }

    // tablayout creation
    private void initialTabLayout(View view) {
        Log.d(TAG,"initial tablayout");

        designAdapter = new DesignFragmentPagerAdapter(this);
        final ViewPager2 pager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        pager.setAdapter(designAdapter);

        // link tablayout and viewpager
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {

            // The tab title at each position comes from tabTitlesList, which is kept in step with
            // the adapter's collectionList.
            tab.setText(tabTitlesList.get(position));
        }).attach();

        // The stored value is a collection id, not a page index. It defaults to 1 and is turned
        // into a position through collectionMap. An id that is not in the map opens page 0.
        int selectedCollection = prefs.getInt("selected_collection", 1);
        if(collectionMap.size()>0){
            Integer mappedPosition = collectionMap.get(selectedCollection);
            int selectedPosition = mappedPosition != null ? mappedPosition : 0;
            Log.d(TAG,"selected collection:"+selectedCollection+","+selectedPosition);
            if(overflow){
                Log.d(TAG,"overflow");
                int newPosition= selectedPosition+1;
                // Overflow moves one page past the saved collection and wraps to the first page at
                // the end. With three collections and the saved one on page 2, newPosition is 3,
                // which is not below 3, so page 0 opens.
                if(newPosition>=collectionMap.size()) {
                    pager.setCurrentItem(0);
                }else{
                    pager.setCurrentItem(selectedPosition + 1);
                }

            }else{
                Log.d(TAG,"not overflow");
                pager.setCurrentItem(selectedPosition);
            }
        }

    }


    // db usage
    private void getCollectionData() {

        Log.d(TAG,"get collection data");
        // Rows are sorted by type and then byorder, and that order fixes both the tab order and
        // the page positions.
        String sql = "select * from collection where status !='inactive' order by type,byorder ";
        Cursor cs = dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);
        Log.d(TAG,"select count="+cs.getCount());

        collectionList.clear();
        collectionMap.clear();

        // An empty result leaves the lists empty, so the pager has no pages and no tab is
        // selected.
        if (cs.getCount() >= 1 && cs.moveToFirst()) {
            int position = 0;
            do {

                try {
                    int id = cs.getInt(cs
                            .getColumnIndexOrThrow("id"));
                    String sku = cs.getString(cs
                            .getColumnIndexOrThrow("sku"));
                    String name = cs.getString(cs
                            .getColumnIndexOrThrow("name"));
                    String type = cs.getString(cs
                            .getColumnIndexOrThrow("type"));
                    String status = cs.getString(cs
                            .getColumnIndexOrThrow("status"));
                    String image = cs.getString(cs
                            .getColumnIndexOrThrow("image"));

                    Log.d(TAG,"collection id:"+ id+","+name+","+sku+","+type+","+status);

                    DesignCollection dc = new DesignCollection(id,sku,name,type,status ,image,null);
                    collectionList.add(dc);
                    // The running position makes collectionMap translate a collection id into its
                    // page index.
                    collectionMap.put(id,position) ;
                    tabTitlesList.add(name);

                }catch (Exception e){
                    // A row whose columns cannot be read is logged and left out of the lists.
                    Log.d(TAG,"Exception:"+e.getMessage());
                }
                position++;

            } while (cs.moveToNext());
        }

        cs.close();
        // When the dialog is first created, designAdapter is still null here because
        // initialTabLayout runs afterwards, so no refresh is sent.
        if(designAdapter!=null)
            designAdapter.notifyDataSetChanged();

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The flag is added from API 23 on; it lets the window draw the system bar background,
            // so the black status bar color set next can show.
            if (Build.VERSION.SDK_INT >= 23)
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // pager adapter
    class DesignFragmentPagerAdapter extends FragmentStateAdapter {

        public DesignFragmentPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.d(TAG,"id:"+collectionList.get(position).getId());
            // Each page gets the collection at its position plus this dialog, passed through dd.
            return DesignListFragment.newInstance(collectionList.get(position), false,true,dd);
        }


        @Override
        public int getItemCount() {
            // The page count follows collectionList, so there is one page for each collection row
            // that was loaded.
            return collectionList.size();
        }
    }
}
