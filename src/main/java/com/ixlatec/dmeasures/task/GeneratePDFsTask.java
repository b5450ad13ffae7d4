/*
 * Produces PDF exports of drawings on top of GenerateDrawingsTask and, when the merge_pdf_folder
 * preference is set, rewrites the finished results before they are handed on. The map from drawing
 * id to file URI is regrouped by each drawing's folder id, and every group is merged into one PDF
 * named after its folder. The source PDFs are then deleted, so the map passed to the superclass
 * holds one FileProvider URI per folder id instead of one per drawing.
 */
package com.ixlatec.dmeasures.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.pdf.PDFDrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.PdfUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GeneratePDFsTask extends GenerateDrawingsTask {
	protected boolean mergePdfFolder = false;

	public GeneratePDFsTask(Context ctx, TaskListener listener) {
		super(ctx, listener);
		
		setFileExtension("pdf");
		setFileMimeType("application/pdf");
		setInsertInMediaStore(false);
	}
	
	@Override
	protected void generateDrawing(Drawing draw, File file, SharedPreferences prefs) throws IOException {
		PDFDrawingFactory.generatePDF(getContext(), draw, file, PDFDrawingFactory.ULTIMATE_IMAGE_SIZE, true, false);
	}
	
	@Override
	protected void onPostExecute(HashMap<String, Uri> results) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean useFolders = prefs.getBoolean("save_to_subfolder", true);
		
		if (prefs.getBoolean("merge_pdf_folder", false)) {
			HashMap<String, Uri> newResults = null;
			
			try {
				HashMap<Long, ArrayList<File>> pdfs = new HashMap<>();
				HashMap<Long, String> folderFileMap = new HashMap<>();
				
				// Fill in the HashMap
				Iterator<String> it = results.keySet().iterator();
				
				// The order of files inside each merged PDF follows this iteration, which a
				// HashMap does not define.
				while (it.hasNext()) {
					String drawId = it.next();
					Uri uri = results.get(drawId);
					String folderName = FileUtil.getSafeFileName(Drawings.getFolderName(getContext(), Long.parseLong(drawId)));
					
					Cursor c = Drawings.getDrawingCursor(getContext(), Long.parseLong(drawId));
					// Drawings whose cursor has no row stay at -1, so they all land in one group
					// that has no entry in folderFileMap.
					long drawingFolderId = -1;
					
					if (c != null && c.moveToFirst()) {
						// Column 1 of the drawing row is read as its folder id; when a folder has
						// several drawings, the name kept for it comes from the last one seen.
						drawingFolderId = c.getLong(1);
						
						folderFileMap.put(drawingFolderId, folderName);
					}
					
					if (c != null) {
						c.close();
					}
					
					ArrayList<File> folderFiles;
					
					if (pdfs.containsKey(drawingFolderId)) {
						folderFiles = pdfs.get(drawingFolderId);
					} else {
						folderFiles = new ArrayList<>();
					}
					
					File drawing = FileUtil.getFileFromUri(getContext(), uri);
					folderFiles.add(drawing);
					
					pdfs.put(drawingFolderId, folderFiles);
				}
				
				newResults = new HashMap<>();
				
				// Iterate through each key and merge the files
				Long[] keys = pdfs.keySet().toArray(new Long[0]);
				
				for (int i = 0; i< keys.length; i++) {
					ArrayList<File> files = pdfs.get(keys[i]);
					
					if (files.size() > 0) {
						File pdfFile = files.get(0);
						
						// Only groups whose first file is a PDF are merged; a group whose first
						// file is not a PDF ends the loop, so the remaining groups are left out of
						// newResults.
						if (pdfFile.getName().endsWith(".pdf")) {
							// With save_to_subfolder on, the merged file takes the plain folder
							// name; otherwise it takes the folder path built with "_" as the
							// separator.
							String folderName = FileUtil.getSafeFileName(useFolders ? folderFileMap.get(keys[i]) : Folder.getFolderPath(getContext(), keys[i], "_"));
							File mergedFile = new File(pdfFile.getParentFile(), folderName + ".pdf");
							
							// An earlier merged file with the same name is removed, so the merge
							// writes a new file.
							if (mergedFile.exists()) {
								mergedFile.delete();
							}
							
							// Merge the list
							PdfUtil.mergeFiles(mergedFile, files.toArray(new File[0]));
							
							// Delete each file
							for (int j = 0; j < files.size(); j++) {
								files.get(j).delete();
							}
							
							// Set the file uri
							newResults.put(Long.toString(keys[i]), FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".FileProvider", mergedFile));
						} else {
							break;
						}
					}
				}
				
				results = newResults;
			} catch (Exception ex) {
				// Once merging has started, report whatever has been merged so far
				if (newResults != null) {
					results = newResults;
				}
				
				Log.e(ex.getMessage(), ex);
			}
		}
		
		// Whether or not merging ran or finished, the superclass completes the task with the map
		// chosen above.
		super.onPostExecute(results);
	}
}
