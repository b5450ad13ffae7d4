/*
 * Decodes, downsamples, crops, masks and rotates Android bitmaps for a measuring app: file bytes,
 * size-capped bitmaps, rounded thumbnails and circular zoom loupes. Decoding first reads only the
 * image bounds, then derives a sample size from a pixel limit, and only then decodes.
 * Screen-derived sizes and masks are computed from the first Context passed in, cached in static
 * fields and reused on every later call. Files are read through FlushedInputStream, whose skip
 * keeps advancing until it has skipped all requested bytes or reached the end of the stream.
 */
package com.ixlatec.dmeasures.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.BitmapRegionDecoder;
import com.ixlatec.dmeasures.graphics.MeasureFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;

public class ImageUtil{

	private static final String TAG = "ImageUtil";
    /**
     * Zero marks "not yet computed"; both thumbnail sizes are filled once from the first Context's
     * display metrics and kept for the life of the process.
     */
    private static int thumbnailWidth = 0;
    private static int thumbnailHeight = 0;
    /**
     * Lazily built masks, reused by every thumbnail and zoom circle; they are sized from the
     * cached dimensions, so they stay consistent with them.
     */
    private static Bitmap thumbailMask = null;
    private static Bitmap zoomCircleMask = null;
    private static Paint sZoomMaskPaint = null;
    private static int zoomCircleRadius = 0;
    /**
     * Zero means the limit has not been queried yet; the first Canvas passed in decides the value
     * for every later caller.
     */
    private static int mMaxBitmapWidth = 0;
    private static int mMaxBitmapHeight = 0;
    /**
     * Longest display side in pixels, cached on first use by getMaxImageSize; zero means not yet
     * computed.
     */
    private static int IMAGE_MAX_SIZE = 0;

    public static byte[] readFromFile(URI uri){
        return readFromFile(new File(uri));
    }


    public static byte[] readFromFile(String filePath){
        return readFromFile(new File(filePath));
    }

    /**
     * Returns an empty array instead of throwing when the file cannot be opened or read, so
     * callers must treat length 0 as failure.
     */
    public static byte[] readFromFile(File file){
        byte[] imageBytes = new byte[0];
        InputStream in = null;
        try {
            in = getFileStream(file);
            if(null == in){
                return imageBytes;
            }
            // The buffer is sized from the file length and filled by a single read call on the
            // stream.
            imageBytes = new byte[(int) file.length()];
            in.read(imageBytes);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found " + file.getAbsolutePath() + ".", e);
            imageBytes = new byte[0];
        } catch (IOException e) {
            Log.e(TAG, "Exception while reading the file " + file.getAbsolutePath() + ".", e);
            imageBytes = new byte[0];
        }finally{
            if(null != in){
                try {
                    in.close();
                } catch (IOException e) {/* Do nothing */}
            }
        }
        return imageBytes;
    }

    /**
     * Returns null when the file is missing, after logging; callers check for null before reading
     * or closing.
     */
    public static FilterInputStream getFileStream(File file){
        FilterInputStream is = null;
        try {
            is = new FlushedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found " + file.getAbsolutePath() + ".", e);
        }
        return is;
    }

    /**
     * Create a thumbnail for a given bitmap
     * @param bitmapFile The bitmap image file from which to create the thumbnail
     * @return thumbnail
     */
    public static Bitmap getThumbnail(File bitmapFile, Context context) {
        // Decodes at roughly twice the thumbnail width with the thumbnail flag set, so the
        // reduction factor grows by 1.5, and asks for a mutable result.
        Bitmap original = getBitmap(bitmapFile, getThumbnailWidth(context) * 2, true, true);
        Bitmap thumbnail = getThumbnail(original, context);
        // The intermediate decode is released as soon as the cropped copy exists.
        original.recycle();
        return thumbnail;
    }

