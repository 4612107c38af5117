/*
 * Shows a list of Activity rows inside either an add or an edit activity dialog, and hands a
 * tapped row back to that dialog. Which dialog is held depends on the constructor used. A click
 * looks up the Activity at the row's current position and passes it to AddActivityDialog.nextPage
 * or EditActivityDialog.showUpdatedResult. Each row shows a description, an image resolved from a
 * drawable name, and a premium badge driven by a flag read once from shared preferences. setFilter
 * swaps in a copy of a filtered list and redraws.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.AddActivityDialog;
import com.norrino.CalTrackerApp.EditActivityDialog;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.MyViewHolder> {

    private static final String TAG = "ActivityAdapter";
    /**
     * Backing list for the rows. setFilter and clearFilter replace it with a fresh copy, so after
     * filtering the adapter no longer shares the caller's list.
     */
    private List<Activity> actList;
    private Context context;
    private EditActivityDialog editDialog;
    /**
     * Value of the "permission_activity" preference, read only in the constructors and false when
     * the key is absent. A preference change made after construction is not seen by this adapter.
     */
    private boolean activity_premium;
    private SharedPreferences prefs;


    /**
     * Only one of addDialog and editDialog is set, depending on which constructor ran; the other
     * stays null.
     */
    private AddActivityDialog addDialog;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView activity_desc;
        private TextView activity_met;
        private ImageView activity_image;
        private ImageView premium_image;


        public MyViewHolder(View view) {
            super(view);
            activity_desc = view.findViewById(R.id.activity_desc);
            activity_met = view.findViewById(R.id.activity_met);
            activity_image = view.findViewById(R.id.activity_image);
            premium_image = view.findViewById(R.id.premium_img);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Position is NO_POSITION while the item is being removed or an adapter update is
            // pending, so the click is ignored rather than indexing the list.
            int position = getAbsoluteAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Activity act = actList.get(position);
            Log.d(TAG, "clicked = " + act.getDesc());

            // addDialog is checked first, but only one dialog is non-null for either constructor,
            // so only that dialog receives the Activity.
            if (addDialog != null) {
                addDialog.nextPage(act);
            } else if (editDialog != null){
                editDialog.showUpdatedResult(act,"activity");
            }

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public ActivityAdapter(List<Activity> actList, Context context, AddActivityDialog dialog) {
        this.actList = actList;
        this.context = context;
        this.addDialog = dialog;
        // Preferences come from the dialog's context, with the package name as the file name, not
        // from the context argument.
        prefs = dialog.getContext().getSharedPreferences(dialog.getContext().getPackageName(), Context.MODE_PRIVATE);
        activity_premium = prefs.getBoolean("permission_activity", false);
    }

    public ActivityAdapter(List<Activity> actList, Context context, EditActivityDialog dialog) {
        this.actList = actList;
        this.context = context;
        this.editDialog = dialog;
        prefs = dialog.getContext().getSharedPreferences(dialog.getContext().getPackageName(), Context.MODE_PRIVATE);
        activity_premium = prefs.getBoolean("permission_activity", false);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Activity act = actList.get(position);

        Log.d(TAG, "act="+ act.getDesc());

        holder.activity_desc.setText(act.getDesc());
        String imageName = act.getImg();

        Log.d(TAG, "act image=" + imageName);
        // A null or empty image name falls back to the gym drawable. Otherwise the name is looked
        // up as a drawable in the app's package, e.g. "ic_055_gym" resolves to the same id as
        // R.drawable.ic_055_gym.
        if (imageName == null || imageName.equals(""))
            Glide.with(context).load(R.drawable.ic_055_gym).into(holder.activity_image);
        else {
            int resourceId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            Log.d(TAG, "image="+imageName + "," + resourceId);
            Glide.with(context).load(resourceId).into(holder.activity_image);
        }

        // premium badge only for "P" activities when the user has no premium permission
        if (!activity_premium && act.getFlag() != null && act.getFlag().equals("P"))
            holder.premium_image.setVisibility(View.VISIBLE);
        else
            holder.premium_image.setVisibility(View.GONE);

    }


    @Override
    public int getItemCount() {
        return actList.size();
    }

    /**
     * Copies the given list so the caller can keep changing its own list, then redraws every row.
     */
    public void setFilter(List<Activity> actList) {

        this.actList = new ArrayList<>();
        this.actList.addAll(actList);
        notifyDataSetChanged();
    }

    /**
     * Makes the same copy as setFilter but has no notify call, so rows on screen are redrawn only
     * when something else notifies the adapter.
     */
    public void clearFilter(List<Activity> actList) {
        this.actList = new ArrayList<>();
        this.actList.addAll(actList);
    }
}
