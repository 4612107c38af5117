// Stand-in for Google's native ad templates: shows blank test ads, no ad service.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/** A frame holding a NativeAdView; views declared inside it in a layout stay its children. */
public class TemplateView extends FrameLayout {
    private final NativeAdView nativeAdView;
    private NativeTemplateStyle styles;
    private NativeAd nativeAd;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nativeAdView = new NativeAdView(context, null);
        addView(nativeAdView);
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
    }

    /** Shows the blank native ad, labelled "Test Ad", in the NativeAdView. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (nativeAdView.getChildCount() == 0) {
            TextView label = new TextView(getContext());
            label.setText("Test Ad");
            nativeAdView.addView(label);
        }
    }
}
