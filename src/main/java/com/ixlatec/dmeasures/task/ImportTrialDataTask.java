/*
 * Copies the demo database, read through demo content URIs, into the local database inside one
 * transaction on the folders database helper. Each demo folder is matched by name to a local
 * folder or inserted. Its drawings are then inserted, with images and thumbnails decoded from
 * Base64 into app-private JPEG files, followed by each drawing's measures and each measure's
 * points under their new ids. A second pass re-points parentId for newly inserted folders. The
 * listener receives a maximum, per-drawing progress, and finally the error message, which is null
 * when nothing failed.
 */
package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.db.Points;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ImportTrialDataTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "ImportTrialDataTask";
	
	private Context mContext;
	private TaskListener mListener;
	
	public ImportTrialDataTask(Context ctx, TaskListener listener) {
		mContext = ctx;
		mListener = listener;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String errorMessage = null;
		
		// Maps demo id to local id only for folders this run inserts, and these are the only
		// folders whose parent is rewritten later.
		HashMap<Long, Long> folderIdMap = new HashMap<>();
		// Every demo folder's local id, reused and system folders too, as a parent may be one of those
		HashMap<Long, Long> localFolderIds = new HashMap<>();
		
		try {
			Folders.getDatabaseHelper(mContext).getWritableDatabase().beginTransaction();
			
			if (mListener != null) {
				// Get the number of drawings
				Cursor c = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(DrawingColumns.CONTENT_URI), new String[] { "count(*)" }, null, null, null);
				c.moveToFirst();
				
				int count = 0;
				
				if (!c.isAfterLast()) {
					count = c.getInt(0);
				}
				
				mListener.onMaximumUpdate(count);
				c.close();
			}
			
			// Query for folders
			int progressCount = 0;
			Cursor folders = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI), FolderColumns.QUERY_COLUMNS, null, null, null);
			
			if (folders.moveToFirst()) {
				do {
					Folder folder = new Folder(folders);
					
					long oldFolderId = folder.id;
					
					// Ensure this folder isn't a system folder
					if (oldFolderId > 2) {				
						// Check if a folder with the demo folder's name already exists
						String folderName = folders.getString(2);
						Cursor cold = Folders.getFolderCursor(mContext, folderName);
						
						// A local folder with the same name takes in the demo folder's drawings
						// and keeps its own parent; for example, demo folder 5 named Kitchen with
						// a local Kitchen of id 12 maps 5 to 12 in localFolderIds only.
						if (cold != null && cold.moveToFirst()) {
							// If this regular folder exists, set the folderId to it
							folder.id = cold.getLong(0);
						} else {
							// Otherwise insert it as a new folder
							ContentValues newFolder = new ContentValues();
							newFolder.put("name", folderName);
							
							folder.id = Folders.insertFolder(mContext, newFolder);
							
							// Map old id to new one
							folderIdMap.put(oldFolderId, folder.id);
						}
						
						if (cold != null) {
							cold.close();
						}
					}
					
					localFolderIds.put(oldFolderId, folder.id);
					
					// Transfer the drawings of this folder
					Cursor drawImages = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(DrawingColumns.CONTENT_URI), DrawingColumns.QUERY_COLUMNS, "folderId = ?", new String[] { Long.toString(oldFolderId) }, null);
					
					if (drawImages.moveToFirst()) {
						do {
							if (mListener != null) {
								mListener.onProgessUpdate(progressCount);
								progressCount++;
							}
							
							Drawing draw = new Drawing(drawImages);
							long oldDrawId = drawImages.getLong(0);
							
							// Image and thumbnail are not copied here; they are filled in after
							// the insert, because their file names come from the new drawing id.
							ContentValues cv = new ContentValues();
							cv.put("folderId", folder.id);
							cv.put("name", drawImages.getString(2));
							cv.put("fullimage", drawImages.getString(5));
							cv.put("dbversion", drawImages.getInt(6));
							cv.put("orientation", drawImages.getInt(7));
							
							draw.id = Drawings.insertDrawing(mContext, cv);
							
							// Pull image and save as local file
							Cursor c = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(Uri.withAppendedPath(DrawingColumns.CONTENT_URI, "image")), new String[] { "_id", "image" }, "_id = ?", new String[] { Long.toString(oldDrawId) }, null);
							
							// A missing image row aborts the whole import, and its non-empty
							// message keeps the transaction from being committed.
							if (c == null || !c.moveToFirst()) {
								throw new Exception("Error transferring image of drawing " + draw.name + " in folder " + folder.name);
							}
							
							try {
								String imageString = c.getString(1);
								byte[] imageBytes = Base64.decode(imageString);
								
								// The file is named after the new id, so drawing 42 gives 42.jpg
								// in the files directory, the same place openFileOutput writes to,
								// and its file URI is stored in the image column.
								File imageFile = new File(mContext.getFilesDir(), draw.id + ".jpg");
								FileOutputStream fos = mContext.openFileOutput(imageFile.getName(), Context.MODE_PRIVATE);
								fos.write(imageBytes);
								fos.close();
								
								cv = new ContentValues();
								cv.put("image", imageFile.toURI().toString());
								
								Drawings.updateDrawing(mContext, draw.id, cv);
							} catch (Exception ce) {
								// Any decode, write or update failure is rethrown with this
								// message alone, without the original exception as its cause.
								throw new Exception("Error transferring image of drawing " + draw.name + " in folder " + folder.name);
							}
							
							if (c != null) {
								c.close();
							}
							
							// Transfer thumbnail
							c = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(Uri.withAppendedPath(DrawingColumns.CONTENT_URI, "thumbnail")), new String[] { "_id", "thumbnail" }, "_id = ?", new String[] { Long.toString(oldDrawId) }, null);
							
							if (c == null || !c.moveToFirst()) {
								throw new Exception("Error transferring thumbnail of drawing " + draw.name + " in folder " + folder.name);
							}
							
							try {
								String imageString = c.getString(1);
								byte[] imageBytes = Base64.decode(imageString);
								
								// Thumbnails follow the same scheme with a _thumb suffix, for
								// example 42_thumb.jpg.
								File imageFile = new File(mContext.getFilesDir(), draw.id + "_thumb.jpg");
								FileOutputStream fos = mContext.openFileOutput(imageFile.getName(), Context.MODE_PRIVATE);
								fos.write(imageBytes);
								fos.close();
								
								cv = new ContentValues();
								cv.put("thumbnail", imageFile.toURI().toString());
								
								Drawings.updateDrawing(mContext, draw.id, cv);
							} catch (Exception ce) {
								throw new Exception("Error transferring thumbnail of drawing " + draw.name + " in folder " + folder.name);
							}
							
							if (c != null) {
								c.close();
							}
							
							// Create measures
							Cursor measure = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(MeasureColumns.CONTENT_URI), MeasureColumns.QUERY_COLUMNS, "drawingId = ?", new String[] { Long.toString(oldDrawId) }, null);
							
							if (measure.moveToFirst()) {
								do {
									Measure meas = new Measure(measure);
									long oldMeasureId = measure.getLong(0);
									
									cv = new ContentValues();
									cv.put("drawingId", draw.id);
									// The demo measure row stores coordinates as x,y pairs in
									// columns 2 to 7, so x values come from even columns and y
									// values from odd ones.
									cv.put("x1", measure.getFloat(2));
									cv.put("x2", measure.getFloat(4));
									cv.put("x3", measure.getFloat(6));
									cv.put("y1", measure.getFloat(3));
									cv.put("y2", measure.getFloat(5));
									cv.put("y3", measure.getFloat(7));
									cv.put("type", measure.getInt(8));
									cv.put("subtype", measure.getInt(9));
									cv.put("measureText", measure.getString(10));
									cv.put("dimension", measure.getString(11));
									cv.put("color", measure.getString(12));
									cv.put("textcolor", measure.getString(13));
									cv.put("measureComment", measure.getString(14));
									
									meas.id = Measures.insertMeasure(mContext, cv);
									
									// Create points
									Cursor point = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(PointColumns.CONTENT_URI), PointColumns.QUERY_COLUMNS, "measureId = ?", new String[] { Long.toString(oldMeasureId) }, null);
									
									if (point.moveToFirst()) {
										do {
											Point poi = new Point(point);
											
											cv = new ContentValues();
											cv.put("measureId", meas.id);
											cv.put("x", point.getFloat(2));
											cv.put("y", point.getFloat(3));
											// Points keep their coordinates and sequence and are
											// attached to the new measure id.
											cv.put("seq", point.getLong(4));
											
											poi.id = Points.insertPoint(mContext, cv);
										} while (point.moveToNext());
									}
									
									point.close();
								} while (measure.moveToNext());
							}
							
							measure.close();
						} while (drawImages.moveToNext());
					}
					
					drawImages.close();
				} while (folders.moveToNext());
			}
			
			folders.close();
			
			// Fix the folder ids in parentIds, as these have all changed
			Cursor f = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI), FolderColumns.QUERY_COLUMNS, "parentId IS NOT NULL", null, null);
			
			if (f.moveToFirst()) {
				do {
					long oldId = f.getLong(0);
					// Column 1 is read as the demo parent id; for example, a new folder 6 (local
					// 20) under reused folder 5 (local 12) gets parentId 12.
					long oldParentId = f.getLong(1);
					
					// A reused folder keeps its place
					if (!folderIdMap.containsKey(oldId)) {
						continue;
					}
					
					ContentValues cv = new ContentValues(1);
					// Both lookups use demo ids: the parent's may be a reused or system folder's.
					cv.put("parentId", localFolderIds.get(oldParentId));
					
					Folders.updateFolder(mContext, folderIdMap.get(oldId), cv);
				} while (f.moveToNext());
			}
			
			f.close();
			
			if (mListener != null) {
				// The last update reports the total number of drawings copied.
				mListener.onProgessUpdate(progressCount);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex);
			
			try {
				// An empty message falls back to the cause's message; if there is no cause, that
				// lookup throws and the message becomes "Unknown error."
				errorMessage = ex.getMessage();
				
				if (errorMessage == null || errorMessage.length() == 0) {
					errorMessage = ex.getCause().getMessage();
				}
			} catch (Exception e) {
				errorMessage = "Unknown error.";
			}
		} finally {
			// The transaction is committed only when no error message was set; otherwise every
			// insert and update of this run is rolled back, while image files already written stay
			// on disk.
			if (errorMessage == null || errorMessage.length() == 0) {
				Folders.getDatabaseHelper(mContext).getWritableDatabase().setTransactionSuccessful();
			}
			
			Folders.getDatabaseHelper(mContext).getWritableDatabase().endTransaction();
		}		
		
		return errorMessage;
	}
	
	@Override
	protected void onPostExecute(String errorMessage) {
		if (mListener != null) {
			// The listener receives the error message, or null when the import went through.
			mListener.onTaskExecuted(this, errorMessage);
		}
	}
}
