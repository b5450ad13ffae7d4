/*
 * Records drawing calls twice: into a private Android Path, which answers geometry queries, and as
 * PDF path operators in child templates of a given PdfTemplate. Each shape edit goes into the
 * current sub-template. getSubTemplate creates it on demand and keeps it in a list. endSubTemplate
 * then places it into the main template at the origin, so the next edit starts in a fresh one. The
 * paint methods at the end apply their operator to the main template and to every sub-template
 * collected so far, and a pending moveTo point is kept so the relative methods can find the
 * current point.
 */
package com.ixlatec.dmeasures.pdf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfTemplate;

import harmony.java.awt.Color;
import harmony.java.awt.geom.AffineTransform;

import java.util.ArrayList;

public class PDFPath extends Path {
    PdfTemplate mTemplate = null;
    Path        mPath = null;
	ArrayList<PdfTemplate> mSubTemplates = new ArrayList<PdfTemplate>();
	PdfTemplate mSubTemplate = null;
    /**
     * Position of a moveTo not yet followed by another edit; POSITIVE_INFINITY in either field
     * means none is pending, and getLastPoint then reads the end of mPath instead.
     */
    float       mMoveX = Float.POSITIVE_INFINITY;
    float       mMoveY = Float.POSITIVE_INFINITY;
    
    public PDFPath(PdfTemplate template) {
    	mTemplate = template;
    	mPath   = new Path();
	}
    
    public PdfTemplate getTemplate() {
    	return mTemplate;
    }
    
    public Path getPath() {
    	return mPath;
    }
    
	/**
	 * Returns the open sub-template, or creates one the size of the main template and adds it to
	 * mSubTemplates when none is open, so successive edits share one sub-template until
	 * endSubTemplate runs.
	 */
	public PdfTemplate getSubTemplate() {
		if (mSubTemplate == null) {
			mSubTemplate = mTemplate.createTemplate(mTemplate.getWidth(), mTemplate.getHeight());
			mSubTemplates.add(mSubTemplate);
		}
		return mSubTemplate;
	}

    public ArrayList<PdfTemplate> getSubTemplates() {
    	return mSubTemplates;
    }
    
	private void endSubTemplate() {
		if (mSubTemplate != null) {
		    // Draws the finished sub-template into the main template at (0, 0); clearing the field
		    // makes the next getSubTemplate call start a new one.
		    mTemplate.addTemplate(mSubTemplate, 0.0f, 0.0f);
			mSubTemplate = null;
		}
	}
	
	@Override
	public void addArc(RectF oval, float startAngle, float sweepAngle) {
		beforeEditShape();
		mPath.addArc(oval, startAngle, sweepAngle);
		getSubTemplate().arc(oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle);
		afterEditShape();
	}

	@Override
	public void addCircle(float x, float y, float radius, Direction dir) {
		beforeEditShape();
		mPath.addCircle(x, y, radius, dir);
		// The direction only affects the Android path; the PDF circle is drawn from centre and
		// radius alone.
		getSubTemplate().circle(x, y, radius);
		afterEditShape();
	}

	@Override
	public void addOval(RectF oval, Direction dir) {
		beforeEditShape();
		mPath.addOval(oval, dir);
		getSubTemplate().ellipse(oval.left,  oval.top, oval.right, oval.bottom);
		afterEditShape();
	}

	@Override
	public void addPath(Path src, float dx, float dy) {
		// Throws on every call, so no other path is ever merged into mPath or the templates.
		throw new UnsupportedOperationException();
	}

	@Override
	public void addPath(Path src, Matrix matrix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addPath(Path src) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addRect(float left, float top, float right, float bottom,
			Direction dir) {
		beforeEditShape();
		mPath.addRect(left, top, right, bottom,dir);
		// PDF rectangles take a width and height rather than a right and bottom edge: left 10 and
		// right 30 give a width of 20.
		getSubTemplate().rectangle(left, top, right - left, bottom - top);
		afterEditShape();
	}

	@Override
	public void addRect(RectF rect, Direction dir) {
		beforeEditShape();
		mPath.addRect(rect, dir);
		getSubTemplate().rectangle(rect.left, rect.top, rect.width(), rect.height());
		afterEditShape();
	}

	@Override
	public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		beforeEditShape();
		mPath.addRoundRect(rect, rx, ry, dir);
		// The PDF call takes a single corner radius, so the two radii are averaged: rx 4 and ry 8
		// give 6.
		getSubTemplate().roundRectangle(rect.left, rect.top, rect.width(), rect.height(), (rx + ry)/2);
		afterEditShape();
	}

