/*
 * Shows a swipeable set of images in a ViewPager, in one of two modes fixed by the constructor
 * used. The URL constructor keeps up to three non-empty image URLs, and a tap on a page opens
 * openFullScreenImage with that page's URL. The drawable constructor takes an array of image
 * resources plus a Dialog, and a tap dismisses that Dialog. getCount and instantiateItem both
 * branch on isDrawable, so each mode reads only its own array. Each page is a new ImageView loaded
 * by Glide, added to the container and returned as its own page key.
 */
package com.norrino.CalTrackerApp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

public class ImageSwipeAdapter extends PagerAdapter{

    private static final String TAG = "ImageSwipeAdapter";
    /**
     * Set only by the drawable constructor; the drawable-mode tap handler dismisses it, so that
     * constructor needs a non-null Dialog.
     */
    private Dialog dialog;
    Context context;
    private Integer [] image_list;
    private String [] url_list;
    /**
     * Number of filled slots in url_list in URL mode; e.g. URLs "a", "" and "c" give url_list
     * {"a","c",null} and count 2, so two pages.
     */
    private  int count=0;
    private  boolean isDrawable=false;
    /**
     * Default for URL mode; the drawable constructor replaces it with the caller's scale type.
     */
    private ImageView.ScaleType scale_type = ImageView.ScaleType.CENTER_CROP;

    public ImageSwipeAdapter(Context context, String url1, String url2, String url3) {
        Log.d(TAG,"image url:"+url1+","+url2+","+url3);
        this.context=context;
        url_list = new String[3];

        // A null or empty URL is skipped and the rest fill the first slots. count only counts the non-empty
        // ones, and getCount pages slots 0 to count-1.
        if(url1!=null && !url1.equals("")) {
            url_list[count] = url1;
            count+=1;
        }
        if(url2!=null && !url2.equals("")) {
            url_list[count] = url2;
            count+=1;
        }
        if(url3!=null && !url3.equals("")) {
           url_list[count] = url3;
           count+=1;
        }
    }

    public ImageSwipeAdapter(Context context, Integer[] image_list, ImageView.ScaleType scale_type, boolean fromDrawable, Dialog dl) {
        this.context=context;
        this.image_list=image_list;
        this.isDrawable = fromDrawable;
        this.scale_type = scale_type;
        this.dialog = dl;
    }

    @Override
    public int getCount() {
        if(isDrawable) {
            // In drawable mode every array entry becomes a page.
            return image_list.length;
        }else{
            Log.d(TAG,"url_list:"+url_list.length+","+count);
            return count;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);

        if(isDrawable) {
            final int img = image_list[position];
            // Glide treats the Integer as an Android resource id.
            Glide.with(context).load(img).into(imageView);
            imageView.setScaleType(scale_type);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }else{
                final String url = url_list[position];
                // Slots 0 to count-1 hold the non-empty URLs.
                if(url!=null && !url.equals("")) {
                    Glide.with(context).load(url).into(imageView);
                }

                imageView.setScaleType(scale_type);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The 0 tells openFullScreenImage to load the URL rather than a resource.
                        openFullScreenImage(url,0);
                    }
                });
        }

        container.addView(imageView);
        // The ImageView itself is the page key, which is why isViewFromObject compares by identity
        // and destroyItem casts the key back to remove it.
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView)object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view==object;
    }

    private void openFullScreenImage(String url,int img) {
        // Overriding onTouchEvent makes any touch on the dialog close it, in addition to the
        // outside-touch cancel set below.
        final Dialog dialog = new Dialog(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dismiss();
                return true;
            }
        };

        // Must come before content is added, since Android rejects a window feature request once
        // the dialog has content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent background leaves only the enlarged image visible over the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        ImageView blowupImage = new ImageView(context);

        // An img of 0 selects the URL; any other value is loaded as a resource.
        if(img==0) {
            Glide.with(context).load(url).into(blowupImage);
        }else{
            Glide.with(context).load(img).into(blowupImage);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // A 50-pixel margin on each side, in raw pixels as setMargins takes them.
        layoutParams.setMargins(50,50,50,50);

        dialog.addContentView(blowupImage, layoutParams);
        dialog.show();
    }

}
