// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<IBarDataSet> sets) {
        dataSets.addAll(sets);
    }
}