    /**
     * Create a thumbnail for a given bitmap
     * @param original The bitmap image from which to create the thumbnail
     * @return thumbnail
     */
    public static Bitmap getThumbnail(Bitmap original, Context context) {
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        float scale;
        float scaleWidth = ((float) getThumbnailWidth(context)) / originalWidth;
        float scaleHeight = ((float) getThumbnailHeight(context)) / originalHeight;
        // Taking the larger ratio makes the scaled image cover the whole thumbnail on both axes,
        // and the excess is cropped. For an 800x400 source and a 192x144 thumbnail, the ratios are
        // 0.24 and 0.36, so the scale is 0.36.
        scale = Math.max(scaleWidth, scaleHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Centres the crop: this equals (originalWidth - thumbWidth/scale) / 2. In the 800x400
        // example, the crop is 533x400 source pixels, starting at x=133 and y=0.
        int startX = new Float((originalWidth * 0.5f) * (1 - (((float) getThumbnailWidth(context)) / (originalWidth * scale)))).intValue();
        int startY = new Float((originalHeight * 0.5f) * (1 - (((float) getThumbnailHeight(context)) / (originalHeight * scale)))).intValue();
        int sizeX = (int) Math.floor(((float) getThumbnailWidth(context)) / scale);
        int sizeY = (int) Math.floor(((float) getThumbnailHeight(context)) / scale);
        // Float rounding can push the crop one pixel or so past the edge; the start is moved back,
        // and if that is not enough the crop spans the whole axis.
        if(startX + sizeX > originalWidth) {
            while(startX > 0 && startX + sizeX > originalWidth) {
                startX--;
            }
            if(startX + sizeX > originalWidth) {
                startX = 0;
                sizeX = originalWidth;
            }
        }
        if(startY + sizeY > originalHeight) {
            while(startY > 0 && startY + sizeY > originalHeight) {
                startY--;
            }
            if(startY + sizeY > originalHeight) {
                startY = 0;
                sizeY = originalHeight;
            }
        }
        // Crops and scales in one step with filtering, giving about thumbWidth x thumbHeight, for
        // example 533*0.36 ≈ 192 by 400*0.36 = 144.
        Bitmap thumbnail = Bitmap.createBitmap(original, startX, startY, sizeX, sizeY, matrix, true);

        Canvas canvas = new Canvas(thumbnail);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(false);
        // DST_IN keeps thumbnail pixels only where the mask is opaque, which rounds the corners;
        // the mask's colour does not matter, only its alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(getThumbnailMask(context), new Matrix(), paint);

        return thumbnail;
    }

    public static int getThumbnailWidth(Context context) {
        if(thumbnailWidth <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Exact density buckets only: a densityDpi between the named constants falls to the
            // default branch.
            switch(metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    thumbnailWidth = 192;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    // For extra-high densities, the width is one fifth of the shorter screen side,
                    // at least 256; for example, 1080 px gives 216, raised to 256, and 1440 px
                    // gives 288.
                    int maxWidth = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
                    thumbnailWidth = Math.round(maxWidth / 5);
                    thumbnailWidth = Math.max(thumbnailWidth, 256);
                    break;
                default:
                    // Lower or unlisted densities pick 192 on large screens, where either side is
                    // at least 1024, and 128 otherwise.
                    if(metrics.widthPixels >= 1024 || metrics.heightPixels >= 1024) {
                        thumbnailWidth = 192;
                    } else {
                        thumbnailWidth = 128;
                    }
                    break;
            }
        }
        return thumbnailWidth;
    }

    public static int getThumbnailHeight(Context context) {
        if(thumbnailHeight <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            switch(metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    thumbnailHeight = 144;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    int maxWidth = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
                    thumbnailHeight = 0 * Math.round(maxWidth / 5);
                    thumbnailHeight = Math.max(thumbnailHeight, 192);
                    break;
                default:
                    if(metrics.widthPixels >= 1024 || metrics.heightPixels >= 1024) {
                        thumbnailHeight = 144;
                    }else {
                        thumbnailHeight = 96;
                    }
                    break;
            }
        }
        return thumbnailHeight;
    }

    private static Bitmap getThumbnailMask(Context context) {
        if(thumbailMask == null) {
            thumbailMask = Bitmap.createBitmap(getThumbnailWidth(context), getThumbnailHeight(context), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbailMask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffff0000);
            // Corner radius is one sixteenth of the height, for example 9 px for a 144 px tall
            // thumbnail.
            float radius = thumbailMask.getHeight() / 16f;
            canvas.drawRoundRect(new RectF(0, 0, thumbailMask.getWidth(), thumbailMask.getHeight()), radius, radius, paint);
        }
        return thumbailMask;
    }

    public static byte[] getBitmapBytes(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80, so any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80 , stream);
        return  stream.toByteArray() ;
    }