	@Override
	public void addRoundRect(RectF rect, float[] radii, Direction dir) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle, boolean forceMoveTo) {
		// forceMoveTo is ignored, and the arc is added as a separate shape through addArc.
		arcTo(oval, startAngle, sweepAngle);
	}

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle) {
		addArc(oval, startAngle, sweepAngle);
	}

	@Override
    public void close() {
		mPath.close();
        // Unlike the other edits, close calls neither beforeEditShape nor afterEditShape, so a
        // pending moveTo point survives it.
        getSubTemplate().closePath();
    }

	@Override
	public void computeBounds(RectF bounds, boolean exact) {
		// Queries read mPath, because shapes are recorded there rather than in the path this
		// object inherits.
		mPath.computeBounds(bounds, exact);
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2,
			float x3, float y3) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public FillType getFillType() {
		return mPath.getFillType();
	}

	@Override
	public void incReserve(int extraPtCount) {
		mPath.incReserve(extraPtCount);
	}

	@Override
	public boolean isEmpty() {
		return mPath.isEmpty();
	}

	@Override
	public boolean isInverseFillType() {
		return mPath.isInverseFillType();
	}

	@Override
	public boolean isRect(RectF rect) {
		return mPath.isRect(rect);
	}

	@Override
	public void offset(float dx, float dy, Path dst) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void offset(float dx, float dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		beforeEditShape();
		mPath.quadTo(x1, y1, x2, y2);
		getSubTemplate().curveTo(x1, y1, x2, y2);
		afterEditShape();
	}

	@Override
	public void rCubicTo(float dx1, float dy1, float dx2, float dy2,
			float dx3, float dy3) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rLineTo(float dx, float dy) {
		// The relative methods add the offset to getLastPoint and call the absolute method, which
		// mirrors the edit into both the Android path and the sub-template.
		float[] lastpt = getLastPoint();
		lineTo(lastpt[0] + dx, lastpt[1] + dy);
	}

	@Override
	public void rMoveTo(float dx, float dy) {
        float[] lastpt = getLastPoint();
		moveTo(lastpt[0] + dx, lastpt[1] + dy);
	}

	@Override
	public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
        float[] lastpt = getLastPoint();
		quadTo(lastpt[0] + dx1, lastpt[1] + dy1, 
				lastpt[0] + dx2, lastpt[1] + dy2);
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rewind() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(Path src) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFillType(FillType ft) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastPoint(float dx, float dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void toggleInverseFillType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void transform(Matrix matrix, Path dst) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void transform(Matrix matrix) {
		beforeEditShape();
		float[] f = new float[9];
		matrix.getValues(f);
		// Android's matrix values are picked out in the order AffineTransform's constructor takes
		// them: scale x, skew y, skew x, scale y, translate x, translate y; a translation by (3,
		// 4) gives 1, 0, 0, 1, 3, 4.
		AffineTransform at = new AffineTransform(f[Matrix.MSCALE_X], f[Matrix.MSKEW_Y],
				                          f[Matrix.MSKEW_X], f[Matrix.MSCALE_Y],
				                          f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]);
		getSubTemplate().transform(at);
		mPath.transform(matrix);
		// The transform operator lands in the sub-template holding the shapes drawn since the last
		// end, and closing it here makes the next edit start a new sub-template without it.
		endSubTemplate();
		afterEditShape();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void lineTo(float x, float y) {
		beforeEditShape();
		mPath.lineTo(x, y);
		getSubTemplate().lineTo(x, y);
		afterEditShape();
	}

	@Override
	public void moveTo(float x, float y) {
		beforeEditShape();
		// No afterEditShape follows, so the point stays pending: after moveTo(10, 20), rLineTo(5,
		// 5) draws to (15, 25).
		mMoveX = x;
		mMoveY = y;
		mPath.moveTo(x, y);
		getSubTemplate().moveTo(x, y);
	}

    private Rectangle rectFToRectangle(RectF r) {
    	return new Rectangle(r.left, r.top, r.right, r.bottom);
    }
    
	protected void beforeEditShape() {
	}

    protected void afterEditShape() {
    	// Runs after each shape edit, clearing the pending moveTo so getLastPoint measures mPath
    	// from then on.
    	mMoveX = Float.POSITIVE_INFINITY;
    	mMoveY = Float.POSITIVE_INFINITY;
    }
    
    public float[] getLastPoint()  {
    	float[] pt = new float[2];
    	// With no pending moveTo and a non-empty mPath, each contour is measured and its end point
    	// overwrites pt, so the end of the last contour is returned; otherwise the pending move
    	// point is returned, which is still infinity when the path is empty and no moveTo is
    	// pending.
    	if ((mMoveX == Float.POSITIVE_INFINITY || mMoveY == Float.POSITIVE_INFINITY) && !mPath.isEmpty()) {
    		// No pending moveTo: take the end of the last contour of the path
    		PathMeasure p = new PathMeasure(mPath, false);
    		do {
    			float len = p.getLength();
    			p.getPosTan(len, pt, null);
    		} while(p.nextContour());
    		
    	}
    	else {
    		pt[0] = mMoveX;
    		pt[1] = mMoveY;
    	}
    	return pt;
    }
    
    public void setColorFill(Color color) {
    	mTemplate.setColorFill(color);
       	// The open sub-template is placed into the main template first, then the colour is also
       	// set in each sub-template, because each one carries its own path operators.
       	endSubTemplate();
		for(PdfTemplate p : mSubTemplates) {
			p.setColorFill(color);
		}
    }

    public void setColorStroke(Color color) {
    	mTemplate.setColorStroke(color);
       	endSubTemplate();
		for(PdfTemplate p : mSubTemplates) {
			p.setColorStroke(color);
		}
    }
    
    public void fill() {
		// Fills the main template, then every sub-template; stroke and fillStroke follow the same
		// order.
		mTemplate.fill();
       	endSubTemplate();
		for(PdfTemplate p : mSubTemplates) {
			p.fill();
		}
    }

    public void stroke() {
		mTemplate.stroke();
       	endSubTemplate();
		for(PdfTemplate p : mSubTemplates) {
			p.stroke();
		}
    }
    
    public void fillStroke() {
		mTemplate.fillStroke();
       	endSubTemplate();
		for(PdfTemplate p : mSubTemplates) {
			p.fillStroke();
		}
    }
    
}
