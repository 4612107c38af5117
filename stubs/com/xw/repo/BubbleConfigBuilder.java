// Stand-in for BubbleSeekBar: a float-valued slider on android.widget.SeekBar, without the bubble.
package com.xw.repo;

/** Settings for a BubbleSeekBar; build() applies the range and the value to it. */
public class BubbleConfigBuilder {
    private final BubbleSeekBar bubbleSeekBar;
    private float min;
    private float max = 100;
    private float progress;
    private int trackSize;
    private int secondTrackSize;
    private int trackColor;
    private int secondTrackColor;
    private int thumbRadius;
    private int thumbRadiusOnDragging;
    private int thumbColor;
    private boolean showSectionText;
    private int sectionTextColor;
    private int sectionTextSize;
    private int sectionTextPosition;
    private int sectionCount = 10;
    private boolean hideBubble;

    BubbleConfigBuilder(BubbleSeekBar bubbleSeekBar) {
        this.bubbleSeekBar = bubbleSeekBar;
    }

    public void build() {
        // Only min, max and progress reach the bar, and the track, thumb, section-text and bubble
        // settings are kept but never applied, while the library's build applies them all.
        bubbleSeekBar.config(min, max, progress);
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder progress(float progress) {
        this.progress = progress;
        return this;
    }

    public BubbleConfigBuilder trackSize(int dp) {
        trackSize = dp;
        return this;
    }

    public BubbleConfigBuilder secondTrackSize(int dp) {
        secondTrackSize = dp;
        return this;
    }

    public BubbleConfigBuilder trackColor(int color) {
        trackColor = color;
        return this;
    }

    public BubbleConfigBuilder secondTrackColor(int color) {
        secondTrackColor = color;
        return this;
    }

    public BubbleConfigBuilder thumbRadius(int dp) {
        thumbRadius = dp;
        return this;
    }

    public BubbleConfigBuilder thumbRadiusOnDragging(int dp) {
        thumbRadiusOnDragging = dp;
        return this;
    }

    public BubbleConfigBuilder thumbColor(int color) {
        thumbColor = color;
        return this;
    }

    public BubbleConfigBuilder showSectionText() {
        showSectionText = true;
        return this;
    }

    public BubbleConfigBuilder sectionTextColor(int color) {
        sectionTextColor = color;
        return this;
    }

    public BubbleConfigBuilder sectionTextSize(int sp) {
        sectionTextSize = sp;
        return this;
    }

    public BubbleConfigBuilder sectionTextPosition(int position) {
        sectionTextPosition = position;
        return this;
    }

    public BubbleConfigBuilder sectionCount(int count) {
        sectionCount = count;
        return this;
    }

    public BubbleConfigBuilder hideBubble() {
        hideBubble = true;
        return this;
    }
}