    public static Bitmap getBitmap(byte[] b, Context context){
        return getBitmap(b, getMaxImageSize(context));
    }

    public static Bitmap getBitmap(byte[] b, int maxSize){

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, bounds);
        int sampleSize = 1;
        if(bounds.outHeight > maxSize ||  bounds.outWidth > maxSize){
            // power = round(log2(longest / maxSize)), giving a power-of-two sample size. 4000 px
            // with a limit of 1000 gives 4, so 1000 px. 3000 gives log2(3) ≈ 1.58, rounded to 2,
            // so 750 px. 1400 rounds to 0, so the 1400 px image is kept.
            int power = (int) Math.round(Math.log(((double) maxSize) / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5));
            sampleSize = (int) Math.pow(2,power);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(b, 0, b.length,opts);
    }

    /**
     * @param ratio The scale to apply to the image dimensions
     * @return A bitmap from the file scaled by the given ratio
     */
    public static Bitmap getScaledBitmap(File file, float ratio){
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sampleSize = 1;
        if(ratio < 1) {
            // The same rounding applied to the ratio alone: 0.3 gives log2(1/0.3) ≈ 1.74, rounded
            // to 2, so the image is decoded at a quarter of its size. Ratios of 1 or more decode
            // at full size.
            int power = (int) Math.round(Math.log((double) (Math.max(bounds.outHeight, bounds.outWidth) * ratio) / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5));
            sampleSize = (int) Math.pow(2,power);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // Sampling only reaches a power of two, so the decode is rescaled exactly to ratio times
        // the original size; scaleUp is true so that this works in both directions.
        if(ratio != 1){
            RectF rectSrc = new RectF(0f, 0f,  ratio * bounds.outWidth,  ratio * bounds.outHeight);
            bitmap = fitBitmapInRect(bitmap, rectSrc, true);
        }
        return bitmap;
    }

    /**
     * @return A bitmap from the file that corresponds to the maximum size
     */
    public static Bitmap getBitmap(File file, Context context){
        return getBitmap(file, getMaxImageSize(context));
    }

    /**
     * @param maxSize The maximum size of the file
     * @return A bitmap from the file that corresponds to the maximum size
     */
    public static Bitmap getBitmap(File file, int maxSize){
      return getBitmap(file, maxSize, false);
    }

    /**
     * @param maxSize The maximum size of the file
     * @return A bitmap from the file that corresponds to the maximum size
     */
    public static Bitmap getBitmap(File file, int maxSize, boolean returnSmaller){
      return getBitmap(file, maxSize, returnSmaller, false);
    }

    /**
     * @param maxSize The maximum size of the file
     * @return A bitmap from the file that corresponds to the maximum size
     */
    public static Bitmap getBitmap(File file, int maxSize, boolean returnSmaller, boolean mutable){
        // The stream may be null when the file is missing; the null check in finally avoids
        // closing a stream that was never opened.
        InputStream in = getFileStream(file);
        try {
            // Reads the bounds from the file through a second, separate stream, so the decoding
            // stream is still at its start.
            return getBitmap(in, getBitmapSize(file), maxSize, returnSmaller, mutable);
        } finally {
            if(null != in){
                try {
                    in.close();
                } catch (IOException e) {/* Do nothing */}
            }
        }
    }

    /**
     * Get a bitmap from a stream
     * @param inputStream The stream from which to decode the image
     * @param rect The original bitmap size (required to calculate the requiered zoom level)
     * @return The decoded bitmap
     */
    public static Bitmap getBitmap(InputStream inputStream, Rect rect, Context context){
        return getBitmap(inputStream, rect, getMaxImageSize(context));
    }

    /**
     * Get a bitmap from a stream
     * @param inputStream The stream from which to decode the image
     * @param rect The original bitmap size (required to calculate the requiered zoom level)
     * @param maxSize The maximum image dimension
     * @return The decoded bitmap
     */
     public static Bitmap getBitmap(InputStream inputStream, Rect rect, int maxSize){
        return getBitmap(inputStream, rect, maxSize, false);
    }

    /**
     * Get a bitmap from a stream
     * @param inputStream The stream from which to decode the image
     * @param rect The original bitmap size (required to calculate the requiered zoom level)
     * @param maxSize The maximum image dimension
     * @param forThumbnail Whether the function should return an image smaller than maxSize (for memory purposes).
     * Use this param for thumbnail creation
     * @return The decoded bitmap
     */
    public static Bitmap getBitmap(InputStream inputStream, Rect rect, int maxSize, boolean forThumbnail){
    	return getBitmap(inputStream, rect, maxSize, forThumbnail, false);
    }
    
    public static Bitmap getBitmap(InputStream inputStream, Rect rect, int maxSize, boolean forThumbnail, boolean mutable){
        int reductionFactor = 1;
        // Absolute values let a Rect with inverted edges still yield its real size.
        double size = Math.max(Math.abs(rect.height()), Math.abs(rect.width()));
        if(Math.abs(rect.height()) > maxSize || Math.abs(rect.width()) > maxSize){
            // A floored linear factor, at least 1: 4000 px with a limit of 1000 gives 4, and 2500
            // gives 2. The platform decoder may further round the value down to a power of two.
            reductionFactor = (int) Math.max(1D, Math.floor(size / ((double) maxSize)));
            if(forThumbnail) {
                // Thumbnails decode smaller to save memory: a factor of 4 becomes 6, but a factor
                // of 1 stays 1 because 1.5 is floored.
                reductionFactor = Double.valueOf(Math.floor(reductionFactor * 1.5d)).intValue();
            }
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = reductionFactor;
        if(mutable) {
            try {
                // The field is looked up by reflection so the code also runs where it does not
                // exist; any failure leaves the decoded bitmap immutable.
                Field f = BitmapFactory.Options.class.getField("inMutable");
                f.setBoolean(o, true);
            } catch(Exception e) {
                /* The field is not available, keep the default */
            }
        }
        return BitmapFactory.decodeStream(inputStream, null, o);
    }

    public static byte[] getBitmapBytes(String filename, int maxSize){
        return getBitmapBytes(filename, maxSize, 80);
    }

    /**
     * compress is the JPEG quality from 0 to 100; the sample size is chosen as in
     * getBitmap(byte[], int), so the result can still exceed maxSize.
     */
    public static byte[] getBitmapBytes(String filename, int maxSize, int compress){
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bounds);
        int sampleSize = 1;
        if(bounds.outHeight > maxSize ||  bounds.outWidth > maxSize){
            int power = (int) Math.round(Math.log(((double) maxSize) / Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5));
            sampleSize = (int) Math.pow(2,power);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);
        bitmap.compress(Bitmap.CompressFormat.JPEG, compress , stream);
        return  stream.toByteArray();
    }

    public static Rect getBitmapSize(File filename){
        InputStream in = getFileStream(filename);
        try {
            return getBitmapSize(in);
        } finally {
            if(null != in){
                try {
                    in.close();
                } catch (IOException e) {/* Do nothing */}
            }
        }
    }

    public static Rect getBitmapSize(InputStream inputStream){
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, bounds);
        // Only the header is parsed; the Rect always starts at 0,0, so width() and height() are
        // the image dimensions.
        return new Rect(0, 0, bounds.outWidth, bounds.outHeight);
    }

