/*
 * A TextureView that sets its own measured size to keep the aspect ratio given to setAspectRatio.
 * That method stores the ratio as long side over short side and asks for a new layout; onMeasure
 * then either keeps the offered width and derives the height, or keeps the height and derives the
 * width. Until a ratio is set, the height is the width times a fixed 4:3-named factor.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.norrino.CalTrackerApp.util.AppParameters;

public class AutoFitTextureView extends TextureView {
    /**
     * Ratio width of the camera sensor orientation
     */
    private int mRatioWidth = 0;
    /**
     * Ratio height of the camera sensor orientation
     */
    private int mRatioHeight = 0;
    /**
     * aspect ratio of the camera image
     */
    private double mRatio = 0.0;

    private final String TAG = "AutoFitTextureView";

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * After this, mRatio is the long side over the short side and is at least 1: for 4000×3000,
     * 3000/4000 = 0.75, and 4000 > 0.75×3000 switches it to 1.333. For 3000×4000 it stays 1.333.
     * Zero passes the check, and onMeasure treats it as unset.
     */
    public void setAspectRatio(int width, int height) {
        Log.d(TAG, "setAspectRatio:" + width + "," + height);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        //height/ width
        mRatio = (double) mRatioHeight / (double) mRatioWidth;
        //detect case camera sensor width > height
        if ((double) mRatioWidth > mRatio * (double) mRatioHeight) {
            //width/height
            mRatio = (double) mRatioWidth / (double) mRatioHeight;
        }
        Log.d(TAG, "setAspectRatio:" + mRatioWidth + "," + mRatioHeight + "," + mRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG, "onMeasure:" + width + "," + height);
        int newHeight ;
        int newWidth ;

        // No ratio yet, so fall back to a height derived from the width.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            Log.d(TAG, "setMeasure firstime:" + width + "," + height);
            newHeight = (int)(width * AppParameters.IMAGE_RATIO_43);
            Log.d(TAG, "setMeasure firstime:" + width + "," + newHeight);
            setMeasuredDimension(width, newHeight);
        } else {
            //narrower than the ratio: derive the height from the width
            if ((double) width < (double) height * mRatio) {
                newHeight = (int) ((double) width * mRatio);
                Log.d(TAG, "setMeasure:" + width + "," + newHeight);
                setMeasuredDimension(width, newHeight);
            } else {
                // Example with ratio 1.333: offered 2000×1080, the width becomes 1440; at exactly
                // 1:1 the view becomes a square sized by the width.
                if (mRatio != 1.0) {
                    // wider case: derive the width from the height
                    newWidth = (int) ((double) height * mRatio);
                    Log.d(TAG, "setMeasure w>h:" + height + "," + newWidth);
                    setMeasuredDimension(newWidth, height);
                } else {
                    Log.d(TAG, "1:1");
                    setMeasuredDimension(width, width);
                }
            }
        }
    }

    /**
     * Returns 0.0 until setAspectRatio has been called.
     */
    public double getRatio() {
        return mRatio;
    }
}
