/*
 * Shows a three-column grid of food categories and opens a filtered food list when one is picked,
 * with an ad shown above or beside it. The parallel arrays below are zipped into FoodCategory
 * items by getCategoryList, and openFoodList turns a category key into FoodListFragment arguments.
 * Unless the "permission_noads" preference is true, initialAds picks a native ad on narrow screens
 * and a banner otherwise, and records the choice in isBanner so refreshAds later hides the right
 * view. The loaded native ad is kept in currentNativeAd and destroyed when replaced or when the
 * view goes away.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.FoodCategoryAdapter;
import com.norrino.CalTrackerApp.model.FoodCategory;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

public class FoodCategoryFragment extends Fragment {

    public String TAG = "FoodCategoryFragment";

    /**
     * Filled by getCategoryList and handed to the adapter as the same list instance; it is cleared
     * before each fill, so re-creating the view does not duplicate categories.
     */
    private final List<FoodCategory> foodCatList = new ArrayList<>();
    private TemplateView template;
    private AdView mAdView;
    /**
     * Holds the native ad on screen so that a newer ad or onDestroyView can destroy it.
     */
    private NativeAd currentNativeAd;

    private SharedPreferences prefs;
    /**
     * Set only by initialAds and read by refreshAds; it stays at its default of true when ads were
     * never loaded.
     */
    private boolean isBanner = true; // is banner or native ad

    /**
     * Index i here pairs with imgText[i] and catList[i]. getCategoryList loops over catList.length
     * and indexes the other two arrays, so all three must keep the same length (26 now) and order,
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    private final Integer[] mThumbIds = {
            R.drawable.food_all, R.drawable.food_fav, R.drawable.food_own,
            R.drawable.thai, R.drawable.onlydish, R.drawable.inter,
            R.drawable.snack, R.drawable.sweet, R.drawable.drink,
            R.drawable.fruit, R.drawable.instant,
            R.drawable.other,
            R.drawable.starbuck, R.drawable.mk,
            R.drawable.fastfood_kfc,R.drawable.fastfood_mc,R.drawable.fastfood_kk,R.drawable.fastfood_garret,
            R.drawable.aubonpain,R.drawable.auntieannes,R.drawable.dairyqueen,R.drawable.pizzahut,R.drawable.subway,R.drawable.sulbing,R.drawable.bonchon,
            R.drawable.cp
    };

    // Category captions, in the same order as the images
    private final String[] imgText = {
            "อาหารทั้งหมด", "อาหารโปรด", "อาหารส่วนตัว",
            "อาหารไทย", "อาหารจานเดียว", "อาหารนานาชาติ",
            "ของว่าง", "ของหวาน", "เครื่องดื่ม",
            "ผลไม้", "อาหารสำเร็จรูป",
            "อื่นๆ",
            "สตาร์บัค", "MK สุกี้",
            "KFC เคเอฟซี","McDonald แมคโดนัลด์","คริสปี้ ครีม","การ์เร็ต ป๊อปคอร์น",
            "Au bon pain\nโอบองแปง","Auntie Anne's","Dairy Queen\nแดรี่ควีน","Pizza Hut\nพิซซ่าฮัท","Subway ซับเวย์","SulBing ซอลบิง","Bonchon บอนชอน",
            "CP ซีพี"
            ,
    };

    /**
     * Keys passed to openFoodList: "all", "favorite" and "own" get special handling and every
     * other key is forwarded as is. The numeric keys are not in ascending order ("10" sits before
     * "8"), so match entries by position, not by value.
     */
    private final String[] catList = {
            "all", "favorite", "own",
            "1", "2", "3",
            "4", "5", "6",
            "7", "10", "8",
            "9-starbuck", "9-mk",
            "9-fastfood_kfc","9-fastfood_mc","9-fastfood_kk","9-fastfood_garret",
            "9-aubonpain","9-auntieannes","9-dairyqueen","9-pizzahut","9-subway","9-sulbing","9-bonchon",
            "9-cp"
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below runs and can hide the menu items this screen
        // does not use.
        setHasOptionsMenu(true);
        // Preferences file named after the app package; only the "permission_noads" flag is read
        // from it here.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category,
                container, false);

        // Both fields must be set before initialAds, because the ad loaders and their callbacks
        // use these fields rather than the view passed in.
        template = view.findViewById(R.id.my_template);
        mAdView = view.findViewById(R.id.adView);

        // initialAds catches its own exceptions, so the category grid is still built when ad setup
        // fails.
        initialAds(view);
        initialRecycleView(view);

        return view;
    }

    /**
     * Maps a catList key to arguments for FoodListFragment. For example, "9-mk" gives
     * action="category" and category="9-mk", "favorite" gives only action="favorite", and "all"
     * leaves the bundle empty.
     */
    public void openFoodList(String category) { // open food list
        Log.d(TAG, "category:" + category);

        FoodListFragment frag = new FoodListFragment();
        Bundle bundle = new Bundle();

        switch (category) {
            case "all":
                // no arguments: show all food
                break;
            case "favorite":
                bundle.putString("action", "favorite");
                break;
            case "own":
                bundle.putString("action", "own");
                break;

            default:
                bundle.putString("action", "category");
                bundle.putString("category", category);
                break;
        }

        // The bundle is set even when empty, so for "all" FoodListFragment gets arguments with no
        // "action" key.
        frag.setArguments(bundle);


        ((MainActivity) getActivity()).openNewFragment(frag);
    }


    private void initialRecycleView(View view) {// init all category button
        getCategoryList();

        // Three columns: the 26 categories fill 9 rows, the last holding 2 items.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        RecyclerView rv_list = view.findViewById(R.id.recycler_view);
        FoodCategoryAdapter foodCategoryAdapter = new FoodCategoryAdapter(foodCatList, getContext(), this);
        rv_list.setLayoutManager(manager);
        rv_list.setAdapter(foodCategoryAdapter);
    }

    private void getCategoryList() {// get category list

        foodCatList.clear();

        for (int i = 0; i < catList.length; i++) {
            FoodCategory item = new FoodCategory(mThumbIds[i], imgText[i], catList[i]);
            foodCatList.add(item);
        }
    }

    //Initial Banner and Native ads2
    private void initialAds(View view) {
        try {
            if (prefs != null) {
                // Ads load only when the flag is missing or false; when it is true, nothing is
                // loaded and isBanner keeps its old value.
                if (!prefs.getBoolean("permission_noads", false))//Check if user want to see ads or not
                {
                    if (getActivity() != null) {
                        int screenWidth = AppUtils.getScreenWidthNew(getActivity()); //Get Screen Width
                        Log.d(TAG, "width:" + screenWidth);
                        // Screens at most 352 wide get the native ad and wider ones the banner, so
                        // 320 picks native and 360 picks banner. The view of the other kind is not
                        // hidden here.
                        if (screenWidth <= 352) {//For smallMedium and small Native Ads
                            loadNativeAds(view);
                            isBanner = false;
                        } else {//For Banner Ads
                            loadBannerAds(view);
                            isBanner = true;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.d(TAG, "refresh all:" + ex.getMessage());
        }


    }


    /**
     * Public entry point for re-checking the ads preference. When it is true, it hides the banner
     * or the native template according to isBanner. Otherwise it runs initialAds again, which
     * starts a fresh load. A null prefs or view throws an exception that is caught and only
     * logged.
     */
    public void refreshAds() {
        try {
            Log.d(TAG, "refresh ads:" + prefs.getBoolean("permission_noads", false));
            if (prefs.getBoolean("permission_noads", false)) { //Check if user want to see ads or not
                if (isBanner)
                    mAdView.setVisibility(View.GONE);
                else
                    template.setVisibility(View.GONE);
            } else {
                initialAds(getView()); //load ads
            }
        } catch (Exception ex) {
            Log.d(TAG, "refresh ads:" + ex.getMessage());
        }

    }
    //End Initial Banner and Native ads2

    /**
     * ==================Banner ad==================
     */
    private void loadBannerAds(View view) {
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (mAdView.getVisibility() == View.GONE)
                    mAdView.setVisibility(View.VISIBLE);

                Log.d(TAG, "on loaded" + mAdView.getVisibility());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "Ad error:" + errorCode);
                // A failed banner load hides the view instead of leaving empty space.
                mAdView.setVisibility(View.GONE);

            }

        });
    }

    //================================native ad================================
    private void loadNativeAds(View view) {

        if (getContext() != null) {

            // The native ad unit id comes from a string resource.
            AdLoader adLoader = new AdLoader.Builder(getContext(), getResources().getString(R.string.ad_banner_category_native))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {

                            // The view may be destroyed before the ad arrives. The ad is then
                            // destroyed unused, because template belongs to the dead view.
                            if (getView() == null) {
                                nativeAd.destroy();
                                return;
                            }
                            // The earlier ad is destroyed before the reference is replaced, so
                            // repeated refreshAds calls do not keep old ads alive.
                            if (currentNativeAd != null)
                                currentNativeAd.destroy();
                            currentNativeAd = nativeAd;

                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();

                            template.setStyles(styles);
                            template.setNativeAd(nativeAd);

                            // The media view inside the template is registered with the native ad
                            // view before content is set, so video or image media renders in it,
                            // center-cropped.
                            MediaView mediaView = template.findViewById(R.id.ad_media);
                            template.getNativeAdView().setMediaView(mediaView);

                            Log.d(TAG, "ads media:" + nativeAd.getMediaContent());

                            mediaView.setMediaContent(nativeAd.getMediaContent());
                            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

                            // Undoes the GONE set by an earlier failed load.
                            template.getNativeAdView().setVisibility(View.VISIBLE);

                        }
                    }).withAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Only the inner native ad view is hidden; refreshAds hides the outer
                            // template instead.
                            template.getNativeAdView().setVisibility(View.GONE);
                            Log.d(TAG, "Failed to load ad:" + loadAdError.getMessage());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

    }
    //================================end native ad================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Of the items looked up here, only m_more is left visible on this screen.
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen under this class's simple name each time the fragment resumes.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());

    }

    @Override
    public void onDestroyView() {
        // Destroyed before super.onDestroyView, and the field is nulled so a later load cannot
        // destroy the same ad twice.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selected item is reported as handled, without any action taken here.
        return true;
    }

}