    /**
     * Get the longest side of the display of a specified context
     * @param context The context for which to get the biggest size
     * @return The maximum size
     */
    public static int getMaxImageSize(Context context) {
        // Cached after the first call, so a later rotation or a different Context does not change
        // the value; for a 1080x1920 display it is 1920.
        int returnValue = IMAGE_MAX_SIZE;
    	if(IMAGE_MAX_SIZE == 0){
            int width, height;
            DisplayMetrics metrics;
            metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            IMAGE_MAX_SIZE = Math.max(width, height);
    		returnValue = IMAGE_MAX_SIZE;
    	}
    	return returnValue;
    }

    public static Bitmap getBitmap(URI imageUri, Context context){
    	Bitmap measureImage = null;
    	measureImage = getBitmap(new File(imageUri),context );
    	return measureImage;
    }

    public static Bitmap rotateBitmap90Degrees(Bitmap bitmap, boolean counterClockwise) {
        return rotateBitmap(bitmap, 90.0f, counterClockwise);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle, boolean counterClockwise) {
        Matrix rotateMatrix = new Matrix();
        // Negating the angle turns a clockwise Matrix rotation into a counterclockwise one; with
        // filtering, the result is the bounding box of the rotated image.
        rotateMatrix.postRotate((counterClockwise ? -1 : 1) * angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                bitmap, 
                0, 
                0, 
                bitmap.getWidth(), 
                bitmap.getHeight(), 
                rotateMatrix, 
                true);
        return rotatedBitmap;
    }

