/*
 * Draws one fixed horizontal arrow measure across the middle of the view, with translucent red
 * circles over its three control points to show where a touch will grab them. The measure is
 * defined in 0–1 coordinates and converted to view pixels on the first draw. The circles use the
 * converted copy, and the arrow is drawn from the relative measure.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;

/**
 * Draws a sample measure with its touch areas.
 */
public class HelpImageView extends View
{
    /** Measure to display, in relative coordinates */
    private Measure mMeasure = null;
    /**
     * Pixel-space copy of mMeasure, computed once on the first draw and used for the circle
     * centres.
     */
    private Measure mViewMeasure = null;

    /** Bounding rectangle of the view */
    private RectF mViewPort = null;

    private Paint mTouchPaint = null;
    /**
     * Circle radius in pixels, set together with mViewMeasure.
     */
    private float touchRadius = 0.0f;

    public HelpImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    protected void initialize(Context context, AttributeSet attrs)
    {
        //horizontal line measure
        mMeasure = new Measure();
        // The arrow runs from 10% to 90% of the width at half height, and its third point sits at
        // the centre.
        mMeasure.type = Measure.TYPE_ARROW;
        mMeasure.subtype = Measure.SUBTYPE_ARROW_START_END;
        mMeasure.color = "00ff00";
        mMeasure.text = "";
        mMeasure.x1 = 0.1f;
        mMeasure.x2 = 0.9f;
        mMeasure.x3 = 0.5f;
        mMeasure.y1 = 0.5f;
        mMeasure.y2 = 0.5f;
        mMeasure.y3 = 0.5f;
        // Set up the paint for the touch areas
        mTouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTouchPaint.setStyle(Paint.Style.FILL);
        // An alpha of 128 makes the red circles about half transparent, so the arrow stays
        // visible.
        mTouchPaint.setColor(Color.argb(128, 255, 0, 0));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The viewport is taken from the size at the first draw and is not recomputed on later
        // draws.
        if (mViewPort == null)
        {
            mViewPort = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        }
        if (mViewMeasure == null)
        {
            mViewMeasure = MeasureFactory.coordinatesToViewSpace(mMeasure, mViewPort, 0);
            // The radius is 15 times the factory scale factor times 1.2. For example, a scale of 2
            // gives 36 pixels.
            touchRadius = 15.0f * MeasureFactory.getScaleFactor(getContext()) * 1.2f;
        }
        canvas.drawCircle(mViewMeasure.x1, mViewMeasure.y1, touchRadius, mTouchPaint);
        canvas.drawCircle(mViewMeasure.x2, mViewMeasure.y2, touchRadius, mTouchPaint);
        canvas.drawCircle(mViewMeasure.x3, mViewMeasure.y3, touchRadius, mTouchPaint);
        // The arrow is drawn after the circles so it appears on top of them.
        MeasureFactory.drawMeasure(getContext(), canvas, MeasureFactory.getMeasurePaint(getContext()), mMeasure, mViewPort, 0);
    }
}
