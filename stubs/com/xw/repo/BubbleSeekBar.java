// Stand-in for BubbleSeekBar: a float-valued slider on android.widget.SeekBar, without the bubble.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** Slides from min to max in steps of 0.1; the listener hears the value as a float. */
public class BubbleSeekBar extends SeekBar {
    private static final int STEPS_PER_UNIT = 10;

    private final BubbleConfigBuilder configBuilder = new BubbleConfigBuilder(this);
    private float min;
    private OnProgressChangedListener progressListener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Change events come through SeekBar's own listener, so calling setOnSeekBarChangeListener
        // on this bar replaces it and the float listener hears nothing more, while the library's
        // BubbleSeekBar is a plain View with no such listener.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener != null) {
                    float value = getProgressFloat();
                    progressListener.onProgressChanged(BubbleSeekBar.this, Math.round(value), value, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    float value = getProgressFloat();
                    progressListener.getProgressOnActionUp(BubbleSeekBar.this, Math.round(value), value);
                    progressListener.getProgressOnFinally(BubbleSeekBar.this, Math.round(value), value, true);
                }
            }
        });
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return configBuilder;
    }

    /** The value, rounded to one decimal. */
    public float getProgressFloat() {
        return Math.round((min + (float) getProgress() / STEPS_PER_UNIT) * STEPS_PER_UNIT) / (float) STEPS_PER_UNIT;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    void config(float min, float max, float progress) {
        this.min = min;
        setMax(Math.round((max - min) * STEPS_PER_UNIT));
        setProgress(Math.round((progress - min) * STEPS_PER_UNIT));
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }
}