    public static RectF fitRectInRect(Rect rectParam, RectF containerRect, boolean scaleUp){
        float ratio;
        int rectWidth = rectParam.width();
        int rectHeight = rectParam.height();
        RectF smallRect;
        // Shrinks when the rect overflows the container, or always when scaleUp is set, using the
        // smaller ratio so that both sides fit. 400x300 into 200x200 gives ratios 0.5 and 0.667,
        // so the result is 200x150.
        if (scaleUp || rectWidth > containerRect.width() || rectHeight > containerRect.height()) {
            float widthRatio = containerRect.width() / rectWidth;
            float heightRatio = containerRect.height() / rectHeight;
            ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
            // The scaled rect is anchored at the container's top-left corner, while the unscaled
            // branch keeps rectParam's own position.
            smallRect = new RectF(containerRect.left, 
                                  containerRect.top, 
                                  containerRect.left + rectWidth * ratio, 
                                  containerRect.top + rectHeight * ratio);
        }else {
            smallRect = new RectF(rectParam);
        }
        return smallRect;
    }

    public static Bitmap fitBitmapInRect(Bitmap b, RectF containerRect){
        return fitBitmapInRect(b, containerRect, false);
    }

    public static Bitmap fitBitmapInRect(Bitmap b, RectF containerRect, boolean scaleUp){
        return fitBitmapInRect(b, containerRect, scaleUp, 0);
    }

    public static Bitmap fitBitmapInRect(Bitmap b, RectF containerRect, boolean scaleUp, int angle){
        Bitmap smallBitmap;
        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();
        Matrix matrix;
        // Same fit rule as fitRectInRect, applied to the pixels, with any rotation applied after
        // scaling.
        if (scaleUp || bitmapWidth > containerRect.width() || bitmapHeight > containerRect.height()) {
            float widthRatio = containerRect.width() / bitmapWidth;
            float heightRatio = containerRect.height() / bitmapHeight;
            float ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
            matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            if(0 != angle) {
                matrix.postRotate(angle);
            }
        }else if(0 != angle) {
                matrix = new Matrix();
                matrix.postRotate(angle);
            }else {
                // Returns the same instance when neither scaling nor rotation is needed, so
                // callers must not recycle the input assuming they got a copy.
                return b;
            }
        smallBitmap = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        return smallBitmap;
    }

