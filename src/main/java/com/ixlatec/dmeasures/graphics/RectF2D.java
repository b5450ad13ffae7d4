package com.ixlatec.dmeasures.graphics;

import android.graphics.PointF;

/**
 * p1-p2 and p3-p4 are treated as the two diagonal segments.
 */
public class RectF2D {
	public PointF p1 = null;
	public PointF p2 = null;
	public PointF p3 = null;
	public PointF p4 = null;

	public PointF center = null;

	public RectF2D() {
	}

	public RectF2D(PointF p1, PointF p2, PointF p3, PointF p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	/**
	 * The result is cached on the first success; a null result is not cached. Later changes to the
	 * points are ignored once cached.
	 */
	public PointF exactCenter() {
		if (center != null)
			return center;

		float u, v1, v2;
		PointF intersection = new PointF(0, 0);

		u = p2.x - p1.x;
		v1 = p4.x - p3.x;

		float v2m = p2.y - p1.y;
		float v1m = p4.y - p3.y;
		float u3 = p1.x - p3.x;
		float v3 = p1.y - p3.y;

		float sum1 = (float) Math.sqrt(u * u + v2m * v2m);
		float sum2 = (float) Math.sqrt(v1 * v1 + v1m * v1m);

		float dotProduct = u * v1 + v2m * v1m;
		float dotNorm = sum1 * sum2;

		// parallel diagonals, or a zero-length one, have no intersection
		if (Math.abs(dotProduct / dotNorm) == 1 || v1m * u - v1 * v2m == 0) {
			return null;
		}

		float n = (v1m * u - v1 * v2m);
		// t2 is the position of the intersection along p1 to p2. n is zero only for parallel
		// lines or a zero-length diagonal, which the check above excludes.
		float t2 = (v1 * v3 - v1m * u3) / n;

		intersection.x = p1.x + u * t2;
		intersection.y = p1.y + v2m * t2;

		u = intersection.x - p1.x;
		v1 = intersection.x - p2.x;
		v2 = intersection.y - p1.y;
		v3 = intersection.y - p2.y;

		float distance1 = (float) Math.sqrt((u * u)
				+ (v2 * v2));
		distance1 += (float) Math.sqrt((v1 * v1)
				+ (v3 * v3));

		u = intersection.x - p3.x;
		v1 = intersection.x - p4.x;
		v2 = intersection.y - p3.y;
		v3 = intersection.y - p4.y;

		float distance2 = (float) Math.sqrt((u * u)
				+ (v2 * v2));
		distance2 += (float) Math.sqrt((v1 * v1)
				+ (v3 * v3));

		// the intersection must lie on both segments
		if (Math.abs(sum1 - distance1) > 0.01)
			return null;

		if (Math.abs(sum2 - distance2) > 0.01)
			return null;

		center = intersection;

		return center;
	}
}
