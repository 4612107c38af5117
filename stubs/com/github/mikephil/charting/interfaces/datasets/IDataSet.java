// Stand-in for MPAndroidChart: keeps the chart data and settings given to it, draws nothing.
package com.github.mikephil.charting.interfaces.datasets;

/** The range of a data set's entries. */
public interface IDataSet {
    float getXMin();

    float getXMax();

    float getYMax();
}