    /**
     * Creates a bitmap representing the zoom on a specific position on a bitmap (a full screenshot of a layer)
     * @param context 
     * @param fullLayerUnzoomed A bitmap representing the full image (i.e. a full screenshot of a layer without any zoom nor pan transformation)
     * @param x The horizontal position of the center of the circle [0-1] (where 0 is the left and 1 the right side of the image)
     * @param y The vertical position of the center of the circle [0-1] (where 0 is the top and 1 the buttom side of the image)
     * @param circleRadius The radius of the circle that will be drawn (the circle will be squared in a bitmap with dimensions 2*rayon)
     * @param renderedMeasure An optional measure that will be rendered on top of the zoom
     * @param renderedMeasureTransformation The paint used to draw the rendered measure
     * @return A bitmap representing a zoom on a specific position on a bitmap
     */
     public static Bitmap getZoomCircle(Context context, Bitmap fullLayerUnzoomed, float x, float y, int circleRadius, Measure renderedMeasure, Paint renderedMeasureTransformation, RectF canvasRect, int backgroundColor, int measureOption, float zoom){
        int sourceCircleWidth = fullLayerUnzoomed.getWidth();
        int sourceCircleHeight = fullLayerUnzoomed.getHeight();
        // x and y are scaled over the range of valid crop origins, so 0 and 1 put the 2r square
        // against the edges. For a 1000 px wide source, r=100 and x=0.5, the origin is 400. The
        // source must be at least 2r on each side.
        int offsetX = (int) Math.min(sourceCircleWidth - 2 * circleRadius, Math.max(0f, x * (sourceCircleWidth - 2 * circleRadius)));
        int offsetY = (int) Math.min(sourceCircleHeight - 2 * circleRadius, Math.max(0f, y * (sourceCircleHeight - 2 * circleRadius)));
        Bitmap zoomCircle = Bitmap.createBitmap(fullLayerUnzoomed, offsetX, offsetY, 2 * circleRadius, 2 * circleRadius );
        Canvas canvas = new Canvas(zoomCircle);
        if(null != renderedMeasure){
        	RectF measureZoomSourceBound = new RectF(canvasRect);
        	// Shifting the drawing bounds by the crop offset makes measure coordinates line up
        	// with the cropped square.
        	measureZoomSourceBound.offset(-offsetX, -offsetY);
            MeasureFactory.drawMeasure(context, canvas, renderedMeasureTransformation, renderedMeasure, measureZoomSourceBound, measureOption);
        }
        // The circular mask is applied after the measure, so the measure is clipped to the circle
        // too.
        canvas.drawBitmap(getZoomCircleMask(context), new Matrix(), getZoomMaskPaint());
        canvas.scale(zoom, zoom);
        return zoomCircle;
    }

