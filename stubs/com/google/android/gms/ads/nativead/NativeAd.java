// Stand-in for AdMob: serves blank test ads, no ad service.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/** A blank native ad. */
public class NativeAd {
    private final MediaContent mediaContent = new MediaContent();

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
