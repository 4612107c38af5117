/*
 * Pages through banner images in a ViewPager, building one ImageView per page and loading its
 * address with Glide. A tap looks up the link at the same index in url_list. Depending on the
 * action string it opens that link in the host MainActivity's webview dialog or in the browser.
 * The activity comes from whichever fragment was passed to the constructor.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.DashboardFragment;
import com.norrino.CalTrackerApp.MainActivity;
import com.norrino.CalTrackerApp.RecipeListFragment;

import java.util.List;

public class ImageBannerAdapter extends PagerAdapter {
    private static final String TAG="ImageBannerAdapter";
    Context context;

    private final List<String> image_list;
    private final List<String> url_list;
    private RecipeListFragment fm;
    private DashboardFragment dashboard_fm;
    private final ImageView.ScaleType scale_type=ImageView.ScaleType.FIT_XY;
    private String action;

    /**
     * url_list is read at the same index as image_list, so it must hold at least as many entries;
     * getCount depends on image_list alone.
     */
    public ImageBannerAdapter(Context context, List<String> url_list, List<String> image_list, RecipeListFragment fm, String action) {
        Log.d(TAG, "banner image url:" + image_list.size());
        this.context = context;
        this.image_list = image_list;
        this.url_list=url_list;
        this.fm=fm;
        this.action=action;
    }

    /**
     * Sets dashboard_fm and leaves fm null, which is how the click handler tells the two hosts
     * apart.
     */
    public ImageBannerAdapter(Context context, List<String> url_list, List<String> image_list, DashboardFragment dashboard_fm, String action) {
        Log.d(TAG, "banner image url:" + image_list.size());
        this.context = context;
        this.image_list = image_list;
        this.url_list=url_list;
        this.dashboard_fm=dashboard_fm;
        this.action=action;
    }

    @Override
    public int getCount() {
        return image_list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final ImageView mImageView = new ImageView(context);
        String image_url=image_list.get(position);
        Log.d(TAG,"banner image:"+image_url);
        // An empty or null address leaves the page blank, but it still responds to taps.
        if(image_url!=null&&!image_url.equals(""))  {
            Log.d(TAG,"load banner image");
            Glide.with(context).load(image_url).into(mImageView);
        }
        mImageView.setScaleType(scale_type);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url=url_list.get(position);
                MainActivity main_act;
                if(fm!=null) {
                    main_act = (MainActivity) fm.getActivity();
                }else{
                    main_act = (MainActivity) dashboard_fm.getActivity();
                }
                // Any action other than the two below makes the tap do nothing.
                switch(action){
                    case "openWebview":
                        main_act.openWebviewDialog(url,"Ads");
                        break;
                    case "openBrowser":
                        main_act.openBrowser(url);
                        break;
                }
            }
        });
        container.addView(mImageView);
        return mImageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, since that view is also the page key.
        container.removeView( (ImageView)object);
    }
}