    /**
     * Decodes only a square region around the touch point, rotates it to match the displayed
     * orientation, and renders it with measures into a circular loupe of the cached radius.
     */
    public static Bitmap getZoomCircle(Context context, BitmapRegionDecoder decoder, float touchX, float touchY, float zoomCircleSizeRatio, HashMap<Long, Measure> renderedMeasures, Paint renderedMeasurePaint, int sensorOrientation, int measureOption){
        int circleRadius = getZoomCircleRadius(context);
        int sourceWidth = decoder.getWidth();
        int sourceHeight = decoder.getHeight();
        int regionSize = 0;
        float pixelX = 0f;
        float pixelY = 0f;            
        // Map the touch position onto the unrotated source image
        switch((sensorOrientation % 360)){
            case -90:
                // On quarter turns the displayed width is the source height, so the region size
                // comes from the source height.
                regionSize = (int) (zoomCircleSizeRatio * sourceHeight);
                pixelX = 1 - touchY;
                pixelY = touchX;
                break;
            case -180:
                regionSize = (int) (zoomCircleSizeRatio * sourceWidth);
                pixelX = 1 - touchX;
                pixelY = 1 - touchY;
                break;
            case -270:
                regionSize = (int) (zoomCircleSizeRatio * sourceHeight);
                pixelX = touchY;
                pixelY = 1 - touchX;
                break;
            case 90:
                regionSize = (int) (zoomCircleSizeRatio * sourceHeight);
                pixelX = touchY;
                pixelY = 1 - touchX;
                break;
            case 180:
                regionSize = (int) (zoomCircleSizeRatio * sourceWidth);
                pixelX = 1 - touchX;
                pixelY = 1 - touchY;
                break;
            case 270:
                regionSize = (int) (zoomCircleSizeRatio * sourceHeight);
                pixelX = 1 - touchY;
                pixelY = touchX;
                break;
            default:
                regionSize = (int) (zoomCircleSizeRatio * sourceWidth);
                pixelX = touchX;
                pixelY = touchY;
                break;
        }

        // Converts the fractions to source pixels, clamped to the image and truncated to whole
        // pixels.
        pixelX = (int) Math.min(sourceWidth, Math.max(0f, pixelX * sourceWidth ));
        pixelY = (int) Math.min(sourceHeight, Math.max(0f, pixelY * sourceHeight));

        // A regionSize square centred on the touch point, clipped at the image edges, so it is
        // smaller than regionSize near a border.
        Rect bounds = new Rect(Math.max(0, (int) pixelX - regionSize / 2), Math.max(0, (int) pixelY  - regionSize / 2), Math.min(sourceWidth, (int) pixelX + regionSize / 2), Math.min(sourceHeight, (int) pixelY  + regionSize / 2));
        Bitmap zoom = decoder.decodeRegion(bounds, null);
        // Converts the point and the region into the rotated frame, so the later placement and the
        // measure drawing use display coordinates.
        if((sensorOrientation % 360) != 0) {
            int tmp = sourceWidth;
            // Quarter turns swap the axes; half turns keep them.
            if(sensorOrientation != -180 && sensorOrientation != 180){
                sourceWidth = sourceHeight;
                sourceHeight = tmp;
            }
            // Map the position back onto the rotated image
            switch((sensorOrientation % 360)){
            case -90:
                tmp = (int) pixelX;
                pixelX = pixelY;
                pixelY = sourceHeight - tmp;
                break;
            case -180:
                pixelX = sourceWidth - pixelX;
                pixelY = sourceHeight - pixelY;
                break;
            case -270:
                tmp = (int) pixelX;
                pixelX = sourceWidth - pixelY;
                pixelY = tmp;
                break;
            case 90:
                tmp = (int) pixelX;
                pixelX = sourceWidth - pixelY;
                pixelY = tmp;
                break;
            case 180:
                pixelX = sourceWidth - pixelX;
                pixelY = sourceHeight - pixelY;
                break;
            case 270:
                tmp = (int) pixelX;
                pixelX = pixelY;
                pixelY = sourceHeight - tmp;
                break;
            default:
                break;
        }
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(sensorOrientation);
            // Rotates the decoded region by the same angle so it matches what the user sees.
            zoom = Bitmap.createBitmap(zoom, 0, 0, zoom.getWidth(), zoom.getHeight(), rotateMatrix, true);
        }

        Bitmap zoomCircle = Bitmap.createBitmap(circleRadius * 2, circleRadius * 2, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(zoomCircle);
        // Opaque black fills any part of the circle that lies beyond the image edge.
        canvas.drawColor(Color.BLACK);
        // Scale from source pixels to loupe pixels; for example, r=100 and regionSize=200 gives 1.
        float ratio = circleRadius * 2f / regionSize ;
        // When the region was clipped on one side, the drawing is shifted by the missing part so
        // the touched pixel stays at the centre. With regionSize 200, ratio 1 and pixelX 50, the
        // region is 150 wide and is drawn from x=50, so pixel 50 lands at 100, the centre.
        canvas.drawBitmap(zoom, null, new RectF((int) pixelX >= regionSize / 2 ? 0 : (regionSize - zoom.getWidth()) * ratio, (int) pixelY >= regionSize / 2 ? 0 : (regionSize - zoom.getHeight()) * ratio, circleRadius * 2 - ((int) pixelX <= sourceWidth - regionSize / 2 ? 0 : (regionSize - zoom.getWidth()) * ratio), circleRadius * 2 - ((int) pixelY <= sourceHeight - regionSize / 2 ? 0 : (regionSize - zoom.getHeight()) * ratio)), null);

        if(null != renderedMeasures &&  renderedMeasures.size() > 0){
            // The whole image, scaled by ratio, is positioned so the touched pixel lands at (r,
            // r): r + pixelX*ratio - pixelX*ratio = r.
            RectF measureZoomSourceBound = new RectF(circleRadius, circleRadius, sourceWidth * ratio + circleRadius, sourceHeight * ratio + circleRadius);
            measureZoomSourceBound.offset(- pixelX * ratio, - pixelY * ratio);
            // The keys are copied first, so the loop works on a snapshot of the map's keys.
            Long[] keys = renderedMeasures.keySet().toArray(new Long[0]);
            for(int i = 0; i<keys.length; i++){
            	 Long key = keys[i];
                 Measure measure = renderedMeasures.get(key);
                 MeasureFactory.drawMeasure(context, canvas, renderedMeasurePaint, measure, measureZoomSourceBound, measureOption);
            }
        }
        // The mask is applied last, so both the image and the measures are clipped to the circle.
        canvas.drawBitmap(getZoomCircleMask(context), new Matrix(), getZoomMaskPaint());
        return zoomCircle;
    }

    public static int getZoomCircleRadius(Context context) {
        if(zoomCircleRadius <= 0) {
            // One sixth of the shorter screen side, for example 180 px on a 1080 px wide display;
            // cached after the first call.
            zoomCircleRadius = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) / 6;
        }
        return zoomCircleRadius;
    }

