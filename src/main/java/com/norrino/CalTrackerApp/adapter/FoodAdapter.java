/*
 * Fills a food list with food rows, mixed with ad rows. onCreateViewHolder inflates a layout for
 * the view type that getItemViewType picks. onBindViewHolder then fills food rows from foodList,
 * or fills in-house ad rows from adsList, and each row's click goes back to the FoodListFragment.
 * Two flags read from SharedPreferences at construction decide what the rows show: one turns
 * banner rows off, the other unlocks the calorie values of "P" foods. setFilter and clearFilter
 * swap in a copy of a new food list.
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.FoodListFragment;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.Ads;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppUtils;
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

/**
 * Holds the list fragment and calls back into it to open dialogs, open the browser and toggle the
 * go-to-top button.
 */
public class FoodAdapter extends RecyclerView.Adapter<FoodAdapter.MyViewHolder> {
    private static final String TAG = "FoodAdapter";
    private List<Food> foodList;
    /**
     * Read only by position for OWN_AD_TYPE rows, so it must be at least as long as foodList
     * wherever those rows appear.
     */
    private final List<Ads> adsList;
    private Context context;
    /**
     * food_premium unlocks the calorie values of foods with status "P".
     */
    private boolean isFavorite, show_ads1, show_ads2,food_premium;
    private FoodListFragment fm;
    /**
     * View type ids; getItemViewType returns only BANNER_AD_TYPE or CONTENT_TYPE.
     */
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 9;
    private static final int BANNER_AD_TYPE = 7;
    private static final int OWN_AD_TYPE = 8;
    /**
     * Set by setByOwn; on a favorites list it picks which id is passed to the add-log dialog.
     */
    private boolean byOwn=false;
    private SharedPreferences prefs;
    /**
     * When true, no banner rows are produced and the native and banner branches create no ad
     * views.
     */
    private boolean noads;

