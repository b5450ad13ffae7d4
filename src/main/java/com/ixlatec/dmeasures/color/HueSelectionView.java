/*
 * Draws a hue strip, horizontal or vertical, with a white triangle cursor on each side, and turns
 * touches on the strip into a fully saturated, full-brightness color that it passes to a listener.
 * onDraw lays out the view on every pass and runs the strip along the longer side. On the first
 * pass it also places the cursor from the current color. Touches go through setColorByLocation,
 * and setColor goes the other way through setLocationByColor. Both use one linear scale, from hue
 * 359 at the start of the strip to hue 0 at its end.
 */
package com.ixlatec.dmeasures.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class that draws a color gradient palette, allows you to select a color,
 * and when you move the pointer around, it calls a listener with the color
 * that is currently selected.
 */
public class HueSelectionView extends View {

	private Paint mPaint = null;
	private Paint cursorPaint = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Length along the strip, across which the hue scale is spread; it stays 0 until the first
     * draw, and setLocationByColor treats 0 as not laid out yet.
     */
    private int mLongSide = 0;
    private int mShortSide = 0;
    private float mShiftX = 0.0f;
    private float mShiftY = 0.0f;
    /**
     * True when the view is wider than tall, which makes the strip run left to right; drawing and
     * the touch-to-hue mapping both branch on it.
     */
    private boolean mPortrait = true;
    /**
     * Cursor position in view pixels; -1 in both coordinates means not yet placed, and onDraw then
     * places it from mColor. Only the coordinate along the strip affects drawing.
     */
    private float mCursorX = -1.0f;
    private float mCursorY = -1.0f;
    /**
     * Set by a press that lands inside the view and kept until the matching up event, so drags
     * that leave the view still steer the cursor.
     */
    private boolean mTracking = false;
    /**
     * Cursor triangles already scaled to the band size; built on the first draw and afterwards
     * only shifted along the strip.
     */
    private Path cursorUpScaled = null;
    private Path cursorDownScaled = null;
    private OnColorChangedListener mListener = null;
    private int mColor;
    private Path cursorUp;
    private Path cursorDown;
    /**
     * Height of the unscaled triangles, cos 30° times 100, about 86.6.
     */
    float cursorHeight;
	/**
	 * The short side is split by weight 1 : 3 : 1 into top cursor band, gradient band and bottom
	 * cursor band.
	 */
	private static final int cursorWeight = 1;
	private static final int gradientWeight = 3;

    /**
     * Stops run red, magenta, blue, cyan, green, yellow, red, so hue falls from 360 to 0 along the
     * strip, matching the formula in setColorByLocation.
     */
    private final int[] mColors;

    public HueSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The start color comes from the selected_color attribute in the app namespace, red when
        // absent; it becomes a cursor position only at the first draw, once the size is known.
        this.mColor = attrs.getAttributeIntValue(
    		"http://schemas.android.com/apk/res-auto", 
			"selected_color", 0xFFFF0000);

        // Create a Hue spectrum with colors
        mColors = new int[] {
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
        };
                
