package com.norrino.CalTrackerApp.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norrino.CalTrackerApp.R;

/**
 * Draws a half-ring gauge over the upper half of a circle: a full 180-degree background band, then
 * a second band of the same width whose sweep follows the degree given at construction. When
 * isOver is set the background is red and the primary-coloured band shrinks as degree grows;
 * otherwise the background is primary and a green band grows with degree.
 */
public class HalfPieView extends View {

    private static final String TAG = "HalfPieView";
    private int degree = 0;
    private boolean isOver = false;

    public HalfPieView(Context context, int degree, boolean isOver) {
        super(context);
        this.degree = degree;
        this.isOver = isOver;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        // The radius scales with view width: a 530 px wide view gives r = 200.
        float r = (float) (width / 2.65); //รัศมี

        //วงจาน background
        Paint p = new Paint();
        p.setStrokeWidth(120);
        p.setStyle(Paint.Style.FILL);
        RectF rect = new RectF();
        p.setStyle(Paint.Style.STROKE);
        float mCenterX = width / 2;
        // This reduces to r + 100, so the top of the circle sits 100 px below the view's top; with
        // r = 200 the centre is at y = 300 and the 120 px stroke, centred on the arc, reaches up
        // to y = 40.
        float mCenterY = height - (height - r - 100);

        rect.set(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);

        //วงจานแคลลอรีที่ดื่ม
        Paint pf = new Paint();
        pf.setStrokeWidth(120);
        pf.setStyle(Paint.Style.STROKE);

        RectF fitem = new RectF();
        fitem.set(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);

        if (isOver) {
            p.setColor(getContext().getResources().getColor(R.color.redBar));
            // A start of 180 is the left side and positive sweep runs clockwise, so a 180-degree
            // sweep covers the upper half from left to right.
            canvas.drawArc(rect, 180, 180, false, p);

            pf.setColor(getContext().getResources().getColor(R.color.colorPrimary));
            // A degree of 30 gives a 150-degree band from the left, leaving the last 30 degrees of
            // red showing on the right.
            canvas.drawArc(fitem, 180, 180 - degree, false, pf);
        } else {
            p.setColor(getContext().getResources().getColor(R.color.colorPrimary));
            canvas.drawArc(rect, 180, 180, false, p);

            pf.setColor(getContext().getResources().getColor(R.color.greenBar));
            canvas.drawArc(fitem, 180, degree, false, pf);
        }

    }
}
