/*
 * Lists the user's recipes in a RecyclerView for RecipeMyFragment. Each bound row shows name, unit
 * and calories, and a row tap calls the fragment's openRecipeDetail with that recipe. The icon
 * depends on whether the recipe's type is "own" or "saved". A recipe whose id reads 99999999 is
 * shown as a text-only row with no tap action. setFilter and refresh replace the whole list with a
 * copy and redraw every row.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.RecipeMyFragment;
import com.norrino.CalTrackerApp.model.Recipe;

import java.util.ArrayList;
import java.util.List;

public class RecipeAdapter extends  RecyclerView.Adapter<RecipeAdapter.MyViewHolder> {

    private RecipeMyFragment fm;
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 9;
    private static final String TAG = "FoodRecipeAdapter";
    private List<Recipe> recipeList;
    private Context context;

    /**
     * Row taps are wired per bind in onBindViewHolder, where the bound recipe is in scope.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private int vType;
        /**
         * These lookups run as field initializers after super(view) has set itemView.
         */
        private LinearLayout row = (LinearLayout) itemView.findViewById(R.id.row);
        private TextView tv1 = (TextView) itemView.findViewById(R.id.textLine1);
        private TextView tv2 = (TextView) itemView.findViewById(R.id.textLine2);
        private TextView tv3 = (TextView) itemView.findViewById(R.id.textLine3);
        private ImageView recipe_image = (ImageView) itemView.findViewById(R.id.recipe_image);


        public MyViewHolder(View view, int vType) {
            super(view);
            this.vType = vType;
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public RecipeAdapter(List<Recipe> recipeList, Context context, RecipeMyFragment fm ) {
        this.recipeList = recipeList;
        this.context = context;
        this.fm = fm;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recipe_card_row, parent, false);

        return new MyViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        if(holder.vType==CONTENT_TYPE) {

            final Recipe recipe = recipeList.get(position);
            // The id is compared as text, so a numeric id of 99999999 matches the check below.
            String id=String.valueOf(recipe.getId());
            Log.d(TAG,"desc="+recipe.getName()+","+id);

            if(id!=null && id.equals("99999999")){

                Log.d(TAG,"in 9999999 nodata");
                holder.tv1.setText(recipe.getName());
                holder.tv2.setVisibility(View.GONE);
                holder.tv3.setVisibility(View.GONE);
                holder.recipe_image.setVisibility(View.GONE);
                // Clearing the listener matters because holders are recycled; a row that last
                // showed a real recipe would otherwise still open it.
                holder.row.setOnClickListener(null);
            }else {
                holder.tv2.setVisibility(View.VISIBLE);
                holder.tv3.setVisibility(View.VISIBLE);
                holder.recipe_image.setVisibility(View.VISIBLE);
                holder.tv1.setText(recipe.getName());
                // Concatenating with "" turns the value into text; if it is numeric, setText with
                // an int would be read as a string resource id.
                holder.tv2.setText(""+recipe.getUnit());
                Log.d(TAG,"kcal:"+recipe.getKcal());
                holder.tv3.setText(""+recipe.getKcal());

                // The listener captures this bind's recipe, so rebinding a recycled holder
                // replaces it with the new row's recipe.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fm.openRecipeDetail(recipe);
                    }
                }) ;

                Log.d(TAG,"recipe type:"+recipe.getType());
                // getType must be non-null for every non-sentinel recipe, since equals is called
                // on it.
                if(recipe.getType().equals("own")){
                    holder.recipe_image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_person_outline_black_24dp));
                }else if(recipe.getType().equals("saved")){
                    holder.recipe_image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_bookmark_border_black_24dp));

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
        return recipeList.size();
    }

    /**
     * The adapter holds its own copy, so later changes to recipes are not shown until the
     * next call.
     */
    public void setFilter(List<Recipe> recipes) {
        recipeList=new ArrayList<>();
        recipeList.addAll(recipes);
        notifyDataSetChanged();
    }
    /**
     * Same copy-then-notify as setFilter; notifyDataSetChanged rebinds every row because no
     * per-item change is reported.
     */
    public void refresh(List<Recipe> recipeList) {
        this.recipeList = new ArrayList<>();
        this.recipeList.addAll(recipeList);
        notifyDataSetChanged();
    }

}
