// Stand-in for AdMob: serves blank test ads, no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner whose every load succeeds and shows a blank test ad, labelled "Test Ad". */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /** Shows the test ad and tells the listener set by then that it loaded, as the service does later on. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getChildCount() == 0) {
                TextView ad = new TextView(getContext());
                ad.setText("Test Ad");
                addView(ad);
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }
}
