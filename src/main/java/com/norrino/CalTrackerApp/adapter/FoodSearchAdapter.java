/*
 * Feeds a RecyclerView of food search results. Each Food becomes a row with its description,
 * calories per unit and an icon, and ad banners are mixed in when ads are allowed. Two
 * constructors tie the adapter to either a search dialog or a favorites dialog and read the
 * purchase flags once. The setBy* calls then decide which dialog method a row tap calls.
 * getItemViewType picks the row kind from the position, onCreateViewHolder builds content or ad
 * views for that kind, and onBindViewHolder fills only content rows.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.SearchFavoriteDialog;
import com.norrino.CalTrackerApp.SearchFoodDialog;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

public class FoodSearchAdapter extends RecyclerView.Adapter<FoodSearchAdapter.MyViewHolder> {
    private static final String TAG = "FoodSearchAdapter";
    /**
     * View-type codes returned by getItemViewType and stored in each holder's vType; CONTENT_TYPE
     * rows are the only ones bound to Food data.
     */
    private static final int CONTENT_TYPE=1;
    private static final int BANNER_AD_TYPE=7;
    private static final int AD_TYPE=9;
    private List<Food> foodList;
    private Context con;
    private SearchFoodDialog sd;
    private SharedPreferences prefs;
    private SearchFavoriteDialog sd_fav;
    /**
     * Mode flags that pick the tap target in MyViewHolder.onClick; byFav is set by the favorites
     * constructor and cleared again by setByKcal.
     */
    private boolean byKcal=false;
    private boolean byFav=false;
    private boolean byHistory=false;
    private boolean byOwn=false;
    /**
     * Read once in a constructor from the "permission_noads" and "permission_food" preferences and
     * never written again, so a change takes effect only in a new adapter.
     */
    private boolean noads;
    private boolean food_premium;
    /**
     * Row icons indexed by food type minus one in getIconSource, so type "1" maps to the first
     * entry; type "9" is resolved by drawable name in onBindViewHolder instead.
     */
    private final Integer[] mIconList = {
            R.drawable.thai_black, R.drawable.onlydish_black,
            R.drawable.inter_black, R.drawable.snack_black,
            R.drawable.sweet_black, R.drawable.drink_black,
            R.drawable.fruit_black, R.drawable.etc_black
            , R.drawable.restaurant, R.drawable.instant_black
    };

    /**
     * Favorites mode sends taps to sd_fav and leaves sd null; preferences come from the dialog's
     * context, stored under the package name.
     */
    public FoodSearchAdapter(List<Food> foodList, Context con, SearchFavoriteDialog sd_fav) {
        this.foodList = foodList;
        this.con=con; this.sd_fav=sd_fav; byFav=true;
        prefs= sd_fav.getContext().getSharedPreferences(sd_fav.getContext().getPackageName(), Context.MODE_PRIVATE);
        noads=prefs.getBoolean("permission_noads",false);
        food_premium=prefs.getBoolean("permission_food",false);
    }

    /**
     * Search mode leaves every mode flag false, so each tap on a food row reaches
     * sd.openAddLogDialog.
     */
    public FoodSearchAdapter(List<Food> foodList,Context con, SearchFoodDialog sd) {
        this.foodList = foodList;
        this.con=con; this.sd=sd;
        prefs= sd.getContext().getSharedPreferences(sd.getContext().getPackageName(), Context.MODE_PRIVATE);
        noads=prefs.getBoolean("permission_noads",false);
        food_premium=prefs.getBoolean("permission_food",false);
    }

    /**
     * Clearing byFav makes the kcal branch handle taps; that branch still calls sd_fav, so it
     * belongs with the favorites constructor.
     */
    public void setByKcal(){
        byKcal=true; byFav=false;
    }

    /**
     * Only read inside the favorites, non-history branch, where it makes the fid string, not
     * food_id, the reference id passed on.
     */
    public void setByOwn(){
        byOwn=true;
    }

    /**
     * Checked before byOwn within the favorites branch, so history mode wins when both are set.
     */
    public void setByHistory(){
        byHistory=true;
    }
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView tv1, tv2,tv3;
        public ImageView img_add;
        public int vType;
        public ImageView img_premium;

        /**
         * Looks up the text and icon views by id; in a banner row built in code they are absent
         * and stay null, which is harmless because only CONTENT_TYPE rows are bound. Banner rows
         * get no click listener, so tapping one never indexes foodList.
         */
        public MyViewHolder(View view, int vtype) {
            super(view);
            tv1 = (TextView) itemView.findViewById(R.id.textLine1);
            tv2 = (TextView) itemView.findViewById(R.id.textLine2);
            tv3 = (TextView) itemView.findViewById(R.id.textLine3);
            img_add = itemView.findViewById(R.id.addButton);

            if (vtype != BANNER_AD_TYPE) view.setOnClickListener(this);
            this.vType = vtype;
            img_premium=itemView.findViewById(R.id.premium_img);
        }
        @Override
        public boolean onLongClick(View view) {
            return false;
        }
        @Override
        public void onClick(View view) {
            int pos=getAbsoluteAdapterPosition();
            // NO_POSITION comes back while the row is being removed or awaits layout; indexing
            // foodList with it would fail.
            if (pos == RecyclerView.NO_POSITION) return;
            Food food=foodList.get(pos);
            // A food with status "P" is marked not allowed unless the user holds the food
            // permission; the tap still goes through and the dialog receives the flag.
            boolean allow_premium=true;
            if(!food_premium&&food.getStatus()!=null&&food.getStatus().equals("P")){
                allow_premium=false;
            }
            Log.d(TAG,"by?"+byFav+","+byKcal+","+byHistory);
            // Rows whose fid is 99999999 ignore taps, matching the bound layout that hides their
            // calories and icon.
            if(!food.getFid().equals("99999999")) {
                Log.d(TAG, "food clicked=" + food.getFdesc() + "," + food.getFid()+",allowpremium:"+allow_premium);
                if(byKcal){
                    Log.d(TAG,"click kcal");
                    sd_fav.openAddLogDialog(food.getFdesc(), food.getFcal(), food.getFunit(), food.getFid(), allow_premium,food.getFdesc3());
                }else if(byFav){
                    // History taps send the numeric food_id and the Firebase id to the history
                    // variant instead of the fid.
                    if(byHistory){
                        sd_fav.dismiss();
                        sd_fav.openAddLogDialogHistory(food.getFdesc(), food.getFcal(), food.getFunit(), String.valueOf(food.getFood_id()),food.getFirebase_id());
                    }else {
                        // The default reference is food_id as text; for own foods the fid is used,
                        // e.g. byOwn with fid "A12" sends "A12".
                        String ref_id = String.valueOf(food.getFood_id());
                        if (byOwn) {
                            ref_id = food.getFid();
                        }
                        sd_fav.dismiss();
                        Log.d(TAG, "Click open add log:" + ref_id + "," + food.getFood_id() + "," + food.getFid());
                        sd_fav.openAddLogDialog(food.getFdesc(), food.getFcal(), food.getFunit(), ref_id, allow_premium,food.getFdesc3());
                    }
                }else {
                    sd.openAddLogDialog(food.getFdesc(), food.getFcal(),
                            food.getFunit(), food.getFid(),allow_premium,food.getFdesc3());
                }
            }
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // AD_TYPE inflates a native ad template and starts one ad load per created holder; a
        // recycled holder keeps showing the ad it already has.
        if (viewType == AD_TYPE) {
            if(!noads){
                Log.d(TAG,"in AD TYPE");
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_native_ads, parent, false);
                TemplateView template = itemView.findViewById(R.id.my_template);
                AdLoader adLoader = new AdLoader.Builder(con, con.getResources().getString(R.string.ad_native_foodlist))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                                template.setStyles(styles);
                                template.setNativeAd(ad);
                                MediaView vi = template.findViewById(R.id.ad_media);
                                template.getNativeAdView().setMediaView(vi);
                                Log.d(TAG, "ads media:" + ad.getMediaContent());
                                vi.setMediaContent(ad.getMediaContent());
                                vi.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                                template.getNativeAdView().setVisibility(View.VISIBLE);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // A failed load hides the ad view so the row collapses instead of
                                // showing an empty template.
                                template.getNativeAdView().setVisibility(View.GONE);
                                Log.d(TAG, "Failed to load ad:" + adError.getMessage());
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder().build())
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
                return new MyViewHolder(itemView, viewType);
            }
        } else if(viewType != BANNER_AD_TYPE){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.food_card_row_search, parent, false);
            return new MyViewHolder(itemView, viewType);
        }else{
            if(!noads) {
                Log.d(TAG,"in BANNER AD TYPE");
                AdView banner = new AdView(parent.getContext());
                // The in-house fallback is built first and stacked under the banner; the listener
                // below shows one of the two, depending on whether the banner loaded.
                LinearLayout ad_layout=prepareDefaultInhouseAds();
                banner.setAdSize(getAdSize());
                banner.setAdUnitId(con.getResources().getString(R.string.ad_banner_searchlist));
                banner.loadAd(new AdRequest.Builder().build());
                banner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        banner.setVisibility(View.VISIBLE);
                        ad_layout.setVisibility(View.GONE);
                        Log.d(TAG, "on loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "Ad error:" + adError);
                        banner.setVisibility(View.GONE);
                        ad_layout.setVisibility(View.VISIBLE);
                    }
                });

                // A full-width vertical wrapper holds both the banner and the fallback, so the
                // holder has a single root view.
                LinearLayout banner_layout=new LinearLayout(con);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity= Gravity.CENTER;
                banner_layout.setOrientation(LinearLayout.VERTICAL);
                banner_layout.setLayoutParams(lp);
                banner_layout.addView(banner);
                banner_layout.addView(ad_layout);
                return new MyViewHolder(banner_layout, viewType);
            }
        }
        return new MyViewHolder(null, viewType);
    }

    /**
     * Width in dp for an anchored adaptive banner: screen pixels divided by density, then 90% of
     * that minus 32. Example: 1080 px at density 2.75 gives 392 dp, and 392 * 0.9 - 32 = 320.8,
     * truncated to 320.
     */
    private AdSize getAdSize() {
        WindowManager windowManager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        Log.d(TAG,"w pixel:"+widthPixels+","+density);
        int adWidth = (int) (widthPixels / density);
        Log.d(TAG,"adWidth1:"+adWidth);
        adWidth=(int)(adWidth*0.9-32);
        Log.d(TAG,"adWidth2:"+adWidth);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(con, adWidth);
    }

    /**
     * Builds a vertical layout holding one image that Glide loads from a fixed address; tapping
     * the image opens a fixed page through openBrowser.
     */
    private LinearLayout prepareDefaultInhouseAds() {
        Log.d(TAG,"prepare default inhouse ads when failed");
        LinearLayout ll=new LinearLayout(con);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ImageView img=new ImageView(con);
        ll.addView(img);
        String url="https://ads.example/default/search_banner.png";
        Glide.with(con).load(url).into(img);
        img.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick(View view) {
                String url="https://ads.example/default/search_redirect.html";
                openBrowser(url);
            }
        });
        return ll;
    }

    /**
     * Hands the URI to an app that handles ACTION_VIEW, started from the adapter's context.
     */
    private void openBrowser(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        con.startActivity(browserIntent);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Only content rows are bound, so the food entry at a banner position is not shown.
        if (holder.vType == CONTENT_TYPE) {

            Food food = foodList.get(position);
            String fid = food.getFid();

            Log.d(TAG, "desc=" + food.getFdesc()+","+fid);
            // These rows show only the description; the icon becomes INVISIBLE and keeps its
            // space, while the other views are GONE.
            if(fid!=null&&fid.equals("99999999")){
                Log.d(TAG,"in 9999999 nodata");
                holder.tv1.setText(food.getFdesc());
                holder.tv2.setVisibility(View.GONE); holder.tv3.setVisibility(View.GONE);
                holder.img_premium.setVisibility(View.GONE); holder.img_add.setVisibility(View.INVISIBLE);
            }else {
                // Holders are recycled, so this branch resets the visibility that the branch above
                // may have changed.
                holder.tv2.setVisibility(View.VISIBLE); holder.tv3.setVisibility(View.VISIBLE); holder.img_add.setVisibility(View.VISIBLE);
                // Without the food permission a "P" food hides its calories behind a placeholder,
                // shows the premium badge, puts a lock in place of the icon and dims the title.
                if(!food_premium&&food.getStatus()!=null&&food.getStatus().equals("P") ){ //read only food
                    Log.d(TAG,"premium="+food.getStatus()+","+food.getFdesc());
                    holder.tv1.setText(food.getFdesc());
                    holder.tv2.setText("XXXX kcal");
                    holder.tv3.setText(" ต่อ " + food.getFunit());
                    holder.img_premium.setVisibility(View.VISIBLE);
                    holder.img_add.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_lock_outline_black_24dp) );
                    holder.tv1.setTextColor(ContextCompat.getColor(con, R.color.textColorPrimary60));
                }else {
                    // The icon starts hidden and is shown only when a recipe/own marker or a type
                    // icon is found below.
                    holder.img_premium.setVisibility(View.GONE); holder.img_add.setVisibility(View.GONE);
                    holder.tv1.setText(food.getFdesc());
                    holder.tv2.setText(food.getFcal() + " kcal");
                    holder.tv3.setText(" ต่อ " + food.getFunit());

                    int id=-1;
                    Log.d(TAG, "food:"+food.getFdesc3()+","+food.getFtype() );
                    // fdesc3 "recipe" or "own" picks a marker drawable; any other value leaves the
                    // icon hidden unless a type icon follows.
                    if(food.getFdesc3()!=null&&!food.getFdesc3().equals("")) {
                        Log.d(TAG, "food desc3:"+food.getFdesc3() );
                        switch (food.getFdesc3()) {
                            case "recipe":
                                holder.img_add.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_bookmark_border_black_24dp));
                                holder.img_add.setVisibility(View.VISIBLE);
                                break;
                            case "own":
                                holder.img_add.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_menu_book_24px));
                                holder.img_add.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    // Type "9" looks up a drawable named by fimg1, which gives 0 when no such
                    // drawable exists; every other type goes through getIconSource.
                    switch (food.getFtype()){
                        case "9":
                            id=con.getResources().getIdentifier(food.getFimg1(),"drawable",con.getPackageName());
                            Log.d(TAG,"type=9,"+id+","+food.getFimg1());
                            break;
                        default:
                            id=getIconSource(food.getFtype());
                            Log.d(TAG,"icon src="+id);
                    }
                    // An id of 0 means no icon was found, so the marker or hidden state stays;
                    // otherwise Glide loads the icon into the same view and replaces any marker
                    // set above.
                    if(id!=0) {
                        Log.d(TAG,"icon src="+id);
                        Glide.with(con).load(id).into(holder.img_add);
                        holder.img_add.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Maps a 1-based type string onto mIconList, e.g. "3" gives index 2; "0", "11" or non-numeric
     * text throws, is caught and yields 0.
     */
    private int getIconSource(String ftype){
        int id=0;
        try{
            id=mIconList[Integer.parseInt(ftype)-1];
        }catch (Exception e){
            Log.d(TAG,"get icon error:"+e.getMessage());
        }
        return id;
    }
    @Override
    public int getItemViewType(int position) {
        if(noads){
            return CONTENT_TYPE;
        }else{
            if (position != 0 && position % AppParameters.AD_POSITION == 0) {
                return BANNER_AD_TYPE;
            } else {
                return CONTENT_TYPE;
            }
        }
    }

    @Override
    public int getItemCount() {
        return foodList.size();
    }

    /**
     * Copies newList into a fresh ArrayList so later edits to the caller's list do not reach the
     * adapter, then rebinds every row.
     */
    public void setFilter(List<Food> newList) {
        foodList = new ArrayList<>();
        foodList.addAll(newList);
        notifyDataSetChanged();
    }

}
