/*
 * Shows recipes as cards, each with a name, a calorie text and an image, and passes a tapped
 * recipe to the owning RecipeListFragment. onCreateViewHolder inflates one card layout for the
 * single view type. onBindViewHolder fills that card from the list entry at its position and loads
 * the picture through Glide using the fragment's context. The allowAds flag given at construction
 * decides whether the calorie value is shown in full or masked.
 */
package com.norrino.CalTrackerApp.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.RecipeListFragment;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class RecipeRecommendAdapter extends RecyclerView.Adapter<RecipeRecommendAdapter.MyViewHolder> {
    private static final String TAG = "RecipeRecommendAdapter";
    /**
     * Owning fragment: supplies the context for Glide and receives taps on a card.
     */
    private RecipeListFragment fm;
    private List<RecipeFirebase> recipeList;
    private static final int CONTENT_TYPE = 1;
    /**
     * When true, the calorie value is shown in full; when false, only its first character is kept.
     */
    private boolean isAllow = false;

    public RecipeRecommendAdapter(List<RecipeFirebase> recipeList, RecipeListFragment fm, boolean allowAds) {
        this.recipeList = recipeList;
        this.fm = fm;
        this.isAllow = allowAds;
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recipe_recommend_card_row, parent, false);

        final MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final RecipeFirebase recipe = recipeList.get(position);
        // A null entry leaves the recycled card showing whatever it was last bound to.
        if (recipe != null) {
            Log.d(TAG,"recipe name = " + recipe.getName() + "," + recipe.getOwnerURL());
            holder.name_txt.setText(recipe.getName());

            if ( isAllow ) {
                holder.kcal_txt.setText(recipe.getKcal() + " kcal");
            } else {
                // hide all but the first digit of the calories
                StringBuilder sb = new StringBuilder(String.valueOf(recipe.getKcal()));
                // Each character after the first becomes 'x', so text "245" shows as "2xx kcal".
                // The first-character check skips the masking only when the text starts with a
                // dot.
                for (int i=1;i< sb.length();i++) {
                    if ( !sb.toString().substring(0,1).equals(".") ) {
                        sb.setCharAt(i,'x');
                    }
                }
                holder.kcal_txt.setText(sb.toString() + " kcal");
            }
            // When there is no image URL, no load is started and the layout's no-image picture is shown again.
            if (recipe.getImageURL1() != null) {
                String imageURL = recipe.getImageURL1();
                Glide.with(fm.getContext()).load(imageURL).into(holder.recipe_iv);
            } else {
                // Clearing cancels any Glide load still pending on this recycled ImageView, so an
                // earlier recipe's image cannot land after the placeholder is set.
                Glide.with(fm.getContext()).clear(holder.recipe_iv);
                holder.recipe_iv.setImageResource(R.drawable.noimage);
            }

            // A new listener is set on each bind and captures this binding's recipe, replacing the
            // one the recycled card held.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"open recipe detail:" + recipe.getName());
                    fm.openRecipeDetail(recipe);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return recipeList.size();
    }

    /**
     * Holds the card's views, looked up once when the row is created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        MaterialCardView card;
        TextView name_txt, kcal_txt;
        ImageView recipe_iv;

        public MyViewHolder(View view) {
            super(view);
            name_txt = view.findViewById(R.id.recipe_name);
            kcal_txt = view.findViewById(R.id.recipe_kcal);
            recipe_iv = view.findViewById(R.id.recipe_image);
            card = view.findViewById(R.id.card);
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
