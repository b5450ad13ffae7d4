/*
 * Draws measures (straight lines, dimension arrows, angle markers, freehand strokes and text
 * boxes) onto an iText PDF content stream, reusing the path and geometry helpers inherited from
 * MeasureFactory. The public drawMeasure maps a measure into page space, mirrors the y axis for
 * the PDF's bottom-up origin, then picks a drawing branch by measure type. Most branches build a
 * PDFPath on a page-sized PdfTemplate and hand it to drawPath. Labels are placed by getTextCenter
 * or, for text boxes, laid out line by line by getTextBoxTextPoints, and then written by drawText.
 * Font measurements come from the iText BaseFont but are returned in Android Rect and FontMetrics
 * objects. Colour, line width, font and dash settings live on the shared canvas, so branches that
 * change them set them back afterwards.
 */
package com.ixlatec.dmeasures.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.TextPoint;
import com.ixlatec.dmeasures.TextPointMultiLine;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.Geometry;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfTemplate;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Writes through a PdfContentByte instead of an Android canvas, while the path builders
 * (createArrowPath, createFreeHandPath), getScaleFactor, getMaxTextWidthOfArrow and
 * getTextBoxRotation are inherited.
 */
public class PDFMeasureFactory extends MeasureFactory {

	/**
	 * Mirrors every y value about the page rectangle as y' = bottom - (y - top) and leaves x
	 * unchanged. For example, with top 0 and bottom 800, y = 100 becomes 700. Freehand points are
	 * mirrored in place on the returned measure, so the path builder sees the same frame as the
	 * endpoints.
	 */
	public static Measure coordinatesToViewSpace(Measure m, RectF dim, int degrees) {
		
		Measure viewMeasure = MeasureFactory.coordinatesToViewSpace(m, dim, degrees);
		
		// PDF y axis runs bottom up
		viewMeasure.y1 = dim.bottom - (viewMeasure.y1 - dim.top);
		viewMeasure.y2 = dim.bottom - (viewMeasure.y2 - dim.top);
		viewMeasure.y3 = dim.bottom - (viewMeasure.y3 - dim.top);
		
		// Only measures that carry a point list need this; the three endpoint pairs above are
		// always mirrored.
		if (viewMeasure.hasPoints()) {
			for (int i = 0; i < viewMeasure.getPoints(null).size(); i++) {
				Point p = viewMeasure.getPoints(null).get(i);
	        	p.y = dim.bottom - (p.y - dim.top);
			}		
		}
		
		return viewMeasure;
	}
	
    /**
     * When the transformed measure has points, it is passed on so its mirrored points are used.
     * Otherwise the original measure goes along only for its type, subtype, colours and text, and
     * the transformed endpoints are passed separately.
     */
    public static void drawMeasure(Context context, PdfContentByte canvas, BaseFont bf, float textSize, Measure m, RectF pageDimensions, int pageRotation) {
    	    	
        Measure viewMeasure = coordinatesToViewSpace(m, pageDimensions, pageRotation);
    	
    	drawMeasure(context, canvas, bf, textSize, viewMeasure.hasPoints() ? viewMeasure : m, viewMeasure.x1, viewMeasure.y1, viewMeasure.x2, viewMeasure.y2, viewMeasure.x3, viewMeasure.y3, pageDimensions, pageRotation);
    }
        
