/*
 * Turns stored measures, whose coordinates are fractions of the image, into Android canvas
 * drawings: dimension arrows, angle arcs, text boxes, freehand strokes and plain lines, each with
 * an optional drop shadow and crop outline. drawMeasure first maps the coordinates with
 * coordinatesToViewSpace, then builds a filled Path per type with createArrowPath or
 * createFreeHandPath, places labels with getTextCenter or getTextBoxTextPoints, and draws them
 * with drawText. getTextBox and the bounding-box helpers reuse the same label placement to return
 * rotated four-corner boxes around a label. All sizes are multiples of a cached scale factor built
 * from display density and a thickness preference, and several drawing choices read the default
 * SharedPreferences on each call. The shared Paint, scale factor, angle format and
 * professional-annotation flag live in static fields.
 */
package com.ixlatec.dmeasures.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.TextPoint;
import com.ixlatec.dmeasures.TextPointMultiLine;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.util.Geometry;

import java.text.BreakIterator;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * All members are static; the class keeps no instance state, only the static caches declared at
 * its end.
 */
public class MeasureFactory {
    private final static String TAG = "MeasureFactory";

    /**
     * Builds a copy of the measure in view pixels. Each normalized coordinate is first turned by
     * rotation, a multiple of 90 degrees, inside the unit square and then scaled into bounds. For
     * rotation 90, a point (0.2, 0.1) becomes (0.9, 0.2), and with bounds left 10, top 20, width
     * 100 and height 50 it ends at (100, 30). The original measure is only read.
     */
    public static Measure coordinatesToViewSpace(Measure measure, RectF bounds, int rotation) {
        Measure viewMeasure = new Measure(measure);

        // Java's % keeps the sign, so 450 becomes 90 and -270 stays -270, which is why both signs
        // are listed. Any value that is not a multiple of 90 lands in default and is not rotated.
        switch (rotation % 360) {
            case -270:
            case 90:
                viewMeasure.x1 = 1 - measure.y1;
                viewMeasure.y1 = measure.x1;

                viewMeasure.x2 = 1 - measure.y2;
                viewMeasure.y2 = measure.x2;

                viewMeasure.x3 = 1 - measure.y3;
                viewMeasure.y3 = measure.x3;

                if (viewMeasure.hasPoints()) {
                    // Assumes the copy has as many points as the original, matched by index. Each
                    // viewPoint.x is written before viewPoint.y is computed from origPoint.x, so
                    // the two lists must hold distinct Point objects.
                    for (int i = 0; i < viewMeasure.getPoints(null).size(); i++) {
                        Point origPoint = (Point) measure.getPoints(null).get(i);
                        Point viewPoint = (Point) viewMeasure.getPoints(null).get(i);

                        viewPoint.x = 1 - origPoint.y;
                        viewPoint.y = origPoint.x;
                    }
                }
                break;

            case -180:
            case 180:
                viewMeasure.x1 = 1 - measure.x1;
                viewMeasure.y1 = 1 - measure.y1;

                viewMeasure.x2 = 1 - measure.x2;
                viewMeasure.y2 = 1 - measure.y2;

                viewMeasure.x3 = 1 - measure.x3;
                viewMeasure.y3 = 1 - measure.y3;

                if (viewMeasure.hasPoints()) {
                    for (int i = 0; i < viewMeasure.getPoints(null).size(); i++) {
                        Point origPoint = (Point) measure.getPoints(null).get(i);
                        Point viewPoint = (Point) viewMeasure.getPoints(null).get(i);

                        viewPoint.x = 1 - origPoint.x;
                        viewPoint.y = 1 - origPoint.y;
                    }
                }
                break;

            case -90:
            case 270:
                viewMeasure.x1 = measure.y1;
                viewMeasure.y1 = 1 - measure.x1;

                viewMeasure.x2 = measure.y2;
                viewMeasure.y2 = 1 - measure.x2;

                viewMeasure.x3 = measure.y3;
                viewMeasure.y3 = 1 - measure.x3;

                if (viewMeasure.hasPoints()) {
                    // Same cross-read as the 90-degree case: origPoint.x is read after viewPoint.x
                    // is written.
                    for (int i = 0; i < viewMeasure.getPoints(null).size(); i++) {
                        Point origPoint = (Point) measure.getPoints(null).get(i);
                        Point viewPoint = (Point) viewMeasure.getPoints(null).get(i);

                        viewPoint.x = origPoint.y;
                        viewPoint.y = 1 - origPoint.x;
                    }
                }
                break;

            // No rotation. Points are not reassigned here, so they keep whatever values the copy
            // holds before the scaling below.
            default:
                viewMeasure.x1 = measure.x1;
                viewMeasure.y1 = measure.y1;

                viewMeasure.x2 = measure.x2;
                viewMeasure.y2 = measure.y2;

                viewMeasure.x3 = measure.x3;
                viewMeasure.y3 = measure.y3;
        }

        // A normalized 0 maps to the left or top edge of bounds and 1 to the right or bottom edge.
        viewMeasure.x1 = (viewMeasure.x1 * bounds.width()) + bounds.left;
        viewMeasure.x2 = (viewMeasure.x2 * bounds.width()) + bounds.left;
        viewMeasure.x3 = (viewMeasure.x3 * bounds.width()) + bounds.left;
        viewMeasure.y1 = (viewMeasure.y1 * bounds.height()) + bounds.top;
        viewMeasure.y2 = (viewMeasure.y2 * bounds.height()) + bounds.top;
        viewMeasure.y3 = (viewMeasure.y3 * bounds.height()) + bounds.top;

        if (viewMeasure.hasPoints()) {
            for (int i = 0; i < viewMeasure.getPoints(null).size(); i++) {
                Point viewPoint = (Point) viewMeasure.getPoints(null).get(i);

                viewPoint.x = (viewPoint.x * bounds.width()) + bounds.left;
                viewPoint.y = (viewPoint.y * bounds.height()) + bounds.top;
            }
        }

        // text box: keep the corners ordered top-left / bottom-right
        if (measure.type == Measure.TYPE_TEXTBOX) {
            // A 90, 180 or 270 rotation can move the stored first corner to the right or bottom,
            // which is why the order is checked after rotating.
            if (viewMeasure.x1 > viewMeasure.x2) {
                final float tmp = viewMeasure.x1;
                viewMeasure.x1 = viewMeasure.x2;
                viewMeasure.x2 = tmp;
            }

            if (viewMeasure.y1 > viewMeasure.y2) {
                final float tmp = viewMeasure.y1;
                viewMeasure.y1 = viewMeasure.y2;
                viewMeasure.y2 = tmp;
            }
        }

        return viewMeasure;
    }

    /**
     * Draws without a crop outline.
     */
    public static void drawMeasure(Context context, Canvas canvas, Paint paint, Measure measure, RectF bounds, int rotation) {
        drawMeasure(context, canvas, paint, measure, bounds, rotation, false, null);
    }

    /**
     * Maps the measure into view space and passes the pixel coordinates to the worker overload. A
     * measure with points is passed as the view copy, so the freehand builder reads transformed
     * points. Any other measure is passed as stored, because only its type, subtype, colors and
     * text are read.
     */
    public static void drawMeasure(Context context, Canvas canvas, Paint paint, Measure measure, RectF bounds, int rotation, boolean showCropRect, Paint cropRectPaint) {
        final Measure viewMeasure = coordinatesToViewSpace(measure, bounds, rotation);

        drawMeasure(context, canvas, viewMeasure.hasPoints() ? viewMeasure : measure, paint, viewMeasure.x1, viewMeasure.y1, viewMeasure.x2, viewMeasure.y2, viewMeasure.x3, viewMeasure.y3, bounds, rotation, showCropRect, cropRectPaint);
    }

    /**
     * Draws one measure from pixel coordinates. It may swap the two ends, sets the paint color,
     * builds and draws a Path for the type, and can then outline that path's bounds. Style, text
     * size, stroke width, alpha and path effect are put back where this method changes them; the
     * color is left at what the branch last set.
     */
    protected static void drawMeasure(Context context, Canvas canvas, Measure measure, Paint paint, float x1, float y1, float x2, float y2, float x3, float y3, RectF bounds, int rotation, boolean showCropRect, Paint cropRectPaint) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every call; defaults to true.
        final boolean useShadow = preferences.getBoolean("dimension_shadow", true);

        boolean isDimensionFlipped = false;
        Path cropRectPath = null;

        // Swaps the ends when the first lies right of the second, so labels do not read upside
        // down. Non-arrow types always swap in that case. Arrows swap only if
        // text_auto_orientation is on (default true), the subtype is neither right-angle variant,
        // and either arrow_uni_dir_text is on or the subtype is not SUBTYPE_ARROW_END.
        // getTextCenter repeats this test for its text angle.
        if (x1 > x2 && (measure.type != Measure.TYPE_ARROW || (preferences.getBoolean("arrow_uni_dir_text", false) || measure.subtype != Measure.SUBTYPE_ARROW_END) && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) && (measure.type != Measure.TYPE_ARROW || preferences.getBoolean("text_auto_orientation", true))) {
            isDimensionFlipped = true;

            final float tmpX = x1;
            final float tmpY = y1;

            x1 = x2;
            y1 = y2;

            x2 = tmpX;
            y2 = tmpY;
        }

        // The stored color has no leading hash. Color.parseColor throws IllegalArgumentException
        // for a string it cannot read.
        paint.setColor(Color.parseColor("#" + measure.color));

