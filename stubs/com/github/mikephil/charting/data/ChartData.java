// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Data sets whose combined range is the range of all their entries. */
public abstract class ChartData<T extends IDataSet> {
    final List<T> dataSets = new ArrayList<>();

    List<? extends IDataSet> sets() {
        return dataSets;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet set : sets()) {
            min = Math.min(min, set.getXMin());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet set : sets()) {
            max = Math.max(max, set.getXMax());
        }
        return max;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet set : sets()) {
            max = Math.max(max, set.getYMax());
        }
        return max;
    }
}
