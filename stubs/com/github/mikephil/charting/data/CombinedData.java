// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Bar and line data shown together; its range covers both. */
public class CombinedData extends ChartData<IDataSet> {
    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    @Override
    List<? extends IDataSet> sets() {
        List<IDataSet> all = new ArrayList<>();
        if (barData != null) {
            all.addAll(barData.dataSets);
        }
        if (lineData != null) {
            all.addAll(lineData.dataSets);
        }
        return all;
    }
}
