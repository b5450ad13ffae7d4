/*
 * Exports drawings, given as string ids, as rendered image files in a folder under the external
 * pictures directory. It returns a map from each exported id to a FileProvider URI for its file.
 * With insertInMediaStore set, the folder is the gallery bucket from preferences and each image is
 * also inserted into the media store; otherwise the folder is "share" and its old files are
 * deleted first. The listener gets progress per drawing and the map in onPostExecute, which may
 * also ask the media scanner to index the files. A failed drawing is shown in a toast and skipped;
 * an unusable folder ends the run with null.
 */
package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GenerateDrawingsTask extends AsyncTask<String, Void, HashMap<String, Uri>> {

	/**
	 * Filled during doInBackground and also readable through getUris afterwards.
	 */
	HashMap<String, Uri> uris;
	private TaskListener listener;
	private Context context;

	private boolean insertInMediaStore = false;

	/**
	 * Extension, MIME type and format go together; the setters change the file names, the types
	 * passed to the scanner and the encoding.
	 */
	private String fileExtension = "jpg";
	private String fileMimeType = "image/jpeg";
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;


	public GenerateDrawingsTask(Context context, TaskListener listener) {
		this(context, listener, false);
	}

	public GenerateDrawingsTask(Context context, TaskListener listener, boolean insertInMediaStore) {
		this.context = context;
		this.listener = listener;
		this.insertInMediaStore = insertInMediaStore;

	}

	@Override
	protected HashMap<String, Uri> doInBackground(String... drawingsId) {

		// Only share exports empty the folder first.
		boolean clear = !this.isInsertInMediaStore();
		ArrayList<String> generatedfiles = new ArrayList<String>();
		ContentValues values = null;
		
		uris = new HashMap<String, Uri>();
		
		if (drawingsId.length == 0) {
			return uris;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		String bucket;

		if (isInsertInMediaStore()) {

			// Gallery bucket name
			String appName = this.context.getResources().getString(R.string.app_name);
			bucket = settings.getString("gallery_bucket", appName);

			// A stored empty name falls back to the app name.
			if (bucket == null || bucket.length() == 0) {
				bucket = appName;
			}

		} else {
			bucket = "share";
		}

		File publicDir = FileUtil.getExternalPicturesDirectory();

		if (publicDir == null) {
			showMessage(this.context.getString(R.string.error_generatedrawing_appdir));
			// The listener then receives null and onPostExecute skips the scan.
			return null;
		}

		File folder = new File(publicDir, bucket);
		if (!(folder.exists())) {
			if (!folder.mkdirs()) {
				showMessage(this.context.getString(R.string.error_generatedrawing_appdir));
				return null;
			}
		}else{
			// Clear content of folder
			if (clear) {
				// Delete existing files in destination directory
				File[] files = folder.listFiles();

				for (int i = 0; i < files.length; i++) {

					// Subfolders and the .nomedia marker are kept.
					if (files[i].isFile() && !".nomedia".equals(files[i].getName())) {
						try {
							files[i].delete();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		

		for (int i = 0; i < drawingsId.length; i++) {

			Cursor drawingCursor = null;
			try {

				if (listener != null) {
					// Reports the index of the drawing about to be processed; the total is
					// reported after the loop.
					listener.onProgessUpdate(i);
				}

				drawingCursor = Drawings.getDrawingCursor(context, Long.parseLong(drawingsId[i]));

				if (drawingCursor.moveToFirst()) {

					Drawing drawing = new Drawing(drawingCursor);

					File file;

					String safeFileName = FileUtil.getSafeFileName(drawing.name);

					// Is the filename already used?
					String baseFileName = safeFileName;
					int counter = 0;
					// Names are unique within this run: a second "Kitchen" becomes "Kitchen_1", a
					// third "Kitchen_2". The base is cut to 27 characters minus the counter's
					// digit count, so 26 for counter 1.
					while (generatedfiles.contains(safeFileName)) {
						counter++;

						// Keep the name within 27 characters
						if ((baseFileName.length()) > (27 - Integer.toString(counter).length())) {
							// Truncate file name
							baseFileName = baseFileName.substring(0, (27 - Integer.toString(counter).length()));
						}

						safeFileName = baseFileName + "_" + counter;
					}

					generatedfiles.add(safeFileName);

					String newFileName = safeFileName + "." + getFileExtension();

					file = new File(folder, newFileName);

					if (file.exists()) {

						// Manage duplicate file names
						if (clear) {
							// Delete the target folder
							folder.delete();
						} else {

							// Files left from earlier exports are kept: "Kitchen.jpg" existing
							// leads to the first free of "Kitchen_1.jpg", "Kitchen_2.jpg" and so
							// on.
							boolean newfile = false;
							int value = 0;

							// Pick an unused file name.
							do {
								value++;
								newFileName = safeFileName + "_" + value + "." + getFileExtension();
								file = new File(folder, newFileName);
								newfile = file.exists();

							} while (newfile);

							newFileName = file.getName();
						}
					}

					// A FileNotFoundException thrown here lands in the catch below and skips this
					// drawing.
					generateDrawing(drawing, file, settings);

					if (this.isInsertInMediaStore()) {

						
						values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, drawing.name);
						values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, drawing.name);
						values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
								this.context.getResources().getString(R.string.export_description));
						values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
						values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
						values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
						values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
						// Since Android 10 the media store names its copy's file itself and refuses this column
						if (android.os.Build.VERSION.SDK_INT < 29)
							values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
						// The bucket id is the hash of the lowercased name, so "Exports" and
						// "exports" share one bucket.
						values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucket.toLowerCase().hashCode());
						values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
						
						File folderTmp = file.getParentFile();
						String newFileNameTmp = file.getName();
						
						// For "Kitchen.jpg" this gives "Kitchen_tmp.jpg".
						newFileNameTmp = newFileNameTmp.replaceAll("." + getFileExtension(), "_tmp."+ getFileExtension());
						
						File fileTmp = new File(folderTmp, newFileNameTmp);
						FileUtil.copyFile(file, fileTmp);
						
						
						
						// The media store row gets its own copy, decoded from the temporary file
						// and compressed at quality 80, apart from the file in the export folder.
						Uri u1 = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						OutputStream outputStream = context.getContentResolver().openOutputStream(u1);
						Bitmap bmpScale= ImageUtil.getBitmap(fileTmp,context);
						bmpScale.compress(getCompressFormat(), 80, outputStream);
						
						outputStream.flush();
						outputStream.close();
						
						fileTmp.delete();
						
												
						
					}

									

					// Add URI to file
					uris.put(drawingsId[i], FileProvider.getUriForFile(context, context.getPackageName()+".FileProvider", file));

				}

			

			} catch (FileNotFoundException e) {
				// This also catches generateDrawing's exception for a drawing whose images can't
				// be read.
				e.printStackTrace();
				Log.e(this.getClass().getName(), e);
				showMessage(e.getLocalizedMessage());

			} catch (IOException e) {
				e.printStackTrace();
				Log.e(this.getClass().getName(), e);
				showMessage(e.getLocalizedMessage());
			} finally {
				// The cursor is closed whether or not a row was found, or the export failed; an
				// unknown id just produces no entry.
				if (drawingCursor != null) {
					drawingCursor.close();
				}
			}

		}

		if (listener != null) {
			listener.onProgessUpdate(drawingsId.length);
		}

		return uris;
	}

	/** Shows the message on the UI thread: doInBackground runs on a worker thread, where a toast can't be made. */
	private void showMessage(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Renders the drawing with DrawingFactory's first flag set and, if that returns null, with the
	 * second, then compresses it into targetFile. The quality comes from export_quality,
	 * defaulting to 80.
	 */
	protected void generateDrawing(Drawing drawing, File targetFile, SharedPreferences settings) throws IOException {

		FileOutputStream fos;

		Bitmap bitmap = DrawingFactory.generateDrawing(this.context, drawing, true, false);

		// Fall back to a second generation mode when the first one gives nothing
		if (bitmap == null) {
			bitmap = DrawingFactory.generateDrawing(this.context, drawing, false, true);

		}
		// Neither image of the drawing could be read: it is left out like any file that is not found
		if (bitmap == null) {
			throw new FileNotFoundException(drawing.image);
		}

		fos = new FileOutputStream(targetFile);
		bitmap.compress(this.getCompressFormat(), settings.getInt("export_quality", 80), fos);
		fos.flush();
		fos.close();

	}

	@Override
	protected void onPostExecute(HashMap<String, Uri> result) {

		if (listener != null) {
			listener.onTaskExecuted(this, result);
		}

		if (isInsertInMediaStore()) {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
			// Scanning is on when the preference was never set.
			boolean mediaScan = settings.getBoolean("export_mediascan", true);

			// The result is null when the export folder could not be made.
			if (mediaScan && result != null) {

				String[] paths = new String[result.size()];
				String[] mimes = new String[result.size()];

				String[] keys = result.keySet().toArray(new String[]{});

				for (int i = 0; i < keys.length; i++) {

					// Each FileProvider URI is turned back into a file path, and every entry gets
					// the same MIME type.
					paths[i] = FileUtil.getFileFromUri(this.context, result.get(keys[i])).toString();
					mimes[i] = getFileMimeType();

				}

				MediaScannerConnection.scanFile(this.context, paths, mimes, null);

			}

		}

	}

	public HashMap<String, Uri> getUris() {
		return uris;
	}

	public Context getContext() {
		return context;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileMimeType() {
		return fileMimeType;
	}

	public void setFileMimeType(String fileMimeType) {
		this.fileMimeType = fileMimeType;
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	public boolean isInsertInMediaStore() {
		return insertInMediaStore;
	}

	public void setInsertInMediaStore(boolean insertInMediaStore) {
		this.insertInMediaStore = insertInMediaStore;
	}

}