    /**
     * Reads the preferences once, may swap the endpoints so that labels read left to right, sets
     * colours, line width and font on the canvas, then draws according to m.type. The text box
     * branch returns early after restoring the font size.
     */
    private static void drawMeasure(Context context, PdfContentByte canvas, BaseFont bf, float textSize, Measure m, float x1, float y1, float x2, float y2, float x3, float y3, RectF pageDimensions, int pageRotation) {
    	
    	PDFPath p;
    	
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Shadows are on unless the user turned the preference off.
        boolean useShadow = preferences.getBoolean("dimension_shadow", true);
        
        boolean isDimensionFlipped = false;
        
    	// For non-arrow types the endpoints swap whenever x1 > x2. For arrows they swap only when
    	// x1 > x2, the subtype is not one of the two right-angle variants, either uni-directional
    	// text is on or the subtype is not the end-only arrow, and text_auto_orientation is on
    	// (its default). getTextCenter repeats this test when it picks the text angle.
    	if (x1 > x2 && (m.type != Measure.TYPE_ARROW || (preferences.getBoolean("arrow_uni_dir_text", false) || m.subtype != Measure.SUBTYPE_ARROW_END) && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) && 
        		(m.type != Measure.TYPE_ARROW || preferences.getBoolean("text_auto_orientation", true))) {
    		isDimensionFlipped = true;
    	}
    	        
        // swap the end points when the line runs right to left
        if (isDimensionFlipped) {
        	float t = x1;
        	x1 = x2;
        	x2 = t;
        	
        	t = y1;
        	y1 = y2;
        	y2 = t;
        	
        }
        
        // m.color is a hex string stored without the leading '#'. Android's parseColor throws
        // IllegalArgumentException for a string it cannot read. The ARGB result is split into the
        // harmony AWT Color that iText takes, and alpha is kept.
        int rr = Color.parseColor("#" + m.color);
        
        harmony.java.awt.Color color = new harmony.java.awt.Color(Color.red(rr), Color.green(rr), Color.blue(rr), Color.alpha(rr));
        
        int tr = Color.parseColor("#" + m.textColor);
        
        harmony.java.awt.Color textColor = new harmony.java.awt.Color(Color.red(tr), Color.green(tr), Color.blue(tr), Color.alpha(tr));
        
        canvas.setColorFill(color);
        canvas.setColorStroke(color);
        
        // This is the default stroke width of 3 units times the scale factor; the freehand branch
        // overrides it.
        canvas.setLineWidth(3 * getScaleFactor(context));
        
        canvas.setFontAndSize(bf, textSize);
                
        float angle;
        boolean centerOffset;
        TextPoint t;
        Rect bounds;
        float min;
        
        PdfTemplate tp;
        
        switch (m.type) {
        	
        	case Measure.TYPE_FREEHAND:
        		// freehand drawing
        		
        		PdfTemplate template = canvas.createTemplate(canvas.getPdfDocument().getPageSize().getWidth(), canvas.getPdfDocument().getPageSize().getHeight());

        		// The path records into a template as large as the whole page, so coordinates stay
        		// in page space when the template is placed at 0,0.
        		PDFPath path = new PDFPath(template);
        		
                path = (PDFPath) createFreeHandPath(path, context, m);
        		
        		// createFreeHandPath may return null, in which case nothing is drawn and the
        		// canvas settings are left as they were.
        		if (path != null) {
        			
        			// Base widths are 3 for normal, 6 for medium and 9 for thick, before scaling.
        			// The dotted subtype uses a 0.1-long dash with round caps so each dash shows
        			// as a round dot, spaced 12 scaled units apart.
        			float lineWidth = 3;

        			switch (m.subtype) {
        				case Measure.SUBTYPE_FREEHAND_MEDIUM:
        					lineWidth = 6;
        					break;
        				case Measure.SUBTYPE_FREEHAND_THICK:
        					lineWidth = 9;
        					break;
        				case Measure.SUBTYPE_FREEHAND_DOTTED:
        					float gapLength = 0;
        					float dotLength = 0.1f;
        					float blankLength = 12f;
        					canvas.setLineDash(dotLength, blankLength * getScaleFactor(context), gapLength);
        					canvas.setLineCap(PdfContentByte.LINE_CAP_ROUND);
        					lineWidth = 6;
        					break;
        				default:
        					break;
        			}

        			canvas.setLineWidth(lineWidth * getScaleFactor(context));

        			// The fill colour is null and the stroke colour is set, so the freehand path
        			// is only outlined, never filled.
        			drawPath(context, canvas, template, path, null, color, useShadow);        			
        			// back to solid lines for the strokes that follow
        			canvas.setLineDash(0);
        			canvas.setLineCap(PdfContentByte.LINE_CAP_BUTT);
        			        			
        		}
        		
        		break;
        	
        	case Measure.TYPE_ARROW:
        		// dimension arrow
        		
        		tp = canvas.createTemplate(canvas.getPdfDocument().getPageSize().getWidth(), canvas.getPdfDocument().getPageSize().getHeight());

        		p = new PDFPath(tp);
        		
        		// The arrow's length is needed before building the path so that the gap left for
        		// the label can be sized against it.
        		float len = (float) Geometry.length(x1, y1, x2, y2);
        		        		
        		// The text point is computed first because the arrow path leaves room for the
        		// label's width.
        		t = getTextCenter(context, m, bf, textSize, x1, y1, x2, y2, x3, y3);
        		
        		bounds = t.bounds;
        		        		
        		float maxTextWidth = getMaxTextWidthOfArrow(context, len);
        		        		
        		// The arrow is built with no text gap in two cases: when the label is not drawn
        		// along the shaft (end-only or right-angle subtypes without the uni-directional
        		// preference), or when the label is at least as wide as the space the arrow
        		// allows. Otherwise the gap equals t.getTextWidth().
        		if (!preferences.getBoolean("arrow_uni_dir_text", false) && (m.subtype == Measure.SUBTYPE_ARROW_END || m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) || t.getTextWidth() >= maxTextWidth) {
        			
        			// Right-angle subtypes use the overload that takes all three points and the
        			// page rotation. Every other subtype uses the straight overload, which is
        			// built from x1,y1 using the length and the negated shape angle.
        			if (m.type != Measure.TYPE_ARROW || m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) {
        				p = (PDFPath) createArrowPath(p, context, m.subtype, len, -t.shapeAngle, x1, y1, 0, isDimensionFlipped);
        			} else {
                		p = (PDFPath) createArrowPath(p, context, m.subtype, pageRotation, pageDimensions, x1, y1, x2, y2, x3, y3, null, isDimensionFlipped);        				
        			}

        		} else {
        			
        			if (m.type != Measure.TYPE_ARROW || m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) {
                		p = (PDFPath) createArrowPath(p, context, m.subtype, len, -t.shapeAngle, x1, y1, t.getTextWidth(), isDimensionFlipped);
        			} else {
        				p = (PDFPath) createArrowPath(p, context, m.subtype, pageRotation, pageDimensions, x1, y1, x2, y2, x3, y3, t, isDimensionFlipped); 
        			}
        		}
        	    // Closes the subpath so the arrow outline is filled as one shape.
        	    p.close();
        		
        		// This overload passes the colour as the fill colour and no stroke colour, so
        		// arrow heads and shaft are filled solid.
        		drawPath(context, canvas, tp, p, color, useShadow);
            		
                // The label is drawn only in the cases that left a text gap in the shaft.
                // Otherwise the method returns here without any text.
                if (preferences.getBoolean("arrow_uni_dir_text", false) || m.subtype != Measure.SUBTYPE_ARROW_END && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) {
                	                    
                	if (m.type == Measure.TYPE_ARROW && (m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                		// Labels on right-angle arrows stay horizontal, whatever the line
                		// direction.
                		angle = 0;
                	} else {
                		angle = t.textAngle % 360;                		
                	}
                	
                    // centerOffset true shifts the baseline by half the text height, so the label
                    // sits centred on the arrow line.
                    drawText(context, canvas, t, bounds, color, angle, true, useShadow);
                    
                } else {
                	return;
                }        	
        		    
                break;
        		
        	case Measure.TYPE_ANGLE:
        		// measure angle
        		float f;

                PdfTemplate template1 = canvas.createTemplate(canvas.getPdfDocument().getPageSize().getWidth(), canvas.getPdfDocument().getPageSize().getHeight());

                p = new PDFPath(template1);
        		
                // The outline runs from the first arm's end to the vertex (x3,y3) and on to the
                // second arm's end, and the arc is added around that vertex.
                p.moveTo(x1,y1);
                p.lineTo(x3,y3);
                p.lineTo(x2,y2);
                
                float angle1 = getMeasureAngle(x1, y1, x2, y2, x3, y3);
                                    
                // The direction from the vertex to the first arm is negated modulo 360 so it
                // matches the arc's angle convention; for example, 30 degrees becomes 330.
                // getTextCenter repeats this start angle so the label lines up with the arc.
                float angleS = (360 - (float)Geometry.angleDegrees(x3, y3, x1, y1)) % 360;
                

        		f = 45 * getScaleFactor(context);
                
                // The arc radius is 0.75 of the shorter arm, capped at 45 scaled units. For
                // example, with scale 1 and arms of 40 and 100, 0.75 × 40 = 30, which is under 45,
                // so the radius is 30.
                float arcD = (float) Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)) * 0.75f;
                
                arcD = Math.min(f, arcD);

                RectF r1 = new RectF(x3 - arcD, y3 - arcD, x3 + arcD, y3 + arcD);
                
                // Angles under 30 degrees get one unbroken arc. Larger ones get two arcs, each 10
                // degrees short of half the angle. For 90 degrees, the first arc sweeps 35 degrees
                // from angleS and the second starts at angleS+55 and sweeps 35, leaving a
                // 20-degree gap for the label. A negative angle makes f -10 and mirrors this.
                if (Math.abs(angle1) < 30) {
                	p.addArc(r1, angleS, angle1);
                } else {
                	// leave a gap in the middle of the arc
                	float arcAngle = angle1 / 2;
                	
                	f = angle1 > 0 ? 10 : -10;
                	
                	p.addArc(r1, angleS, arcAngle - f);
                	p.addArc(r1, angleS + arcAngle - f + (2 * f), arcAngle - f);
                }
               
                // Passing a null fill colour outlines the arms and arc without filling the wedge.
                drawPath(context, canvas, template1, p, null, color, useShadow);

                t = getTextCenter(context, m, bf, textSize, x1, y1, x2, y2, x3, y3);

                bounds = new Rect();
                
                getTextBounds(bf, textSize, t.text, bounds);
                
                // getTextCenter has already moved the angle label off the arc, so no extra
                // half-height shift is applied here.
                centerOffset = false;
                
                angle = t.textAngle % 360;
                
                drawText(context, canvas, t, bounds, color, angle, centerOffset, useShadow);
                
                break;
        		
        	case Measure.TYPE_TEXTBOX:
        		// text box
        		if (y1 > y2) {
        			// The box is normalised so that min is the lower y and y2 the higher. The x
        			// values are used as given.
        			min = y2;
        			y2 = y1;
        		} else {
        			min = y1;
        		}
        		
                float cornerRadius = 10 * getScaleFactor(context);
                
        		// Fill opacity follows the colour's alpha, except that a fully opaque colour is
        		// drawn at 0.75 so page content stays visible. For example, alpha 255 gives 0.75,
        		// while alpha 128 gives about 0.5.
        		float alpha = (float) color.getAlpha() / 255;
        		
        		if (alpha == 1) {
        			alpha = 0.75f;
        		}

        		// Save and restore keep the reduced opacity to the box itself, so the text drawn
        		// afterwards is opaque.
        		canvas.saveState();
        		
                PdfGState gs1 = new PdfGState();
                gs1.setFillOpacity(alpha);
                canvas.setGState(gs1);
        		
        		tp = canvas.createTemplate(canvas.getPdfDocument().getPageSize().getWidth(), canvas.getPdfDocument().getPageSize().getHeight());

        		p = new PDFPath(tp);
        		
        		p.addRoundRect(new RectF(x1, min, x2, y2), cornerRadius, cornerRadius, Path.Direction.CW);
        		
        		drawPath(context, canvas, tp, p, color, useShadow);
        		
        		canvas.restoreState();
        		
        		canvas.setColorFill(textColor);
        		
        		// Small and large subtypes scale the base size by 14/18 and 22/18; a base size of
        		// 18 gives 14 and 22.
        		switch (m.subtype) {
        			case Measure.SUBTYPE_TEXT_SMALL:
        				canvas.setFontAndSize(bf, textSize * 14 / 18);
        				break;
        			case Measure.SUBTYPE_TEXT_LARGE:
        				canvas.setFontAndSize(bf, textSize * 22 / 18);
	      				break;
        			default:
        				canvas.setFontAndSize(bf, textSize);
        				break;
	      		}

        		ArrayList<TextPoint> tps = getTextBoxTextPoints(context, m, bf, textSize, x1, min, x2, y2, x3, y3);
        		
        		canvas.saveState();
        		
        		canvas.beginText();
        		
        		for (int i = 0; i < tps.size(); i++) {
        			
        			t = tps.get(i);
        			
                    // Each wrapped line is centred on its own point and rotated by the box's shape
                    // angle.
                    canvas.showTextAligned(PdfContentByte.ALIGN_CENTER, t.text, t.x, t.y, t.shapeAngle);
        					
        		}

        		canvas.endText();
        		
        		canvas.restoreState();
        		
        		// Sets the base font size back so later measures on the same canvas are not
        		// affected by the subtype size.
        		canvas.setFontAndSize(bf, textSize);
        		
                return;
                
        	default:

        		// draw the measure line
        		canvas.moveTo(x1, y1);
        		canvas.lineTo(x2, y2);

        		canvas.stroke();
                                
        	}

    }
    
    /**
     * Returns the label text, its bounds, its position and two angles in degrees: shapeAngle for
     * the geometry and textAngle for the glyphs. The starting point is (x3,y3). Arrows may move
     * the label off the line when it does not fit; angle measures put it by the arc; every other
     * type takes the text box rotation.
     */
    public static TextPoint getTextCenter(Context context, Measure m, BaseFont bf, float textSize, float x1, float y1, float x2, float y2, float x3, float y3) {
    	
        TextPoint tp = new TextPoint("", x3, y3, null, 0);
        
        switch (m.type) {
        
        	case Measure.TYPE_ARROW:

                Rect bounds = new Rect();
                
                String s;
        		
        		s = m.getFullText();
        		        		        		
        		// Feet and inches written right after a digit become prime marks, so "12ft 3in"
        		// becomes 12' 3".
        		if (useProfessionalAnnotations(context)) {
        			s = s.replaceAll("(?<=\\d)ft\\b", "'");
                    s = s.replaceAll("(?<=\\d)in\\b", "\"");        			
        		}
                        		
        		// Single-line text gets one bounds rectangle. Multi-line text gets a
        		// TextPointMultiLine holding each line with its own bounds, and bounds is then
        		// read back from that point.
        		if (s.split("\n").length == 1) {
                    getTextBounds(bf, textSize, s, bounds); 
                    tp = new TextPoint(s, x3, y3, bounds, 0);
        		} else {
        			tp = new TextPointMultiLine(s, x3, y3, bounds, 0, getFontMetricsInt(bf, textSize, s), false);
        			String[] lines = s.split("\n");
        			for (int i = 0; i < lines.length; i++) {
        				Rect r = new Rect();
        				getTextBounds(bf, textSize, lines[i], r);
        				((TextPointMultiLine) tp).addLine(lines[i], r);
        			}
        			
        			bounds = tp.bounds;

        		}
                        		
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        		
        		float angle = 0;
        		float shapeAngle;
        		        		
        		// With horizontal text the glyph angle stays 0 and only shapeAngle follows the
        		// line. The label's footprint along the line is then worked out from its width and
        		// height.
        		if (preferences.getBoolean("text_horizontal", false)) {
        			
        			// text stays horizontal, only the shape follows the line
        			
        			double angleL = Math.abs(Geometry.angle(x1, y1, x2, y2)) % Math.PI;
        			
        			if (angleL > Math.PI / 2) {
        				angleL = Math.PI - angleL;
        			}
        			
        			double angleL2 = Math.abs(Geometry.angle(bounds.left, bounds.bottom, bounds.right, bounds.top)) % Math.PI;
        			
        			if (angleL2 > Math.PI / 2) {
        				angleL2 = (float) (Math.PI - angleL2);
        			}
        			
        			float w = bounds.width();
        			float h = bounds.height();        			
        			int w2;
        			int h2;
        			
        			// For example, if the folded line angle is 60 degrees and does not exceed the
        			// diagonal's angle, a label 100 wide gives w2 = round(100 / cos 60°) = 200.
        			if (angleL <= angleL2) {
        				w2 = Math.round(bounds.width() / (float) Math.cos(angleL));
        				h2 = Math.round(bounds.height() / (float) Math.sin(angleL));
        			} else {
        				w2 = Math.round(bounds.height() / (float) Math.sin(angleL));
        				h2 = Math.round(bounds.height() / (float) Math.cos(angleL));        				        				
        			}
        			        			        			
                    tp.setTextWidth(w2);
                    tp.setTextHeight(h2);

                    float a = (float) Geometry.angle(x1, y1, x2, y2);
                    
                    // A label too wide for the arrow is moved to the side of the line. It is
                    // offset 6 scaled units opposite the line direction, with the x and y
                    // components swapped, plus half the label's extent weighted by sin and cos of
                    // the folded angle.
                    if (w2 >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {
            			float offset = 6 * getScaleFactor(context);

            			float x = offset * (float) Math.cos(Math.PI + a);
            			float y = offset * (float) Math.sin(Math.PI + a);
            			
            			tp.x = x3 + y  + ((y >= 0 ? 1 : -1) * ((float) Math.sin(angleL) * Math.abs(bounds.width() / 2f)));  
                    	tp.y = y3 + x + ((x >= 0 ? 1 : -1) * ((float) Math.cos(angleL) * Math.abs(bounds.height() / 2f))); 
                    }
                    
                    shapeAngle = a;
        			
        		} else {
        			
                    // The text angle is measured from the second point to the first under the same
                    // conditions that make drawMeasure swap the endpoints, so the text does not
                    // come out upside down.
                    if (x1 > x2 && (preferences.getBoolean("arrow_uni_dir_text", false) || m.subtype != Measure.SUBTYPE_ARROW_END) && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && m.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 && 
                    		preferences.getBoolean("text_auto_orientation", true)) {
                        angle = (float) Geometry.angle(x2, y2, x1, y1);
                    } else {
                        angle = (float) Geometry.angle(x1, y1, x2, y2);
                    }
                    
                    // For right-angle arrows with uni-directional text, a label that does not fit
                    // inside the endpoints' box less 18 scaled units is pushed out. The push is 9
                    // scaled units plus half its width and half its height, and each axis points
                    // away from the side where the nearer endpoint lies relative to (x3,y3).
                    if (preferences.getBoolean("arrow_uni_dir_text", false) && (m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || m.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                    	
                    	if (bounds.width() > Math.abs(x1 - x2) - (18 * getScaleFactor(context)) || bounds.height() > Math.abs(y1 - y2) - (18 * getScaleFactor(context))) {

                            float w = 9 * getScaleFactor(context) + Math.abs(bounds.exactCenterX());
                    		float h = 9 * getScaleFactor(context) + Math.abs((bounds.top - bounds.bottom) / 2f);
                    		                        		
                    		w = Math.min(x1, x2) < x3 ? w * -1 : w;
                    		h = Math.min(y1, y2) < y3 ? h * -1 : h;
                            	                    		
                    		tp.x = x3 + w;
                    		tp.y = y3 + h;
                    		
                    	}
                    	
                    } else {

                        float dimCenterDist;

                        // A single-line label too wide for the arrow moves perpendicular to the
                        // line by 6 scaled units plus half its height. For a horizontal line with
                        // scale 1 and text 20 high, it moves 16 units along +y, which is upward in
                        // PDF space, and x is unchanged.
                        if (!(tp instanceof TextPointMultiLine) && bounds.width() >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {

                            dimCenterDist = 6 * getScaleFactor(context) + Math.abs(bounds.exactCenterY());
                            
                            double angle2 = Math.PI / 2 - angle;
                            
                            float w = dimCenterDist * (float) Math.sin(angle2);
                            float h = dimCenterDist * (float) Math.cos(angle2);

                        	tp.x = x3 + h;
                        	tp.y = y3 + w;

                        }                    	
                    	
                    }

                    shapeAngle = angle;

        		}

        		// The radian angles are negated and converted to degrees, the form drawMeasure
        		// passes on to showTextAligned and the arrow path builder.
        		tp.shapeAngle = (float) Math.toDegrees(-shapeAngle);
        		tp.textAngle = (float) Math.toDegrees(-angle);

    			break;
    			
        	case Measure.TYPE_ANGLE:
        		        		    			
    			float measureAngle = getMeasureAngle(x1, y1, x2, y2, x3, y3);
    			
    	        bounds = new Rect();
    	        
                s = m.getFullText();
        		        		
        		// An empty or "?" text is replaced by the formatted size of the measured angle,
        		// ignoring its sign.
        		if (s.length() == 0 || s.equals("?")) {
        			s = getAngleFormat().format(Math.abs(measureAngle)) + "";
        		}
                        		                		
                getTextBounds(bf, textSize, s, bounds);                
    	                		
        		tp = new TextPoint(s, x3, y3, bounds, 0);
    			        		
        		
        		angle = (360 - (float) Geometry.angleDegrees(x3, y3, x1, y1)) % 360;
        		
        		// This uses the same radius rule as the arc in drawMeasure, so the label sits on
        		// the arc.
        		float r = Math.min(45 * getScaleFactor(context), (float) Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)) * 0.75f);
        		        		
        		// For narrow angles the label sits just past the end of one arm's arc. an1 and an2
        		// are the negated arm directions. If their midpoint points rightward, the larger
        		// one is chosen, otherwise the smaller. rot is perpendicular to that arm and is
        		// flipped by π when the arms lie on opposite sides of ±π/2.
        		if (Math.abs(measureAngle) < 30) {
        			
        			float textCenterDist = 6 * getScaleFactor(context);
        			
        			float an1 = -1 * (float) Geometry.angle(x3, y3, x1, y1);
        			float an2 = -1 * (float) Geometry.angle(x3, y3, x2, y2);
        			
        			float anm = ((an2 - an1) / 2) + an1;
        			        			
        			float max;
        			        			
        			if (Math.abs(anm) < Math.PI/2) {
        				max = Math.max(an1, an2);
        			} else {
        				max = Math.min(an1, an2);
        			}
        			        			
        			int m2 = max == an1 ? 1 : 2;
        			
        			float rot = 0;
        			
        			if (Math.abs(max) < Math.PI/2) {
        				rot = max + (float)Math.PI/2;
        				if (an1 > Math.PI/2 && !(an2 > Math.PI/2) || !(an1 > Math.PI/2) && an2 > Math.PI/2) {
        					rot -= (float) Math.PI;
        				}
        			} else {
        				rot = max - (float)Math.PI/2;
        				if (an1 < -Math.PI/2 && !(an2 < -Math.PI/2) || !(an1 < -Math.PI/2) && an2 < -Math.PI/2) {
        					rot += (float) Math.PI;
        				}
        			}
        			
        			tp.x = (r * (float) Math.cos(max)) + (textCenterDist * (float) Math.cos(rot));
        			tp.y = (r * (float) Math.sin(max)) + (textCenterDist * (float) Math.sin(rot));
        			
        			tp.x += x3;
        			tp.y += y3;
        			
        			float xp, yp;
        			
        			if (m2 == 1) {
        				xp = x1;
        				yp = y1;
        			} else {
        				xp = x2;
        				yp = y2;
        			}
        			
        			// If the label ends up below the chosen arm's line, as judged by
        			// Geometry.isPointBelowLine, it is pushed a further label height along rot so
        			// it clears the arm.
        			if (Geometry.isPointBelowLine(xp, yp, x3, y3, tp.x, tp.y, false)) {
        				tp.x += (float) bounds.height() * (float) Math.cos(rot);                			
        				tp.y += (float) bounds.height() * (float) Math.sin(rot);
        			}
        			
        			// The angle is folded into -90..90 so the text never reads upside down. For
        			// example, 135 becomes -45 and -150 becomes 30.
        			angle = (float) Math.toDegrees(max) % 180;

        			if (angle < -90) {
        				angle += 180;
        			} else if (angle > 90) {
        				angle -= 180;
        			}

        		} else {

        			// For wider angles the label goes on the bisector at the arc radius. For
        			// example, a start of 0 and a measure of 90 give 45 degrees, and radius 30
        			// places it about 21.2 units along each axis from the vertex. It is then
        			// folded upright and moved back by half its height perpendicular to the text.
        			angle = angle + (measureAngle/2);
        			
        			tp.x = (r * (float) Math.cos(Math.toRadians(angle))) + x3;
        			tp.y = (r * (float) Math.sin(Math.toRadians(angle))) + y3;

        			angle = angle % 180;
        			
        			if (angle < -90) {
        				angle += 180;
        			} else if (angle > 90) {
        				angle -= 180;
        			}        			
        			
        			tp.x -= Math.abs(bounds.exactCenterY()) * (float) Math.cos(Math.toRadians(90 + angle));
        			tp.y -= Math.abs(bounds.exactCenterY()) * (float) Math.sin(Math.toRadians(90 + angle));
        			
        		}
                    			    			             
    			tp.shapeAngle = (float) angle;
                tp.textAngle = (float) angle;
        		
        		break;        		
    			
        	default:
        		        		        		
    	        bounds = new Rect();

        		s = m.getFullText();

                getTextBounds(bf, textSize, s, bounds);
                
                tp = new TextPoint(s, x3, y3, bounds, 0);
                                
                // Other types take the text box rotation for both the shape and the glyphs.
                tp.shapeAngle = getTextBoxRotation(x1, y1, x2, y2);
                
                tp.textAngle = tp.shapeAngle;

                break;        		
        }
        
        return tp;
        
    }
    
    /**
     * Bounds always start at (0,0) and end at the rounded-up width and height; for example, a
     * width of 41.2 gives 42. Because top is 0, exactCenterY is half the height and exactCenterX
     * half the width, and the callers' offsets depend on that.
     */
    public static void getTextBounds(BaseFont bf, float textSize, String t, Rect bounds) {
        bounds.set(0,0,(int)Math.round(Math.ceil(bf.getWidthPoint(t, textSize))), (int)Math.round(Math.ceil(getTextHeight(bf, textSize, t))));    	
    }
    
    /**
     * iText gives the descent at or below zero for glyphs under the baseline, so subtracting it
     * adds that depth to the ascent.
     */
    public static float getTextHeight(BaseFont bf, float textSize, String t) {
    	return bf.getAscentPoint(t, textSize) - bf.getDescentPoint(t, textSize); 
    }

	/**
	 * The values keep iText's signs (ascent positive) rather than Android's Paint convention,
	 * where ascent is negative. They are truncated to ints, and leading is half the
	 * ascent-to-descent span.
	 */
	public static Paint.FontMetricsInt getFontMetricsInt(BaseFont bf, float textSize, String t) {
		
		Paint.FontMetricsInt fmi = new Paint.FontMetricsInt();

		fmi.ascent = Float.valueOf(bf.getAscentPoint(t, textSize)).intValue();
		fmi.descent = Float.valueOf(bf.getDescentPoint(t, textSize)).intValue();
		fmi.leading =  Float.valueOf((Math.abs(fmi.ascent - fmi.descent) / 2f)).intValue();

		return fmi;
		
	}

	public static Paint.FontMetrics getFontMetrics(BaseFont bf, float textSize, String t) {
		
		Paint.FontMetrics fmi = new Paint.FontMetrics();

		fmi.ascent = bf.getAscentPoint(t, textSize);
		fmi.descent = bf.getDescentPoint(t, textSize);
		fmi.leading = Math.abs(fmi.ascent - fmi.descent) / 2;

		return fmi;
		
	}
    
	/**
	 * Returns one text point per line to draw inside the box, in top-to-bottom order. Text that
	 * fits on one line without breaks gives a single centred point.
	 */
	public static ArrayList<TextPoint> getTextBoxTextPoints(Context context, Measure m, BaseFont bf, float textSize, float x1, float y1, float x2, float y2, float x3, float y3) {

        ArrayList<TextPoint> tps = new ArrayList<TextPoint>();
        
        Paint.FontMetrics fmi = getFontMetrics(bf, textSize, m.text);

        // Padding of 5 units, times the scale factor, is kept on every side of the box.
        float pad = 5;
    	    	
    	float nx1;
    	float nx2;
    	float ny1;
    	float ny2;
        
    	float shapeAngle = getTextBoxRotation(x1, y1, x2, y2);
        
    	// A rotated box is turned 90 degrees about (x3,y3) so it can be laid out horizontally: nx
    	// = x3 - (y3 - y) and ny = y3 - (x3 - x). With x3 = y3 = 100, y1 = 80 gives nx1 = 80, and
    	// x1 = 90 gives ny1 = 90.
    	if (shapeAngle == 0) {
        	nx1 = x1;
        	nx2 = x2;
        	
        	ny1 = y1;
        	ny2 = y2;
            
        } else {

            // unrotate the box to get text bounds
        	nx1 = x3 - (y3 - y1);
        	nx2 = x3 - (y3 - y2);

        	ny1 = y3 - (x3 - x1);
        	ny2 = y3 - (x3 - x2);
        	
        }
        
    	// For example, a box 200 wide at scale 1 leaves 200 - 10 = 190 for text.
    	float maxWidth = nx2 - nx1 - (pad * 2 * getScaleFactor(context));
        
        // A text box measure falls to the default branch of getTextCenter, which centres on
        // (x3,y3) with the box rotation.
        TextPoint tp = getTextCenter(context, m, bf, textSize, nx1, ny1, nx2, ny2, x3, y3);
        
        Rect bounds = new Rect();
        getTextBounds(bf, textSize, tp.text, bounds);
        
        // Wrapping is needed when the text is too wide or contains any line separator: CR, LF,
        // U+2028, U+2029 or U+0085.
        if (bounds.width() > maxWidth || tp.text.contains(String.valueOf(new char[]{'\r'})) || tp.text.contains(String.valueOf(new char[]{'\n'})) || tp.text.contains(String.valueOf(new char[]{'\u2028'})) || tp.text.contains(String.valueOf(new char[]{'\u2029'})) || tp.text.contains(String.valueOf(new char[]{'\u0085'}))) {
            // Since leading is half the span, one line takes 1.5 times ascent minus descent; a
            // span of 20 gives 30.
            float height = fmi.ascent - fmi.descent + fmi.leading;

            float h = ny2 - ny1;

            // Leading is added back once because the last line needs no gap after it. For example,
            // a height of 100 at scale 1 with a 20 span gives floor((100 - 10 + 10) / 30) = 3
            // lines.
            int lines = (int)Math.floor(((h - (pad * 2 * getScaleFactor(context))) + fmi.leading) / height);
    	    
            // wrap text at word boundaries and line breaks
            ArrayList<String> wrappedText = new ArrayList<String>();
            
            BreakIterator boundary = BreakIterator.getWordInstance();
            boundary.setText(tp.text);
            
            String text = "";
            
            int start = boundary.first();
            for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
            	// Word segments are appended while the line still fits. A segment starting with a
            	// separator closes the current line and is itself dropped, so blank lines in the
            	// text are kept.
            	if (tp.text.charAt(start) == (char)0x0D || tp.text.charAt(start) == (char)0x0A || tp.text.charAt(start) == (char)0x2028 || tp.text.charAt(start) == (char)0x2029 || tp.text.charAt(start) == (char)0x85) {                		
                	wrappedText.add(text);
            		text = "";
            	} else {
            		String newText = text + tp.text.substring(start, end);
            		getTextBounds(bf, textSize, newText, bounds);
            		if (bounds.width() > maxWidth) {
            			// A single segment wider than the whole line is kept alone on its own
            			// line, to be cut down below.
            			if (text.length() == 0) {
            				wrappedText.add(newText);
            			} else {
            				wrappedText.add(text);
            				text = tp.text.substring(start, end);                		               			
            			}
            		} else {
                		text = newText;
            		}                		
            	}
            }

            if (text.length() > 0) {
            	wrappedText.add(text);
            }
            
            // only as many lines as fit in the box
            int textLines = wrappedText.size() <= lines ? wrappedText.size() : lines;
                    	    
            // h starts at the top of the first line's slot: the box top less padding, less half
            // the leftover height so the block is vertically centred, then adjusted by the
            // descent.
            h = ny2 - (pad * getScaleFactor(context));
            h -= ((ny2 - ny1) - (pad * 2 * getScaleFactor(context)) - textLines * height) / 2;
            h -= fmi.descent;

            float y;
            float yMid;
            
            for (int i = 0; i < textLines; i++) {
            	
            	// Each line gets its own Measure built from m, so changing its text leaves m as it
            	// is.
            	Measure m2 = new Measure(m);
            	
            	m2.text = wrappedText.get(i);
            	        	
                y = h - height;
                yMid = h - height / 2;
            	                
                tp = getTextCenter(context, m2, bf, textSize, nx1, y, nx2, h, x3, yMid);
                
                boolean resized = false;
                
                // The line is cut one character at a time and re-measured until it fits.
                if (tp.bounds.width() > maxWidth) {
                	                	
                	resized = true;
                	                	
                	// first truncate the message so it best fits space of the line

                	boolean tryTruncate = true;

                	while (tryTruncate) {
                		m2.text = m2.text.substring(0, m2.text.length() - 1);
                        tp = getTextCenter(context, m2, bf, textSize, nx1, y, nx2, h, x3, yMid);                            
                		tryTruncate = tp.bounds.width() > maxWidth;
                	}
                }
                
                // The last line shows an ellipsis when it was cut or when wrapping produced more
                // lines than fit, provided it has at least 3 characters. A cut line has its last 3
                // characters replaced by "...". Otherwise each loop pass drops one more character
                // before the dots, so "hello" tries "hello...", then "hell...", and so on, until
                // it fits or only the dots remain.
                if (i == textLines - 1 && m2.text.length() >=3) {
                	
                	if (resized || textLines < wrappedText.size()) {
                		
                    	if (resized) {
                    		m2.text = m2.text.substring(0, m2.text.length() - 3);
                    		m2.text += "...";
                            tp = getTextCenter(context, m2, bf, textSize, nx1, y, nx2, h, x3, yMid);     
                    	} else {

                    		m2.text += " ...";

                    		do {
                    			
                    			m2.text = m2.text.substring(0, m2.text.length() - 4);
                        		m2.text += "...";
                    			tp = getTextCenter(context, m2, bf, textSize, nx1, y, nx2, h, x3, yMid);     

                    		} while (tp.bounds.width() > maxWidth && m2.text.length() > 3);

                    	}
                	}                	
                }

                // Moves the baseline down by half the text height so the glyphs are centred on the
                // slot's middle.
                tp.y -= tp.bounds.exactCenterY();
                
                // In a rotated box the line's offset along y is turned back into an x offset from
                // the centre. For example, with y3 = 100 and tp.y = 120, tp.x becomes x3 + 20.
                if (shapeAngle != 0) {
                	tp.x = x3 + (tp.y - y3);
                    tp.y = y3;                    	
                }
                
                tp.shapeAngle = shapeAngle;
                
                tps.add(tp);
                
                // The next line's slot starts at the bottom of this one.
                h = y;
            	
            }
        	
        } else {

            tp.y -= tp.bounds.exactCenterY();
            
            if (shapeAngle != 0) {
            	tp.x = x3 + (tp.y - y3);
                tp.y = y3;                    	
            }

            tp.shapeAngle = shapeAngle;
            
            tps.add(tp);
        	
        }
        
        return tps;
        
    }
	
    /**
     * Fill-only form: the path is filled with innerColor and never stroked.
     */
    protected static void drawPath(Context context, PdfContentByte canvas, PdfTemplate tp, PDFPath p, harmony.java.awt.Color innerColor, boolean bShadow) {
    	
    	drawPath(context, canvas, tp, p, innerColor, null, bShadow);
    	
    }

    /**
     * The path is filled when innerColor is given and stroked when outerColor is given, and the
     * template is then placed on the canvas. With a shadow, a first pass inside saved state uses
     * dark colours at 0.75 fill opacity and places the template moved one scale unit right and
     * down (y is negated in PDF space), before the normal pass places it at 0,0.
     */
    protected static void drawPath(Context context, PdfContentByte canvas, PdfTemplate tp, PDFPath p, harmony.java.awt.Color innerColor, harmony.java.awt.Color outerColor, boolean bShadow) {
		
    	boolean fill = innerColor != null;
    	boolean stroke = outerColor != null;
    	    	    	
    	if (bShadow) {
 		
    	    canvas.saveState();
        	        	             
            PdfGState gs2 = new PdfGState();
            gs2.setFillOpacity(0.75f);
            canvas.setGState(gs2);
            if (fill) {
            	canvas.setColorFill(new harmony.java.awt.Color(0,0,0,192));
            }
            if (stroke) {
            	canvas.setColorStroke(new harmony.java.awt.Color(0,0,0,192));
            }
            if (fill) {
                p.fill();
            }
            if (stroke) {
                p.stroke();
            }
            // shadow is drawn slightly offset
            canvas.addTemplate(tp, getScaleFactor(context), -1 * getScaleFactor(context));
            
    	    canvas.restoreState();
            
    	}
    	
    	if (fill) {
            canvas.setColorFill(innerColor);    		
    	}

        if (stroke) {
            canvas.setColorStroke(outerColor);    		
        }
        
        if (fill) {
            p.fill();    		
        }
        if (stroke) {
            p.stroke();    		
        }
        canvas.addTemplate(tp, 0, 0);
    	
    }

    /**
     * With a shadow, the text is first drawn in translucent black, moved one scale unit right and
     * down, inside saved state. The fill colour is then set back to the label colour before the
     * normal pass.
     */
    protected static void drawText(Context context, PdfContentByte canvas, TextPoint tp, Rect bounds, harmony.java.awt.Color color, float angle, boolean centerOffset, boolean bShadow) {
    	
        if (bShadow) {
     		
        	float offset = getScaleFactor(context);
        	
        	canvas.saveState();
        	
            PdfGState gs2 = new PdfGState();
            gs2.setFillOpacity(0.75f);
            canvas.setGState(gs2);
            canvas.setColorFill(new harmony.java.awt.Color(0,0,0,192));

            drawText(context, canvas, tp, bounds, angle, offset, -offset, centerOffset);
            
            canvas.restoreState();
        
            canvas.setColorFill(color);
            
        }
        
        drawText(context, canvas, tp, bounds, angle, 0, 0, centerOffset);
        
    }

    /**
     * angleR points perpendicular to the baseline, toward the bottom of the glyphs. For example,
     * when angle is 0 it points straight down in PDF space.
     */
    protected static void drawText(Context context, PdfContentByte canvas, TextPoint tp, Rect bounds, float angle, float offsetX, float offsetY, boolean centerOffset) {
	    	
    	    double angleR = Math.toRadians(angle - 90);
        	
    		canvas.saveState();
            
            canvas.beginText();
        		    		        	
	        // Multi-line labels place each line away from the shared point by that line's
	        // bounds.top, measured along the perpendicular direction.
	        if (tp instanceof TextPointMultiLine) {
	        	        	
	        	TextPointMultiLine tp2 = (TextPointMultiLine) tp;
	        	
	        	for (int i = 0; i < tp2.size(); i++) {
	        	
	        		Rect bounds2 = tp2.getLineBounds(i);
	        		
	    	    	float a1 = Double.valueOf(Math.cos(angleR)*bounds2.top).floatValue();            		
	    	    	float b1 = Double.valueOf(Math.sin(angleR)*bounds2.top).floatValue();
	    	    	  		    	    
			    	float x2 = tp.x - a1;
			    	float y2 = tp.y - b1;
	        		
			        // ALIGN_CENTER centres each line horizontally on its point, and the shadow
			        // pass adds its offset here.
			        canvas.showTextAligned(PdfContentByte.ALIGN_CENTER, tp2.getLine(i), x2 + offsetX, y2 + offsetY, angle);
	        		
	        	}

	        } else {
	        	        	
		    	float a1 = 0;
		    	float b1 = 0;

		    	// With centerOffset at angle 0, the y shift is -exactCenterY, so text 20 high has
		    	// its baseline 10 below tp.y and is centred vertically on the point.
		    	if (centerOffset) {
		    		a1 = Double.valueOf(Math.cos(angleR)*bounds.exactCenterY()).floatValue();            		
		    		b1 = Double.valueOf(Math.sin(angleR)*bounds.exactCenterY()).floatValue();
		    	}

		    	float x2 = tp.x + a1;
		    	float y2 = tp.y + b1;

		        canvas.showTextAligned(PdfContentByte.ALIGN_CENTER, tp.text, x2 + offsetX, y2 + offsetY, angle);
	        	
	        }
	        
	        canvas.endText();
	        canvas.restoreState();
    	
    }

}