        initializeView();
    }
    
    private void initializeView() {
    	
		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.WHITE);

        // Equilateral triangles with a side of 100: cursorUp has its tip
        // at the bottom, cursorDown has its tip at the top
		cursorHeight = new Float(Math.cos(Math.toRadians(30.0f))) * 100.0f;
        cursorUp = new Path();
        cursorUp.moveTo(-50,0);
        cursorUp.lineTo(50,0);
        cursorUp.lineTo(0,cursorHeight);
        cursorUp.lineTo(-50,0); 
        cursorUp.close();
        
        cursorDown = new Path();
        cursorDown.moveTo(0,0);
        cursorDown.lineTo(50,cursorHeight);
        cursorDown.lineTo(-50,cursorHeight);     
        cursorDown.lineTo(0,0); 
        cursorDown.close();
        
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Size and orientation are reread on every draw, but the shader and scaled cursor paths
        // below are built only once, so they keep the sizes from the first pass.
        mWidth = this.getWidth();
        mHeight = this.getHeight();
        mPortrait = mWidth > mHeight;
        mLongSide = mPortrait ? mWidth : mHeight;
        mShortSide = mPortrait ? mHeight : mWidth;

        if (null == mPaint) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (mPortrait) {
            	// No positions are given, so the seven stops are spaced evenly; CLAMP fills
            	// anything past the end with the end color.
            	mPaint.setShader(new LinearGradient(0,0, mWidth,0, mColors, null, Shader.TileMode.CLAMP));
            } else {
            	mPaint.setShader(new LinearGradient(0,0, 0,mHeight, mColors, null, Shader.TileMode.CLAMP));
            }
        }
    	
		// One fifth of the short side; a wide view 100 pixels tall gives 20, so the top cursor
		// takes 0–20, the gradient 20–80 and the bottom cursor 80–100.
		float cursorThickness = mShortSide / 5.0f;

		// first time, select the color
        if ((mCursorX < 0) && (mCursorY < 0)) 
        	setLocationByColor(mColor);

        if (mPortrait) {

            float cursorX = mCursorX;
        	if (cursorUpScaled == null) {
                Matrix m = new Matrix();
                // Fits the triangle's 100 by 86.6 box into a box as tall as the band and as wide
                // as the view, centered on x = 0. CENTER keeps the proportions, so the band height
                // sets the scale and the tip stays at x = 0.
                m.setRectToRect(new RectF(-50, 0, 50, cursorHeight), 
                    new RectF(mWidth / -2.0f, 0, mWidth / 2.0f, 0+cursorWeight * cursorThickness), 
                    Matrix.ScaleToFit.CENTER);
                cursorUpScaled = new Path();
                cursorUp.transform(m, cursorUpScaled);
        	}        	
            Path shiftedCursor = new Path();
            // Offsetting into a new path leaves the cached shape at x = 0 for the next draw.
            cursorUpScaled.offset(cursorX,0, shiftedCursor);
            canvas.drawPath(shiftedCursor, cursorPaint);        	
        	
            canvas.drawRect(mShiftX,0+cursorWeight * cursorThickness, 
        					mWidth,0+(cursorWeight + gradientWeight) * cursorThickness, mPaint);

            cursorX = mCursorX;
        	if (cursorDownScaled == null) {
                Matrix m = new Matrix();
                // Same fit into the bottom band; with cursorUp's tip at the bottom and
                // cursorDown's at the top, both tips point into the strip.
                m.setRectToRect(new RectF(-50, 0, 50, cursorHeight), 
                    new RectF(mWidth / -2.0f, 
                    		0+(cursorWeight + gradientWeight) * cursorThickness, 
                    		mWidth / 2.0f, 
                    		0+(cursorWeight + gradientWeight + cursorWeight) * cursorThickness), 
                    Matrix.ScaleToFit.CENTER);
                cursorDownScaled = new Path();
                cursorDown.transform(m, cursorDownScaled);
        	}        	
            shiftedCursor = new Path();
            cursorDownScaled.offset(cursorX,0, shiftedCursor);
            canvas.drawPath(shiftedCursor, cursorPaint);        	
        } 
        else {
        	
            float cursorY = mCursorY;
        	if (cursorUpScaled == null) {
                Matrix m = new Matrix();
                // For a tall view, each triangle is turned a quarter turn about the middle of its
                // height, then fitted into a band as wide as the cursor band and as tall as the
                // view.
                m.setRotate(-90, 0, cursorHeight / 2);
                Path rotateCursorUp = new Path();
                cursorUp.transform(m, rotateCursorUp);
        		
                m = new Matrix();
                m.setRectToRect(new RectF(-50, 0, 50, cursorHeight), 
                    new RectF(0, mHeight / -2.0f, 0+cursorWeight * cursorThickness, mHeight / 2.0f), 
                    Matrix.ScaleToFit.CENTER);
                cursorUpScaled = new Path();
                rotateCursorUp.transform(m, cursorUpScaled);
        	}        	
            Path shiftedCursor = new Path();
            cursorUpScaled.offset(0,cursorY, shiftedCursor);
            canvas.drawPath(shiftedCursor, cursorPaint);        	
        	
            canvas.drawRect(0+cursorWeight * cursorThickness, mShiftY, 
        			0+(cursorWeight + gradientWeight) * cursorThickness, mHeight, mPaint);

            cursorY = mCursorY;
        	if (cursorDownScaled == null) {
                Matrix m = new Matrix();
                m.setRotate(-90, 0, cursorHeight / 2);
                Path rotateCursorUp = new Path();
                cursorDown.transform(m, rotateCursorUp);
        		
                m = new Matrix();
                m.setRotate(90);
                // Fits the turned triangle into the right band, from four fifths of the width to
                // the full width.
                m.setRectToRect(new RectF(-50, 0, 50, cursorHeight), 
                    new RectF(0+(cursorWeight + gradientWeight) * cursorThickness, 
                    		mHeight / -2.0f, 
                    		0+(cursorWeight + gradientWeight + cursorWeight) * cursorThickness, 
                    		mHeight / 2.0f), 
                    Matrix.ScaleToFit.CENTER);
                cursorDownScaled = new Path();
                rotateCursorUp.transform(m, cursorDownScaled);
        	}        	
            shiftedCursor = new Path();
            cursorDownScaled.offset(0,cursorY, shiftedCursor);
            canvas.drawPath(shiftedCursor, cursorPaint);        	
        }
	}

    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the sizes from the specs whatever their measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 
        		MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        boolean processed = false;

        boolean inside = (x >= mShiftX && x <= mShiftX + mWidth &&
               y >= mShiftY && y <= mShiftY + mHeight);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only inside the view; it moves the cursor and redraws, and the
                // move and up events that follow recompute mColor.
                mTracking = processed = inside;
                if (processed) {
                    mCursorX = x;
                    mCursorY = y;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Moves and the final up count only while a press is being tracked.
                processed = mTracking;
                break;
        }

        // When we are tracking a motion and we are not inside the rectangle,
        // clamp the cursor to the edges of the rectangle.
        if (processed) {
            if (!inside) {
                // Clamping keeps the cursor on the strip; in a 600-wide view, dragging to x = -30
                // pins mCursorX at 0, the hue-359 end.
                mCursorX = Math.min(Math.max(mShiftX, x), mShiftX + mWidth);
                mCursorY = Math.min(Math.max(mShiftY, y), mShiftY + mHeight);
            } else {
                mCursorX = x;
                mCursorY = y;
            }
            setColorByLocation(mCursorX, mCursorY);
            invalidate();
        }

        // Tracking ends only after the up event's position has been applied above.
        mTracking = mTracking && (event.getAction() != MotionEvent.ACTION_UP);

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
    

    /**
     * Keeps only the hue and forces saturation and value to 1, so a dark or pale blue becomes pure
     * blue. The listener is not called.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;
        mColor = Color.HSVToColor(hsv);

        setLocationByColor(mColor);
        invalidate();
    }

    public int getColor() {
    	return mColor;
    }
    
    /**
     * Maps the position along the strip linearly onto hues 359 down to 0. With mLongSide 600 and x
     * 200, hue = 359 × (1 − 200/600) ≈ 239.3, close to blue, which is where the gradient shows
     * blue.
     */
    private void setColorByLocation(float x, float y) {
        float[] hsv = new float[3];

        float distance = (mPortrait ? x - mShiftX : y - mShiftY);
        hsv[0] = (float)(360 - 1) * (1.0f - (distance / (float)mLongSide));
        if (hsv[0] >= 360) hsv[0] = 0.0f; 
        hsv[1] = 1.0f;
        hsv[2] = 1.0f;

        mColor = Color.HSVToColor(hsv);
        // Passing the view's id lets one listener serve several views.
        if (null != mListener) mListener.colorChanged(
        	this.getId(), mColor, false);
    }

    /**
     * The inverse mapping: hue h lands at (359 − h)/359 of the long side, so hue 240 sits near 199
     * of 600 pixels and hue 0 at the far end. Before layout the cursor is reset to -1, -1 so that
     * onDraw places it.
     */
    private void setLocationByColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        if (mLongSide > 0) {
            float distance = (float)(360 - 1) - hsv[0];
            distance /= (float)(360 - 1);
            float position = distance * (float)mLongSide;

            mCursorX = (mPortrait ? mShiftX + position : 0.0f);
            mCursorY = (!mPortrait ? mShiftY + position : 0.0f);

        } else {
            mCursorX = mCursorY = -1.0f;
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }
    
}
