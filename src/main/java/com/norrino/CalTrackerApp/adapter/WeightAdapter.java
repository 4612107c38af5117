/*
 * Lists saved profile snapshots as weight cards. Each card shows a formatted date, the weight and
 * a one-line summary of bmi, bmr and tdee. Rows are bound by position from the Profile list given
 * at construction, using a single view type.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.Profile;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.List;

public class WeightAdapter extends RecyclerView.Adapter<WeightAdapter.MyViewHolder> {
    /**
     * Its size is read in the constructor, so a null list fails there.
     */
    private final List<Profile> profileList;
    private static final int CONTENT_TYPE = 1;
    private static final String TAG = "WeightAdapter";

    public WeightAdapter(List<Profile> profileList, Context ctx) {
        this.profileList = profileList;
        Log.d(TAG,"profile:" + profileList.size());
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weight_card_row, parent, false);

        final MyViewHolder myViewHolder = new MyViewHolder(view,viewType);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Profile profile = profileList.get(position);
        // AppUtils converts the stored profile date into the form shown on the card.
        String display_date = AppUtils.convertDateStringToMMM(profile.getProfile_date());
        holder.date_tv.setText(display_date);
        holder.weight_tv.setText(profile.getWeight());
        // Joins the three values behind fixed labels, so values 22.5, 1500 and 1900 give "bmi
        // 22.5, bmr 1500, tdee 1900".
        String str_detail = "bmi " + profile.getBmi() + ", " + "bmr " + profile.getBmr() + ", " + "tdee " + profile.getTdee();
        holder.detail_tv.setText(str_detail);
        Log.d(TAG,"p=" + profile.getWeight() + "," + profile.getProfile_date());
    }


    @Override
    public int getItemCount() {
        // The row count follows the list directly, so the list must not change without a matching
        // notify call.
        return profileList.size();
    }

    /**
     * Keeps the three text views found once per created row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView date_tv, weight_tv, detail_tv;

        public MyViewHolder(View view,int type) {
            super(view);
            date_tv = view.findViewById(R.id.date);
            weight_tv = view.findViewById(R.id.weight);
            detail_tv = view.findViewById(R.id.detail);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