    public FoodAdapter(List<Food> foodList, Context context, FoodListFragment fm, boolean isFavorite, List<Ads> adsList) {
        this.foodList = foodList;
        this.context = context;
        this.fm = fm;
        this.isFavorite = isFavorite;
        this.adsList = adsList;
        // Both flags are read once, from the preferences file named after the package, so later
        // changes need setNoads or a new adapter.
        prefs = fm.getContext().getSharedPreferences(fm.getContext().getPackageName(), Context.MODE_PRIVATE);
         noads = prefs.getBoolean("permission_noads", false);

        food_premium = prefs.getBoolean("permission_food", false);

    }
    /**
     * Must be called before rows are clicked; it only affects favorite lists.
     */
    public void setByOwn(){
        byOwn=true;
    }
    /**
     * Indexed by numeric food type minus one in getIconSource, so type "1" maps to the first entry
     * and "10" to the last.
     */
    private final Integer[] mIconList = { R.drawable.thai,R.drawable.onlydish,R.drawable.inter,R.drawable.snack, R.drawable.sweet,  R.drawable.drink, R.drawable.fruit,R.drawable.other,R.drawable.restaurant,R.drawable.instant};


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==AD_TYPE){
            // A native ad is requested each time a holder of this type is created, not each time
            // one is bound.
            if(!noads) {
                Log.d(TAG, "in AD TYPE");
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_native_ads, parent, false);
                final TemplateView template = view.findViewById(R.id.my_template);
                new AdLoader.Builder(context, context.getResources().getString(R.string.ad_native_foodlist))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                // Applies the template's default style, then binds the media view
                                // explicitly so images are center-cropped.
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                                template.setStyles(styles);
                                template.setNativeAd(ad);

                                MediaView mediaView = template.findViewById(R.id.ad_media);
                                 template.getNativeAdView().setMediaView(mediaView);
                                Log.d(TAG, "ads media:" + ad.getMediaContent());
                                mediaView.setMediaContent(ad.getMediaContent());
                                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                                template.getNativeAdView().setVisibility(View.VISIBLE);
                            }
                        })
                        .withAdListener(new AdListener() {
                            // On failure the native ad view is hidden, so the row collapses
                            // instead of showing an empty template.
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the failure by logging, altering the UI, and so on.
                                template.getNativeAdView().setVisibility(View.GONE);
                                Log.d(TAG, "Failed to load ad:"+loadAdError.getMessage());
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                // Methods in the NativeAdOptions.Builder class can be
                                // used here to specify individual options settings.
                                .build())
                        .build()
                        .loadAd(new AdRequest.Builder().build());
                return new MyViewHolder(view, viewType);
            }
        }
        else if(viewType==BANNER_AD_TYPE){
            // Builds a vertical wrapper that holds the banner and an in-house fallback image, and
            // only one of the two is visible at a time.
            if(!noads) {
                Log.d(TAG, "in BANNER AD TYPE");
                final AdView adView = new AdView(parent.getContext());
                // The fallback starts visible and is hidden only once the banner loads, so the
                // slot is never empty while loading.
                final LinearLayout ad_layout = prepareDefaultInhouseAds();
                adView.setAdSize(getAdSize());

                adView.setAdUnitId(context.getResources().getString(R.string.ad_banner_foodlist));
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);

                // Loaded swaps to the banner; failure swaps back to the fallback image.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                        ad_layout.setVisibility(View.GONE);
                        Log.d(TAG, "on loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Code to be executed when an ad request fails.
                        Log.d(TAG, "Ad error:" + error);
                        adView.setVisibility(View.GONE);
                        ad_layout.setVisibility(View.VISIBLE);
                    }
                });
                final LinearLayout layout = new LinearLayout(context);
                LinearLayout.LayoutParams layParm =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                layParm.gravity = Gravity.CENTER;
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(layParm);
                layout.addView(adView);
                layout.addView(ad_layout);
                return new MyViewHolder(layout, viewType);
            }
        }
        else if(viewType==OWN_AD_TYPE){
            // In-house ad card; its contents come from adsList in onBindViewHolder.
            Log.d(TAG, "OWN ADS");
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_card_row, parent, false);

            return new MyViewHolder(view, viewType);
        }
        else {
            // Any other view type, including CONTENT_TYPE, gets the regular food card.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.food_card_row, parent, false);

            return new MyViewHolder(view, viewType);
        }
        // Reached only for the native or banner types when noads is true.
        return new MyViewHolder(null, viewType);
    }
    /**
     * Converts the screen width from pixels to dp, then leaves a margin. For example, 1080 px at
     * density 2.75 gives 392 dp, and 392 × 0.90 − 32 = 320.8, which truncates to 320 dp for the
     * adaptive banner.
     */
    private AdSize getAdSize() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        Log.d(TAG,"w pixel:"+widthPixels+","+density);

        int adWidth = (int) (widthPixels / density);
        Log.d(TAG,"adWidth1:"+adWidth);
        adWidth = (int) (adWidth*0.90-32);
        Log.d(TAG,"adWidth2:"+adWidth);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
    /**
     * Builds the fallback banner: an image loaded with Glide from a remote address that opens a
     * web page in the browser when tapped.
     */
    private LinearLayout prepareDefaultInhouseAds(){
        Log.d(TAG,"prepare default inhouse ads when failed");
        final LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layParm =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layParm.gravity = Gravity.CENTER;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layParm);
        ImageView img_ads=new ImageView(context);
        layout.addView(img_ads);
        Glide.with(context).load("https://ads-host.example/ads/caltracker/default/search_banner.png").into(img_ads);
        img_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser("https://ads-host.example/ads/caltracker/default/search_redirect.html");
                }
                });
       return layout;
    }
    /**
     * Starts an ACTION_VIEW intent, so the system picks the app that handles the link.
     */
    private void openBrowser(String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(browserIntent);
    }


    /**
     * Fills a recycled row by its type. Every branch sets visibility, text and listeners
     * explicitly so that state left over from an earlier binding does not leak into the row.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String fid;

        int iconResId;
        Food food;


        if(holder.vType == OWN_AD_TYPE){
            Log.d(TAG, "own ads");
            final Ads ad = adsList.get(position);
            Log.d(TAG, "show own ads="+ad.getType());
                // A type of "image" shows only the image card. Any other or null type shows the
                // food-style card with description, calories and unit.
                if(ad.getType()!=null && ad.getType().equals("image")) {
                    holder.cv_food.setVisibility(View.GONE);
                    holder.cv_img.setVisibility(View.VISIBLE);
                    Glide.with(context).load(ad.getImg()).override(320, 50)
                            .centerCrop().into(holder.img_ads);
                    holder.img_ads.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "goto url="+ad.getUrl());
                            fm.openBrowser(ad.getUrl());
                        }
                    });
                }
                else {
                    holder.cv_food.setVisibility(View.VISIBLE);
                    holder.cv_img.setVisibility(View.GONE);
                    Log.d(TAG,"ad type=food");
                    holder.tv1.setText(ad.getDesc());
                    holder.tv2.setText(ad.getCal() + " kcal");
                    holder.tv3.setText(" ต่อ " + ad.getUnit());
                    Log.d(TAG,"img="+ad.getImg());
                    Glide.with(context).load(ad.getImg()).into(holder.img_food);
                    holder.cv_food.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fm.openBrowser(ad.getUrl());
                        }
                    });
                }
        }
        else if(holder.vType == CONTENT_TYPE) {
             // premium ends up true when the user holds the food permission, or when this food's
             // status is null or anything other than "P". It is passed on to the add-log dialog.
             food = foodList.get(position);
            fid = food.getFid();
            boolean premium;
            if(food_premium){
                premium=true;
            }
            else{
                premium= (food.getStatus() == null||!food.getStatus().equals("P")) ? true : false;
            }

            // A row whose fid equals this fixed value shows only its description, and its icon,
            // button, extra text and premium badge are hidden.
            if(fid!=null && fid.equals("99999999")){
                Log.d(TAG,"in 9999999 nodata");
                holder.tv1.setText(food.getFdesc());
                holder.tv2.setVisibility(View.GONE);
                holder.tv3.setVisibility(View.GONE);
                holder.im1.setVisibility(View.INVISIBLE);
                holder.bt1.setVisibility(View.INVISIBLE);
                holder.img_premium.setVisibility(View.GONE);
            }
            else {
                holder.tv2.setVisibility(View.VISIBLE);
                holder.tv3.setVisibility(View.VISIBLE);
                holder.im1.setVisibility(View.VISIBLE);
                holder.bt1.setVisibility(View.VISIBLE);
                // Locked case: the food is "P" and the user lacks the permission. Calories are
                // masked, a lock icon is shown, and tapping it opens the dialog with premium
                // false.
                if (!food_premium && food.getStatus() != null && food.getStatus().equals("P")) {

                    Log.d(TAG, "premium="+food.getStatus()+","+food.getFdesc());
                    holder.tv1.setText(food.getFdesc());
                    holder.tv1.setTextColor(ContextCompat.getColor(context, R.color.black));
                    holder.tv2.setText("XXXX kcal");
                    holder.tv3.setText(" ต่อ " + food.getFunit());
                    holder.img_premium.setVisibility(View.VISIBLE);
                    holder.bt1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_outline_black_24dp));
                    holder.bt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fm.openAddLogDialog(food.getFdesc(), food.getFcal(), food.getFunit(), food.getFid(), premium, food.getFtype());
                        }
                    });
                } else {
                    // Unlocked case. On a favorites list the button deletes the item, otherwise
                    // both the button's icon and its listener are cleared.
                    holder.tv1.setTextColor(ContextCompat.getColor(context, android.R.color.tab_indicator_text));
                    holder.tv1.setText(food.getFdesc());
                    holder.tv2.setText(food.getFcal() + " kcal");
                    holder.tv3.setText(" ต่อ " + food.getFunit());
                    holder.img_premium.setVisibility(View.GONE);
                    if (isFavorite) {
                        holder.bt1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete_forever_black_24dp));
                        holder.bt1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes the bound position, which the fragment uses to identify
                                // the row to remove.
                                fm.showConfirmDeleteFood(food.getFid(), position);
                            }
                        });
                    } else {
                        holder.bt1.setImageDrawable(null);
                        holder.bt1.setOnClickListener(null);
                    }

                }
                Log.d(TAG, "food type:" + food.getFtype());

                // Picks the row icon. "fav" and "own" use fixed icons shown at half alpha, "9"
                // resolves fimg1 as a drawable name, and other types use fimg1 when present or
                // else the numbered category icon.
                switch (food.getFtype()){
                    case "fav":
                        iconResId=R.drawable.ic_favorite_24dp;
                        holder.im1.setAlpha(0.5f);
                        break;
                    case "own":
                        iconResId=R.drawable.ic_add_circle_black_24dp;
                        holder.im1.setAlpha(0.5f);
                        break;
                    case "9":
                        // getIdentifier returns 0 when no drawable has that name.
                        iconResId = context.getResources().getIdentifier(food.getFimg1(), "drawable", context.getPackageName());
                        Log.d(TAG, "type=9," + iconResId + "," + food.getFimg1());
                        break;
                    default:
                        Log.d(TAG, "Fimg1:" + food.getFimg1() + "," + food.getFimg2());
                        if (food.getFimg1() == null || food.getFimg1().equals("")) {
                            iconResId = getIconSource(food.getFtype());
                        } else {
                            iconResId = context.getResources().getIdentifier(food.getFimg1(), "drawable", context.getPackageName());
                        }
                        Log.d(TAG, "icon src=" + iconResId);
                        break;

                }
                // Glide loads the resource id directly into the icon view.
                Glide.with(context).load(iconResId).into(holder.im1);
            }
        }
        Log.d(TAG, "position=" + position);
        // Runs for every bound row, ad rows included: binding position 25 or later shows the
        // go-to-top button, and binding anything earlier hides it.
        if (fm != null) {
            if (position < 25) {
                fm.showGotoTopButton(false);
            } else {
                fm.showGotoTopButton(true);
            }
        }

    }
    /**
     * Parses the type as a 1-based index. For "3" this gives index 2, the third icon. Non-numeric
     * text or a value outside 1 to 10, such as "0" or "11", throws and falls back to
     * R.drawable.other.
     */
    private int getIconSource(String src){
        try{
            int index=Integer.parseInt(src)-1;
            return mIconList[index];
        }catch (Exception e){
            Log.d(TAG,"get icon error:"+e.getMessage());
            return R.drawable.other;
        }
    }
    @Override
    public int getItemViewType(int position) {

        // Position 0 and every multiple of AD_POSITION become banners; with an AD_POSITION of 10,
        // positions 0, 10 and 20 would.
        if(!noads && position%AppParameters.AD_POSITION==0) {
            return BANNER_AD_TYPE;
        }
        return CONTENT_TYPE;
    }

    /**
     * Changes only the flag; callers must notify the adapter to rebuild existing rows.
     */
    public void setNoads(boolean noads) {
        this.noads = noads;
    }

    /**
     * The count is foodList alone, so a banner row takes the index of a food entry rather than
     * being inserted between entries.
     */
    @Override
    public int getItemCount() {
        return foodList.size();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter, then
     * redraws.
     */
    public void setFilter(List<Food> foodList) {
        this.foodList = new ArrayList<>();
        this.foodList.addAll(foodList);
        notifyDataSetChanged();
    }
    /**
     * Copies like setFilter but does not notify, so the screen changes only at the next notify
     * call.
     */
    public void clearFilter(List<Food> foodList){
        this.foodList = new ArrayList<>();
        this.foodList.addAll(foodList);
    }

    /**
     * Finds views by id in whichever layout it wraps; ids absent from that layout leave the field
     * null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tv1,tv2,tv3;
        ImageView im1,img_ads;
        ImageView bt1;
        CardView cv_food,cv_img;
        int vType;
        ImageView img_premium;
        ImageView img_food;
         public MyViewHolder(View view,int vType) {
            super(view);
            tv1= (TextView) itemView.findViewById(R.id.textLine1);
             im1=(ImageView) itemView.findViewById(R.id.iconLine);
            tv2= (TextView) itemView.findViewById(R.id.textLine2);
            tv3= (TextView) itemView.findViewById(R.id.textLine3);
            bt1=(ImageView) itemView.findViewById(R.id.addButton);
                // Banner rows are not clickable, and every other row routes taps to onClick below.
                if (vType != BANNER_AD_TYPE) view.setOnClickListener(this);
                this.vType=vType;
                img_premium=(ImageView) itemView.findViewById(R.id.premium_img);
        }
        /**
         * Looks up the tapped food by its current adapter position and opens the add-log dialog.
         * Any exception, such as a stale position, is logged, reported through AppUtils and shown
         * as an error dialog.
         */
        @Override
        public void onClick(View view) {
            try {
                Food f = foodList.get(getAbsoluteAdapterPosition());
                boolean premium;



                 // Same premium rule as in onBindViewHolder.
                 if(food_premium){
                    premium=true;
                }
                else{
                    premium= (f.getStatus() == null  || !f.getStatus().equals("P")) ? true : false;
                }
                if (!f.getFid().equals("99999999")) {
                    Log.d(TAG, "food clicked=" + f.getFdesc() + "," + f.getFid() + ",fav=" + isFavorite);
                    if (isFavorite) {
                        // On a favorites list, setByOwn sends fid while the default sends food_id
                        // as text; outside favorites fid is always used.
                        if(byOwn){
                            fm.openAddLogDialog(f.getFdesc(), f.getFcal(), f.getFunit(), f.getFid(), premium, f.getFtype());
                        }
                        else {
                            fm.openAddLogDialog(f.getFdesc(), f.getFcal(), f.getFunit(), String.valueOf(f.getFood_id()), premium, f.getFtype());
                        }
                    } else {
                        fm.openAddLogDialog(f.getFdesc(), f.getFcal(), f.getFunit(), f.getFid(), premium, f.getFtype());
                    }
                }
            }
             catch (Exception e){
                Log.d(TAG,"Exception:"+e.getMessage());
                AppUtils.logFirebaseClick(context,"exception-foodadapter","noads="+noads,e.getMessage());
                 fm.showExceptionDialog();
            }
        }

        /**
         * Returns false, so long presses are not consumed.
         */
        @Override
        public boolean onLongClick(View view) {


            return false;
        }
    }

}
