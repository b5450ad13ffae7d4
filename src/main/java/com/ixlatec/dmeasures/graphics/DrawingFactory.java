/*
 * Renders a drawing's image with its measures painted on top, returning a mutable bitmap or null.
 * The public entry picks a target size, and the worker loads the full image either from a file
 * URI, taking rotation from EXIF, or from a media-store content URI, taking the stored
 * orientation. It rotates that image, falls back to the drawing's stored scaled image, then draws
 * every measure row for the drawing onto a canvas. MeasureFactory's static scale factor is set
 * just before the measures are drawn and reset to zero afterwards and on out-of-memory. An
 * out-of-memory error triggers a retry at a reduced size, then from the stored image alone.
 */
package com.ixlatec.dmeasures.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;

public class DrawingFactory {

	/**
	 * Used as a sentinel size meaning maximum resolution; only at this size is false passed as the
	 * third argument to ImageUtil.getBitmap.
	 */
	public static int ULTIMATE_IMAGE_SIZE = 10000;

	public static Bitmap generateDrawing(Context context, Drawing drawing,
			boolean maxSize, boolean permitDownsize) {
		// Zero skips the full-image load, so only the stored scaled image is used.
		int size = 0;

		if (maxSize)
			size = ULTIMATE_IMAGE_SIZE;

		return generateDrawing(context, drawing, size, true, permitDownsize);
	}

