/*
 * Holds a touch point in view pixels and the index of the measure point it drags: 1 to 3, plus 4
 * and 5 for mixed pairs. updateMeasure converts the point into fractions of the image, accounting
 * for rotation, writes them into the Measure fields that the index selects, and then asks the
 * measure to refresh. The getRelative and getAbsolute methods share one rotation table, which maps
 * screen offsets from the image's top-left corner onto image axes. copyWithMatrix maps the point
 * through a Matrix into a new instance.
 */
package com.ixlatec.dmeasures;

import android.graphics.Matrix;

import com.ixlatec.dmeasures.db.Measure;

public class PointerLocation {

	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;

	public float x;
	public float y;
	public int index;

	public PointerLocation(float x, float y, int index) {
		this.x = x;
		this.y = y;
		this.index = index;
	}

	public String getColumnX() {
		switch (index) {
		case INDEX_1:
			return "x1";
		case INDEX_2:
			return "x2";
		case INDEX_3:
			return "x3";
		}
		// An index outside 1 to 3, including 4 and 5, has no single column and yields an empty
		// string.
		return "";
	}

	public String getColumnY() {
		switch (index) {
		case INDEX_1:
			return "y1";
		case INDEX_2:
			return "y2";
		case INDEX_3:
			return "y3";
		}
		return "";
	}

	public void updateMeasure(Measure measure, int imageWidth, int imageHeight,
			float lastImageX, float lastImageY, int orientation) {

		if (measure != null) {

			// measures of type 3 are not moved by a pointer
			if (measure.type == Measure.TYPE_FREEHAND) {
				return;
			}

			float x = getRelativeX(imageWidth, imageHeight, lastImageX,
					lastImageY, orientation);

			float y = getRelativeY(imageWidth, imageHeight, lastImageX,
					lastImageY, orientation);

			// Indices 4 and 5 write one x and one y of different points: 4 sets x1 and y2, and 5
			// sets y1 and x2. Any other index changes nothing but still triggers refresh.
			switch (index) {
			case INDEX_1: {

				measure.x1 = x;
				measure.y1 = y;

				break;
			}

			case INDEX_2: {
				measure.x2 = x;
				measure.y2 = y;

				break;
			}

			case INDEX_3: {
				measure.x3 = x;
				measure.y3 = y;
				break;
			}

			case 4: {
				measure.x1 = x;
				measure.y2 = y;
				break;
			}

			case 5: {
				measure.y1 = y;
				measure.x2 = x;
				break;
			}
			}

			measure.refresh(imageWidth, imageHeight, orientation);
		}
	}

	public float getRelativeX(int width, int height, float lastX,
			float lastY, int rotation) {

		// Java's remainder keeps the sign, so 450 becomes 90 and -90 stays -90. Each negative
		// angle is listed beside its matching positive one (-270 with 90, -90 with 270, -180 with
		// 180), and other angles such as 45 fall through to the unrotated case.
		rotation %= 360;

		if (rotation == -270) {
			return Math.max(0f,
					Math.min(height, this.y - lastY)) / height;
		} else if (rotation == -180) {
			return 1 - Math.max(0f,
					Math.min(width, this.x - lastX)) / width;
		} else if (rotation == -90) {
			return 1 - Math.max(0f,
					Math.min(height, this.y - lastY)) / height;
		} else if (rotation == 90) {
			return Math.max(0f,
					Math.min(height, this.y - lastY)) / height;
		} else if (rotation == 180 ) {
			return 1 - Math.max(0f,
					Math.min(width, this.x - lastX)) / width;			
		} else if ( rotation == 270) {
			return 1 -Math.max(0f,
					Math.min(height, this.y - lastY)) / height;
		}

		// The offset is clamped to [0, width] and then divided, giving a value from 0 to 1: x 150,
		// lastX 50 and width 400 give 0.25. A zero width or height gives NaN.
		return Math.max(0f,
				Math.min(width, this.x - lastX)) / width;
	}

	/**
	 * Uses the same rotation table as getRelativeX but works in pixels without clamping, so
	 * results can be negative or exceed the image size.
	 */
	public float getAbsoluteX(int width, int height, float lastX,
			float lastY, int rotation) {

		rotation %= 360;

		if (rotation == -270) {
			return this.y - lastY;
		} else if (rotation == -180) {
			return width - (this.x - lastX);			
		} else if (rotation == -90) {
			return height - (this.y - lastY);
		} else if (rotation == 90) {
			return this.y - lastY;
		} else if (rotation == 180 ) {
			return width - (this.x - lastX);			
		} else if ( rotation == 270) {
			return height - (this.y - lastY);
		}

		return this.x - lastX;
	}

	public float getRelativeY(int width, int height, float lastX,
			float lastY, int rotation) {
		
		rotation %= 360;

		if (rotation == -270) {
			return 1 - Math.max(0f,
					Math.min(width, this.x - lastX)) / width;
		} else if (rotation == -180) {
			return  1 - Math.max(0f,
					Math.min(height, this.y - lastY)) / height;
		} else if (rotation == -90) {
			return Math.max(0f,
					Math.min(width, this.x - lastX)) / width;
		} else if (rotation == 90) {
			return 1 - Math.max(0f,
					Math.min(width, this.x - lastX)) / width;
		} else if (rotation == 180 ) {
			return  1 - Math.max(0f,
					Math.min(height, this.y - lastY)) / height;			
		} else if ( rotation == 270) {
			return Math.max(0f,
					Math.min(width, this.x - lastX)) / width;
		}

		
		return Math.max(0f,
				Math.min(height, this.y - lastY)) / height;
	}
	
	public float getAbsoluteY(int width, int height, float lastX,
			float lastY, int rotation) {
		
		rotation %= 360;

		if (rotation == -270) {
			return width - (this.x - lastX);
		} else if (rotation == -180) {
			return  height - (this.y - lastY);
		} else if (rotation == -90) {
			return this.x - lastX;
		} else if (rotation == 90) {
			return width - (this.x - lastX);
		} else if (rotation == 180 ) {
			return  height - (this.y - lastY);			
		} else if ( rotation == 270) {
			return this.x - lastX;
		}
				
		return this.y - lastY;
	}
	
	public PointerLocation copyWithMatrix(Matrix matrix) {
		
		float[] matrix_values = new float[] { this.x, this.y };
		// mapPoints overwrites the array in place. This instance is left unchanged and its index
		// is carried over to the copy.
		matrix.mapPoints(matrix_values);
		
		return new PointerLocation(matrix_values[0], matrix_values[1], this.index);
	}
}
