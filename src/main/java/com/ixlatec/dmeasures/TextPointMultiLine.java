/*
 * Extends a text label to several lines, placing each new line's bounds below or above the
 * previous ones and growing the overall bounds to cover them all.
 */
package com.ixlatec.dmeasures;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TextPointMultiLine extends TextPoint {
	protected List<String> lines = new ArrayList<String>();
	protected List<Rect> lineBounds = new ArrayList<Rect>();
	protected int lineSpacing = 0;
	protected boolean topToBottom = true;
	protected Paint.FontMetricsInt fontMetrics;


	public TextPointMultiLine(String text, float x, float y, Rect bounds, float shapeAngle, Paint.FontMetricsInt fontMetrics) {
		this(text, x, y, bounds, shapeAngle, fontMetrics, true);
	}
	
	public TextPointMultiLine(String text, float x, float y, Rect bounds, float shapeAngle, Paint.FontMetricsInt fontMetrics, boolean topToBottom) {
		super(text, x, y, bounds, shapeAngle);
		this.fontMetrics = fontMetrics;
		// The line gap is the font's leading, or half the size of the ascent when the leading is
		// zero; an ascent of -20 gives 10.
		this.lineSpacing = fontMetrics.leading == 0 ? (int) Math.abs(fontMetrics.ascent * 0.5f) : fontMetrics.leading;	
		this.topToBottom = topToBottom;
	}


	public void addLine(String line, Rect bounds){
		// The first line is taken while the inherited bounds are still empty; it is nudged by half
		// the gap and copied into them.
		if (this.bounds.isEmpty()) {
			if (topToBottom)
				bounds.offset(0, -1 * Math.round(0.5f * lineSpacing));
			else
				bounds.offset(0, Math.round(0.5f * lineSpacing));

			this.bounds = new Rect(bounds);
		} else {
			// Later lines are moved to x 0 and stacked one gap below the current bottom, or one
			// gap above the current top, and the caller's Rect is changed in place.
			bounds.offsetTo(0, topToBottom 
				? this.bounds.bottom + lineSpacing
				: this.bounds.top - lineSpacing - bounds.height());

			this.bounds.union(bounds);
		}
		this.lines.add(line);
		// Bounds are kept by line index, so lines of the same text keep their own bounds.
		this.lineBounds.add(bounds);
	}

	public int size() {
		return this.lines.size();
	}

	public String getLine(int i) {
		if (i >= this.lines.size()) return null;		
		return lines.get(i);
	}
	
	public Rect getLineBounds(int i) {
		if (i >= this.lines.size()) return null;
		return lineBounds.get(i);
	}

}
