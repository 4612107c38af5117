/*
 * Lists ingredient search results in a RecyclerView inside a SearchIngredientDialog and hands the
 * tapped ingredient back to that dialog. The constructor reads the food permission flag once from
 * SharedPreferences. Binding and clicks then both treat an ingredient as allowed when that flag is
 * set or its status is not "P". Locked ingredients are still listed, with the calorie value masked
 * and a lock icon, and are still passed to addIngredient with allowed false. A row whose id is
 * 99999999 shows only its description and ignores taps.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.SearchIngredientDialog;
import com.norrino.CalTrackerApp.model.Ingredient;

import java.util.List;

public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.MyViewHolder> {

    private SearchIngredientDialog sd;
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 9;
    private static final String TAG = "IngredientAdapter";
    private List<Ingredient> ingredientList;
    private Context context;
    /**
     * Read once in the constructor, so a permission change takes effect only in a new adapter.
     */
    private boolean food_premium;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private int vType;
        private ImageView img_premium;

        /**
         * Field initializers run after super(view) has set itemView, so these lookups find the
         * views of this row.
         */
        private TextView tv1 = (TextView) itemView.findViewById(R.id.textLine1);
        private TextView tv2 = (TextView) itemView.findViewById(R.id.textLine2);
        private TextView tv3 = (TextView) itemView.findViewById(R.id.textLine3);
        private ImageView bt1 = (ImageView) itemView.findViewById(R.id.addButton);

        public MyViewHolder(View view, int vType) {
            super(view);
            view.setOnClickListener(this);
            this.vType = vType;
            img_premium =  (ImageView) itemView.findViewById(R.id.premium_img);
        }

        @Override
        public void onClick(View view) {
            // A tap during a layout change can arrive after the item is gone; NO_POSITION means
            // there is no row to read.
            if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
            Ingredient ingredient =  ingredientList.get(getAbsoluteAdapterPosition());
            boolean allowed = true;

            if(food_premium || ingredient.getStatus() == null  || !ingredient.getStatus().equals("P")) {
                allowed = true;
            }else{
                allowed = false;
            }

            // Rows with the id 99999999 are display-only, so taps on them do nothing.
            if(!ingredient.getFid().equals("99999999")) {
                Log.d(TAG, "food clicked="+ingredient.getFdesc()+","+ingredient.getFid());
                // The dialog is dismissed first, then given the ingredient and whether it is
                // allowed.
                sd.dismiss();
                sd.addIngredient(ingredient,allowed);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public IngredientAdapter(List<Ingredient> ingredientList, Context context, SearchIngredientDialog sd ) {
        this.ingredientList = ingredientList;
        this.context = context;
        this.sd = sd;

        // Uses the preferences file named after the app package and the key permission_food,
        // falling back to false when the key was never written.
        food_premium = sd.getContext().getSharedPreferences(sd.getContext().getPackageName(),
                Context.MODE_PRIVATE)
                .getBoolean("permission_food",false);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.food_card_row_search, parent, false);

        return new MyViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // getItemViewType always returns CONTENT_TYPE, so this check always passes.
        if(holder.vType==CONTENT_TYPE) {
            boolean allowed = true;
            final Ingredient ingredient = ingredientList.get(position);

            String id=ingredient.getFid();
            Log.d(TAG,"desc="+ingredient.getFdesc()+","+id);
            // A null id falls through to the normal branch.
            if(id!=null && id.equals("99999999")){
                Log.d(TAG,"in 9999999 nodata");
                holder.tv1.setText(ingredient.getFdesc());
                holder.tv2.setVisibility(View.GONE);
                holder.tv3.setVisibility(View.GONE);
                holder.img_premium.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the button's space in the row layout.
                holder.bt1.setVisibility(View.INVISIBLE);
            }else {
                holder.tv2.setVisibility(View.VISIBLE);
                holder.tv3.setVisibility(View.VISIBLE);
                holder.bt1.setVisibility(View.VISIBLE);
                //check premium
                if(food_premium || ingredient.getStatus()==null || !ingredient.getStatus().equals("P")) {
                    allowed = true;
                }else{
                    allowed = false;
                }

                if(!allowed){
                    Log.d(TAG,"premium="+ingredient.getStatus()+","+ingredient.getFdesc());
                    holder.tv1.setText(ingredient.getFdesc());
                    // Placeholder text stands in for the real calorie value of a locked
                    // ingredient.
                    holder.tv2.setText("XXXX kcal");
                    holder.tv3.setText(" ต่อ " + ingredient.getFunit());
                    holder.img_premium.setVisibility(View.VISIBLE);
                    // The lock icon replaces the add button's image, and the title is dimmed.
                    holder.bt1.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_lock_outline_black_24dp));
                    holder.tv1.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary60));
                }else{
                    holder.img_premium.setVisibility(View.GONE);
                    holder.tv1.setText(ingredient.getFdesc());
                    // e.g. an fcal of 120 shows "120 kcal".
                    holder.tv2.setText(ingredient.getFcal() + " kcal");
                    holder.tv3.setText(" ต่อ " + ingredient.getFunit());
                }
            }

        }

        Log.d(TAG,"position="+position);
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }

    @Override
    public int getItemCount() {
        return ingredientList.size();
    }



}
