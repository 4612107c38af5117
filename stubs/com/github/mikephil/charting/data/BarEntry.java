// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
