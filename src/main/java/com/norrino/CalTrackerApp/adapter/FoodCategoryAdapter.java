/*
 * Shows food categories in a grid: each cell binds a category name and loads its drawable with
 * Glide. A tap on a cell looks up the category at the tapped position and passes its id to the
 * fragment's openFoodList.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.FoodCategoryFragment;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.FoodCategory;

import java.util.List;

/**
 * Keeps a reference to the given list, not a copy, so changes made by the caller need a notify to
 * be shown.
 */
public class FoodCategoryAdapter extends RecyclerView.Adapter<FoodCategoryAdapter.MyViewHolder> {
    private static final String TAG = "FoodCategoryAdapter";
    private final List<FoodCategory> foodCatList;
    private Context context;
    private FoodCategoryFragment fm;
    public FoodCategoryAdapter(List<FoodCategory> foodCatList, Context context, FoodCategoryFragment fm) {
        this.foodCatList = foodCatList;
        this.context = context;
        this.fm = fm;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell uses the same grid layout, since the view type is ignored.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_gridview, parent, false);
        Log.d(TAG,"parent="+parent.getTag()+","+parent.getId());
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FoodCategory fc=foodCatList.get(position);
        holder.tv1.setText(fc.getCatName());
        // Category drawables are resource ids, which Glide loads directly.
        int catDrawable=fc.getCatDrawable();
        Glide.with(context).load(catDrawable).into(holder.im1);
    }

    @Override
    public int getItemCount() {
        return foodCatList.size();
    }



    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tv1;
        ImageView im1;

        public MyViewHolder(View view) {
            super(view);
            im1=(ImageView) itemView.findViewById(R.id.iconLine);
            tv1= (TextView) itemView.findViewById(R.id.textLine);

            // The whole cell is clickable; long clicks are never registered here.
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // Uses the holder's current position, so a tap during a list change can resolve to a
            // different category or an invalid index.
            FoodCategory fc = foodCatList.get(getAbsoluteAdapterPosition());
            Log.d(TAG, "food cat clicked="+fc.getCatName()+","+fc.getCatId());
            fm.openFoodList(fc.getCatId());
        }

        @Override
        public boolean onLongClick(View view) {

            return false;
        }
    }

}
