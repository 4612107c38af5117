// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.highlight;

/** A selected value: its x and y, and its y position on screen in pixels. */
public class Highlight {
    private final float x;
    private final float y;
    private final float yPx;

    public Highlight(float x, float y, float yPx) {
        this.x = x;
        this.y = y;
        this.yPx = yPx;
    }

    public float getYPx() {
        return yPx;
    }
}