        switch (measure.type) {
            case Measure.TYPE_ARROW: // distance
                final float textWidth;
                TextPoint textCenter;

                final float distance = (float) Geometry.length(x1, y1, x2, y2);

                // The label is placed before the shaft is built, because its width decides whether
                // the shaft gets a gap.
                textCenter = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
                final Rect bounds2 = textCenter.bounds;
                final float textRotation = textCenter.shapeAngle;

                // The shaft gets a gap only when a label will be drawn and that label is narrower
                // than getMaxTextWidthOfArrow allows. A label is drawn unless the arrow is
                // end-only and arrow_uni_dir_text is off. Otherwise the else branch builds an
                // unbroken shaft, since getTextCenter has already moved a too-wide label off the
                // line.
                if ((preferences.getBoolean("arrow_uni_dir_text", false) || measure.subtype != Measure.SUBTYPE_ARROW_END && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) && !(textCenter.getTextWidth() >= getMaxTextWidthOfArrow(context, distance))) {
                    if (measure.type == Measure.TYPE_ARROW && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        // Right-angle arrows use the L-shaped builder. It also receives the text
                        // point so it can cut a gap at the corner.
                        cropRectPath = createArrowPath(context, measure.subtype, rotation, bounds, x1, y1, x2, y2, x3, y3, textCenter, isDimensionFlipped);
                    } else {
                        textWidth = textCenter.getTextWidth();
                        // The straight builder draws along +x from (x1, y1) and then rotates about
                        // that point by the negation of its angle argument. -shapeAngle is the
                        // line angle from getTextCenter in degrees, with its sign restored.
                        cropRectPath = createArrowPath(context, measure.subtype, distance, -textCenter.shapeAngle, x1, y1, textWidth, isDimensionFlipped);
                    }
                } else {
                    if (measure.type == Measure.TYPE_ARROW && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        cropRectPath = createArrowPath(context, measure.subtype, rotation, bounds, x1, y1, x2, y2, x3, y3, isDimensionFlipped);
                    } else {
                        // A zero width makes createArrowPath leave no gap in the shaft.
                        textWidth = 0;

                        cropRectPath = createArrowPath(context, measure.subtype, distance, -textRotation, x1, y1, textWidth, isDimensionFlipped);
                    }
                }

                drawPath(context, canvas, cropRectPath, paint, useShadow);

                // End-only arrows draw no label unless arrow_uni_dir_text is on.
                if (!preferences.getBoolean("arrow_uni_dir_text", false) && (measure.subtype == Measure.SUBTYPE_ARROW_END || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                    break;
                }

                // Right-angle labels are always drawn level. Other labels turn with the line,
                // reduced by % 360.
                final float roundTextAngle = measure.type == Measure.TYPE_ARROW && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) ? 0 : textCenter.textAngle % 360;

                drawText(context, canvas, textCenter, bounds2, paint, roundTextAngle, useShadow);
                break;

            case Measure.TYPE_ANGLE: // angle
                // The legs and arc are drawn as outlines, so the fill style is saved to be put
                // back.
                final Paint.Style originalStyle = paint.getStyle();

                paint.setStyle(Paint.Style.STROKE);

                // Both legs meet at the third point (x3, y3), the vertex.
                cropRectPath = new Path();
                cropRectPath.moveTo(x1, y1);
                cropRectPath.lineTo(x3, y3);
                cropRectPath.lineTo(x2, y2);

                final float angle = getMeasureAngle(x1, y1, x2, y2, x3, y3);

                // The arc starts at the first leg's direction as seen from the vertex. It is
                // subtracted from 360 into the canvas angle direction and reduced modulo 360.
                final float startAngle = (360 - (float) Geometry.angleDegrees(x3, y3, x1, y1)) % 360;
                // The arc radius is 45 scale units, but never more than three quarters of the
                // shorter leg. With scale 2 and legs of 100 and 200 px it is min(90, 75) = 75.
                // getTextCenter uses the same radius for the label.
                final float arcRadius = Math.min(45 * getScaleFactor(context), 0.75f * (float) Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)));

                final RectF arcRect = new RectF(x3 - arcRadius, y3 - arcRadius, x3 + arcRadius, y3 + arcRadius);

                // Under 30 degrees the label sits beside the arc, so the arc is one piece. Larger
                // angles get two arcs with a 20-degree gap in the middle for the label. For 90
                // degrees each piece sweeps 90 / 2 - 10 = 35, covering start to start + 35 and
                // start + 55 to start + 90.
                if (Math.abs(angle) < 30) {
                    cropRectPath.addArc(arcRect, startAngle, angle);
                } else {
                    final float sweepAngle = angle / 2 - (angle > 0 ? 10 : -10);

                    cropRectPath.addArc(arcRect, startAngle, sweepAngle);
                    cropRectPath.addArc(arcRect, startAngle + sweepAngle + (angle > 0 ? 20 : -20), sweepAngle);
                }

                drawPath(context, canvas, cropRectPath, paint, useShadow);

                paint.setStyle(originalStyle);

                textCenter = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
                // The bounds are measured again with the paint as it now stands. drawText centers
                // the label on these rather than on textCenter.bounds.
                final Rect textBounds = new Rect();
                paint.getTextBounds(textCenter.text, 0, textCenter.text.length(), textBounds);

                drawText(context, canvas, textCenter, textBounds, paint, textCenter.shapeAngle, useShadow);

                paint.setStyle(originalStyle);
                break;

            case Measure.TYPE_TEXTBOX: // text box
                // Orders y1 and bubbleY2 so that y1 is the top edge. x1 and x2 are used as given,
                // so they must arrive left to right, as coordinatesToViewSpace makes them for text
                // boxes.
                final float bubbleY = y1;
                final float bubbleY2;

                if (bubbleY > y2) {
                    bubbleY2 = bubbleY;
                    y1 = y2;
                } else {
                    bubbleY2 = y2;
                    y1 = bubbleY;
                }

                // An opaque color is drawn at alpha 192 so the image shows through the bubble. A
                // color that already carries transparency keeps its own alpha.
                boolean isOpaque = paint.getAlpha() == 255;
                final float cornerRadius = getScaleFactor(context) * 10;

                if (isOpaque) {
                    paint.setAlpha(192);
                }

                cropRectPath = new Path();
                cropRectPath.addRoundRect(new RectF(x1, y1, x2, bubbleY2), cornerRadius, cornerRadius, Path.Direction.CW);

                drawPath(context, canvas, cropRectPath, paint, useShadow);

                if (isOpaque) {
                    paint.setAlpha(255);
                }

                // The text is drawn in the measure's own text color, which replaces the bubble
                // color on the paint.
                paint.setColor(Color.parseColor("#" + measure.textColor));

                final float originalTextSize = paint.getTextSize();

                // Text size by subtype, in scale units: 22 large, 14 small, 18 otherwise.
                // getTextBox uses the same table, so its box matches what is drawn here.
                switch (measure.subtype) {
                    case Measure.SUBTYPE_TEXT_LARGE:
                        paint.setTextSize(22 * getScaleFactor(context));
                        break;

                    case Measure.SUBTYPE_TEXT_SMALL:
                        paint.setTextSize(14 * getScaleFactor(context));
                        break;

                    default:
                        paint.setTextSize(18 * getScaleFactor(context));
                        break;
                }

                // Returns one TextPoint per visible line, already wrapped, shortened and centered
                // in the box.
                final ArrayList<TextPoint> pCenters = getTextBoxTextPoints(context, measure, paint, x1, y1, x2, bubbleY2, x3, y3);

                for (int i = 0; i < pCenters.size(); i++) {
                    final TextPoint currTextPoint = pCenters.get(i);

                    // A level line is centered on its point: x moves left by half the text width
                    // and the baseline moves down by half the text height.
                    if (currTextPoint.shapeAngle == 0) {
                        canvas.drawText(currTextPoint.text, currTextPoint.x - Math.abs(currTextPoint.bounds.exactCenterX()), currTextPoint.y + Math.abs(currTextPoint.bounds.exactCenterY()), paint);
                    } else {
                        // Rotated lines come from getTextBoxTextPoints with the axes swapped, so x
                        // holds the view y and y holds the view x. Rotating about (y, x) and
                        // drawing at the swapped position puts the vertical text back in view
                        // space.
                        canvas.save();
                        canvas.rotate(currTextPoint.shapeAngle, currTextPoint.y, currTextPoint.x);
                        canvas.drawText(currTextPoint.text, currTextPoint.y - Math.abs(currTextPoint.bounds.exactCenterX()), currTextPoint.x + Math.abs(currTextPoint.bounds.exactCenterY()), paint);
                        canvas.restore();
                    }
                }

                paint.setTextSize(originalTextSize);
                break;

            // The literal 3 is the freehand type. Its path is built from the measure's points, in
            // the same pixel space as the canvas.
            case 3: // free hand
                cropRectPath = createFreeHandPath(context, measure);

                if (cropRectPath != null) {
                    final Paint.Style originalStyle2 = paint.getStyle();
                    final float originalStrokeWidth = paint.getStrokeWidth();

                    paint.setStyle(Paint.Style.STROKE);

                    // Stroke widths in scale units: 6 medium, 9 thick, 3 otherwise. The dotted
                    // style stamps a circle of radius 3 every 12 units along the path instead of
                    // drawing a solid stroke.
                    switch (measure.subtype) {
                        case Measure.SUBTYPE_FREEHAND_MEDIUM:
                            paint.setStrokeWidth(6 * getScaleFactor(context));
                            break;

                        case Measure.SUBTYPE_FREEHAND_THICK:
                            paint.setStrokeWidth(9 * getScaleFactor(context));
                            break;

                        case Measure.SUBTYPE_FREEHAND_DOTTED:
                            // dotted stroke
                            final Path p = new Path();
                            p.moveTo(0, 0);
                            p.addCircle(0, 0, 3 * getScaleFactor(context), Path.Direction.CW);
                            p.close();
                            paint.setPathEffect(new PathDashPathEffect(p, 12 * getScaleFactor(context), 0, PathDashPathEffect.Style.TRANSLATE));
                            paint.setStrokeWidth(6 * getScaleFactor(context));
                            break;

                        default:
                            paint.setStrokeWidth(3 * getScaleFactor(context));
                            break;
                    }

                    drawPath(context, canvas, cropRectPath, paint, useShadow);

                    paint.setStyle(originalStyle2);
                    paint.setStrokeWidth(originalStrokeWidth);
                    // Clears the dotted effect so the next drawing with this paint is solid.
                    paint.setPathEffect(null);
                }
                break;

            default:
                // Any other type is drawn as a single line between the two ends.
                canvas.drawLine(x1, y1, x2, y2, paint);
                break;
        }

        // Outlines the exact bounds of the last path built for this measure. Labels are not part
        // of that path and are not included. The plain-line branch builds no path, so it gets no
        // outline.
        if (showCropRect && cropRectPaint != null && cropRectPath != null) {
            final RectF cropRect = new RectF();
            cropRectPath.computeBounds(cropRect, true);

            canvas.drawRect(cropRect, cropRectPaint);
        }
    }

    /**
     * Straight builder that treats the ends as unswapped.
     */
    protected static Path createArrowPath(Context context, int subtype, float distance, float textLength, float x1, float y1, float textWidth) {
        return createArrowPath(new Path(), context, subtype, distance, textLength, x1, y1, textWidth, false);
    }

    protected static Path createArrowPath(Context context, int subtype, float distance, float textLength, float x1, float y1, float textWidth, boolean isDimensionFlipped) {
        return createArrowPath(new Path(), context, subtype, distance, textLength, x1, y1, textWidth, isDimensionFlipped);
    }

    /**
     * Builds a filled outline of a straight dimension of the given length, laid along +x from (x1,
     * y1) and then rotated about that point by -textLength degrees; the parameter is an angle, not
     * a length. The unit is scale, 3 times the scale factor, and the shaft is one unit thick,
     * centered on y1. Each half shaft runs middleSpace toward the middle, leaving room for the
     * label plus one unit on each side. For example, distance 200, textWidth 40 and scale 6 give
     * (200 - 40) / 2 - 6 = 74 per half. With textWidth 0 the halves meet in the middle.
     */
    protected static Path createArrowPath(Path cropRectPath, Context context, int subtype, float distance, float textLength, float x1, float y1, float textWidth, boolean isDimensionFlipped) {
        final float scale = 3 * getScaleFactor(context);
        final float middleSpace = (distance - textWidth) / 2 - (textWidth > 0 ? scale : 0);

        if (cropRectPath == null) {
            cropRectPath = new Path();
        }

        cropRectPath.moveTo(x1, y1);

        switch (subtype) {
            // Tick-mark ends get a bar two units tall across the line. The overflow variant starts
            // two units beyond the end and adds a step before the bar.
            case Measure.SUBTYPE_ARROW_MARK_OVERFLOW:
            case Measure.SUBTYPE_ARROW_MARK:
                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    cropRectPath.rMoveTo(-2 * scale, 0);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                    cropRectPath.rLineTo(1.5f * scale, 0);
                    cropRectPath.rLineTo(0, 1.5f * scale);
                } else {
                    cropRectPath.rMoveTo(-0.5f * scale, 0);
                    cropRectPath.rLineTo(0, 2 * scale);
                }

                // From the bar the shaft runs toward the middle, one unit thick, and comes back to
                // close the first half.
                cropRectPath.rLineTo(1 * scale, 0);
                cropRectPath.rLineTo(0, -1.5f * scale);
                cropRectPath.rLineTo(middleSpace - 0.5f * scale, 0);
                cropRectPath.rLineTo(0, -1 * scale);
                cropRectPath.rLineTo(-(middleSpace - 0.5f * scale), 0);
                cropRectPath.rLineTo(0, -1.5f * scale);
                cropRectPath.rLineTo(-1 * scale, 0);

                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    cropRectPath.rLineTo(0, 1.5f * scale);
                    cropRectPath.rLineTo(-1.5f * scale, 0);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                } else {
                    cropRectPath.rLineTo(0, 2 * scale);
                }

                // The second half mirrors the first, starting at x1 + distance and working back
                // toward the middle.
                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    cropRectPath.moveTo(x1 + distance + 2 * scale, y1);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                    cropRectPath.rLineTo(-1.5f * scale, 0);
                    cropRectPath.rLineTo(0, 1.5f * scale);
                } else {
                    cropRectPath.moveTo(x1 + distance + 0.5f * scale, y1);
                    cropRectPath.rLineTo(0, 2 * scale);
                }

                cropRectPath.rLineTo(-1 * scale, 0);
                cropRectPath.rLineTo(0, -1.5f * scale);
                cropRectPath.rLineTo(-(middleSpace - 0.5f * scale), 0);
                cropRectPath.rLineTo(0, -1 * scale);
                cropRectPath.rLineTo(middleSpace - 0.5f * scale, 0);
                cropRectPath.rLineTo(0, -1.5f * scale);
                cropRectPath.rLineTo(1 * scale, 0);

                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    cropRectPath.rLineTo(0, 1.5f * scale);
                    cropRectPath.rLineTo(1.5f * scale, 0);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                } else {
                    cropRectPath.rLineTo(0, 2 * scale);
                }
                break;

            // Split ends get a short 45-degree slash across each end. diagWidth and diagHeight are
            // its sides in scale units, and the shaft is shortened by diagWidth - diagNub so slash
            // and shaft join.
            case Measure.SUBTYPE_ARROW_SPLIT:
                final float diagWidth = (float) Math.sqrt(Math.pow(0.5, 2) * 2) * scale;
                final float diagHeight = (float) Math.sin(Math.PI / 4) * 0.5f * scale;
                final float diagNub = 0.5f * scale;
                final float middleSpaceCrop = middleSpace - (diagWidth - diagNub);

                cropRectPath.rMoveTo(-diagWidth, 0);
                cropRectPath.lineTo(x1 - 2 * scale - diagHeight, y1 + 2 * scale - diagHeight);
                cropRectPath.rLineTo(2 * diagHeight, 2 * diagHeight);
                cropRectPath.lineTo(x1 + diagWidth - diagNub, y1 + diagNub);

                cropRectPath.rLineTo(middleSpaceCrop, 0);
                cropRectPath.rLineTo(0, -1 * scale);
                cropRectPath.rLineTo(-middleSpaceCrop, 0);

                cropRectPath.lineTo(x1 - 2 * scale + diagHeight, y1 - 2 * scale - diagHeight);
                cropRectPath.rLineTo(-2 * diagHeight, 2 * diagHeight);
                cropRectPath.lineTo(x1 - diagWidth, y1);

                cropRectPath.moveTo(x1 + distance + diagWidth, y1);
                cropRectPath.lineTo(x1 + 2 * scale + distance + diagHeight, y1 + 2 * scale - diagHeight);
                cropRectPath.rLineTo(-2 * diagHeight, 2 * diagHeight);
                cropRectPath.lineTo(x1 + distance - diagWidth + diagNub, y1 + diagNub);

                cropRectPath.rLineTo(-middleSpaceCrop, 0);
                cropRectPath.rLineTo(0, -1 * scale);
                cropRectPath.rLineTo(middleSpaceCrop, 0);

                cropRectPath.lineTo(x1 + distance + 2 * scale - diagHeight, y1 - 2 * scale - diagHeight);
                cropRectPath.rLineTo(2 * diagHeight, 2 * diagHeight);
                cropRectPath.lineTo(x1 + distance + diagWidth, y1);
                break;

            // Half-open ends get one diagonal stroke on one side of each end. lineLength is where
            // that stroke meets the shaft, and the shaft is shortened by that amount.
            case Measure.SUBTYPE_ARROW_HALF_OPEN:
                final float lineCrop = (float) Math.sin(Math.PI / 4) * scale;
                final float lineNubCrop = 0.5f * scale;
                final float lineLength = 2 * lineCrop + lineNubCrop;
                final float middleSpaceCrop2 = middleSpace - lineLength;

                cropRectPath.rMoveTo(-0.5f * scale, -0.5f * scale);
                cropRectPath.rLineTo(2.5f * scale, 2.5f * scale);
                cropRectPath.rLineTo(lineCrop, -lineCrop);
                cropRectPath.lineTo(x1 + lineLength, y1 + lineNubCrop);

                cropRectPath.rLineTo(middleSpaceCrop2, 0);
                cropRectPath.rLineTo(0, -1 * scale);

                cropRectPath.lineTo(x1 - lineNubCrop, y1 - lineNubCrop);

                cropRectPath.moveTo(x1 + distance + lineNubCrop, y1 + lineNubCrop);
                cropRectPath.rLineTo(-2.5f * scale, -2.5f * scale);
                cropRectPath.rLineTo(-lineCrop, lineCrop);
                cropRectPath.lineTo(x1 + distance - lineLength, y1 - lineNubCrop);

                cropRectPath.rLineTo(-middleSpaceCrop2, 0);
                cropRectPath.rLineTo(0, 1 * scale);

                cropRectPath.lineTo(x1 + distance - lineNubCrop, y1 + lineNubCrop);
                break;

            // Default arrowheads are five units long and reach two units to each side of the
            // center line. The shaft is shortened by the head length.
            default:
                final float arrowCrop = 5 * scale;

                // End-only arrows carry a head only at the original second point. When drawMeasure
                // swapped the ends, that point is now at x1, so the head moves to the start and
                // the far end gets a flat cap.
                if (subtype == Measure.SUBTYPE_ARROW_END && !isDimensionFlipped) {
                    cropRectPath.rLineTo(0, 0.5f * scale);
                    cropRectPath.rLineTo(middleSpace, 0);
                    cropRectPath.rLineTo(0, -1 * scale);
                    cropRectPath.rLineTo(-middleSpace, 0);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                } else {
                    cropRectPath.rLineTo(arrowCrop, 2 * scale);
                    cropRectPath.rLineTo(0, -1.5f * scale);
                    cropRectPath.rLineTo(middleSpace - arrowCrop, 0);
                    cropRectPath.rLineTo(0, -1 * scale);
                    cropRectPath.rLineTo(-middleSpace + arrowCrop, 0);
                    cropRectPath.rLineTo(0, -1.5f * scale);
                    cropRectPath.rLineTo(-arrowCrop, 2 * scale);
                }

                // The second end is drawn from x1 + distance back toward the middle.
                cropRectPath.moveTo(x1 + distance, y1);

                if (subtype != Measure.SUBTYPE_ARROW_END || !isDimensionFlipped) {
                    cropRectPath.rLineTo(-arrowCrop, -2 * scale);
                    cropRectPath.rLineTo(0, 1.5f * scale);
                    cropRectPath.rLineTo(-(middleSpace - arrowCrop), 0);
                    cropRectPath.rLineTo(0, 1 * scale);
                    cropRectPath.rLineTo(middleSpace - arrowCrop, 0);
                    cropRectPath.rLineTo(0, 1.5f * scale);
                    cropRectPath.rLineTo(arrowCrop, -2 * scale);
                } else {
                    cropRectPath.rLineTo(0, 0.5f * scale);
                    cropRectPath.rLineTo(-middleSpace, 0);
                    cropRectPath.rLineTo(0, -1 * scale);
                    cropRectPath.rLineTo(middleSpace, 0);
                    cropRectPath.rLineTo(0, 0.5f * scale);
                }
                break;
        }

        // Rotation is skipped at exactly 0, leaving a horizontal layout unchanged.
        if (textLength != 0) {
            Matrix arrowLengthMatrix = new Matrix();
            arrowLengthMatrix.postRotate(-textLength, x1, y1);

            cropRectPath.transform(arrowLengthMatrix);
        }

        return cropRectPath;
    }

    /**
     * L-shaped builder with no text gap and unswapped ends.
     */
    protected static Path createArrowPath(Context context, int subtype, int rotationInDegrees, RectF bounds, float x1, float y1, float x2, float y2, float x3, float y3) {
        return createArrowPath(new Path(), context, subtype, rotationInDegrees, bounds, x1, y1, x2, y2, x3, y3, null, false);
    }

    protected static Path createArrowPath(Context context, int subtype, int rotationInDegrees, RectF bounds, float x1, float y1, float x2, float y2, float x3, float y3, TextPoint textPoint) {
        return createArrowPath(new Path(), context, subtype, rotationInDegrees, bounds, x1, y1, x2, y2, x3, y3, textPoint, false);
    }

    protected static Path createArrowPath(Context context, int subtype, int rotationInDegrees, RectF bounds, float x1, float y1, float x2, float y2, float x3, float y3, boolean isDimensionFlipped) {
        return createArrowPath(new Path(), context, subtype, rotationInDegrees, bounds, x1, y1, x2, y2, x3, y3, null, isDimensionFlipped);
    }

    protected static Path createArrowPath(Context context, int subtype, int rotationInDegrees, RectF bounds, float x1, float y1, float x2, float y2, float x3, float y3, TextPoint textPoint, boolean isDimensionFlipped) {
        return createArrowPath(new Path(), context, subtype, rotationInDegrees, bounds, x1, y1, x2, y2, x3, y3, textPoint, isDimensionFlipped);
    }

    /**
     * Builds a filled outline for a right-angle dimension from (x1, y1) to (x2, y2), with its
     * arrowhead at (x2, y2). If x1 equals x3, the first leg runs vertically to y2 and the second
     * horizontally to x2; otherwise the horizontal leg comes first. The sign factors let one set
     * of relative moves serve all four quadrants. The unit is again three times the scale factor.
     */
    protected static Path createArrowPath(Path cropRectPath, Context context, int subtype, int rotationInDegrees, RectF bounds, float x1, float y1, float x2, float y2, float x3, float y3, TextPoint textPoint, boolean isDimensionFlipped) {
        final float scale = 3 * getScaleFactor(context);

        if (cropRectPath == null) {
            cropRectPath = new Path();
        }

        cropRectPath.moveTo(x1, y1);

        float dX = x2 - x1;
        float dY = y2 - y1;

        // A difference of exactly zero counts as negative.
        final float dXSign = dX > 0 ? 1 : -1;
        final float dYSign = dY > 0 ? 1 : -1;

        dX *= dXSign;
        dY *= dYSign;

        if (x1 == x3) {
            // When the text point lies exactly on one end's x, the first leg stops short of the
            // corner by half the text height plus one unit. The second leg then starts half the
            // text width plus one unit past the corner, which leaves room for the label there.
            if (textPoint != null && (textPoint.x == x1 || textPoint.x == x2)) {
                final float textWidth = Math.abs(textPoint.bounds.width() / 2f) + 1 * scale;
                final float textHeight = Math.abs(textPoint.bounds.height() / 2f) + 1 * scale;

                cropRectPath.rLineTo(0.5f * scale * dXSign, 0);
                cropRectPath.rLineTo(0, (dY - textHeight) * dYSign);
                cropRectPath.rLineTo(-1 * scale * dXSign, 0);
                cropRectPath.rLineTo(0, -(dY - textHeight) * dYSign);
                cropRectPath.rLineTo(0.5f * scale * dXSign, 0);
                cropRectPath.rMoveTo(textWidth * dXSign, (dY - (0.5f * scale)) * dYSign);
                cropRectPath.rLineTo((dX - textWidth - 5 * scale) * dXSign, 0);
                cropRectPath.rLineTo(0, -1.5f * scale * dYSign);
                cropRectPath.rLineTo(5 * scale * dXSign, 2 * scale * dYSign);
                cropRectPath.rLineTo(5 * scale * -dXSign, 2 * scale * dYSign);
                cropRectPath.rLineTo(0, -1.5f * scale * dYSign);
                cropRectPath.rLineTo((dX - textWidth - 5 * scale) * -dXSign, 0);
                cropRectPath.rLineTo(0, 1 * scale * -dYSign);
            } else {
                cropRectPath.rLineTo(0.5f * scale * dXSign, 0);
                cropRectPath.rLineTo(0, (dY - 0.5f * scale) * dYSign);

                // The horizontal leg stops five and a half units before the end. The last moves
                // form the head, reaching out 1.5 units past the shaft on each side, to the tip,
                // and back.
                cropRectPath.rLineTo((dX - 5.5f * scale) * dXSign, 0);
                cropRectPath.rLineTo(0, -1.5f * scale * dYSign);
                cropRectPath.rLineTo(5 * scale * dXSign, 2 * scale * dYSign);

                cropRectPath.rLineTo(5 * scale * -dXSign, 2 * scale * dYSign);
                cropRectPath.rLineTo(0, -1.5f * scale * dYSign);
                cropRectPath.rLineTo((dX - 4.5f * scale) * -dXSign, 0);
                cropRectPath.rLineTo(0, (dY + 0.5f * scale) * -dYSign);
                cropRectPath.rLineTo(0.5f * scale * -dXSign, 0);
            }
        } else {
            // Same corner gap as above, with the legs in the other order.
            if (textPoint != null && (textPoint.x == x1 || textPoint.x == x2)) {
                final float textWidth = Math.abs(textPoint.bounds.width() / 2f) + 1 * scale;
                final float textHeight = Math.abs(textPoint.bounds.height() / 2f) + 1 * scale;

                cropRectPath.rLineTo(0, 0.5f * scale * dYSign);
                cropRectPath.rLineTo((dX - textWidth) * dXSign, 0);
                cropRectPath.rLineTo(0, -1 * scale * dYSign);
                cropRectPath.rLineTo(-(dX - textWidth) * dXSign, 0);
                cropRectPath.rLineTo(0, 0.5f * scale * dYSign);
                cropRectPath.rMoveTo((dX - (0.5f * scale)) * dXSign, textHeight * dYSign);
                cropRectPath.rLineTo(0, (dY - textHeight - 5 * scale) * dYSign);
                cropRectPath.rLineTo(1.5f * scale * -dXSign, 0);
                cropRectPath.rLineTo(2 * scale * dXSign, 5 * scale * dYSign);
                cropRectPath.rLineTo(2 * scale * dXSign, 5 * scale * -dYSign);
                cropRectPath.rLineTo(1.5f * scale * -dXSign, 0);
                cropRectPath.rLineTo(0, -(dY - textHeight - 5 * scale) * dYSign);
                cropRectPath.rLineTo(1 * scale * -dXSign, 0);
            } else {
                cropRectPath.rLineTo(0, 0.5f * scale * dYSign);

                cropRectPath.rLineTo((dX - 0.5f * scale) * dXSign, 0);
                cropRectPath.rLineTo(0, (dY - 5.5f * scale) * dYSign);
                cropRectPath.rLineTo(1.5f * scale * -dXSign, 0);

                cropRectPath.rLineTo(2 * scale * dXSign, 5 * scale * dYSign);
                cropRectPath.rLineTo(2 * scale * dXSign, 5 * scale * -dYSign);
                cropRectPath.rLineTo(1.5f * scale * -dXSign, 0);
                cropRectPath.rLineTo(0, (dY - 4.5f * scale) * -dYSign);

                cropRectPath.rLineTo((dX + 0.5f * scale) * -dXSign, 0);
                cropRectPath.rLineTo(0, 0.5f * scale * -dYSign);
            }
        }

        return cropRectPath;
    }

    /**
     * Builds into a new Path.
     */
    public static Path createFreeHandPath(Context context, Measure measure) {
        return createFreeHandPath(new Path(), context, measure);
    }

    /**
     * Joins the measure's points in order. With fewer than two points the path stays empty rather
     * than null. Each quadTo uses the previous point as control and the current point as end.
     * Because the control equals the segment's start, every segment lies on the straight line
     * between the two points.
     */
    public static Path createFreeHandPath(Path cropRectPath, Context context, Measure measure) {
        if (cropRectPath == null) {
            cropRectPath = new Path();
        }

        Point previousPoint = null;

        if (measure.getPoints(context).size() > 1) {
            for (int i = 0; i < measure.getPoints(context).size(); i++) {
                final Point currPoint = (Point) measure.getPoints(context).get(i);

                if (i == 0) {
                    cropRectPath.moveTo(currPoint.x, currPoint.y);
                } else if (previousPoint != null) {
                    cropRectPath.quadTo(previousPoint.x, previousPoint.y, currPoint.x, currPoint.y);
                }

                previousPoint = currPoint;
            }
        }

        return cropRectPath;
    }

    /**
     * Draws an optional shadow, then the path. The shadow is a copy offset one scale unit right
     * and down, in black at alpha 192; offset writes into pathShadow, so the source path is not
     * moved. The paint color, alpha included, is put back before the real path is drawn on top.
     */
    protected static void drawPath(Context context, Canvas canvas, Path path, Paint paint, boolean showShadow) {
        if (showShadow) {
            int strokeColor = paint.getColor();
            final Path pathShadow = new Path();

            final float scale = getScaleFactor(context);

            path.offset(scale, scale, pathShadow);
            paint.setColor(Color.argb(192, 0, 0, 0));
            canvas.drawPath(pathShadow, paint);

            paint.setColor(strokeColor);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Draws an optional shadow one scale unit down and right in black at alpha 192, then the label
     * in the paint's own color.
     */
    protected static void drawText(Context context, Canvas canvas, TextPoint textCenter, Rect textBounds, Paint paint, float textRotation, boolean showShadow) {
        if (showShadow) {
            int strokeColor = paint.getColor();
            final float scale = getScaleFactor(context);

            paint.setColor(Color.argb(192, 0, 0, 0));

            drawText(context, canvas, textCenter, textBounds, paint, textRotation, scale, scale);

            paint.setColor(strokeColor);
        }

        drawText(context, canvas, textCenter, textBounds, paint, textRotation, 0, 0);
    }

    /**
     * Rotates the canvas about the label's center and draws the label centered there; save and
     * restore keep the offset and rotation from reaching later drawing. For a single line with
     * bounds left 0, right 40, top -12 and bottom 0, the exact center is (20, -6), so the text is
     * drawn at x - 20 with its baseline at y + 6, spanning y - 6 to y + 6. Each line of multi-line
     * text gets its baseline at the center y plus the bottom of the bounds TextPointMultiLine
     * reports for it.
     */
    protected static void drawText(Context context, Canvas canvas, TextPoint textCenter, Rect textBounds, Paint paint, float textRotation, float offsetX, float offsetY) {
        canvas.save();

        if (offsetX != 0 || offsetY != 0) {
            canvas.translate(offsetX, offsetY);
        }

        canvas.rotate(textRotation, textCenter.x, textCenter.y);

        if (textCenter instanceof TextPointMultiLine) {
            final TextPointMultiLine textPointMultiLine = ((TextPointMultiLine) textCenter);

            for (int i = 0; i < textPointMultiLine.size(); i++) {
                Rect textLineBounds = textPointMultiLine.getLineBounds(i);
                float textHeight = textCenter.y + textLineBounds.bottom;

                canvas.drawText(textPointMultiLine.getLine(i), textCenter.x - Math.abs(textLineBounds.exactCenterX()), textHeight, paint);
            }
        } else {
            final float textHeight = textCenter.y + Math.abs(textBounds.exactCenterY());

            canvas.drawText(textCenter.text, textCenter.x - Math.abs(textBounds.exactCenterX()), textHeight, paint);
        }

        canvas.restore();
    }

    /**
     * Arc counterpart of drawPath: the shadow is the oval offset by one scale unit, then the arc
     * itself is drawn.
     */
    protected static void drawArc(Context context, Canvas canvas, RectF arcRect, float startAngle, float sweepAngle, boolean useCenter, Paint paint, boolean showShadow) {
        if (showShadow) {
            int strokeColor = paint.getColor();
            final RectF cropRectShadow = new RectF(arcRect);

            final float scale = getScaleFactor(context);

            cropRectShadow.offset(scale, scale);
            paint.setColor(Color.argb(192, 0, 0, 0));
            canvas.drawArc(cropRectShadow, startAngle, sweepAngle, useCenter, paint);

            paint.setColor(strokeColor);
        }

        canvas.drawArc(arcRect, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Places a label and returns its text, position, measured bounds and two angles in degrees:
     * shapeAngle for the shape around the text and textAngle for the text itself. Angle measures
     * put the angle value near the arc. Distances put their text at (x3, y3), moved off the line
     * when too wide. Other types put their full text at (x3, y3), turned 0 or -90 by
     * getTextBoxRotation. The paint's text size must already be set, because the bounds are
     * measured with it.
     */
    public static TextPoint getTextCenter(Context context, Measure measure, Paint paint, float x1, float y1, float x2, float y2, float x3, float y3) {
        TextPoint textPoint = new TextPoint("", x3, y3, null, 0);

        float textAngle, shapeAngle;

        switch (measure.type) {
            case Measure.TYPE_ANGLE: // angle
                float angle = getMeasureAngle(x1, y1, x2, y2, x3, y3);

                String angleString = measure.getFullText();
                final Rect angleTextBounds = new Rect();
                // Empty text or "?" falls back to the size of the measured angle with no decimals,
                // so -47.6 becomes "48".
                if (angleString.length() == 0 || angleString.equals("?")) {
                    angleString = getAngleFormat().format(Math.abs(angle)) + "";
                }
                paint.getTextBounds(angleString, 0, angleString.length(), angleTextBounds);

                textPoint = new TextPoint(angleString, x3, y3, angleTextBounds, 0);

                final float startAngle = (360 - (float) Geometry.angleDegrees(x3, y3, x1, y1)) % 360;
                final float textRadius = Math.min(45 * getScaleFactor(context), (float) Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)) * 0.75f);

                // Small angles leave no room inside the arc. The label goes along one leg, the
                // reference leg, out to the arc radius, and is set beside that leg by 6 scale
                // units plus half the text height.
                if (Math.abs(angle) < 30) {
                    final float textCenterDist = 6 * getScaleFactor(context) + Math.abs(angleTextBounds.exactCenterY());

                    float angle1 = (float) Geometry.angle(x3, y3, x1, y1);
                    float angle2 = (float) Geometry.angle(x3, y3, x2, y2);
                    float angleTempRef;

                    // Leg directions from Geometry.angle are compared against pi/2 as radians. If
                    // their mean points into the left half, the smaller direction is the
                    // reference; otherwise the larger one is.
                    if (Math.abs((angle2 - angle1) / 2 + angle1) > Math.PI / 2) {
                        angleTempRef = Math.min(angle1, angle2);
                    } else {
                        angleTempRef = Math.max(angle1, angle2);
                    }

                    // direction perpendicular to the reference leg
                    final float halfPi = (float) (Math.PI / 2);
                    // The quarter turn is added for a reference leg within [-pi/2, pi/2] and
                    // subtracted otherwise, so the side chosen flips with the leg's left or right
                    // direction.
                    final float perpendicular = halfPi * (angleTempRef > halfPi || angleTempRef < -halfPi ? -1 : 1) + angleTempRef;

                    float newDx = (float) Math.cos(perpendicular) * textCenterDist + (float) Math.cos(angleTempRef) * textRadius;
                    float newDy = (float) Math.sin(perpendicular) * textCenterDist + (float) Math.sin(angleTempRef) * textRadius;

                    textPoint.x = x3 + newDx;
                    // The x offset is added while the y offset is subtracted.
                    textPoint.y = y3 - (newDy);

                    textAngle = -1 * (float) Math.toDegrees(angleTempRef);
                } else {
                    // Large angles put the label on the arc radius at the middle of the sweep,
                    // which is where drawMeasure leaves the gap between its two arcs.
                    final float midAngle = startAngle + angle / 2;

                    textPoint.x = (float) Math.cos(Math.toRadians(midAngle)) * textRadius + x3;
                    textPoint.y = (float) Math.sin(Math.toRadians(midAngle)) * textRadius + y3;

                    textAngle = midAngle;
                }

                // Folds the text angle into [-90, 90] so it never reads upside down: 100 becomes
                // -80, and -135 becomes 45.
                if ((textAngle % 180) < -90) {
                    textAngle = (textAngle % 180) + 180;
                } else if ((textAngle % 180) > 90) {
                    textAngle = (textAngle % 180) - 180;
                } else {
                    textAngle = textAngle % 180;
                }

                textPoint.shapeAngle = textAngle;
                textPoint.textAngle = textAngle;
                break;

            default: // text box and other types
                Rect bounds = new Rect();

                // The full text is measured as one line. Wrapping, if needed, is done by
                // getTextBoxTextPoints.
                String displayString = measure.getFullText();
                paint.getTextBounds(displayString, 0, displayString.length(), bounds);

                textPoint = new TextPoint(displayString, x3, y3, bounds, 0);
                shapeAngle = getTextBoxRotation(x1, y1, x2, y2);
                textPoint.shapeAngle = shapeAngle;
                textAngle = shapeAngle;
                break;

            case Measure.TYPE_ARROW: // distance
                // This reuses the bounds variable declared in the default branch above. A switch
                // block shares one scope, so this compiles only while default stays before this
                // case.
                bounds = new Rect();

                String distanceString = measure.getFullText();

                if (useProfessionalAnnotations(context)) {
                    // Professional notation replaces a unit that directly follows a digit with a
                    // prime mark, so "12ft 3in" becomes 12' 3".
                    distanceString = distanceString.replaceAll("(?<=\\d)ft\\b", "'");
                    distanceString = distanceString.replaceAll("(?<=\\d)in\\b", "\"");
                }

                // Multi-line text goes into a TextPointMultiLine that keeps each line with its own
                // bounds. Its bounds after the lines are added then replace the empty Rect.
                String[] distanceLines = distanceString.split("\n");

                if (distanceLines.length == 1) {
                    paint.getTextBounds(distanceString, 0, distanceString.length(), bounds);

                    textPoint = new TextPoint(distanceString, x3, y3, bounds, 0);
                } else {
                    textPoint = new TextPointMultiLine(distanceString, x3, y3, bounds, 0, paint.getFontMetricsInt());

                    for (int i = 0; i < distanceLines.length; i++) {
                        Rect bound = new Rect();

                        paint.getTextBounds(distanceLines[i], 0, distanceLines[i].length(), bound);

                        ((TextPointMultiLine) textPoint).addLine(distanceLines[i], bound);
                    }

                    bounds = textPoint.bounds;
                }

                float textRotationAngle;
                int textBoxWidth, textBoxHeight;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // text_horizontal keeps the text level while the line can slope. The length the
                // level text covers along the line is worked out so it can be tested against the
                // free space between the heads.
                if (preferences.getBoolean("text_horizontal", false)) {
                    double lineAngle = Math.abs(Geometry.angle(x1, y1, x2, y2));
                    double boundsAngle;
                    float useX, useY;

                    // Both angles are folded into [0, pi/2]: lineAngle is the slope of the line
                    // and boundsAngle the slope of the text box's diagonal.
                    lineAngle %= Math.PI;

                    if (lineAngle > Math.PI / 2) {
                        lineAngle = Math.PI - lineAngle;
                    }

                    boundsAngle = Math.abs(Geometry.angle(bounds.left, bounds.bottom, bounds.right, bounds.top));
                    boundsAngle %= Math.PI;

                    if (boundsAngle > Math.PI / 2) {
                        boundsAngle = (float) (Math.PI - boundsAngle);
                    }

                    useX = bounds.width();
                    useY = bounds.height();

                    // A line flatter than the diagonal leaves the box through its sides, so the
                    // covered length is width / cos; a steeper line leaves through top and bottom,
                    // giving height / sin. For a 40 by 10 text on a line at angle 0, the width is
                    // 40, and the height 10 / sin 0 is infinite, which Math.round turns into
                    // Integer.MAX_VALUE.
                    if (lineAngle <= boundsAngle) { // width as base
                        textBoxWidth = Math.round(useX / (float) Math.cos(lineAngle));
                        textBoxHeight = Math.round(bounds.height() / (float) Math.sin(lineAngle));
                    } else { // height as base
                        textBoxWidth = Math.round(useY / (float) Math.sin(lineAngle));
                        textBoxHeight = Math.round(bounds.height() / (float) Math.cos(lineAngle));
                    }

                    textPoint.setTextWidth(textBoxWidth);
                    textPoint.setTextHeight(textBoxHeight);

                    textRotationAngle = (float) Geometry.angle(x1, y1, x2, y2);

                    // When the text is too wide for the shaft, the label is pushed off the line by
                    // 6 scale units plus half its extent in the sloped direction. The side follows
                    // the sign of each offset.
                    if (textBoxWidth >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {
                        float dimCenterDist = 6 * getScaleFactor(context);
                        float newDx = (float) Math.sin(Math.PI + textRotationAngle) * dimCenterDist;
                        float newDy = (float) Math.cos(Math.PI + textRotationAngle) * dimCenterDist;

                        textPoint.x = x3 + newDx + (newDx >= 0 ? 1 : -1) * (float) Math.sin(lineAngle) * Math.abs(bounds.width() / 2f);
                        textPoint.y = y3 + newDy + (newDy >= 0 ? 1 : -1) * (float) Math.cos(lineAngle) * Math.abs(bounds.height() / 2f);
                    }

                    // the shape follows the line, the text stays horizontal
                    shapeAngle = textRotationAngle;
                    textRotationAngle = 0;
                } else {
                    // Uses the same test as drawMeasure's swap, so a caller passing unswapped ends
                    // gets the reversed direction that the swap would give. After drawMeasure has
                    // swapped the ends, the test is false and the plain direction is used.
                    textRotationAngle = (float) (x1 > x2 && (preferences.getBoolean("arrow_uni_dir_text", false) || measure.subtype != Measure.SUBTYPE_ARROW_END) && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 && preferences.getBoolean("text_auto_orientation", true) ?
                            Geometry.angle(x2, y2, x1, y1) : Geometry.angle(x1, y1, x2, y2));

                    // Right-angle labels with arrow_uni_dir_text on are moved if the text does not
                    // fit within the legs' extent less 18 scale units. They move diagonally from
                    // (x3, y3) by 9 units plus half their size, each direction set by whether x3
                    // or y3 lies beyond the smaller end coordinate.
                    if (preferences.getBoolean("arrow_uni_dir_text", false) && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        if (bounds.width() > Math.abs(x1 - x2) - 18 * getScaleFactor(context) || bounds.height() > Math.abs(y1 - y2) - 18 * getScaleFactor(context)) {
                            float addX = 9 * getScaleFactor(context) + Math.abs(bounds.exactCenterX());
                            float addY = 9 * getScaleFactor(context) + Math.abs((bounds.top - bounds.bottom) / 2f);
                            float newDx = Math.min(x1, x2) < x3 ? addX * -1 : addX;
                            float newDy = Math.min(y1, y2) < y3 ? addY * -1 : addY;

                            textPoint.x = x3 + newDx;
                            textPoint.y = y3 + newDy;
                        }
                    } else if (!(textPoint instanceof TextPointMultiLine)) {
                        // A single-line label wider than the free shaft moves perpendicular to the
                        // line by 6 scale units plus half its height. Multi-line labels stay on
                        // the line.
                        if (bounds.width() >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {
                            float dimCenterDist = 6 * getScaleFactor(context) + Math.abs(bounds.exactCenterY());
                            float newDx = (float) Math.sin(Math.PI + textRotationAngle) * dimCenterDist;
                            float newDy = (float) Math.cos(Math.PI + textRotationAngle) * dimCenterDist;

                            textPoint.x = x3 + newDx;
                            textPoint.y = y3 + newDy;
                        }
                    }

                    shapeAngle = textRotationAngle;
                }

                // Radians from Geometry.angle are negated and turned into degrees. getTextBox
                // undoes this with Math.toRadians(-shapeAngle).
                textPoint.shapeAngle = (float) Math.toDegrees(-shapeAngle);
                textAngle = (float) Math.toDegrees(-textRotationAngle);
                break;
        }

        textPoint.textAngle = textAngle;
        return textPoint;
    }

    public static RectF2D getTextBox(Context context, Measure measure, Paint paint, float x1, float y1, float x2, float y2, float x3, float y3) {
        return getTextBox(context, measure, paint, x1, y1, x2, y2, x3, y3, 0, 0);
    }

    /**
     * Returns a four-corner box around a label, padded by dX on each side horizontally and dY
     * vertically. Text boxes take the union of their wrapped lines, measured at the same text size
     * drawMeasure uses. Other types use the point and bounds from getTextCenter, rotated by the
     * shape angle.
     */
    public static RectF2D getTextBox(Context context, Measure measure, Paint paint, float x1, float y1, float x2, float y2, float x3, float y3, float dX, float dY) {
        if (measure.type == Measure.TYPE_TEXTBOX) {
            final float originalTextSize = paint.getTextSize();

            switch (measure.subtype) {
                case Measure.SUBTYPE_TEXT_LARGE:
                    paint.setTextSize(22 * getScaleFactor(context));
                    break;

                case Measure.SUBTYPE_TEXT_SMALL:
                    paint.setTextSize(14 * getScaleFactor(context));
                    break;

                default:
                    paint.setTextSize(18 * getScaleFactor(context));
                    break;
            }

            final ArrayList<TextPoint> textPoints = getTextBoxTextPoints(context, measure, paint, x1, y1, x2, y2, x3, y3);
            TextPoint currTextPoint;
            // Sentinel extremes. If no line fits the box, the list is empty and min stays at
            // 999999 while max stays at 0.
            float minXPos = 999999, minYPos = 999999;
            float maxXPos = 0, maxYPos = 0;
            float minXTemp, minYTemp;
            float maxXTemp, maxYTemp;

            for (int i = 0; i < textPoints.size(); i++) {
                currTextPoint = textPoints.get(i);

                // Rotated lines hold swapped axes, so y is read as the view x and x as the view y.
                minXTemp = currTextPoint.shapeAngle == 0 ? (currTextPoint.x - Math.abs(currTextPoint.bounds.exactCenterX())) : (currTextPoint.y - Math.abs(currTextPoint.bounds.exactCenterX()));
                minYTemp = (currTextPoint.shapeAngle == 0 ? currTextPoint.y : currTextPoint.x) - Math.abs(currTextPoint.bounds.exactCenterY());

                if (minXTemp < minXPos) {
                    minXPos = minXTemp;
                }

                if (minYTemp < minYPos) {
                    minYPos = minYTemp;
                }

                maxXTemp = currTextPoint.shapeAngle == 0 ? (currTextPoint.x + Math.abs(currTextPoint.bounds.exactCenterX())) : (currTextPoint.y + Math.abs(currTextPoint.bounds.exactCenterX()));
                maxYTemp = (currTextPoint.shapeAngle == 0 ? currTextPoint.y : currTextPoint.x) + Math.abs(currTextPoint.bounds.exactCenterY());

                if (maxXTemp > maxXPos) {
                    maxXPos = maxXTemp;
                }

                if (maxYTemp > maxYPos) {
                    maxYPos = maxYTemp;
                }
            }

            // Corners in the order top-left, top-right, bottom-right, bottom-left in view space.
            RectF2D boundingRectF = new RectF2D(new PointF(minXPos - dX, minYPos - dY), new PointF(maxXPos + dX, minYPos - dY),
                    new PointF(maxXPos + dX, maxYPos + dY), new PointF(minXPos - dX, maxYPos + dY));

            // Puts back the caller's text size. getTextBoxTextPoints only restores the size it was
            // given, which here is the subtype size.
            paint.setTextSize(originalTextSize);

            return boundingRectF;
        } else {
            TextPoint textCenter = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);

            // Math.toRadians(-shapeAngle) recovers the line angle in radians that getTextCenter
            // negated and converted to degrees.
            return getBoundingBoxFromCenter(textCenter.x, textCenter.y, textCenter.bounds.width(), textCenter.bounds.height(), (float) Math.toRadians(-textCenter.shapeAngle), dX, dY);
        }
    }

    /**
     * Computes the corners of a width by height rectangle centered on (centerX, centerY), grown by
     * dX and dY on each side and rotated by angle in radians. radius is the half diagonal and aR
     * the diagonal's angle from the x axis. p1 and p2 are the center plus radius at angles aR -
     * angle and -aR - angle, and p3 and p4 mirror them through the center. For width 6, height 8,
     * no padding and angle 0: radius 5, aR = acos(0.6), p1 = center + (3, 4) and p2 = center + (3,
     * -4). If width, height and padding are all zero, 0 / 0 makes every corner NaN.
     */
    public static RectF2D getBoundingBoxFromCenter(float centerX, float centerY, float width, float height, float angle, float dX, float dY) {
        RectF2D boundingBox = new RectF2D();

        float cTheta, aR;

        float oX = width / 2 + dX;
        float oY = height / 2 + dY;

        float radius;

        float halfDiag;
        float newX, newY;

        radius = (float) Math.sqrt(Math.pow(oX, 2) + Math.pow(oY, 2));
        cTheta = oX / radius;
        aR = (float) Math.acos(cTheta);

        halfDiag = (float) Math.cos(-angle + aR) * radius;
        newX = halfDiag;
        newY = (float) Math.sin(-angle + aR) * radius;

        boundingBox.p1 = new PointF(centerX + newX, centerY + newY);
        boundingBox.p3 = new PointF(centerX - newX, centerY - newY);

        halfDiag = (float) Math.cos(-angle - aR) * radius;
        newX = halfDiag;
        newY = (float) Math.sin(-angle - aR) * radius;

        boundingBox.p2 = new PointF(centerX + newX, centerY + newY);
        boundingBox.p4 = new PointF(centerX - newX, centerY - newY);

        boundingBox.center = new PointF(centerX, centerY);

        return boundingBox;
    }

    /**
     * Box around a line segment: centered on its midpoint, as long as the segment, one scale unit
     * thick, rotated by the angle from Geometry.angle and padded by dX and dY.
     */
    public static RectF2D getBoundingBox(Context context, float x1, float y1, float x2, float y2, float dX, float dY) {
        float minX = Math.min(x1, x2);
        float minY = Math.min(y1, y2);
        float distX = Math.abs(x2 - x1);
        float distY = Math.abs(y2 - y1);

        float centerX = minX + distX / 2;
        float centerY = minY + distY / 2;

        return getBoundingBoxFromCenter(centerX, centerY, (float) Geometry.length(x1, y1, x2, y2), getScaleFactor(context), (float) Geometry.angle(x1, y1, x2, y2), dX, dY);
    }

    /**
     * Widest label that still fits between the arrowheads: the length less 36 scale-factor units,
     * which is 12 of the units createArrowPath builds with. With scale factor 2, a 100 px
     * dimension allows 100 - 72 = 28 px. A negative result means no text fits.
     */
    protected static float getMaxTextWidthOfArrow(Context context, float distance) {
        return distance - 12 * 3 * getScaleFactor(context);
    }

    protected static float getMaxTextWidthOfArrow(Context context, float x1, float y1, float x2, float y2) {
        return getMaxTextWidthOfArrow(context, (float) Geometry.length(x1, y1, x2, y2));
    }

    /**
     * Signed angle in degrees at the vertex (x3, y3), between the first leg and the second, with
     * the sign that Geometry.angleDegrees gives. It is folded into [-180, 180], so 270 becomes -90
     * and -200 becomes 160.
     */
    public static float getMeasureAngle(float x1, float y1, float x2, float y2, float x3, float y3) {
        float rawAngle = (float) Geometry.angleDegrees(x3, y3, x1, y1, x2, y2) % 360;

        if (rawAngle > 180) {
            rawAngle -= 360;
        } else if (rawAngle < -180) {
            rawAngle += 360;
        }

        rawAngle %= 360;

        return rawAngle;
    }

    /**
     * Splits a text box's text into lines that fit the box and returns one TextPoint per visible
     * line. It expects x1 <= x2 and y1 <= y2, as drawMeasure passes them, and the paint's text
     * size already set. Boxes taller than wide swap x and y in every getTextCenter call, so their
     * points come back with swapped axes and shapeAngle -90. Text that fits on one line with no
     * line breaks returns a single point at (x3, y3).
     */
    public static ArrayList<TextPoint> getTextBoxTextPoints(Context context, Measure measure, Paint paint, float x1, float y1, float x2, float y2, float x3, float y3) {
        ArrayList<TextPoint> pointArray = new ArrayList<>();

        TextPoint textPoint;
        Rect textBounds;

        Paint.FontMetrics fontMetrics;
        float textSize = paint.getTextSize();
        fontMetrics = paint.getFontMetrics();

        float maxLineWidth, maxTextHeight, lineHeight;

        int rotation = getTextBoxRotation(x1, y1, x2, y2);

        if (rotation == 0) {
            // The usable line length is the box length along the reading direction, less 5 scale
            // units of padding at each end.
            maxLineWidth = x2 - x1 - 10 * getScaleFactor(context);
        } else {
            maxLineWidth = y2 - y1 - 10 * getScaleFactor(context);
        }

        if (rotation == 0) {
            textPoint = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);

            textBounds = new Rect();
            paint.getTextBounds(textPoint.text, 0, textPoint.text.length(), textBounds);
        } else {
            textPoint = getTextCenter(context, measure, paint, y1, x1, y2, x2, y3, x3);

            textBounds = new Rect();
            paint.getTextBounds(textPoint.text, 0, textPoint.text.length(), textBounds);
        }

        // Wrapping starts when the text is too wide or holds any of CR, LF, line separator,
        // paragraph separator or next line.
        if (textBounds.width() > maxLineWidth || textPoint.text.contains(String.valueOf(new char[]{'\r'})) ||
                textPoint.text.contains(String.valueOf(new char[]{'\n'})) ||
                textPoint.text.contains(String.valueOf(new char[]{'\u2028'})) ||
                textPoint.text.contains(String.valueOf(new char[]{'\u2029'})) ||
                textPoint.text.contains(String.valueOf(new char[]{'\u0085'}))) {
            // The number of lines that fit is floor((box height - 10 units + leading) /
            // lineHeight). Leading is added back because n lines need only n - 1 gaps of leading.
            // With height 100, scale 2, lineHeight 20 and leading 0 this gives floor(80 / 20) = 4.
            lineHeight = -fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading;
            maxTextHeight = ((rotation == 0 ? (y2 - y1) : (x2 - x1)) - 10 * getScaleFactor(context) + fontMetrics.leading) / lineHeight;

            maxTextHeight = (float) Math.floor(maxTextHeight);

            ArrayList<String> lines = new ArrayList<>();
            String accumulate = "";

            // Word segments from BreakIterator are added to the current line while it stays within
            // maxLineWidth.
            BreakIterator breakIterator = BreakIterator.getWordInstance();
            breakIterator.setText(textPoint.text);

            int breakPoint = breakIterator.first();
            while (BreakIterator.DONE != breakPoint) {
                int breakPointEnd = breakIterator.next();

                if (BreakIterator.DONE != breakPointEnd) {
                    char currChar = textPoint.text.charAt(breakPoint);

                    // A segment that starts with a line-break character ends the current line, so
                    // two breaks in a row give an empty line.
                    if (currChar == '\r' || currChar == '\n' || currChar == '\u2028' || currChar == '\u2029' || currChar == '\u0085') {
                        lines.add(accumulate);
                        accumulate = "";
                    } else {
                        final String accumulatePlusNext = accumulate + textPoint.text.substring(breakPoint, breakPointEnd);
                        final Rect accumulateBounds = new Rect();

                        paint.getTextBounds(accumulatePlusNext, 0, accumulatePlusNext.length(), accumulateBounds);

                        if (accumulateBounds.width() > maxLineWidth) {
                            // A segment too wide on its own becomes a line by itself and is cut to
                            // fit later. Otherwise the line so far is kept and the segment starts
                            // the next line.
                            if (accumulate.length() == 0) {
                                lines.add(accumulatePlusNext);
                                accumulate = "";
                            } else {
                                lines.add(accumulate);
                                accumulate = textPoint.text.substring(breakPoint, breakPointEnd);
                            }
                        } else {
                            accumulate = accumulatePlusNext;
                        }
                    }
                }

                breakPoint = breakPointEnd;
            }

            if (accumulate.length() > 0) {
                lines.add(accumulate);
            }

            float currX = x1;
            float currY = y1;

            // Only as many lines as fit are laid out. The rest are dropped, and the last shown
            // line then gets an ellipsis.
            int minLineCount = (int) maxTextHeight > lines.size() ? lines.size() : (int) maxTextHeight;
            float textHeight;

            if (rotation == 0) {
                textHeight = lineHeight * minLineCount;

                // Centers the block of lines in the box, inside 5 units of padding. With height
                // 100, scale 2, lineHeight 20, leading 0 and two lines, currY becomes y1 + 10 +
                // (100 - 20 - 40) / 2 = y1 + 30, so the lines fill y1 + 30 to y1 + 70.
                currY += 5 * getScaleFactor(context) + (y2 - y1 - 10 * getScaleFactor(context) + fontMetrics.leading - textHeight) / 2;
            } else {
                textHeight = lineHeight * minLineCount;

                currX += 5 * getScaleFactor(context) + (x2 - x1 - 10 * getScaleFactor(context) + fontMetrics.leading - textHeight) / 2;
            }

            for (int i = 0; i < minLineCount; i++) {
                Measure lineMeasure = new Measure(measure);
                lineMeasure.text = lines.get(i);

                if (rotation == 0) {
                    // Each line gets its own slot of lineHeight. Its point sits at x3 across and
                    // at the middle of the slot down.
                    textPoint = getTextCenter(context, lineMeasure, paint, x1, currY, x2, currY + lineHeight, x3, currY + lineHeight / 2);
                } else {
                    textPoint = getTextCenter(context, lineMeasure, paint, y1, currX, y2, currX + lineHeight, y3, currX + lineHeight / 2);
                }

                // set when the line had to be shortened to fit
                boolean foo = false;
                // A line still wider than the box, such as one long word, loses one character at a
                // time until it fits.
                if (textPoint.bounds.width() > maxLineWidth) {
                    do {
                        foo = true;
                        lineMeasure.text = lineMeasure.text.substring(0, lineMeasure.text.length() - 1);

                        if (rotation == 0) {
                            textPoint = getTextCenter(context, lineMeasure, paint, x1, currY, x2, currY + lineHeight, x3, currY + lineHeight / 2);
                        } else {
                            textPoint = getTextCenter(context, lineMeasure, paint, y1, currX, y2, currX + lineHeight, y3, currX + lineHeight / 2);
                        }
                    } while (textPoint.bounds.width() > maxLineWidth);
                }

                // The last visible line ends in "..." when it was cut or lines were hidden, if it
                // has at least 3 characters. An uncut line gets " ..." appended, and each pass
                // replaces its last four characters with "...". The first pass only drops the
                // space ("abc ..." to "abc..."), and later passes drop one letter each ("ab...")
                // until the line fits. A cut line has its last three characters replaced by "..."
                // once.
                if (i == minLineCount - 1 && lineMeasure.text.length() >= 3 && (foo || minLineCount < lines.size())) {
                    if (!foo) {
                        lineMeasure.text = lineMeasure.text + " ...";

                        do {
                            lineMeasure.text = lineMeasure.text.substring(0, lineMeasure.text.length() - 4) + "...";

                            if (rotation == 0) {
                                textPoint = getTextCenter(context, lineMeasure, paint, x1, currY, x2, currY + lineHeight, x3, currY + lineHeight / 2);
                            } else {
                                textPoint = getTextCenter(context, lineMeasure, paint, y1, currX, y2, currX + lineHeight, y3, currX + lineHeight / 2);
                            }
                        } while (textPoint.bounds.width() > maxLineWidth);
                    } else {
                        lineMeasure.text = lineMeasure.text.substring(0, lineMeasure.text.length() - 3) + "...";

                        if (rotation == 0) {
                            textPoint = getTextCenter(context, lineMeasure, paint, x1, currY, x2, currY + lineHeight, x3, currY + lineHeight / 2);
                        } else {
                            textPoint = getTextCenter(context, lineMeasure, paint, y1, currX, y2, currX + lineHeight, y3, currX + lineHeight / 2);
                        }
                    }
                }

                if (rotation == 0) {
                    currY += lineHeight;
                } else {
                    currX += lineHeight;
                }

                // Overwrites the angle getTextCenter derived from the one-line slot, so every line
                // carries the box's 0 or -90.
                textPoint.shapeAngle = rotation;

                pointArray.add(textPoint);
            }
        } else {
            textPoint.shapeAngle = rotation;

            pointArray.add(textPoint);
        }

        // Restores the text size seen on entry; getTextCenter does not change it, so the paint is
        // left as the caller set it.
        paint.setTextSize(textSize);

        return pointArray;
    }

    /**
     * Returns 0 for a box wider than tall and -90 otherwise, so a square box reads vertically.
     */
    protected static int getTextBoxRotation(float x1, float y1, float x2, float y2) {
        return Math.abs(x2 - x1) > Math.abs(y2 - y1) ? 0 : -90;
    }

    /**
     * Created on first use and shared by every angle label; it prints no decimals.
     */
    public static DecimalFormat getAngleFormat() {
        if (sAngleFormat == null) {
            sAngleFormat = new DecimalFormat("##0");
        }

        return sAngleFormat;
    }

    /**
     * Maps the dimension_thickness preference, stored as a string, to a multiplier: "1" gives
     * 0.75, "3" gives 1.25, "4" gives 1.5, and anything else gives 1. A non-numeric string makes
     * parseInt throw NumberFormatException.
     */
    public static float getDimensionThicknessFactor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int thicknessInt = Integer.parseInt(prefs.getString("dimension_thickness", "2"));

        switch (thicknessInt) {
            case 1:
                return 0.75f;

            case 3:
                return 1.25f;

            case 4:
                return 1.5f;

            case 2:
            default:
                return 1;
        }
    }

    /**
     * Computed once from display density times the thickness multiplier; density 2 with thickness
     * "3" gives 2.5. A changed thickness preference takes effect only after setScaleFactor(0)
     * clears the cache.
     */
    public static float getScaleFactor(Context context) {
        if (sScaleFactor <= 0) {
            setScaleFactor(context.getResources().getDisplayMetrics().density * getDimensionThicknessFactor(context));
        }

        return sScaleFactor;
    }

    /**
     * A value of zero or less clears the cache and drops the shared paint, so both are rebuilt on
     * next use. A positive value resizes the shared paint: stroke width 3 units and text size 18
     * units.
     */
    public static void setScaleFactor(float mScaleFactor) {
        MeasureFactory.sScaleFactor = mScaleFactor;

        if (sMeasurePaint != null) {
            if (mScaleFactor <= 0) {
                sMeasurePaint = null;
            } else {
                sMeasurePaint.setStrokeWidth(3 * MeasureFactory.sScaleFactor);
                sMeasurePaint.setTextSize(18 * MeasureFactory.sScaleFactor);
            }
        }
    }

    /**
     * One shared paint: anti-aliased red fill with round joins and sans-serif text, sized from the
     * scale factor. drawMeasure and other users change its color and other settings, so each
     * caller sets what it needs before drawing.
     */
    public static Paint getMeasurePaint(Context context) {
        if (sMeasurePaint == null) {
            sMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sMeasurePaint.setStyle(Paint.Style.FILL);
            sMeasurePaint.setColor(Color.RED);
            sMeasurePaint.setStrokeWidth(3 * getScaleFactor(context));
            sMeasurePaint.setStrokeJoin(Paint.Join.ROUND);
            sMeasurePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            sMeasurePaint.setTextSize(18 * getScaleFactor(context));
        }

        return sMeasurePaint;
    }

    /**
     * Marks the flag as set, so the preference is no longer read.
     */
    public static void useProfessionalAnnotations(boolean useProfessionalAnnotations) {
        MeasureFactory.sUseProfAnnotations = useProfessionalAnnotations;
        sUseProfAnnotationsInitialized = true;
    }

    /**
     * The prof_annotations preference is read once, on the first call that has a context. Before
     * that, a null context returns false.
     */
    public static boolean useProfessionalAnnotations(Context context) {
        if (!sUseProfAnnotationsInitialized && context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            useProfessionalAnnotations(sharedPreferences.getBoolean("prof_annotations", false));
        }

        return sUseProfAnnotations;
    }

    /**
     * Cached state behind useProfessionalAnnotations.
     */
    private static boolean sUseProfAnnotationsInitialized = false, sUseProfAnnotations;
    /**
     * Stays 0 until getScaleFactor computes it; any value at or below zero counts as unset.
     */
    private static float sScaleFactor;
    /**
     * sMeasurePaint is the shared paint from getMeasurePaint; null means it is rebuilt on the next
     * request.
     */
    private static Paint sDebugPaint, sMeasurePaint;
    /**
     * Created on the first call to getAngleFormat.
     */
    private static DecimalFormat sAngleFormat;
}
