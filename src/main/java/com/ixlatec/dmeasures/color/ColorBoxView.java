/*
 * Draws one color as a rounded square centred in the view, with its edge scaled from the shorter
 * view side. The color and the scale come from the res-auto attributes selected_color (default
 * red) and scale (default 1), and setColor repaints with a new color.
 */
package com.ixlatec.dmeasures.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorBoxView extends View {
	
	private int mColor;
    private float mScale;

	public ColorBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Get color setting
		mColor  = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "selected_color", Color.RED);
        mScale = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "scale", 1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
	
		// The spec sizes are used whatever their mode, so the view takes all the space it is
		// offered.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		int px = getWidth();
		int py = getHeight();

		// Draw color
        float edge = Math.min(px, py) * mScale;
        // For a 200x100 view with scale 0.8, edge is 80, left is 60 and top is 10.
        float left = (px - edge) / 2;
        float top = (py - edge) / 2;
		
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(mColor);		
	    paint.setStyle(Paint.Style.FILL);
		
	    RectF r = new RectF(left, top, left + edge, top + edge);
	    // The corner radius is one fifth of the edge, so the rounding grows with the box.
	    float rx = edge * 0.2f, ry = edge * 0.2f;
	    
		canvas.drawRoundRect(r, rx, ry, paint);
	}
	
	public void setColor(int c) {
		
		mColor = c;
		invalidate();
	}
	
	public int getColor() {
		
		return mColor;
	}
}
