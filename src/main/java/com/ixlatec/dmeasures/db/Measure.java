/*
 * Holds one annotation on a drawing and moves it between a Parcel, a database row, ContentValues
 * and copies: up to three coordinate pairs, a type and subtype, texts, and colors. Freehand
 * measures also keep a list of points: getPoints loads it from the Points table once, addPoint can
 * drop points that moved less than a tolerance, and savePoints rewrites every row. Hit tests first
 * turn the stored coordinates into view space with MeasureFactory, then check them with Geometry.
 * The point tolerance is a static cache shared by every instance and cleared by
 * resetPointTolerance.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.PointerLocation;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.graphics.RectF2D;
import com.ixlatec.dmeasures.util.Geometry;

import java.util.ArrayList;

public class Measure implements Parcelable
{
	public final static int TYPE_ARROW = 0;
	public final static int TYPE_ANGLE = 1;
	public final static int TYPE_TEXTBOX = 2;
	public final static int TYPE_FREEHAND = 3;

	public final static int SUBTYPE_NONE = 0;
	public final static int SUBTYPE_ARROW_START_END = 1;
	public final static int SUBTYPE_ARROW_END = 2;
	public final static int SUBTYPE_ARROW_MARK_OVERFLOW = 3;
	public final static int SUBTYPE_ARROW_MARK = 4;
	public final static int SUBTYPE_ARROW_SPLIT = 5;
	public final static int SUBTYPE_ARROW_HALF_OPEN = 6;
	public final static int SUBTYPE_ARROW_END_RIGHT_ANGLE = 7;
	public final static int SUBTYPE_ARROW_END_RIGHT_ANGLE2 = 8;

	public final static int SUBTYPE_TEXT_SMALL = 10;
	public final static int SUBTYPE_TEXT_MEDIUM = 11;
	public final static int SUBTYPE_TEXT_LARGE = 12;

	public final static int SUBTYPE_FREEHAND_THIN = 20;
	public final static int SUBTYPE_FREEHAND_MEDIUM = 21;
	public final static int SUBTYPE_FREEHAND_THICK = 22;
	public final static int SUBTYPE_FREEHAND_DOTTED = 23;

	public final static String COLOR_BLUE = "0000ff";
	public final static String COLOR_GREEN = "00ff00";
	public final static String COLOR_RED = "ff0000";
	public final static String COLOR_BLACK = "000000";
	public final static String COLOR_WHITE = "ffffff";
	public final static String COLOR_YELLOW = "ffff00";
	public final static String COLOR_CYAN = "00ffff";
	public final static String COLOR_MAGENTA = "ff00ff";
	public final static String COLOR_ORANGE = "ff8000";
	public final static String COLOR_TRANSPARENT = "00000000";

	/**
	 * Base touch radius; it is multiplied by MeasureFactory.getScaleFactor to get the tolerance in
	 * getTouchedPointIndex and in the short isTextTouched and isShapeTouched overloads.
	 */
	public final static float sTouchRadius = 15;

	/**
	 * -1 means the measure has no row yet; the copy constructor sets it back to -1.
	 */
	public long id = -1;
	public long id_drawing = -1;
	/**
	 * -1 marks an unset coordinate; refresh(width, height, orientation) tests x3 and y3 for
	 * negative values to find an angle whose third point was never placed.
	 */
	public float x1 = -1;
	public float y1 = -1;
	public float x2 = -1;
	public float y2 = -1;
	public float x3 = -1;
	public float y3 = -1;

	public int type = -1;
	public int subtype = -1;
	public String text = "";
	public String comment = "";
	public String dimension = "";
	public String color = COLOR_RED;
	public String textColor = COLOR_WHITE;

	/**
	 * null means the points are not loaded yet, while an empty list means they were loaded or
	 * built and there are none; getPoints relies on this difference.
	 */
	private ArrayList<Point> points = null;

	/**
	 * 0 means not computed; getPointTolerance fills it in on demand.
	 */
	private static float POINT_TOLERANCE = 0;

	public Measure()
	{

	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; both methods must change
	 * together. The points come with them (an undo point holds points the database no longer has).
	 */
	public Measure(Parcel in)
	{
		id = in.readLong();
		id_drawing = in.readLong();
		x1 = in.readFloat();
		y1 = in.readFloat();
		x2 = in.readFloat();
		y2 = in.readFloat();
		x3 = in.readFloat();
		y3 = in.readFloat();
		type = in.readInt();
		subtype = in.readInt();
		text = in.readString();
		comment = in.readString();
		dimension = in.readString();
		color = in.readString();
		textColor = in.readString();
		points = in.createTypedArrayList(Point.CREATOR);
	}

	/**
	 * The field order must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeLong(id_drawing);
		dest.writeFloat(x1);
		dest.writeFloat(y1);
		dest.writeFloat(x2);
		dest.writeFloat(y2);
		dest.writeFloat(x3);
		dest.writeFloat(y3);
		dest.writeInt(type);
		dest.writeInt(subtype);
		dest.writeString(text);
		dest.writeString(comment);
		dest.writeString(dimension);
		dest.writeString(color);
		dest.writeString(textColor);
		dest.writeTypedList(points);
	}

	public static final Parcelable.Creator<Measure> CREATOR = new Parcelable.Creator<Measure>()
	{
		public Measure createFromParcel(Parcel in)
		{
			return new Measure(in);
		}

		public Measure[] newArray(int size)
		{
			return new Measure[size];
		}
	};

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Columns are read by position, so the query must return them in this order: text at 10,
	 * dimension 11, color 12, text color 13, comment 14.
	 */
	public Measure(Cursor c)
	{
		this(c, false, null);
	}

	public Measure(Cursor c, boolean loadPoints, Context context)
	{
		this();

		// If the cursor is closed or not on a row, the measure keeps its default values.
		if (!c.isClosed() && !c.isAfterLast() && !c.isBeforeFirst())
		{
			id = c.getLong(0);
			id_drawing = c.getLong(1);
			x1 = c.getFloat(2);
			y1 = c.getFloat(3);
			x2 = c.getFloat(4);
			y2 = c.getFloat(5);
			x3 = c.getFloat(6);
			y3 = c.getFloat(7);
			type = c.getInt(8);
			subtype = c.getInt(9);
			text = c.getString(10);
			comment = c.getString(14);
			dimension = c.getString(11);
			color = c.getString(12);
			textColor = c.getString(13);

			if (loadPoints)
			{
				// id is already set at this point, so the points query is made for this row.
				getPoints(context);
			}
		}
	}

	/**
	 * The copy gets id -1, so saving it makes a new row. Its points are copied one Point at a
	 * time, so editing them leaves the source alone. Because the copy always has a non-null list,
	 * its getPoints never reads the database. getPoints(null) here does no query, since hasPoints
	 * has already shown the source list is non-null.
	 */
	public Measure(Measure m)
	{
		this();

		if (m != null)
		{
			id = -1;
			id_drawing = m.id_drawing;
			x1 = m.x1;
			y1 = m.y1;
			x2 = m.x2;
			y2 = m.y2;
			x3 = m.x3;
			y3 = m.y3;
			type = m.type;
			subtype = m.subtype;
			text = m.text;
			comment = m.comment;
			dimension = m.dimension;
			color = m.color;
			textColor = m.textColor;

			points = new ArrayList<Point>();

			if (m.hasPoints())
			{
				for (int i = 0; i < m.getPoints(null).size(); i++)
				{
					points.add(new Point(m.getPoints(null).get(i)));
				}
			}
		}
	}

	@Override
	public String toString()
	{
		String str = "";

		str += "ID = " + id + "\n";
		str += "ID Drawing = " + id_drawing + "\n";
		str += "X1 = " + x1 + "\n";
		str += "Y1 = " + y1 + "\n";
		str += "X2 = " + x2 + "\n";
		str += "Y2 = " + y2 + "\n";
		str += "X3 = " + x3 + "\n";
		str += "Y3 = " + y3 + "\n";
		str += "Type = " + type + "\n";
		str += "Subtype = " + subtype + "\n";
		str += "Text = " + text + "\n";
		str += "Comment = " + comment + "\n";
		str += "Dimension = " + dimension + "\n";
		str += "Color = " + color + "\n";
		str += "Text color = " + textColor;

		return str;
	}

	/**
	 * id is left out, so these values do not set the row key.
	 */
	public ContentValues toContentValues()
	{
		ContentValues contentValues = new ContentValues();

		contentValues.put("drawingId", id_drawing);
		contentValues.put("x1", x1);
		contentValues.put("x2", x2);
		contentValues.put("x3", x3);
		contentValues.put("y1", y1);
		contentValues.put("y2", y2);
		contentValues.put("y3", y3);
		contentValues.put("type", type);
		contentValues.put("subtype", subtype);
		contentValues.put("measureText", text);
		contentValues.put("dimension", dimension);
		contentValues.put("color", color);
		contentValues.put("textcolor", textColor);
		contentValues.put("measureComment", comment);

		return contentValues;
	}

	/**
	 * Point numbers 1 to 3 select a coordinate; any other number gives -1.
	 */
	public float getX(int pointNumber)
	{
		return pointNumber == 1 ? x1 : pointNumber == 2 ? x2 : pointNumber == 3 ? x3 : -1;
	}

	public float getY(int pointNumber)
	{
		return pointNumber == 1 ? y1 : pointNumber == 2 ? y2 : pointNumber == 3 ? y3 : -1;
	}

	public boolean hasPoints()
	{
		return points != null && points.size() > 0;
	}

	/**
	 * Only the first call that finds null does work. For types other than freehand it just stores
	 * an empty list, with no query.
	 */
	public ArrayList<Point> getPoints(Context context)
	{
		if (points == null)
		{
			points = new ArrayList<Point>();

			if (type == TYPE_FREEHAND)
			{
				Cursor c = Points.getPointsCursor(context, id);

				if (c != null && c.moveToFirst())
				{
					do
					{
						points.add(new Point(c));
					}
					while (c.moveToNext());
				}

				if (c != null)
				{
					c.close();
				}
			}
		}

		return points;
	}

	public void addPoint(Point pt)
	{
		addPoint(pt, false, null);
	}

	/**
	 * With filtering on, a point is appended only if it lies at least the tolerance away from the
	 * last point on x or on y. The first point is always kept, and a null context turns filtering
	 * off.
	 */
	public void addPoint(Point pt, boolean filtered, Context context)
	{
		if (points == null)
		{
			points = new ArrayList<Point>();
		}

		if (filtered && context != null && points.size() != 0)
		{
			Point lastPt = points.get(points.size() - 1);

			if (Math.abs(lastPt.x - pt.x) >= getPointTolerance(context) ||
				Math.abs(lastPt.y - pt.y) >= getPointTolerance(context))
			{
				points.add(pt);
			}
		}
		else
		{
			points.add(pt);
		}
	}

	public void addPoint(float x, float y)
	{
		addPoint(x, y, false, null);
	}

	public void addPoint(float x, float y, boolean filtered, Context context)
	{
		if (points == null)
		{
			points = new ArrayList<Point>();
		}

		Point pt = new Point();
		pt.id_measure = id;
		pt.x = x;
		pt.y = y;
		// The sequence is the list size before filtering, so if a point is dropped the next one
		// gets the same number. For example, with 3 points a rejected point and the point after it
		// both get sequence 3.
		pt.sequence = points.size();

		addPoint(pt, filtered, context);
	}

	/**
	 * Moves every point by the delta, as long as all of them stay within 0..1. When a point leaves
	 * that range, the shift is undone for it and for every earlier point, and the loop stops; the
	 * stroke moves whole or not at all. Example: delta 0.1 with the third point at 0.95 goes to
	 * 1.05, so points 0 to 2 are reverted. This works on the list already held and does not call
	 * getPoints.
	 */
	public void updatePointsLocation(float deltaX, float deltaY)
	{
		for (int i = 0; i < points.size(); i++)
		{
			Point point = points.get(i);
			point.x += deltaX;
			point.y += deltaY;

			if (point.x < 0 || point.x > 1 ||
				point.y < 0 || point.y > 1)
			{
				for (int j = i; j >= 0; j--)
				{
					point = points.get(j);
					point.x -= deltaX;
					point.y -= deltaY;
				}

				break;
			}
		}
	}

	/**
	 * Deletes all stored points of this measure and inserts the list again. With filtering on, a
	 * point closer than the tolerance to the last saved point on both x and y is also taken out of
	 * the in-memory list. The final point is never dropped. Sequence numbers are kept as they are,
	 * so gaps can remain.
	 */
	public void savePoints(Context context, boolean filtered)
	{
		Points.deletePoints(context, id);

		Point lastPoint = null;

		for (int i = 0; i < points.size(); i++)
		{
			Point point = points.get(i);

			if (filtered && lastPoint != null && i != points.size() - 1 &&
				Math.abs(lastPoint.x - point.x) < getPointTolerance(context) &&
				Math.abs(lastPoint.y - point.y) < getPointTolerance(context))
			{
				points.remove(i);
				// Step back so the element that moved into slot i is checked next.
				i--;
				continue;
			}

			ContentValues contentValues = new ContentValues();

			contentValues.put("x", point.x);
			contentValues.put("y", point.y);
			contentValues.put("measureId", id);
			contentValues.put("seq", (long) point.sequence);

			point.id_measure = id;
			// Each point takes the new row id, so the in-memory list matches the stored rows.
			point.id = Points.insertPoint(context, contentValues);

			lastPoint = point;
		}
	}

	/**
	 * Right-angle arrows put the third point at a corner: subtype 7 gives (x1, y2) and subtype 8
	 * gives (x2, y1). Angles keep their own third point. Every other measure uses the midpoint, so
	 * (0.2, 0.4) and (0.6, 0.8) give (0.4, 0.6).
	 */
	public void refresh()
	{
		if (type == Measure.TYPE_ARROW &&
			(subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))
		{
			if (subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE)
			{
				x3 = x1;
				y3 = y2;
			}
			else
			{
				x3 = x2;
				y3 = y1;
			}
		}
		else if (type == Measure.TYPE_ANGLE)
		{
			return;
		}
		else
		{
			x3 = Math.min(x1, x2) + Math.abs(x2 - x1) / 2;
			y3 = Math.min(y1, y2) + Math.abs(y2 - y1) / 2;
		}
	}

	/**
	 * Runs only for an angle whose third point is unset and whose first two points are set. It
	 * starts from their midpoint in view space and pushes it sideways by 20% of one view side. The
	 * result is written back as point 3.
	 */
	public void refresh(int width, int height, int orientation)
	{
		refresh();

		// Special case: angles without a defined third point.
		// The third point is placed beside the midpoint of the first two.
		if (x3 < 0 && y3 < 0 && x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0 && type == TYPE_ANGLE)
		{
			// Chooses which side sets the offset length. For a 1080x1920 view at orientation 0,
			// width <= height holds, so the offset is 0.2 * 1080 = 216.
			boolean xIsWidth = (orientation % 180 == 0 ? width <= height : height <= width);

			x3 = Math.min(x1, x2) + Math.abs(x2 - x1) / 2;
			y3 = Math.min(y1, y2) + Math.abs(y2 - y1) / 2;

			RectF drawableRect = new RectF(0.0f, 0.0f, width, height);
			Measure m = MeasureFactory.coordinatesToViewSpace(this, drawableRect, orientation);

			double angle = Geometry.angle(m.x1, m.y1, m.x2, m.y2);

			// Brings the direction into [0, 2π) so the comparisons below have one range to work
			// with.
			angle = (angle < 0 ? angle + 2 * Math.PI : angle) % (2 * Math.PI);

			// Folds opposite directions together, so a line and its reverse choose the side in the
			// same way.
			double halfTurnAngle = angle % Math.PI;

			// For angles between 60 and 120 degrees (modulo 180) the side depends on x, otherwise on y.
			boolean flip = (halfTurnAngle > Math.PI / 3 && halfTurnAngle < 2 * Math.PI / 3)
				? !(m.x3 >= width * 0.5f) : !(m.y3 >= height * 0.5f);

			// Move perpendicular to the line between the first two points.
			angle += Math.PI / 2 * (angle <= Math.PI ? 1 : -1) * (flip ? -1 : 1);

			m.x3 += (xIsWidth ? width : height) * 0.2f * Math.cos(angle);
			m.y3 -= (xIsWidth ? width : height) * 0.2f * Math.sin(angle);

			PointerLocation pl = new PointerLocation(m.x3, m.y3, PointerLocation.INDEX_3);
			// Turns the moved view-space point back into this measure's third point, with zero
			// offsets.
			pl.updateMeasure(this, width, height, 0, 0, orientation);
		}
	}

	/**
	 * True when an arrow changes into or out of a right-angle subtype. For those subtypes refresh
	 * puts the third point at a corner and not at the midpoint, so x3 and y3 must be computed
	 * again.
	 */
	public boolean refreshOnChangeSubType(int value)
	{
		return (type == Measure.TYPE_ARROW &&
			(subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE ||
			 subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 ||
			 value == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE ||
			 value == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2));
	}

	/**
	 * Joins text and dimension. If both contain "-", the text is read as a range and each part
	 * gets its own unit: text "3-5" with dimension "cm-mm" gives "3cm-5mm", and text "-5" gives
	 * "5mm". A comment is added on a new line. With empty text, the result is the comment, or "?"
	 * when there is none.
	 */
	public String getFullText()
	{
		String fullText = null;

		if (text != null && text.length() != 0)
		{
			fullText = "";

			if (dimension != null && dimension.length() > 0)
			{
				if (dimension.contains("-") && text.indexOf("-") >= 0)
				{
					int indexOfMinus = text.indexOf("-");
					String[] dimensions = dimension.split("-");

					if (indexOfMinus > 0)
					{
						fullText += text.substring(0, indexOfMinus);
						fullText += dimensions[0];
					}

					if (indexOfMinus > 0 && indexOfMinus < text.length() - 1)
					{
						fullText += "-";
					}

					if (indexOfMinus < text.length() - 1)
					{
						fullText += text.substring(indexOfMinus + 1);
						fullText += dimensions[1];
					}
				}
				else
				{
					fullText += text;
					fullText += dimension;
				}
			}
			else
			{
				fullText = text;
			}

			if (comment != null && comment.length() > 0)
			{
				fullText += "\n" + comment;
			}
		}
		else
		{
			fullText = (comment == null || comment.length() == 0 ? "?" : comment);
		}

		return fullText;
	}

	/**
	 * Returns 0 for no hit, 1 or 2 for the end points, 3 for an angle's third point, and 4 or 5
	 * for a text box's other corners (x1, y2) and (x2, y1). Tests run in that order, so where
	 * circles overlap the lower index wins. Freehand always gives 0. Stored coordinates are
	 * multiplied by the view scale before the test.
	 */
	public int getTouchedPointIndex(Context context, float x, float y, float viewScaleX, float viewScaleY)
	{
		float tolerance = sTouchRadius * MeasureFactory.getScaleFactor(context);

		if (type == TYPE_FREEHAND)
		{
			return 0;
		}

		int index = 0;

		if (Geometry.insideCircle(x, y, x1 * viewScaleX, y1 * viewScaleY, tolerance))
		{
			index = 1;
		}
		else if (Geometry.insideCircle(x, y, x2 * viewScaleX, y2 * viewScaleY, tolerance))
		{
			index = 2;
		}
		else if (type == TYPE_ANGLE && Geometry.insideCircle(x, y, x3 * viewScaleX, y3 * viewScaleY, tolerance))
		{
			index = 3;
		}
		else if (type == TYPE_TEXTBOX)
		{
			if (Geometry.insideCircle(x, y, x1 * viewScaleX, y2 * viewScaleY, tolerance))
			{
				index = 4;
			}
			else if (Geometry.insideCircle(x, y, x2 * viewScaleX, y1 * viewScaleY, tolerance))
			{
				index = 5;
			}
		}

		return index;
	}

	public boolean isTextTouched(Context context, float x, float y, RectF drawableRect, int orientation, Paint textPaint, float viewScaleFactor)
	{
		return isTextTouched(context, x, y, drawableRect, orientation, textPaint,
			viewScaleFactor, MeasureFactory.getScaleFactor(context) * sTouchRadius);
	}

	/**
	 * Hit when the point lies inside the text box that MeasureFactory.getTextBox builds from the
	 * view-space coordinates, grown by the scaled touch radius.
	 */
	public boolean isTextTouched(Context context, float x, float y, RectF drawableRect, int orientation, Paint textPaint, float viewScaleFactor,
		float touchRadius)
	{
		boolean touched = false;

		Measure m = MeasureFactory.coordinatesToViewSpace(this, drawableRect, orientation);

		PointF pt = new PointF(x, y);
		float pt1x = m.x1;
		float pt1y = m.y1;
		float pt2x = m.x2;
		float pt2y = m.y2;
		float pt3x = m.x3;
		float pt3y = m.y3;
		float toleranceX = touchRadius * viewScaleFactor;
		float toleranceY = touchRadius * viewScaleFactor;

		touched = Geometry.insideRect(pt, MeasureFactory.getTextBox(context, this, textPaint, pt1x, pt1y, pt2x, pt2y, pt3x, pt3y, toleranceX, toleranceY));

		return touched;
	}

	/**
	 * Every type except freehand carries text.
	 */
	public boolean hasText()
	{
		return (type != TYPE_FREEHAND);
	}

	public boolean isShapeTouched(Context context, float x, float y, RectF drawableRect, int orientation, Paint textPaint, float viewScaleFactor)
	{
		return isShapeTouched(context, x, y, drawableRect, orientation, textPaint,
			viewScaleFactor, MeasureFactory.getScaleFactor(context) * sTouchRadius);
	}

	/**
	 * Determines if a shape is touched.
	 *
	 * @param context the context
	 * @param x the x
	 * @param y the y
	 * @param drawableRect the drawable rect
	 * @param orientation the orientation
	 * @param textPaint the text paint
	 * @param viewScaleFactor The factor of the view scale
	 * @param touchRadius The allowed tolerance of the touch radius
	 * @return true, if is shape touched
	 */
	public boolean isShapeTouched(Context context, float x, float y, RectF drawableRect, int orientation, Paint textPaint, float viewScaleFactor,
		float touchRadius)
	{
		Measure m = MeasureFactory.coordinatesToViewSpace(this, drawableRect, orientation);
		boolean touched = false;

		switch (type)
		{
			case TYPE_ARROW:
			case TYPE_ANGLE:

				// A straight arrow is tested against a box centered on point 3 (its midpoint after
				// refresh), as long as the line, as tall as the scale factor and turned to the
				// line's angle. Angles and right-angle arrows are tested as two legs, from point 3
				// to point 1 and from point 3 to point 2.
				if (type == TYPE_ARROW && subtype != SUBTYPE_ARROW_END_RIGHT_ANGLE && subtype != SUBTYPE_ARROW_END_RIGHT_ANGLE2)
				{
					PointF pt = new PointF(x, y);
					float centerX = m.x3;
					float centerY = m.y3;
					float resizeX = (float) Geometry.length(m.x1, m.y1, m.x2, m.y2);
					float resizeY = MeasureFactory.getScaleFactor(context);
					float angle = (float) Geometry.angle(m.x1, m.y1, m.x2, m.y2);
					float toleranceX = touchRadius * viewScaleFactor;
					float toleranceY = touchRadius * viewScaleFactor;

					touched = Geometry.insideRect(pt, MeasureFactory.getBoundingBoxFromCenter(centerX, centerY, resizeX, resizeY, angle,
						toleranceX, toleranceY));
				}
				else
				{
					PointF pt = new PointF(x, y);
					float pt1x = m.x3;
					float pt1y = m.y3;
					float pt2x = m.x1;
					float pt2y = m.y1;
					float toleranceX = touchRadius * viewScaleFactor;
					float toleranceY = touchRadius * viewScaleFactor;

					touched = Geometry.insideRect(pt, MeasureFactory.getBoundingBox(context, pt1x, pt1y, pt2x, pt2y, toleranceX, toleranceY));

					if (!touched)
					{
						pt = new PointF(x, y);
						pt1x = m.x3;
						pt1y = m.y3;
						pt2x = m.x2;
						pt2y = m.y2;
						toleranceX = touchRadius * viewScaleFactor;
						toleranceY = touchRadius * viewScaleFactor;

						touched = Geometry.insideRect(pt, MeasureFactory.getBoundingBox(context, pt1x, pt1y, pt2x, pt2y, toleranceX, toleranceY));
					}
				}
				break;

			case TYPE_FREEHAND:
				// Hit when the point is within the scaled radius of any point of the view-space
				// copy m.
				if (m.hasPoints())
				{
					for (int i = 0; i < m.getPoints(context).size(); i++)
					{
						Point pt = m.getPoints(context).get(i);

						if (Geometry.insideCircle(x, y, pt.x, pt.y, touchRadius * viewScaleFactor))
						{
							return true;
						}
					}
				}
				break;

			case TYPE_TEXTBOX:
			{
				PointF pt = new PointF(x, y);
				float pt1x = m.x1;
				float pt1y = m.y1;
				float pt2x = m.x1;
				float pt2y = m.y2;
				float pt3x = m.x2;
				float pt3y = m.y1;
				float pt4x = m.x2;
				float pt4y = m.y2;
				// The corners are passed in order around the rectangle: (x1,y1), (x1,y2), (x2,y2),
				// (x2,y1).
				RectF2D rect = new RectF2D(new PointF(pt1x, pt1y), new PointF(pt2x, pt2y), new PointF(pt4x, pt4y), new PointF(pt3x, pt3y));

				touched = Geometry.insideRect(pt, rect);
				break;
			}
		}

		return touched;
	}

	/**
	 * For shapes other than freehand, full visibility needs all six coordinates inside the
	 * rectangle; partial visibility fails only when every coordinate is outside its range. For
	 * freehand, full visibility needs every point inside, and partial visibility is true once any
	 * point is inside. A freehand measure with no points counts as visible.
	 */
	public boolean isVisible(Context context, RectF drawableRect, boolean fullyVisible)
	{
		float width = drawableRect.width();
		float height = drawableRect.height();

		if (type != TYPE_FREEHAND)
		{
			if (fullyVisible)
			{
				return !(x1 < 0 || x2 < 0 || x3 < 0 || y1 < 0 || y2 < 0 || y3 < 0 ||
					x1 > width || x2 > width || x3 > width || y1 > height || y2 > height || y3 > height);
			}

			return !((x1 < 0 || x1 > width) && (x2 < 0 || x2 > width) && (x3 < 0 || x3 > width) &&
				(y1 < 0 || y1 > height) && (y2 < 0 || y2 > height) && (y3 < 0 || y3 > height));
		}

		if (hasPoints())
		{
			boolean all = true;

			for (int i = 0; i < getPoints(context).size(); i++)
			{
				Point pt = getPoints(context).get(i);

				if (!fullyVisible)
				{
					all = true;
				}

				all &= !(pt.x < 0 || pt.y < 0 || pt.x > width || pt.y > height);

				if (!fullyVisible && all)
				{
					break;
				}
			}

			return all;
		}

		return true;
	}

	/**
	 * The next getPointTolerance call reads the preference and the screen size again.
	 */
	public static void resetPointTolerance()
	{
		POINT_TOLERANCE = 0;
	}

	/**
	 * The tolerance shrinks as the quality preference or the screen diagonal grows. For 1080x1920
	 * the diagonal is about 2203; with quality 10 that gives 6 * 0.005 / (2203 / 577) ≈ 0.0079.
	 * With quality 16 the result is 0 and is worked out again on every call; then addPoint keeps
	 * every point and savePoints drops none.
	 */
	public static float getPointTolerance(Context context)
	{
		if (POINT_TOLERANCE <= 0)
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

			// Screen diagonal in pixels; higher quality and larger screens give a smaller tolerance.
			float dpi = (float) Math.sqrt(Math.pow(context.getResources().getDisplayMetrics().heightPixels, 2) +
										  Math.pow(context.getResources().getDisplayMetrics().widthPixels, 2));

			int frequency = p.getInt("freehand_quality", 10);
			POINT_TOLERANCE = (16 - frequency) * 0.005f / (dpi / 577);
		}

		return POINT_TOLERANCE;
	}

	/**
	 * For data older than version 25, turns the coordinates of m (not this) by the drawing
	 * orientation and writes them back. At 90, (x, y) becomes (y, 1-x), so (0.2, 0.7) gives (0.7,
	 * 0.8). At 270 it becomes (1-y, x), and at 180 both are inverted. Java's % keeps the sign, so
	 * -90, -180 and -270 are listed too. Any other orientation writes nothing.
	 */
	public void updateMeasureToDbVersion(SQLiteDatabase db, Drawing drawing, Measure m, int version)
	{
		boolean execute = false;

		if (version < 25)
		{
			switch (drawing.orientation % 360)
			{
				case 90:
				case -270:
				{
					float x1 = m.x1;
					float x2 = m.x2;
					float x3 = m.x3;
					m.x1 = m.y1;
					m.x2 = m.y2;
					m.x3 = m.y3;
					m.y1 = 1 - x1;
					m.y2 = 1 - x2;
					m.y3 = 1 - x3;

					execute = true;

					break;
				}

				case 270:
				case -90:
				{
					float x1 = m.x1;
					float x2 = m.x2;
					float x3 = m.x3;
					m.x1 = 1 - m.y1;
					m.x2 = 1 - m.y2;
					m.x3 = 1 - m.y3;
					m.y1 = x1;
					m.y2 = x2;
					m.y3 = x3;

					execute = true;

					break;
				}

				case 180:
				case -180:
				{
					m.x1 = 1 - m.x1;
					m.x2 = 1 - m.x2;
					m.x3 = 1 - m.x3;
					m.y1 = 1 - m.y1;
					m.y2 = 1 - m.y2;
					m.y3 = 1 - m.y3;

					execute = true;

					break;
				}

				case 0:
					// Do nothing.
			}
		}

		if (execute)
		{
			ContentValues values = new ContentValues();

			values.put("x1", m.x1);
			values.put("x2", m.x2);
			values.put("x3", m.x3);
			values.put("y1", m.y1);
			values.put("y2", m.y2);
			values.put("y3", m.y3);
			values.put("type", m.type);
			values.put("subtype", m.subtype);
			values.put("measureText", m.text);
			values.put("dimension", m.dimension);
			values.put("color", m.color);
			values.put("textcolor", m.textColor);
			values.put("measureComment", m.comment);

			// Updates only the row whose _id equals m.id; the drawing id and the points are not
			// changed.
			db.update("measueres", values, "_id=" + m.id, null);
		}
	}
}
