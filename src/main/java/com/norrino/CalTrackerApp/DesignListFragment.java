/*
 * Shows the active designs of one collection in a three-column grid and passes a tapped design on
 * to the camera screen. The collection arrives through the argument Bundle and is read in
 * onCreate, along with a premium flag from the app's SharedPreferences. onCreateView then sets up
 * the upgrade button, attaches the adapter and loads the designs into designList, which the inner
 * adapter reads directly. The collection type decides whether the upgrade button shows and whether
 * a tapped design is passed on as premium. Each cell loads its picture with Glide, from a URL when
 * one is stored and otherwise from a drawable named by the design.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Design;
import com.norrino.CalTrackerApp.model.DesignCollection;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DesignListFragment extends Fragment {
    private static final String TAG="DesignListFragment";
    private DesignCollection collection;
    private DatabaseHelper dbHelper;
    /**
     * Filled by getDesignData, read by the grid click handler and the adapter; grid positions
     * index straight into this list.
     */
    private final List<Design> designList = new ArrayList<>();
    private String collection_type;
    /**
     * Read in onCreate from the boolean stored under "permission_camera", false when absent.
     */
    private boolean isPremium=false;
    private boolean fromGallery=false;
    /**
     * Only when this is true does a tap forward the selection to the host activity and dismiss dd;
     * only the four-argument factory sets it.
     */
    private boolean fromDialog=false;
    private DesignDialog dd;
    /**
     * The collection goes into the argument Bundle as a Serializable, while fromGallery is
     * assigned straight onto the new instance.
     */
    public static DesignListFragment newInstance(DesignCollection collection, boolean fromGallery){
        DesignListFragment f=new DesignListFragment();
        Bundle args = new Bundle();
        args.putSerializable("collection", collection);
        f.setArguments(args);
        f.fromGallery=fromGallery;


        return f;
    }
    public static DesignListFragment newInstance(DesignCollection collection, boolean fromGallery, boolean fromDialog, DesignDialog dd){
        DesignListFragment f=new DesignListFragment();
        Bundle args = new Bundle();
        args.putSerializable("collection", collection);
        f.setArguments(args);
        f.fromGallery=fromGallery;
        f.fromDialog=fromDialog;
        f.dd=dd;

        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dbHelper = DatabaseHelper.getInstance(getContext());

        // The preferences file is named after the app's package.
        SharedPreferences sp = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        isPremium = sp.getBoolean("permission_camera", false);
        Log.d(TAG,"isPremium designList:"+isPremium+",package:"+getContext().getPackageName());
        Bundle args = getArguments();
        if (args != null) {
            // initialPurchase and getDesignData both read collection, so a "collection" argument
            // is required before onCreateView runs.
            collection = (DesignCollection) args.getSerializable("collection");

        }




    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_design_list, container, false);

        // This runs first because it sets collection_type, which the grid click handler later
        // switches on.
        initialPurchase(v);

        initialGridView(v);

       // designList is filled before the view is returned, so the adapter already reports the full
       // count when the grid first lays out.
       getDesignData();
       return v;
    }
    /**
     * Picks the upgrade button's state from the collection; for example, type "premium" with
     * isPremium false shows "Upgrade to Premium", and a click opens the premium dialog.
     */
    private void initialPurchase(View v){
        Button upgrade_bt = v.findViewById(R.id.upgrade_button);
        collection_type = collection.getType();
        String collection_status=collection.getStatus();
        Log.d(TAG,"collection:"+collection_type+","+collection_status);

        // A type other than these three leaves the button as the layout defines it.
        switch (collection_type) {
            case "free":
                upgrade_bt.setVisibility(View.GONE);
                break;
            case "premium":
                if (isPremium) {//premium
                    upgrade_bt.setVisibility(View.GONE);
                } else {
                    upgrade_bt.setVisibility(View.VISIBLE);
                    upgrade_bt.setText("Upgrade to Premium");
                    upgrade_bt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Code here executes on main thread after user presses button
                            Log.d(TAG,"click to buy");
                            openUpgradePremiumDialog();
                        }
                    });
                }
                break;
            case "special":
                // A special collection shows its button only when its status is exactly "disable";
                // any other status hides it.
                if (collection_status.equals("disable")) {
                    upgrade_bt.setVisibility(View.VISIBLE);
                    upgrade_bt.setText("Buy Special Collection");
                    upgrade_bt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Code here executes on main thread after user presses button
                            openUpgradeDialog();
                        }
                    });
                } else {
                    upgrade_bt.setVisibility(View.GONE);
                }
                break;

        }
    }
    private void initialGridView(View v){

        GridView gridView = (GridView) v.findViewById(R.id.gridview);

        // The adapter gets the application context for inflating cells, while Glide inside it uses
        // the fragment's context.
        gridView.setAdapter(new ImageAdapter(getActivity().getApplicationContext()));
        gridView.setNumColumns(3);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Log.d(TAG, "in position=" + position);
                // The premium flag passed on is false only for a premium collection when isPremium
                // is false; free and special taps always pass true.
                switch (collection_type) {
                    case "free":
                        openDesignCamera(designList.get(position).getId(), designList.get(position).getCollection_id(), true);
                        break;
                    case "premium":
                       if (isPremium) {
                           openDesignCamera(designList.get(position).getId(), designList.get(position).getCollection_id(), true);
                       } else {
                           openDesignCamera(designList.get(position).getId(), designList.get(position).getCollection_id(), false);
                       }
                        break;
                    case "special":
                        openDesignCamera(designList.get(position).getId(), designList.get(position).getCollection_id(), true);
                        break;

                }

            }

        });
    }

    private void openUpgradePremiumDialog(){
            Log.d(TAG,"open upgrade dialog ");
        UpgradePremiumDialog upd =  UpgradePremiumDialog.newInstance(true);
        // Shown through the parent fragment manager under the tag "UpgradePremium", then the click
        // is logged as "design_click_upgrade".
        upd.show(getParentFragmentManager(), "UpgradePremium");
        AppUtils.logFirebaseEvent(getActivity(), getContext(),"design_click_upgrade","","");


    }

    public void openUpgradeDialog(){
        Log.d(TAG,"not used");

    }

    /**
     * Needs the host activity to be a CameraActivity when fromDialog is true. The event name
     * carries the flag, for example "design_select_design_false" for a locked premium design.
     */
    private void openDesignCamera(final int design_id, final int collection_id,final boolean premium){
        if (fromDialog) {

            ((CameraActivity) getActivity()).selectDesign(collection_id,design_id, fromGallery, premium);
            dd.dismiss();
        }
        AppUtils.logFirebaseEvent(getActivity(), getContext(),"design_select_design_"+premium,"collection",""+collection_id);
    }






    private void getDesignData(){
        Log.d(TAG,"get design data"+collection.getId());
        // Only active designs of this collection, in design_order order, so grid positions follow
        // that order.
        String sql="select * from design" +" where collection_id="+collection.getId()+" and status = 'active' order by design_order";
        Cursor c_design=dbHelper.select(sql);
        Log.d(TAG,"sql="+sql);
        Log.d(TAG,"select count="+c_design.getCount());
        // Cleared first so that a repeat call replaces the list rather than appending duplicates.
        designList.clear();
        if (c_design.getCount() >= 1) {
            if (c_design.moveToFirst()) {
                do {
                    // A row whose column lookup or read throws is logged and skipped; the
                    // remaining rows are still read.
                    try {
                        int id = c_design.getInt(c_design.getColumnIndexOrThrow("id"));
                        int collection_id=c_design.getInt(c_design.getColumnIndexOrThrow("collection_id"));
                        String designName = c_design.getString(c_design.getColumnIndexOrThrow("name"));
                        String design_image = c_design.getString(c_design.getColumnIndexOrThrow("image"));
                        String design_image_url = c_design.getString(c_design.getColumnIndexOrThrow("image_url"));
                        String design_type = c_design.getString(c_design.getColumnIndexOrThrow("type"));

                        Design design =new Design(id,designName,design_image,design_image_url,collection_id,design_type,null);


                        designList.add(design);

                    } catch (Exception e) {
                        Log.d(TAG, "Exception:" + e.getMessage());
                    }

                } while (c_design.moveToNext());

            }
            c_design.close();
        }
    }

    /**
     * Turns each entry of designList into a grid cell with an image and a progress bar.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;




        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

        }

        public int getCount() {
            return designList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Returns the design's database id, which the click handler receives as its id
            // argument.
            return designList.get(position).getId();
        }

        public class ViewHolder {
            public ImageView iconLine;
            ProgressBar pb;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new cell is inflated and its views looked up once; a recycled cell brings its
            // ViewHolder back through the tag.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.design_image_card, parent,false);
                holder = new ViewHolder();
                holder.iconLine = (ImageView) convertView
                        .findViewById(R.id.food_image);
                holder.pb = (ProgressBar) convertView.findViewById(R.id.progressBar);

                LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Full column width with wrap-content height, wrapped as GridView layout params
                // because the grid is the cell's parent.
                convertView.setLayoutParams(new GridView.LayoutParams(params));
            } else
                holder = (ViewHolder) convertView.getTag();
            // Keeps the holder on the view so the next recycling of this cell can reuse it.
            convertView.setTag(holder);

            final ViewHolder viewHolder = holder;


            final Design design = designList.get(position);
            // A non-null, non-empty image_url is loaded remotely; otherwise the image field is
            // treated as a drawable resource name.
            if (design.getImage_url() != null&& !design.getImage_url().equals("")){
                Glide.with(getContext())
                        .load(design.getImage_url())
                        .fitCenter()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide carry on with its normal failure
                                // handling; the progress bar stays visible.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The spinner is hidden only once an image is ready.
                                viewHolder.pb.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.iconLine);
            }else {
                // getIdentifier returns 0 when no drawable with that name exists in the package.
                final int id = getResources().getIdentifier(design.getImage(), "drawable", getActivity().getPackageName());
                Glide.with(getContext())
                        .load(id)
                        .fitCenter()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                viewHolder.pb.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.iconLine);
            }






            return convertView;

        }

    }
}
