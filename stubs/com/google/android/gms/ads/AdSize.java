// Stand-in for AdMob: serves blank test ads, no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Banner height in dp of the blank test ad. */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