	/**
	 * A size of zero means stored image only; canRetry allows one recursive attempt after an
	 * out-of-memory error.
	 */
	protected static Bitmap generateDrawing(Context context, Drawing drawing,
			int size, boolean canRetry, boolean permitDownsize) {
		Bitmap bitmap = null;
		String filePath = null;

		if (drawing == null)
			return null;

		try {
			int orientation = 0;

			System.gc();

			if (size > 0) // get the image at the maximum number of pixels for a
							// higher resolution image
			{
				if (drawing.fullImage.startsWith("file:")) {
					Uri uri = Uri.parse(drawing.fullImage);
					filePath = uri.getPath();

					// the rotation of a plain file comes from its EXIF data
					try {
						ExifInterface ei = new ExifInterface(filePath);
						int orientationEX = ei.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_UNDEFINED);

						switch (orientationEX) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							orientation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							orientation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							orientation = 270;
							break;
						default:
							orientation = 0;
							break;
						}
					} catch (IOException e) {
						Log.e("DrawingFactory", e);
					}

					bitmap = ImageUtil.getBitmap(new File(filePath), size,
							size != ULTIMATE_IMAGE_SIZE, true);
				} else {
					ContentResolver cr = context.getContentResolver();
					String[] projection = { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.ORIENTATION };
					// Asks for the file path and stored orientation of the content URI; the cursor
					// is closed on both the found and empty branches.
					Cursor cursor = MediaStore.Images.Media.query(cr,
							Uri.parse(drawing.fullImage), projection);

					if (cursor != null && cursor.moveToFirst()) {
						filePath = cursor.getString(0);
						orientation = cursor.getInt(1);
						cursor.close();
						bitmap = ImageUtil.getBitmap(new File(filePath), size,
								size != ULTIMATE_IMAGE_SIZE, true);
					} else if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Only the full image is rotated here; for the stored image the orientation is passed
			// to drawMeasure instead.
			if (bitmap != null && orientation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			if (bitmap == null) // get the stored scaled down image if unable to
								// get the original or the scaled down platform
								// generated image.
			{
				bitmap = ImageUtil.getBitmap(new File(new URI(drawing.image)),
						ImageUtil.getMaxImageSize(context), permitDownsize);

				orientation = drawing.orientation;
			}
			// neither image could be read: the callers take null as "nothing rendered"
			if (bitmap == null)
				return null;
			// A Canvas needs a mutable bitmap, so decoded immutable bitmaps are copied first.
			if (!bitmap.isMutable())
				bitmap = bitmap.copy(bitmap.getConfig(), true);

			Canvas canvas = new Canvas(bitmap);
			float bitmapSmallSide = 0;
			float bitmapLargeSide = 0;
			float screenSmallSide = 0;
			float screenLargeSide = 0;
			Cursor cursor = Measures.getMeasuresCursor(context, drawing.id);

			if (cursor.moveToFirst()) {
				if (canvas.getWidth() <= canvas.getHeight()) {
					bitmapSmallSide = canvas.getWidth();
					bitmapLargeSide = canvas.getHeight();
				} else {
					bitmapSmallSide = canvas.getHeight();
					bitmapLargeSide = canvas.getWidth();
				}

				DisplayMetrics dm = context.getResources()
						.getDisplayMetrics();

				if (dm.widthPixels <= dm.heightPixels) {
					screenSmallSide = dm.widthPixels;
					screenLargeSide = dm.heightPixels;
				} else {
					screenSmallSide = dm.heightPixels;
					screenLargeSide = dm.widthPixels;
				}

				// Sides are paired short-to-short and long-to-long, so device rotation does not
				// matter. For example, a 2000x3000 bitmap on a 1080x1920 screen gives 1.85 and
				// 1.5625, and the larger, 1.85, is used.
				float screenSmallSideScale = bitmapSmallSide * 1f
						/ (screenSmallSide * 1f);
				float screenLargeSideScale = bitmapLargeSide * 1f
						/ (screenLargeSide * 1f);
				float screenScaleFactor = Math.max(screenSmallSideScale,
						screenLargeSideScale);

				// Multiplying by density and the thickness factor keeps measure strokes in
				// proportion to the image relative to the screen.
				MeasureFactory.setScaleFactor(screenScaleFactor * dm.density
						* MeasureFactory.getDimensionThicknessFactor(context));

				RectF rect = new RectF(0, 0, canvas.getWidth(),
						canvas.getHeight());

				do {
					Paint paint = MeasureFactory.getMeasurePaint(context);
					Measure measure = new Measure(cursor, true, context);

					MeasureFactory.drawMeasure(context, canvas, paint, measure,
							rect, orientation);
				} while (cursor.moveToNext());

				// Reset so the factor does not stay set after this drawing; the out-of-memory path
				// resets it as well.
				MeasureFactory.setScaleFactor(0);
			}

			cursor.close();
		} catch (OutOfMemoryError e) {
			MeasureFactory.setScaleFactor(0);
			if (canRetry) {
				if (e.getMessage() != null)
					Log.e(e.getMessage());

				System.gc();

				int maxSize = 0;

				// Only a sentinel-size attempt computes a smaller size: 70% of the shorter side of
				// the decoded bitmap, or of the file's dimensions. A 3000x4000 image gives 2100.
				// Otherwise maxSize stays 0, so the retry uses the stored image and cannot retry
				// again.
				if (size == ULTIMATE_IMAGE_SIZE) {
					if (bitmap != null) {
						maxSize = Math.round(0.7f
								* Math.min(bitmap.getWidth(),
										bitmap.getHeight()));
					} else if (filePath != null) {
						try {
							Rect rect = ImageUtil
									.getBitmapSize(new File(filePath));

							maxSize = Math.round(0.7f
									* Math.min(rect.width(), rect.height()));
						} catch (Exception e2) {
							maxSize = 0;
						}
					}
				}
				if (bitmap != null) {
					// Frees the failed bitmap's memory before the recursive attempt.
					bitmap.recycle();
				}

				return generateDrawing(context, drawing, maxSize,
						maxSize > 0, permitDownsize);
			}

			return null;
		} catch (URISyntaxException e) {
			// Only the stored-image URI can throw this, and bitmap is still null then, so null is
			// returned.
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Created lazily by logMemory on its first call.
	 */
	private static DecimalFormat df;

	public static void logMemory(String msg) {
		if (df == null)
			df = new DecimalFormat("#,##0.00");
	}
}
