/*
 * Restores folders and drawings from a zip backup whose rows come from its dmeasures.xml entry, on
 * top of the generic row handling of DataXmlImporter. As rows are parsed, the insert and update
 * hooks do several things: they drop drawings with no usable image, match folders by name, keep
 * the image columns of drawings being updated, and record folder names and inserted drawing ids.
 * When the document ends in mode 0, each recorded drawing is upgraded and gets its original,
 * scaled and thumbnail images, taken from the file system or the zip or generated, and then its
 * image URIs are written back. The zip is opened on first use and closed once parsing ends.
 */
package com.ixlatec.dmeasures.restore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DMeasuresXmlImporter extends DataXmlImporter {

	/**
	 * Folder names keyed by their id in the database, filled from matched and inserted folders and
	 * used to name the folder in the missing-image error.
	 */
	HashMap<Long, String> folderNames = new HashMap<Long, String>();
	/**
	 * Opened lazily by getBackupFile and closed in parseXml; every zip helper reads through it.
	 */
	ZipFile backupFile;
	/**
	 * Backup-side ids of inserted drawings, in insert order; endDocument maps each to its new id
	 * to restore its images.
	 */
	ArrayList<Long> drawingIds = new ArrayList<Long>();

	public DMeasuresXmlImporter(SQLiteDatabase db, Context context) {
		super(db, context);
	}

	@Override
	protected InputStream getXmlInputStream() throws FileNotFoundException {
		return getEntryFromZip("dmeasures.xml");
	}

	@Override
	protected boolean beforeInsert(String table, ContentValues values) {
		// A drawing row is kept only if some image for it exists: on another device only an
		// original/ or scaled/ zip entry counts, on the same device a readable file behind
		// fullimage counts too.
		if("drawings".equals(table)) {
			boolean originalFound = false;
			if(!isSameDevice) {
				// The pattern must match the whole entry name, so for _id 17 it accepts
				// original/17.jpg or original\17.png but not original/170.jpg.
				String zipFileName = findZipEntry("original[/\\\\]" + values.getAsString("_id") + "\\.\\w+");
				if(zipFileName != null && zipFileName.length() > 0) originalFound = true;
				if(!originalFound) {
					zipFileName = findZipEntry("scaled[/\\\\]" + values.getAsString("_id") + "\\.\\w+");
					if(zipFileName != null && zipFileName.length() > 0) originalFound = true;
				}
			} else {
				File originalFile = getImageFile(values.getAsString("fullimage"));
				if(originalFile == null) {
					String zipFileName = findZipEntry("original[/\\\\]" + values.getAsString("_id") + "\\.\\w+");
					if(zipFileName != null && zipFileName.length() > 0) originalFound = true;
				} else {
					originalFound = true;
				}
				if(!originalFound) {
					String zipFileName = findZipEntry("scaled[/\\\\]" + values.getAsString("_id") + "\\.\\w+");
					if(zipFileName != null && zipFileName.length() > 0) originalFound = true;
				}
			}

			if(!originalFound) {
				appendErrorMessage("Neither the original photo, nor the scaled down image of drawing " + values.getAsString("name") + " in folder " + folderNames.get(values.getAsLong("folderId")) + " could be found in the backup file or in the file system.");
				// Returning false keeps this row from being inserted.
				return false;
			}
		}
		Long id = values.getAsLong("_id");
		// The id is read before super.beforeInsert so that the value put back below is the
		// backup's own id.
		boolean insert = super.beforeInsert(table, values);
		// On its own device a row that is gone comes back under its id, so that a later merge updates it
		if(isSameDevice && !table.equals("folders")) values.put("_id", id);
		return insert;
	}

	@Override
	protected void afterInsert(String table, ContentValues values, long oldId, long newId) throws RestoreException {
		super.afterInsert(table, values, oldId, newId);
		if(table.equals("folders")) {
			// Keyed by the id the folder got in the database, as matched folders are in
			// isRowUpdate.
			folderNames.put(newId, values.getAsString("name"));
		} else if (table.equals("drawings")){
			// The old id is kept because the zip entries are named by it; endDocument maps it to
			// the new id.
			drawingIds.add(oldId);
		}
	}

	@Override
	protected boolean isRowUpdate(String table, ContentValues values) {
		// A folder counts as existing when one with the same name is in the database; its id is
		// then registered against the backup id and the row takes the update path, which
		// beforeUpdate refuses.
		if(table.equals("folders")) {
			Cursor rowData = db.rawQuery("SELECT _id FROM folders WHERE name = ?", new String[] { values.getAsString("name") });
			if(rowData != null && rowData.moveToFirst()) {
				if(values.getAsLong("_id") != null) setNewIdForOldId(table, rowData.getLong(0), values.getAsLong("_id"));
				folderNames.put(rowData.getLong(0), values.getAsString("name"));
				rowData.close();
				return true;
			}
			if(rowData != null) rowData.close();
		}
		// A folder with no name match is inserted; other tables leave the choice to the
		// superclass.
		return !table.equals("folders") && super.isRowUpdate(table, values);
	}

	@Override
	protected boolean beforeUpdate(String table, ContentValues values) {
		if(table.equals("folders")) {
			// Existing folders are left untouched; isRowUpdate has already mapped their ids.
			return false;
		}
		// An updated drawing keeps the photo files it has; the backup's may have moved since
		if(table.equals("drawings")) {
			values.remove("fullimage");
			values.remove("image");
			values.remove("thumbnail");
		}
		return super.beforeUpdate(table, values);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		try {

			// Images are restored only in mode 0; other modes stop after the rows.
			if(mMode == 0) {

				// Progress advances one step per recorded drawing, whether or not its row is still
				// found.
				if(hasTask() && drawingIds.size()>0) getTask().updateProgressMessage(R.string.import_xml_progress_message_photos, drawingIds.size());

				// Originals go to a D-Photo Measures folder under the public pictures directory,
				// created if missing.
				File externalPicsDir = new File(FileUtil.getExternalPicturesDirectory(), "D-Photo Measures");
				if(!externalPicsDir.exists()) externalPicsDir.mkdirs();

				boolean originalCopied = false;
				for (long oldId : drawingIds) {
					long newId = getNewIdByOldId("drawings", oldId);

					Cursor drawingCursor = Drawings.getDrawingCursor(mContext, newId);
					if(drawingCursor.moveToFirst()) {

						Drawing d = new Drawing(drawingCursor);
						drawingCursor.close();

						try {
							// The drawing is brought from the version it was saved with to the
							// current one; any failure aborts the whole restore.
							d.updateDrawingToDbVersion(db, d.dbversion);
						} catch (Exception e) {
							throw new RestoreException("Failed to upgrade data of drawing " + d.name + " to latest database version.");
						}

						// Targets are named by the new id: with newId 12 and a stored image ending
						// in .png this gives files/12.png, files/12_thumb.jpg and D-Photo
						// Measures/12.png, so d.image must contain a dot.
						String scaledTarget = mContext.getFilesDir() + "/" + newId + d.image.substring(d.image.lastIndexOf("."));
						String thumbnailTarget = mContext.getFilesDir() + "/" + newId + "_thumb.jpg";
						String originalTarget = externalPicsDir.getAbsolutePath() + "/" + newId + scaledTarget.substring(scaledTarget.lastIndexOf("."));

						File originalFile = null;
						File scaledFile = null;
						File thumbnailFile = null;

						boolean shouldUpdateFullimage = true;

						boolean createScaledBitmap = false;
						boolean createThumbnail = false;

						// From another device no stored path is usable, so everything comes from
						// the zip and the scaled image and thumbnail are always rebuilt from the
						// original.
						if(!isSameDevice) {

							String zipFileName = findZipEntry("original[/\\\\]" + oldId + "\\.\\w+");
							if(zipFileName == null || zipFileName.length() <= 0 || !extractZipEntry(zipFileName, originalTarget)) originalFile = null;
							else originalFile = new File(originalTarget);

							if(originalFile == null) {
								zipFileName = findZipEntry("scaled[/\\\\]" + oldId + "\\.\\w+");
								if(zipFileName != null && zipFileName.length() > 0) {
									if(!extractZipEntry(zipFileName, scaledTarget)) {
										throw new RestoreException("Failed to extract file " + zipFileName + " from backup");
									}
									// no original in the backup: use the scaled image as the original
									originalFile = new File(originalTarget);
									scaledFile = new File(scaledTarget);
									FileUtil.copyFile(scaledFile, originalFile);
								} else {
									scaledFile = null;
								}
							} else {
								scaledFile = null;
							}

							if(originalFile == null) {
								throw new RestoreException("Failed to find original image original/" + oldId + " or scaled version in backup file");
							}

							shouldUpdateFullimage = true;
							// A scaled file extracted above is overwritten by one built from the
							// original.
							createScaledBitmap = true;
							createThumbnail = true;
						} else {

							// On the same device the photo the drawing already points at is kept
							// while readable, and then its fullimage column is not rewritten.
							originalFile = getImageFile(d.fullImage);
							if(originalFile == null) {
								String zipFileName = findZipEntry("original[/\\\\]" + oldId + "\\.\\w+");
								if(zipFileName == null || zipFileName.length() <= 0 || !extractZipEntry(zipFileName, originalTarget)) originalFile = null;
								else originalFile = new File(originalTarget);
							} else {
								shouldUpdateFullimage = false;
							}

							// Here the scaled image and thumbnail are taken from the zip when
							// present and generated only when absent.
							String zipFileName = findZipEntry("scaled[/\\\\]" + oldId + "\\.\\w+");
							if(zipFileName != null && zipFileName.length() > 0) {
								if(!extractZipEntry(zipFileName, scaledTarget)) {
									throw new RestoreException("Failed to extract file " + zipFileName + " from backup");
								}
								scaledFile = new File(scaledTarget);
							} else {
								scaledFile = null;
							}

							if(originalFile == null && scaledFile == null) {
								throw new RestoreException("Failed to find original image original/" + oldId + " or scaled version scaled/" + oldId + " in backup file");
							}

							// With no original at all, the scaled image stands in for it, copied
							// to the originals folder.
							if(originalFile == null) {
								originalFile = new File(originalTarget);
								FileUtil.copyFile(scaledFile, originalFile);
								shouldUpdateFullimage=true;
							}

							zipFileName = findZipEntry("thumbnail[/\\\\]" + oldId + "\\.\\w+");
							if(zipFileName != null && zipFileName.length() > 0) {
								if(!extractZipEntry(zipFileName, thumbnailTarget)) {
									throw new RestoreException("Failed to extract file " + zipFileName + " from backup");
								}
								thumbnailFile = new File(thumbnailTarget);
							} else {
								thumbnailFile = null;
							}

							createScaledBitmap = scaledFile == null;
							createThumbnail = thumbnailFile == null;
						}

						// Files still null here get their target path, to be written by the
						// generation steps below.
						d.fullImage = originalFile.toURI().toString();
						if(scaledFile == null) scaledFile = new File(scaledTarget);
						d.image = scaledFile.toURI().toString();
						if(thumbnailFile == null) thumbnailFile = new File(thumbnailTarget);
						d.thumbnail = thumbnailFile.toURI().toString();

						if(createScaledBitmap) {
							Bitmap thumbnail = ImageUtil.getBitmap(originalFile, mContext);
							FileOutputStream scaledStream = new FileOutputStream(scaledFile);
							try {
								// The original is decoded, fitted into a square whose side is the
								// maximum image size using the drawing's orientation, and encoded.
								scaledStream.write(ImageUtil.getBitmapBytes(ImageUtil.fitBitmapInRect(thumbnail, new RectF(0, 0, ImageUtil.getMaxImageSize(mContext), ImageUtil.getMaxImageSize(mContext)), true, d.orientation)));
							} finally {
								scaledStream.close();
							}
							thumbnail.recycle();
						}

						if(createThumbnail){
							FileOutputStream thumbOut = new FileOutputStream(thumbnailFile);
							try {
								// The thumbnail is rendered from the whole drawing through
								// DrawingFactory, not taken from the photo alone.
								thumbOut.write(ImageUtil.getBitmapBytes(ImageUtil.getThumbnail(DrawingFactory.generateDrawing(mContext, d, false, true), mContext)));
							} finally {
								thumbOut.close();
							}
						}

						ContentValues photoUri = new ContentValues(3);
						// fullimage is written only when a new original was placed, so the URI of
						// a kept photo stays as it is.
						if(shouldUpdateFullimage) photoUri.put("fullimage", d.fullImage);
						photoUri.put("image", d.image);
						photoUri.put("thumbnail", d.thumbnail);
						Drawings.updateDrawing(mContext, newId, photoUri);

						if(!shouldUpdateFullimage) originalCopied = false;

					}

					if(hasTask()) getTask().updateProgress(1);

				}

				if(originalCopied) mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(externalPicsDir)));

			}
		} catch (Exception e) {
			// Any failure, a RestoreException included, reaches the parser as a SAXException, with
			// a fixed text when the cause has no message.
			throw new SAXException(e.getMessage() != null && e.getMessage().length() != 0 ? e.getMessage() : "An unknown error has occurred.", e);
		}

	}

	@Override
	protected void parseXml() throws ParserConfigurationException, SAXException, FileNotFoundException, IOException {
		try {
			super.parseXml();
		} finally {
			// The zip stays open for the whole parse, SAX callbacks such as endDocument included,
			// and is closed even when parsing throws.
			if(backupFile != null) backupFile.close();
		}
	}

	/*
	 * Zip helpers
	 */

	private ZipFile getBackupFile() {
		// The first call opens the archive at importFilePath; a failure surfaces as an unchecked
		// IllegalStateException.
		if(backupFile == null) {
			try {
				backupFile = new ZipFile(importFilePath);
			} catch (IOException e) {
				Log.e(e.getMessage(), e);
				throw new IllegalStateException("Failed to open backup file " + importFilePath + ": " + e.getMessage(), e);
			}
		}
		return backupFile;
	}

	/**
	 * Scans linearly for an exact entry name and returns null when none matches; an entry whose
	 * stream cannot be opened is logged and the scan goes on.
	 */
	private InputStream getEntryFromZip(String name) {
		Enumeration<? extends ZipEntry> entries = getBackupFile().entries();
		while(entries.hasMoreElements()) {
			Object o = entries.nextElement();
			if(o instanceof ZipEntry) {
				ZipEntry z = (ZipEntry) o;
				if(z.getName().equals(name)) {
					try {
						return getBackupFile().getInputStream(z);
					} catch (IOException e) {
						Log.e(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getEntryFromZip but with a regular expression that must match the whole name;
	 * the first match in zip order wins.
	 */
	private String findZipEntry(String name) {
		Enumeration<? extends ZipEntry> entries = getBackupFile().entries();
		while(entries.hasMoreElements()) {
			Object o = entries.nextElement();
			if(o instanceof ZipEntry) {
				ZipEntry z = (ZipEntry) o;
				if(z.getName().matches(name)) {
					return z.getName();
				}
			}
		}
		return null;
	}


	/**
	 * Copies one entry to targetFile in 2048-byte chunks and reports success; any exception,
	 * including a null stream for an entry that cannot be opened, yields false after its stack
	 * trace is printed, and both streams are closed either way.
	 */
	private boolean extractZipEntry(String zipEntryName, String targetFile) {

        BufferedOutputStream dest = null;
        InputStream is = null;
        int BUFFER_SIZE = 2048;
        byte data[] = new byte[BUFFER_SIZE];

        try
        {
            is = getEntryFromZip(zipEntryName);
            int currentByte;

            // establish buffer for writing file
            dest = new BufferedOutputStream(new FileOutputStream(targetFile), BUFFER_SIZE);

            /*
            * Read the bytes from the zip file in chunks of BUFFER_SIZE bytes
            * and write the chunks to the new file.
            */
            while ((currentByte = is.read(data, 0, BUFFER_SIZE)) != -1)
            {
                dest.write(data, 0, currentByte);
            }

            // write the file to the disk
            dest.flush();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ioe) { }
            }
            if (dest != null)
            {
                try
                {
                    dest.close();
                }
                catch (IOException ioe) { }
            }
        }

    }
	
	/*
	 * Helpers
	 */
	
	protected File getImageFile(String fullImageUri) {

		String fileName = null;
		File originalFile = null;
		
		// file: URIs give their path directly, and any other URI is resolved through MediaStore's
		// DATA column; the file is returned only if it exists and is readable, otherwise null.
		if(fullImageUri.startsWith("file:")) {
			fileName = Uri.parse(fullImageUri).getPath();
		} else {
			Cursor filePathCursor = MediaStore.Images.Media.query(mContext.getContentResolver(), Uri.parse(fullImageUri), new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION });
			if(filePathCursor != null && filePathCursor.moveToFirst()) {
				fileName = filePathCursor.getString(0);
			}
			if(filePathCursor != null) filePathCursor.close();
		}
		

		// file path was found
		if(fileName != null) {
			File f = new File(fileName);
			if(f.exists() && f.canRead()) {
				originalFile = f;
			}
		}	
			
		return originalFile;	
	}

}
