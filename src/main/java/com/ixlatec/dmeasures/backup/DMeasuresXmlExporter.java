/*
 * Extends the generic table exporter for this app's data with a fixed set of tables. While each
 * drawings row is exported, it can also copy that row's original, scaled and thumbnail images,
 * each named by the row id. After the XML is written, everything in the export directory except
 * zip files is packed into one prefix.zip archive, and the same filter is passed when the
 * directory is cleared afterwards.
 */
package com.ixlatec.dmeasures.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DMeasuresXmlExporter extends DataXmlExporter {
	
	public static final String XML_FILENAME = "dmeasures";
	
	public static final String FOLDER_ORIGINAL = "original";
	public static final String FOLDER_SCALED = "scaled";
	public static final String FOLDER_THUMBNAIL = "thumbnail";
	
	protected boolean exportOriginalImages = false;
	protected boolean exportWorkImages = false;
	
	public DMeasuresXmlExporter(SQLiteDatabase db, Context mContext) {
		super(db, mContext);
	}
	
	@Override
	public void export(String[] args) throws IOException {
		// args[3] and args[4] turn on the original copies and the scaled-plus-thumbnail copies.
		// parseBoolean is true only for "true" in any letter case, and both flags must be set
		// before super.export because rows are exported during that call.
		exportOriginalImages = Boolean.parseBoolean(args[3]);				// + flag export Original Image
		exportWorkImages = Boolean.parseBoolean(args[4]);
		
		super.export(args);
	}


	@Override
	protected void onExportTableRow(String table, Cursor c) {
		super.onExportTableRow(table, c);
		
		// Runs once per row while the cursor is on that row, so the "_id" and image columns read
		// here belong to the row being written.
		if ((this.exportOriginalImages || this.exportWorkImages) && "drawings".equals(table)) {
			// for images
			long id = c.getLong(c.getColumnIndex("_id"));
			if (this.exportOriginalImages) {
				int idx = c.getColumnIndex("fullimage");
				try {
					File path = new File(getExportDirectory(), FOLDER_ORIGINAL);
					if (!path.exists()) path.mkdirs();
					File image = getImageFile(c.getString(idx));

					// The copy is named by row id plus the source's extension, so id 12 with
					// photo.jpg becomes original/12.jpg. A failure on one image is logged and the
					// export carries on.
					FileUtil.copyFile(image, new File(
						path, id + image.getName().substring(image.getName().lastIndexOf("."))));
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
			}

			if (this.exportWorkImages) {
				int idx = c.getColumnIndex("image");
				try {
					File path = new File(getExportDirectory(), FOLDER_SCALED);
					if (!path.exists()) path.mkdirs();
					File image = getImageFile(c.getString(idx));

					FileUtil.copyFile(image, new File(
						path, id + image.getName().substring(image.getName().lastIndexOf("."))));
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
				
				// Thumbnails are copied under the same flag as the scaled images.
				idx = c.getColumnIndex("thumbnail");
				try {
					File path = new File(getExportDirectory(), FOLDER_THUMBNAIL);
					if (!path.exists()) path.mkdirs();
					File image = getImageFile(c.getString(idx));

					FileUtil.copyFile(image, new File(
						path, id + image.getName().substring(image.getName().lastIndexOf("."))));
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
			}
		}
	}


	@Override
	protected ArrayList<String> getTableNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("folders");
		names.add("drawings");
		names.add("measueres");
		names.add("points");
		return names;
	}
	
	@Override
	protected void writeToFile(String XML, String exportFileNamePrefix) throws IOException {
		super.writeToFile(XML, exportFileNamePrefix);
		
		// Directories pass so that subfolders are walked, and zip files are left out, which also
		// keeps the archive being written from including itself.
		FileFilter filter = new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() || !pathname.getName().endsWith(".zip");
			}
		};
		
		//build the export zip file
		OutputStream out = new FileOutputStream(new File(getExportDirectory(), exportFileNamePrefix + ".zip"));
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(out));
		try {
			writeDirectoryToZip(zipOut, getExportDirectory(), "", filter);
		} finally {
			zipOut.close();
		}
		FileUtil.deleteAllFilesInFolder(getExportDirectory(), filter);
	}
	
	static final int ZIP_BUFFER = 2048;
	/**
	 * Walks parent recursively, writing each file under its path relative to the export root; an
	 * empty directory gets no entry. Starting a new entry with putNextEntry closes the previous
	 * one, so file entries need no explicit closeEntry.
	 */
	protected void writeDirectoryToZip(ZipOutputStream out, File parent, String relativePathFromRoot, FileFilter filter) throws IOException {
		byte[] data = new byte[ZIP_BUFFER];
		for(File f: parent.listFiles(filter)) {
			if (!f.isDirectory()) {
				// adding file to zip.
				out.putNextEntry(new ZipEntry(relativePathFromRoot + f.getName()));
				
				// Get the content of the file to zip.
				FileInputStream fi = new FileInputStream(f);
				try {
					int count = 0;
					while ((count = fi.read(data, 0, ZIP_BUFFER)) != -1) { 
						out.write(data, 0, count); 
					} 
				} finally {
					fi.close();
				}
			} else if (f.list().length > 0) {
				//create the folder entry
				out.putNextEntry(new ZipEntry(relativePathFromRoot + f.getName() + "/"));
				out.closeEntry();
				
				//go inside the folder and write contents
				writeDirectoryToZip(out, f, relativePathFromRoot + f.getName() + "/", filter);
			}
		}
	}

	/**
	 * A "file:" value is used directly as a path. Any other value is treated as a content URI and
	 * resolved through MediaStore to its DATA column, the first column of the query, and null is
	 * returned when nothing is found.
	 */
	protected File getImageFile(String filename) {
		String path = null;
		if (filename.startsWith("file:")) {
			// stored as file uri
			Uri imageUri = Uri.parse(filename);
			path = imageUri.getPath();
		} else {
			//stored as content uri
			Uri imageUri = Uri.parse(filename);

			String[] columns = new String[] {
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION };
			
			ContentResolver cr = mContext.getContentResolver();
			Cursor cur = MediaStore.Images.Media.query(cr, imageUri, columns);
			if (cur != null) {
				if (cur.moveToFirst()) {
					path = cur.getString(0);
				}
			}
			if (cur != null) {
				cur.close();
			}
		}
		if (path == null) return null;

		return new File(path);
	}
}
