/*
 * Marks a fixed set of calendar days with a red circle background in a MaterialCalendarView. The
 * calendar calls shouldDecorate for each day and applies decorate to the days that match.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

class EventDecoratorNot implements DayViewDecorator {

    private int color;
    private HashSet<CalendarDay> dates;
    private double ratio;
    private Context context;
    public EventDecoratorNot(int color, Collection<CalendarDay> dates,double ratio, Context context) {
        this.color = color;
        // Copying into a HashSet makes shouldDecorate a hash lookup and keeps later changes to the
        // caller's collection out of this decorator.
        this.dates = new HashSet<>(dates);
        this.ratio=ratio;
        this.context=context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // For example, a ratio of 1.5 gives a size of 6 × 1.5 × 1.5 = 13.5.
        float size=(float)(6*ratio*ratio);
        Log.d("DecorateOk","ratio="+ratio+",size="+size+",color="+this.color);
            view.setBackgroundDrawable(ContextCompat.getDrawable(this.context,R.drawable.circle_red));
    }
}
