package com.ixlatec.dmeasures.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Saturation/value square for the current hue. Saturation runs 0 to 1 from left to right, and
 * value runs 1 at the top to 0 at the bottom. It is drawn as the largest square centred in the
 * view.
 */
public class HueGradientView extends View {

	private Paint basePaint;
	private Paint cursorPaint1;
	private Paint cursorPaint2;
	
	private int mColor;
	/**
	 * mBaseColor is always the pure hue at full saturation and value. mColor is the color actually
	 * picked.
	 */
	private int mBaseColor = Color.RED;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	private float mShiftX = 0;
	private float mShiftY = 0;
	
	/**
	 * A cursor of -1 means its position is not yet known. onDraw places it from mColor once the
	 * size is set.
	 */
	private float mCursorX = -1;
	private float mCursorY = -1;
	
	private boolean mTracking = false;
	
	private OnColorChangedListener mListener = null;
	
	private Bitmap maskBg = null;
	private Bitmap mask = null;
	private Bitmap mask2 = null;
	private Bitmap result1 = null;
	private Bitmap	result2 = null;
	
	public HueGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);

		//Get color setting
        mColor  = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "selected_color", mBaseColor);
        // Base color takes its hue from the initial color.
        mBaseColor = getBaseColor(mColor);
        
		initializeView();
	}
	
	private void initializeView() {
		
		//Base paint
		basePaint = new Paint();
		basePaint.setColor(mBaseColor);
		
		//Cursor paint -- inner cursor is white, outer is black
		cursorPaint1 = new Paint();
		cursorPaint1.setDither(true);
		cursorPaint1.setStyle(Paint.Style.STROKE);
		cursorPaint1.setColor(Color.WHITE);

		cursorPaint2 = new Paint();
		cursorPaint2.setDither(true);
		cursorPaint2.setStyle(Paint.Style.STROKE);
		cursorPaint2.setColor(Color.BLACK);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
			
		//Want to use square drawing area
		int min = Math.min(this.getWidth(), this.getHeight());

		// Example: a 300x200 view gives min 200, mShiftX 50 and mShiftY 0.
		mWidth = mHeight = min;
		
		//Need to shift x if this isn't a square view
		mShiftX = (1.0f * (this.getWidth() - min)) / 2;
		
		//Need to shift y if this isn't a square view
		mShiftY = (1.0f * (this.getHeight() - min)) / 2;
		
		// Rebuilt each draw so the latest mBaseColor is used.
		basePaint = new Paint();
		basePaint.setColor(mBaseColor);
		
		//Draw rectangle in background
		canvas.drawRect(mShiftX, mShiftY, mWidth + mShiftX, mHeight + mShiftY, basePaint);

		// The mask bitmaps are built at the square's size on the first draw, and built again when
		// the view is laid out at another size.
		if (maskBg != null && maskBg.getWidth() != mWidth)
			maskBg = mask = mask2 = result1 = result2 = null;
		
		//Background mask gradient
		if (maskBg == null) {
			maskBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(maskBg);
			Paint p = new Paint();
			// Vertical white-to-black gradient laid over the hue.
			p.setShader(new LinearGradient(0, 0, 0, mHeight, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP));
			p.setDither(true);
			c.drawRect(0,  0, mWidth, mHeight, p);
		}
		
		//First mask gradient
		if (mask == null) {
			mask = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mask);
			Paint p = new Paint();
			// Transparent at the left and opaque at the right.
			p.setShader(new LinearGradient(0, 0, mWidth, 0, 0x00FFFFFF, 0xFF000000, Shader.TileMode.CLAMP));
			p.setDither(true);
			c.drawRect(0,  0, mWidth, mHeight, p);
		}
		
		//Second mask gradient
		if (mask2 == null) {
			mask2 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mask2);
			Paint p = new Paint();
			// Transparent at the bottom and opaque at the top.
			p.setShader(new LinearGradient(0, mHeight, 0, 0, 0x00FFFFFF, 0xFF000000, Shader.TileMode.CLAMP));
			p.setDither(true);
			c.drawRect(0,  0, mWidth, mHeight, p);
		}
		
		//Calculate the transparent square
		if (result1 == null) {
			result1 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(result1);
			Paint p = new Paint();
			p.setFilterBitmap(false);
			p.setDither(true);
			c.drawBitmap(maskBg, 0, 0, p);
			//Remove the background where the mask is opaque
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			c.drawBitmap(mask, 0, 0, p);
			p.setXfermode(null);
		}
		
		//Draw transparent square
		canvas.drawBitmap(result1,  mShiftX, mShiftY, null);
		
		//Calculate transparent square
		if (result2 == null) {
			result2 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(result2);
			Paint p = new Paint();
			p.setFilterBitmap(false);
			p.setDither(true);
			c.drawBitmap(maskBg, 0, 0, p);
			//Remove the background where the mask is opaque
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			// Same as above with the vertical mask. The overlay is removed toward the top, so only
			// the lower part darkens.
			c.drawBitmap(mask2, 0, 0, p);
			p.setXfermode(null);
		}

		//Draw transparent square
		canvas.drawBitmap(result2,  mShiftX, mShiftY, null);
		
		//If color has recently been set, we need to adjust cursor
		if (mCursorX < 0 && mCursorY < 0)
			setLocationByColor(mColor);

  		//Draw position circle
  		if ((mCursorX >= mShiftX) && (mCursorX <= mShiftX + mWidth) && 
  				(mCursorY >= mShiftY) && (mCursorY <= mShiftY + mHeight)) {
  			canvas.drawCircle(mCursorX, mCursorY, 4, cursorPaint1);
  			canvas.drawCircle(mCursorX, mCursorY, 5, cursorPaint2);
  		}
  		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		       
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int chosenWidth = widthSize;
        int chosenHeight = heightSize;
        
        //If both dimensions are known, use them as given
        if (!((widthMode == MeasureSpec.EXACTLY) && (heightMode == MeasureSpec.EXACTLY))) {
            if (heightMode == MeasureSpec.EXACTLY) {
                //If height is known but not width, base dimensions on height
                chosenWidth = chosenHeight;
            }
            else if (widthMode == MeasureSpec.EXACTLY) {
                //If width is known but not height, base dimensions on width
                chosenHeight = chosenWidth;
            }
            else {
                //If width and height are UNSPECIFIED or AT_MOST, take the smaller one
                chosenWidth = chosenHeight = Math.min(widthSize, heightSize);
            }
        }
        
        setMeasuredDimension(chosenWidth, chosenHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		
		boolean inside = ((x >= mShiftX) && (x <= mShiftX + mWidth) && (y >= mShiftY) && (y <= mShiftY + mHeight));

		switch (event.getAction()) {
		
			case MotionEvent.ACTION_DOWN:
		
				//This will ensure we are dragging from the square area
				mTracking = inside;
		
				if (inside) {
					
					mCursorX = x;
					mCursorY = y;
					
					//Call to invalidate -- will cause view to get redrawn and onDraw will be called
					invalidate();
					
					return true;
				}
				// Falls out of the switch to return true, so touches outside the square are also
				// consumed.
				break;
		
			// MOVE falls through to UP, and both are handled the same way.
			case MotionEvent.ACTION_MOVE:
				
			case MotionEvent.ACTION_UP:
			
				if (mTracking) {
				
					if (!inside) {
				
						//Outside drawing area -- fix to extremal value
						mCursorX = Math.min(Math.max(mShiftX, x), mShiftX + mWidth);
						mCursorY = Math.min(Math.max(mShiftY, y), mShiftY + mHeight);
					}
					else {
						mCursorX = x;
						mCursorY = y;
					}
				
					//Set color based on current position
					setColorByLocation(mCursorX, mCursorY, event.getAction() == MotionEvent.ACTION_UP);
				
					//Call to invalidate -- will cause view to get redrawn and onDraw will be called
					invalidate();
				}
			
				//If we're in the middle of tracking and not at the end, then still tracking
				mTracking = mTracking && (event.getAction() != MotionEvent.ACTION_UP);
			}
		
			//Return true when we try to drag off the edge of the square
			
			return true;
	}

	public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
		mListener = onColorChangedListener;
	}
	
	public void setBaseColor(int baseColor) {
		
		// Keeps the saturation and value of mColor and replaces only its hue. The cursor stays put
		// because it encodes saturation and value. No listener is notified.
		mBaseColor = getBaseColor(baseColor);
		
		//Get current hue
		float[] hsvCurr = new float[3];
		float[] hsvBase = new float[3];
		Color.colorToHSV(mBaseColor, hsvBase);
		Color.colorToHSV(mColor, hsvCurr);
		hsvCurr[0] = hsvBase[0];
		
		//Set color based on current hue
		mColor = Color.HSVToColor(hsvCurr);
		
		invalidate();
	}
	
	public void setColor(int color) {
		
		mColor = color;
		
		mBaseColor = getBaseColor(color);
		
		//Set cursor to correct location
		setLocationByColor(mColor);

		invalidate();
	}
	
	public int getColor() {
		return mColor;
	}

	//This function will return the base color with full saturation and brightness
	private int getBaseColor(int color) {
		
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Example: hue 120 with saturation 0.3 and value 0.5 gives hue 120 at saturation 1 and
		// value 1, which is pure green.
		hsv[1] = 1.0f;
		hsv[2] = 1.0f;

		return Color.HSVToColor(hsv);
	}

	private void setColorByLocation(float cursorX, float cursorY, boolean shifted) {
		
		float[] hsv = new float[3];

		float x = cursorX - mShiftX;
		float y = cursorY - mShiftY;
		
		Color.colorToHSV(mBaseColor, hsv);
		
		// Example: with a 200 square, a point 50 in from the left and 50 down gives saturation
		// 0.25 and value 0.75.
		mColor = Color.HSVToColor(new float[]{hsv[0], x / mWidth, 1 - y / mHeight});
		
		//If this is shifted, we're done moving view
		if (mListener != null) {
			mListener.colorChanged(getId(), mColor, shifted);
		}
	}

	//Set location of the selected color
	private void setLocationByColor(int color) {
		
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
	
		//If the view hasn't even been initialized, the widths will still be = 0
		if (mWidth > 0 && mHeight > 0) {
			
			// This is the inverse of setColorByLocation.
			float x = hsv[1] * mWidth;
			float y = (1 - hsv[2]) * mHeight;
			
			mCursorX = x + mShiftX;
			mCursorY = y + mShiftY;

		} else {
			mCursorX = -1;
			mCursorY = -1;
		}
	}
}
