package com.ixlatec.dmeasures.util;

import android.graphics.PointF;

import com.ixlatec.dmeasures.graphics.RectF2D;

public class Geometry {

	public static double length(float x1, float y1, float x2, float y2) {
		// Straight-line distance between the two points, e.g. (0,0) to (3,4) gives 5.
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	// gives the angle between 2 lines, where the first point makes the joint
	public static double angle(float jointX, float jointY, float line1X,
			float line1Y) {
		// point on the same height to make a horizontal line
		float line2X = jointX+100, line2Y = jointY;

		// The reference point lies 100 units along +x from the joint. Only its direction matters
		// to atan2, so the angle is measured against the horizontal.
		return angle(jointX, jointY, line1X, line1Y, line2X, line2Y);
	}

	public static double angle(float jointX, float jointY, float line1X,
			float line1Y, float line2X, float line2Y) {

		// Direction of line2 minus direction of line1, not normalized, so the result lies in (-2π,
		// 2π) and its sign depends on argument order. E.g. joint (0,0), line1 (0,10), line2 (10,0)
		// gives 0 - π/2 = -π/2.
		return (Math.atan2(line2Y - jointY, line2X - jointX) - Math.atan2(line1Y - jointY, line1X - jointX));
	}

	// converts the radian-angle to degree
	public static double angleDegrees(float jointX, float jointY,
			float line1X, float line1Y, float line2X, float line2Y) {
		return Math.toDegrees(angle(jointX, jointY, line1X, line1Y, line2X, line2Y));
	}

	public static double angleDegrees(float jointX, float jointY,
			float line1X, float line1Y) {

		return Math.toDegrees(angle(jointX, jointY, line1X, line1Y));
	}

	public static boolean insideCircle(float x1, float y1, float x2,
			float y2, float radius2) {

		// Squared distances are compared, so no square root is needed. A point exactly on the
		// circle counts as inside.
		return (Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)) <= Math
				.pow(radius2, 2);
	}

	public static boolean insidePolygon(PointF p, PointF[] polygonPoints) {

		int polySides = polygonPoints.length;
		boolean inside = false;

		// Even-odd ray casting. j trails i, so the first edge is the closing edge from the last
		// point to the first. An empty array returns false.
		for (int i = 0, j = polySides - 1; i < polySides; j = i++) {

			// The strict > counts a vertex lying on p's row for only one of its edges. It also
			// skips horizontal edges, so the division below never divides by zero.
			if ((polygonPoints[i].y > p.y) != (polygonPoints[j].y > p.y)) {

				// x where the edge crosses p's row. Each crossing to the right of p flips the
				// result.
				if (p.x < ((polygonPoints[j].x - polygonPoints[i].x)
						* (p.y - polygonPoints[i].y) / (polygonPoints[j].y - polygonPoints[i].y) + polygonPoints[i].x)) {

					inside = !inside;
				}
			}
		}
		return inside;
	}

	public static boolean insideRect(PointF touch, RectF2D rect) {
		// The edges follow array order, so p1..p4 must be consecutive corners around the
		// rectangle.
		PointF[] rectPoints = new PointF[] { rect.p1, rect.p2, rect.p3, rect.p4 };
		return insidePolygon(touch, rectPoints);
	}

	/**
	 * isPointAboveLine -> determine whether a point is located above a LINE
	 * (can be oblique) or on the line. Anchor is the point that defines the
	 * line with the coordinat system with the top left corner being the origin
	 */
	public static boolean isPointAboveLine(float Ax, float Ay, float Cx,
			float Cy, float thumbX, float thumbY, boolean includeLine) {
		// takes into account by what degree the ruler is tilded, therefore the
		// sideOfLine function
		if (sideOfLine(Ax, Ay, Cx, Cy, thumbX, thumbY) == 0f) {
			// A point on the line yields includeLine. A positive side (above) returns true, a
			// negative one false.
			return includeLine;
		}

		return sideOfLine(Ax, Ay, Cx, Cy, thumbX, thumbY) > 0f;
	}

	// Cf isPointAboveLine
	public static boolean isPointBelowLine(float Ax, float Ay, float Cx,
			float Cy, float thumbX, float thumbY, boolean includeLine) {
		// A positive side returns !includeLine. Zero or negative returns includeLine.
		if (sideOfLine(Ax, Ay, Cx, Cy, thumbX, thumbY) > 0f) {
			return !includeLine;
		}

		return includeLine;
	}

	// Cf isPointAboveLine
	public static boolean isPointOnLine(float Ax, float Ay, float Cx,
			float Cy, float thumbX, float thumbY) {
		// Exact float equality, so only exactly collinear points match.
		if (sideOfLine(Ax, Ay, Cx, Cy, thumbX, thumbY) == 0f) {
			return true;
		}

		return false;
	}

	// determine the side of point M of a defined LINE (can be oblique)
	/**
	 * Anchor is the point that defines the line with the coordinat system with
	 * the top left corner being the origin. The anchor point is the rightest
	 * of the two points - the ruler can have an angle.
	 */
	public static float sideOfLine(float Ax, float Ay, float Cx, float Cy,
			float Mx, float My) {

		// check if A is the rightmost end
		// if not swap A & C
		if (!(Ax > Cx)) {
			// swap Ax or Cx | swap Ay or Cy
			float temp = Ax;
			// Making A the point with larger x keeps the sign independent of endpoint order. When
			// Ax == Cx the swap still happens, so for a vertical line the sign follows argument
			// order.
			Ax = Cx;
			Cx = temp;

			temp = Ay;
			Ay = Cy;
			Cy = temp;
		}

		// Cross product of A-C and A-M. E.g. A=(10,0), C=(0,0): M=(5,-5) gives 50 and M=(5,5)
		// gives -50, so with y pointing down a positive value means above.
		return (Ax - Cx) * (Ay - My) - (Ay - Cy) * (Ax - Mx);
	}

}// class
