/*
 * Popup marker for an MPAndroidChart chart that shows the highlighted entry's Y value with a " kg"
 * suffix, next to a date string fixed when the marker is built. The chart calls refreshContent on
 * each highlight to fill the two text views, then getOffset to place the popup.
 */
package com.norrino.CalTrackerApp.graph;

import android.content.Context;
import android.widget.TextView;

import com.norrino.CalTrackerApp.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class CustomMarkerView extends MarkerView {

    /**
     * Field initializers run after super(...) returns, so the layout passed to the constructor is
     * already inflated and these lookups can find their views.
     */
    private TextView weight_tv = (TextView) findViewById(R.id.weight);
    private TextView date_tv = (TextView) findViewById(R.id.date);
    private String click_date = null;

    public CustomMarkerView(Context context, int layoutResource, String click_date) {
        super(context, layoutResource);
        this.click_date = click_date;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        weight_tv.setText(e.getY() + " kg");
        // The date comes from the constructor, not from the entry, so every highlighted point
        // shows the same date text; a null click_date is printed as "null".
        date_tv.setText("" + click_date);

        // The superclass call comes after the text is set so that it lays out the marker with the
        // new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker left by its full width so it ends at the touched point, and 100 pixels
        // down from it.
        return new MPPointF(-(getWidth()), 100);
    }
}
