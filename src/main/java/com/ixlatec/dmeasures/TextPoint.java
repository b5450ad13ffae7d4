/*
 * Holds a label's text with its anchor point, shape and text angles, and measured bounds; width
 * and height can be given explicitly or fall back to the bounds.
 */
package com.ixlatec.dmeasures;

import android.graphics.Rect;

public class TextPoint {
	public float x, y, shapeAngle, textAngle;
	public String text;
	public Rect bounds;
	private int textWidth = -1;
	private int textHeight = -1;

	public TextPoint(String text, float x, float y, Rect bounds, float shapeAngle) {
		this(text, x, y, bounds, shapeAngle, shapeAngle);
	}
	
	public TextPoint(String text, float x, float y, Rect bounds, float shapeAngle, float textAngle) {
		this(text, x, y, bounds, shapeAngle, textAngle, -1);
	}
		
	public TextPoint(String text, float x, float y, Rect bounds, float shapeAngle, float textAngle, int textWidth) {
		this(text, x, y, bounds, shapeAngle, textAngle, textWidth, -1);
	}
	
	public TextPoint(String text, float x, float y, Rect bounds, float shapeAngle, float textAngle, int textWidth, int textHeight) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.bounds = bounds;
		this.shapeAngle = shapeAngle;
		this.textAngle = textAngle;
		this.textWidth = textWidth;
		this.textHeight = textHeight;
	}

	/**
	 * Any negative width, including the -1 that the shorter constructors pass, means unset, so the
	 * bounds decide: with bounds 0,0,40,12 the result is 40.
	 */
	public int getTextWidth() {
		return textWidth >= 0 ? textWidth : this.bounds.width();
	}

	public void setTextWidth(int textWidth) {
		this.textWidth = textWidth;
	}
	
	/**
	 * Same fallback as the width, using the height of the bounds.
	 */
	public int getTextHeight() {
		return textHeight >= 0 ? textHeight : this.bounds.height();
	}

	public void setTextHeight(int textHeight) {
		this.textHeight = textHeight;
	}
	
}
