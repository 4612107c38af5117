/*
 * Shows recipe cards built from RecipeFirebase items, either on RecipeListFragment or inside
 * RecipeSearchDialog; the constructor used sets fromSearch and the context. Binding fills name,
 * unit and calories, and masks the calories when isAllow is false. An image and author line are
 * shown only for recipes not of type "own" that have an image URL. A card tap sends the bound
 * recipe to openRecipeDetail on the dialog or the fragment, according to fromSearch. Null entries
 * in the list are left unbound.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.RecipeListFragment;
import com.norrino.CalTrackerApp.RecipeSearchDialog;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.List;

public class RecipeLatestAdapter extends RecyclerView.Adapter<RecipeLatestAdapter.MyViewHolder>{

    private static final int CONTENT_TYPE = 1;
    private static final String TAG = "RecipeLatestAdapter";
    private final List<RecipeFirebase> recipeList;
    private RecipeListFragment fm;
    /**
     * Chooses the target of card taps; only the dialog constructor sets it to true.
     */
    private boolean fromSearch = false;
    private Context context;
    /**
     * Applies to every card; when false, each calorie value is masked.
     */
    private boolean isAllow;
    private RecipeSearchDialog dl;

    public RecipeLatestAdapter(List<RecipeFirebase> recipeList, RecipeListFragment fm, boolean isAllow) {
        this.recipeList = recipeList;
        this.fm = fm;
        // The context is taken from the fragment at construction, so the fragment must already be
        // attached.
        this.context = fm.getContext();
        this.isAllow = isAllow;
    }

    public RecipeLatestAdapter(List<RecipeFirebase> recipeList, RecipeSearchDialog dl, boolean isAllow) {
        this.recipeList = recipeList;
        this.dl = dl;
        fromSearch = true;
        this.context = dl.getContext();
        this.isAllow = isAllow;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        LinearLayout card = (LinearLayout) itemView.findViewById(R.id.card);
        TextView name_txt = (TextView) itemView.findViewById(R.id.recipe_name);
        TextView by_txt = (TextView) itemView.findViewById(R.id.recipe_by);
        TextView unit_txt = (TextView) itemView.findViewById(R.id.recipe_unit);
        TextView kcal_txt = (TextView) itemView.findViewById(R.id.recipe_kcal);
        ImageView recipe_iv = (ImageView) itemView.findViewById(R.id.recipe_image);
        /**
         * Captured once from the inflated layout, before any bind recolours the unit text; non-own
         * rows restore it because a recycled holder may still carry the dimmed colour set for an
         * own recipe.
         */
        final ColorStateList unit_colors = unit_txt.getTextColors();

        public MyViewHolder(View view) {
            super(view);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recipe_latest_card_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final RecipeFirebase recipe = recipeList.get(position);
        if(recipe!=null){

            Log.d(TAG,"recipe name = " + recipe.getName() +"," + recipe.getType());
            holder.name_txt.setText(recipe.getName());
            holder.unit_txt.setText(recipe.getUnit());
            if(isAllow){
                holder.kcal_txt.setText(""+recipe.getKcal());
            }else{
                // mask every digit after the first, keeping the decimal point
                StringBuilder kcal_gen = new StringBuilder(recipe.getKcal()+"");
                // Starting at index 1 keeps the first character; e.g. 245.5 becomes "2xx.x", and
                // 80 becomes "8x".
                for(int i=1;i<kcal_gen.length();i++){
                    if(!kcal_gen.toString().substring(i,i+1).equals(".")) {
                        kcal_gen.setCharAt(i, 'x');
                    }
                }
                holder.kcal_txt.setText(kcal_gen.toString());
            }

            if(!recipe.getType().equals("own")) {
                holder.unit_txt.setTextColor(holder.unit_colors);
                // The literal text "null" also counts as no image.
                if (recipe.getImageURL1() != null && !recipe.getImageURL1().equals("") && !recipe.getImageURL1().equals("null")) {
                    holder.recipe_iv.setVisibility(View.VISIBLE);
                    String url = recipe.getImageURL1();
                    Glide.with(context).load(url).into(holder.recipe_iv);

                    String url_name = recipe.getOwnerURL();

                    // With an owner URL, the author name is rendered bold through HTML; without
                    // one, it is plain text.
                    if(url_name!=null && !url_name.equals("")){
                        String txt = "by <b>" + recipe.getCreated_by() + "</b>";
                        AppUtils.setTextHTML(holder.by_txt, txt);
                    }else {
                       holder.by_txt.setText(recipe.getCreated_by());
                    }
                    holder.by_txt.setVisibility(View.VISIBLE);
                } else {
                    holder.recipe_iv.setVisibility(View.GONE);
                    holder.by_txt.setVisibility(View.GONE);

                }
            }else{
                holder.recipe_iv.setVisibility(View.GONE);
                holder.by_txt.setVisibility(View.GONE);
                // Own recipes get a dimmed unit colour, which the non-own branch undoes when the
                // holder is reused.
                holder.unit_txt.setTextColor(ContextCompat.getColor(context,R.color.textColorPrimary50));
            }

            // A new listener on each bind captures this row's recipe, replacing the one from the
            // holder's previous use.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG,"open recipe detail:"+recipe.getName());
                    if(fromSearch) {
                        dl.openRecipeDetail(recipe);
                    }else {
                        fm.openRecipeDetail(recipe);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return recipeList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, and onCreateViewHolder ignores viewType anyway.
        return CONTENT_TYPE;
    }

}
