/*
 * Imports an image given by a file: or content: URI as a drawing, inserting a new row or updating
 * the row whose id is passed. It finds the image's path and rotation from EXIF data or the media
 * store and stores them with Drawings. It can then copy the original into the app's files
 * directory, decode a size-capped, rotated copy and a thumbnail, write both as private files named
 * after the drawing id, and record their URIs. Everything runs in order on the calling thread, and
 * the id returned is the one that every file name and update uses.
 */
package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateDrawingTask {

	private final static String TAG = CreateDrawingTask.class.getName();
	
	private final int ACTION_CREATE = 0;
	private final int ACTION_EDIT = 1;
		
	/**
	 * Starts as create; execute switches it to edit when given a positive id and never switches it
	 * back.
	 */
	private int action = ACTION_CREATE;
		
	/**
	 * Folder a newly inserted drawing goes into; edits don't use it.
	 */
	private long mFolderId;
	private Context mContext;
	
	
	public CreateDrawingTask(Context context, long folderId){
		this.mContext = context;
		this.mFolderId = folderId;
	}

	

	/**
	 * Returns the drawing id: for 42 it edits drawing 42 and returns 42; for 0 or less it inserts
	 * and returns the new id, or -1 if no source path is found. Failures while copying or writing
	 * images are logged, not thrown, and leave the image and thumbnail columns unset.
	 */
	public Long execute(Uri uriData, long drawingId) {

		Long result = drawingId;
		
		if(result > 0){
			action = ACTION_EDIT;
		}else{
			result = -1l;
		}
		
		String originalFilename = null;
		int orientation = 0;

		// Orientation stays 0 when the EXIF tag is missing, holds any other value, or the file
		// can't be read.
		if (uriData.toString().startsWith("file:")) {

			originalFilename = uriData.getPath();

			try {
				ExifInterface exif = new ExifInterface(originalFilename);
				int exifrotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				switch (exifrotate) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				}

			} catch (IOException e) {
			}

		} else {

			// Data is not a direct filename reference but a content://
			Cursor mediaCursor = MediaStore.Images.Media.query(this.mContext.getContentResolver(), uriData, new String[] {
					MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION });

			// Indexes 0 and 1 follow the projection order: path first, then rotation in degrees.
			if (mediaCursor != null && mediaCursor.moveToFirst()) {
				
				originalFilename = mediaCursor.getString(0);
				orientation = mediaCursor.getInt(1);
				
			}
			
			if (mediaCursor != null) {
				mediaCursor.close();
			}

		}

		// Returns before any database write, so an edit returns its id unchanged and a create
		// returns -1.
		if (originalFilename == null || originalFilename.length() <= 0) {
			// We didn't find data information.
			return result;
		}
		
		
			
		if(this.action == ACTION_CREATE){
			// Create drawing
			ContentValues values = new ContentValues(4);
			values.put("folderId", mFolderId);
			values.put("name", Drawing.getDefaultName(mContext));
			values.put("fullimage", uriData.toString());
			values.put("orientation", orientation);
			
			// From here on, every file name and update uses the inserted id.
			result = Drawings.insertDrawing(mContext, values);		
		}else{
			// Update Drawing
			ContentValues values = new ContentValues(2);
			values.put("fullimage", uriData.toString());
			values.put("orientation", orientation);
			
			Drawings.updateDrawing(mContext, result, values);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Copying is on when the preference was never set.
		boolean keepOriginalCopy = settings.getBoolean("copy_original", true);

		File imageFile = null;
		File thumbnailFile = null;
		FileOutputStream fos = null;

		if (keepOriginalCopy) {

			try {

				// Copy original image file to private application
				// store
				File outFile = new File( this.mContext.getFilesDir(), result+"_ori.jpg");
				if (outFile.exists()){
					outFile.delete();
				}

				
				FileUtil.copyFile(new File(originalFilename), outFile);

				// Later decoding reads the copy; if the copy throws, this line is skipped and
				// loading reads the source path instead.
				originalFilename = outFile.getAbsolutePath();
				Uri newImageUriData = Uri.fromFile(outFile);

				ContentValues values = new ContentValues(1);
				values.put("fullimage", newImageUriData.toString());
				Drawings.updateDrawing(mContext, result, values);

			} catch (Exception e) {
				Log.e(TAG, e);
			}

		}

		try {			
			Log.v(TAG, "Load image " + originalFilename + ", orientation = " + orientation);

			// Load the image, retrying with lower memory settings on OutOfMemoryError
			byte[] bitmapBytes = new byte[0];

			int maxImageSize = ImageUtil.getMaxImageSize(mContext);
			boolean lessmemory = false;
			// Up to three tries: after the first OutOfMemoryError lessmemory is set, after the
			// second the size drops to 75% rounded up (2048 becomes 1536), and a third is
			// rethrown. As an Error it passes the catch (Exception) below and leaves execute.
			for (int i = 0; i <= 2; i++) {
				try {
					Log.v("Load image " + originalFilename + ", max size = " + maxImageSize + ", scale down = "
							+ lessmemory);
					Bitmap bitmap = ImageUtil.getBitmap(new File(originalFilename), maxImageSize, lessmemory);
					// Scales into a square of maxImageSize and applies the orientation found
					// above.
					Bitmap rotatedBitmap = ImageUtil.fitBitmapInRect(bitmap, new RectF(0, 0, maxImageSize,
							maxImageSize), false, orientation);
					
					bitmapBytes = ImageUtil.getBitmapBytes(rotatedBitmap);
					
					rotatedBitmap.recycle();
					break;
				} catch (OutOfMemoryError e) {
					System.gc();
					// Only best effort here, not sure what else we can do.
					if (i == 0)
						lessmemory = true;
					else if (i == 1)
						maxImageSize = (int) Math.ceil(maxImageSize * 0.75F);
					else
						// We've used our 2 attempts, give up.
						throw e;
				}
			}
			Log.v("Image loaded.");


			Log.v(TAG, "Save image to disk");
			Log.v(TAG, "image = " + (bitmapBytes.length) + " bytes");

		
			
			
		   // The image keeps the source extension, so drawing 42 from "IMG_1.jpg" becomes
		   // "42.jpg"; a file name without one gives ".jpg", the format written.
		   String sourceName = new File(originalFilename).getName();
		   imageFile = new File(this.mContext.getFilesDir(), result + (sourceName.lastIndexOf(".") < 0 ? ".jpg" : sourceName.substring(sourceName.lastIndexOf("."))));
			
			if (imageFile.exists()) {
				imageFile.delete();
			}
		
			
			// openFileOutput writes into getFilesDir(), the same directory imageFile names, so
			// only the name is passed.
			fos = this.mContext.openFileOutput(imageFile.getName(), Context.MODE_PRIVATE);
			fos.write(bitmapBytes);
			fos.close();


			Log.v(TAG, "Generate thumbnail from image");
			Bitmap bitmap;
			// An edited drawing is rendered with its measures over the new image, so drawing.image
			// is pointed at the file just written before generation.
			if (this.action == ACTION_CREATE) {
				// New Drawing : generate thumbnail from source image
				bitmap = ImageUtil.getThumbnail(new File(originalFilename), mContext);
			} else {
				// Drawing Edit
				// Generate drawing (image + measures), then scale it to thumbnail
				Cursor cursor = Drawings.getDrawingCursor(this.mContext, result);
				cursor.moveToFirst();
				Drawing drawing = new Drawing(cursor);
				cursor.close();
				
				drawing.image = imageFile.toURI().toString();
				
				
				Bitmap b = DrawingFactory.generateDrawing(this.mContext, drawing, false, true);

				bitmap = ImageUtil.getThumbnail(b, this.mContext);
			}

			bitmapBytes = ImageUtil.getBitmapBytes(bitmap);

			// Store thumbnail image
			thumbnailFile = new File(this.mContext.getFilesDir(), result + "_thumb.jpg");
			if (thumbnailFile.exists()) {
				thumbnailFile.delete();
			}
		
			
			fos = this.mContext.openFileOutput(thumbnailFile.getName(), Context.MODE_PRIVATE);
			fos.write(bitmapBytes);
			fos.close();
			
		} catch (Exception e) {
			// Clearing both files makes the update below leave the image and thumbnail columns as
			// they were.
			Log.e(TAG, e);
			imageFile = null;
			thumbnailFile = null;
		} finally {
			try {
				// Closes the stream when a write threw before its own close.
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
			}
		}

		// Update drawing with image and thumbnail
		Log.v(TAG, "Update drawing into database with image and thumbnail uri");		
		
		try{
			ContentValues values = new ContentValues(2);		
			
			// Only files written in full get their column set.
			if(imageFile != null){
				values.put("image", imageFile.toURI().toString());	
			}
			if(thumbnailFile != null){
				values.put("thumbnail", thumbnailFile.toURI().toString());
			}
			
			Drawings.updateDrawing(this.mContext, result, values);
		}catch(Exception e){
			Log.e(TAG, e);
		}

		return result;

	}

}
