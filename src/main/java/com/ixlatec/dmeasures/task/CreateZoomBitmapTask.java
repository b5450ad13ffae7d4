/*
 * Builds a bitmap off the UI thread: the image scaled into scaledSize, framed by a black border
 * zoomRadius wide on every side, with every measure except measureId drawn over it. The result
 * goes to the TaskListener in onPostExecute on the UI thread. On OutOfMemoryError a toast is
 * posted and a 1×1 bitmap is returned instead.
 */
package com.ixlatec.dmeasures.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.util.HashMap;

public class CreateZoomBitmapTask extends AsyncTask<Void, Void, Bitmap> {

	Context context;
	TaskListener listener;

	Bitmap imageBitmap;
	RectF scaledSize;
	int rotation;
	int zoomRadius;

	/**
	 * Measures keyed by id; the one whose key equals measureId is left out of the drawing.
	 */
	HashMap<Long, Measure> measures;

	long measureId;

	Paint mZoomBgPaint;

	public CreateZoomBitmapTask(Context context, TaskListener listener, Bitmap imageBitmap, int zoomRadius,
			RectF scaledSize, int rotation, HashMap<Long, Measure> measures, long measureId) {

		this.context = context;
		this.listener = listener;

		this.imageBitmap = imageBitmap;
		this.scaledSize = scaledSize;
		this.rotation = rotation;
		this.zoomRadius = zoomRadius;
		this.measures = measures;
		this.measureId = measureId;

		mZoomBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mZoomBgPaint.setStyle(Paint.Style.FILL);
		this.mZoomBgPaint.setColor(Color.BLACK);

	}

	@Override
	protected Bitmap doInBackground(Void... params) {

		Bitmap result;

		try {
			Bitmap measuredBitmap = ImageUtil.fitBitmapInRect(imageBitmap, scaledSize, true);

			// For an 800×600 scaled image and radius 50 the result is 900×700.
			result = Bitmap.createBitmap(measuredBitmap.getWidth() + (zoomRadius * 2), measuredBitmap.getHeight()
					+ (zoomRadius * 2), Bitmap.Config.ARGB_8888);

			Canvas resultCanvas = new Canvas(result);
			RectF rect = new RectF(0, 0, resultCanvas.getWidth(), resultCanvas.getHeight());
			resultCanvas.drawRect(rect, mZoomBgPaint);

			resultCanvas.drawBitmap(measuredBitmap, zoomRadius, zoomRadius, null);
			
			// Measures are mapped into this rectangle, so their coordinates land on the image, not
			// on the border.
			RectF destSize = new RectF(zoomRadius, zoomRadius, zoomRadius + measuredBitmap.getWidth(), zoomRadius + measuredBitmap.getHeight());

			Long[] keys = measures.keySet().toArray(new Long[]{});

			for (int i = 0; i < keys.length; i++) {

				// The Long key is unboxed, so this compares values.
				if (keys[i] != this.measureId) {

					MeasureFactory.drawMeasure(context, resultCanvas, MeasureFactory.getMeasurePaint(context), measures.get(keys[i]), destSize, rotation);

				}

			}

		} catch (OutOfMemoryError oom) {

			// This runs on the worker thread, where a toast can't be made
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, R.string.error_outofmemory_zoom, Toast.LENGTH_LONG).show();
				}
			});
			// Gives the listener a bitmap even after a failure.
			result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		if (listener != null) {

			listener.onTaskExecuted(this, result);
		}
	}
	
	/**
	 * The id can be changed before the task runs to exclude a different measure.
	 */
	public long getMeasureId(){
		return this.measureId;
	}
	
	public void setMeasureId(long measureId){
		this.measureId = measureId;
	}

}