    private static Bitmap getZoomCircleMask(Context context) {
        if(zoomCircleMask == null) {
            int radius = getZoomCircleRadius(context);
            zoomCircleMask = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(zoomCircleMask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffff0000);
            // The filled circle exactly fills the 2r square; only its alpha matters under DST_IN.
            canvas.drawCircle(radius, radius, radius, paint);
        }
        return zoomCircleMask;
    }

    private static Paint getZoomMaskPaint() {
        if(sZoomMaskPaint == null) {
            sZoomMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sZoomMaskPaint.setStyle(Paint.Style.FILL);
            sZoomMaskPaint.setFilterBitmap(false);
            // DST_IN keeps the destination where the drawn mask is opaque and clears it elsewhere;
            // filtering is off so the mask is copied pixel for pixel.
            sZoomMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        return sZoomMaskPaint;
    }

    public static boolean isHardwareAccelerated(Canvas canvas) {
        // Calls by reflection, so this compiles against older APIs; it returns false before API 11
        // or when the call fails.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Method m;
            try {
                m = Canvas.class.getMethod("isHardwareAccelerated");
                return (Boolean) m.invoke(canvas);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static int getMaximumBitmapWidth(Canvas canvas) {
        if(mMaxBitmapWidth == 0) {
            // Falls back to 2048 below API 14 or when the reflective call fails; the first result
            // is cached for all canvases.
            if(Build.VERSION.SDK_INT >= 14) {
                try {
                    Method m = Canvas.class.getMethod("getMaximumBitmapWidth");
                    mMaxBitmapWidth = (Integer) m.invoke(canvas);
                } catch(Exception e) {
                    e.printStackTrace();
                    mMaxBitmapWidth = 2048;
                }
            } else {
                mMaxBitmapWidth = 2048;
            }
        }
        return mMaxBitmapWidth;
    }

    public static int getMaximumBitmapHeight(Canvas canvas) {
        if(mMaxBitmapHeight == 0) {
            // Same rule as the width: 2048 below API 14 or on failure, with the first result
            // cached for all canvases.
            if(Build.VERSION.SDK_INT >= 14) {
                try {
                    Method m = Canvas.class.getMethod("getMaximumBitmapHeight");
                    mMaxBitmapHeight = (Integer) m.invoke(canvas);
                } catch(Exception e) {
                    e.printStackTrace();
                    mMaxBitmapHeight = 2048;
                }
            } else {
                mMaxBitmapHeight = 2048;
            }
        }
        return mMaxBitmapHeight;
    }

    /**
     * Wraps decoder input so that skip() honours the full requested count.
     */
    static class FlushedInputStream extends FilterInputStream {
      public FlushedInputStream(InputStream inputStream) {
          super(inputStream);
      }

      @Override
      public long skip(long n) throws IOException {
          long totalBytesSkipped = 0L;
          // When the wrapped stream skips nothing, a single byte is read to make progress; fewer
          // than n bytes are reported only when the end of the stream is reached.
          while (totalBytesSkipped < n) {
              long bytesSkipped = in.skip(n - totalBytesSkipped);
              if (bytesSkipped == 0L) {
                    int readByte = read();
                    if (readByte < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
              }
              totalBytesSkipped += bytesSkipped;
          }
          return totalBytesSkipped;
      }
    }
}
