/*
 * Shows a grid of icon tiles, each with an image and a label, and runs one shared action when a
 * tile is tapped. The lists passed in are parallel and indexed by adapter position. image_list
 * sets the item count, so the other per-tile lists must be at least as long. One constructor
 * serves RecipeListFragment and carries search queries; the other serves DashboardFragment and
 * carries deep links and titles. Which fragment is set also picks the tile layout, and the action
 * name is read from action_data only in updateAction, which has to run before any tile is tapped.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.DashboardFragment;
import com.norrino.CalTrackerApp.MainActivity;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.RecipeListFragment;

import java.util.List;

public class RecipeIconAdapter extends RecyclerView.Adapter<RecipeIconAdapter.MyViewHolder>{

    private static final String TAG = "RecipeIconAdapter";
    private final List<String> image_list;
    private final List<String> name_list;
    private final List<String> url_list;
    private final List<String> search_query;
    /**
     * Index 0 holds the action name; index 1 holds the recipe type used by openRecipeList.
     */
    private final List<String> action_data;

    private Context context;
    private RecipeListFragment fm;
    private DashboardFragment dashboard_fm;
    /**
     * Null until updateAction runs; a switch on a null String throws NullPointerException.
     */
    private String action;
    private final List<String> deeplink_list;
    private final List<String> title_list;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private ImageView im1= (ImageView) itemView.findViewById(R.id.iconLine);
        private TextView tv1 = (TextView) itemView.findViewById(R.id.textLine);

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // MainActivity comes from whichever fragment this adapter was built with, so the cast
            // needs that fragment to be hosted by MainActivity.
            MainActivity ma;
            if(fm!=null) {
                ma = (MainActivity) fm.getActivity();
            }else{
                ma = (MainActivity) dashboard_fm.getActivity();
            }

            switch (action){
                case "openWebview":
                    ma.openWebviewDialog(url_list.get(getAbsoluteAdapterPosition()),"Ads");
                    break;
                case "openDeepLink":
                    Log.d(TAG,"click deep link");
                    // The deep link, URL and title at the tapped position go to the activity
                    // together.
                    ma.handleShortcut(deeplink_list.get(getAbsoluteAdapterPosition()),url_list.get(getAbsoluteAdapterPosition()),title_list.get(getAbsoluteAdapterPosition()));

                    break;
                case "openRecipeList":
                    // The same query fills both of the last two arguments below.
                    String keyword = search_query.get(getAbsoluteAdapterPosition());

                    String recipe_type = action_data.get(1);
                    // Only the recipe-list constructor sets fm, so outside that mode this call is
                    // skipped.
                    if(fm!=null) {
                        fm.openRecipeSearchDialogByQuery(recipe_type,keyword,keyword);
                    }

                    break;
                case "openBrowser":
                    ma.openBrowser(url_list.get(getAbsoluteAdapterPosition()));
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public RecipeIconAdapter(List<String> url_list, List<String> image_list, List<String> name_list, List<String> action_data, List<String> search_query, Context context, RecipeListFragment fm) {
        this.image_list = image_list;
        this.url_list = url_list;
        this.name_list = name_list;
        this.context = context;
        this.fm = fm;
        this.action_data = action_data;
        this.search_query = search_query;
        // Only the dashboard constructor supplies deep links and titles.
        deeplink_list = null;
        title_list =null;
    }

    public RecipeIconAdapter(List<String> url_list, List<String> image_list, List<String> name_list, List<String> action_data, List<String> deeplink_list, List<String> title_list, Context context, DashboardFragment dashboard_fm) {
        this.image_list = image_list;
        this.url_list = url_list;
        this.name_list = name_list;
        this.context = context;
        this.dashboard_fm = dashboard_fm;
        this.action_data = action_data;
        this.deeplink_list = deeplink_list;
        this.title_list = title_list;
        // search_query is read only by the openRecipeList action.
        search_query = null;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // A set fm means recipe-list mode; otherwise the dashboard tile layout is used.
        if(fm!=null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recipe_icon_gridview, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_icon_gridview, parent, false);
        }
        Log.d(TAG,"parent="+parent.getTag()+","+parent.getId());
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.tv1.setText(name_list.get(position));
        // Glide clears any earlier load into a recycled ImageView before loading this tile's
        // image.
        Glide.with(context).load(image_list.get(position)).into(holder.im1);

    }

    @Override
    public int getItemCount() {
        return image_list.size();
    }

    public void updateAction() {
        // Re-reads index 0 each call, so after action_data changes this must be called again to
        // pick up the new action.
        action = action_data.get(0);
    }
}
