package com.ixlatec.dmeasures.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ixlatec.dmeasures.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;

/**
 * Various utility methods to determine the availability of save locations on an
 * Android system (internal, external and world readable) and to verify their
 * accessibility.
 */
public class FileUtil {
	public static final String MIME_JPG = "image/jpeg";
	public static final String MIME_PDF = "application/pdf";

	/**
	 * Get the root of the external storage directory for the given package as a
	 * File object. If the directory does not exist it is created according to
	 * the android requirements.
	 *
	 * @param context
	 *                the application context
	 * @return a file object pointing to the application's external storage
	 *         directory
	 */
	public static File getExternalStorageDirectory(Context context) {
		File externalDir = null;

		try {
			// try the SDK 8 API via reflection
			externalDir = (File)Context.class.getMethod("getExternalFilesDir", String.class).invoke(context, (Object) null);
		}catch (Exception e){
			String PKG = null;

			// first check if provider exists
			try {
				// The package folder is chosen by which provider class exists. The demo build is
				// tried first, then monkeytalk, then the base package.
				Class.forName("com.ixlatec.dmeasures" + ".demo.provider.FolderContentProvider");
				
				PKG = "com.ixlatec.dmeasures"+".demo";
			} catch (ClassNotFoundException e1) {
				try{
					Class.forName("com.ixlatec.dmeasures" + ".monkeytalk.provider.FolderContentProvider");
					
					PKG = "com.ixlatec.dmeasures" + ".monkeytalk";
				}catch (ClassNotFoundException e2) {
					PKG = "com.ixlatec.dmeasures";
				}
			}
			
			// construct folder
			File externalFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/"+PKG);
			
			// Returns null when the folder is missing and cannot be created.
			if (!externalFolder.exists())
				if (!externalFolder.mkdirs())
					return null;
					
			externalDir = externalFolder;
		}
		
		return externalDir;
	}

	/**
	 * Get a specific directory in the external storage directory for the given
	 * package as a File object. This directory is specific to the app and all
	 * files in it are deleted upon app removal. If the directory does not
	 * exist it is created according to the android requirements.
	 *
	 * Defaults to scannable
	 *
	 * @param context
	 *                the application context
	 * @param dirname
	 *                the name of the directory to get
	 * @return a file object pointing to the application's external storage
	 *         directory
	 */
	public static File getExternalDirectory(Context context, String dirname) {
		return getExternalDirectory(context, dirname, true);
	}

	/**
	 * Get a specific directory in the external storage directory for the given
	 * package as a File object. This directory is specific to the app and all
	 * files in it are deleted upon app removal. If the directory does not
	 * exist it is created according to the android requirements.
	 *
	 *
	 * For non-Images we need to mark it as not scannable to prevent the files
	 * from showing up in the Gallery.
	 *
	 * @param context
	 *                the application context
	 * @param dirname
	 *                the name of the directory to get
	 * @param scannable
	 *                whether the returned directory should be scannable
	 * @return a file object pointing to the application's external storage
	 *         directory
	 */
	private static File getExternalDirectory(Context context, String dirname, boolean scannable) {
		File extFilesDir = getExternalStorageDirectory(context);
		// A null or empty dirname returns the base storage directory itself.
		if (extFilesDir != null && dirname != null && dirname.length() > 0) {
			extFilesDir = new File(extFilesDir, dirname);
			// A subfolder that cannot be created makes the result null.
			if (!extFilesDir.exists() && !extFilesDir.mkdirs()) {
				extFilesDir = null;
			}
		}

		try {
			if (extFilesDir != null && !scannable) {
				// A .nomedia file keeps media scanners away from non-scannable folders, for
				// example to hide files from the Gallery. If it cannot be created, that is
				// ignored.
				File nomedia = new File(extFilesDir, ".nomedia");
				if (!nomedia.exists())
					nomedia.createNewFile();
			}
		} catch (IOException e) {
			// no handling
		}

		return extFilesDir;
	}

	/**
	 * Get the "files" external storage directory for the given package as a
	 * File object. This is the default folder for the application. If the
	 * directory does not exist it is created according to the android
	 * requirements.
	 *
	 * @param context
	 *                the application context
	 * @return a file object pointing to the application's external storage
	 *         directory
	 */
	public static File getExternalFilesDirectory(Context context) {
		// Not scannable, so the app's working files stay out of media listings.
		return getExternalDirectory(context, "files", false);
	}

	/**
	 * Get a the "camera" external storage directory for the given package as a
	 * File object. If the directory does not exist it is created according to
	 * the android requirements.
	 *
	 * @param context
	 *                the application context
	 * @return a file object pointing to the application's external storage
	 *         directory
	 */
	public static File getExternalCameraDirectory(Context context) {
		return getExternalDirectory(context, "camera");
	}

	/**
	 * Get the default save folder for the especially for pictures, using the
	 * later added Environment.getExternalStoragePublicDirectory if supported.
	 *
	 * @return a file object pointing to the app's storage directory usable by
	 *         all other applications
	 */
	public static File getExternalPicturesDirectory() {
		File dir = null;

		// choose default save location
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			try {
				// Returns null when storage is not mounted or the reflective lookup fails.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Method getExeDirPublic = Environment.class.getMethod(
							"getExternalStoragePublicDirectory", String.class);

					Field fieldDirectoryPictures = Environment.class.getField("DIRECTORY_PICTURES");
					String directoryPictures = (String) fieldDirectoryPictures.get(null);

					dir = (File) getExeDirPublic.invoke(null, directoryPictures);
				} else
					Log.v(Environment.getExternalStorageState());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdcard = Environment.getExternalStorageDirectory();
				// Before API 8 the public pictures folder is approximated as Pictures on the
				// storage root.
				dir = new File(sdcard.getAbsolutePath(), "Pictures");
				if (!dir.exists())
					dir.mkdirs();
			}
		}

		return dir;
	}

	/**
	 * Get the default save folder, the pictures directory if available and the
	 * root folder otherwise.
	 *
	 * @return a file object pointing to the default save folder
	 */
	public static File getDefaultSaveFolder() {
		File dir = getExternalPicturesDirectory();

		// Falls back to the file system root when no pictures folder is available.
		if (dir == null)
			dir = new File("/");

		return dir;
	}
	
	public static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        outChannel = new FileOutputStream(dst).getChannel();
	        // The whole source is copied in one transfer. The destination is overwritten, not
	        // appended to.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    catch (IOException e)
	    {
	        throw e;
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}

	public static boolean deleteAllFilesInFolder(File folder) {
		return deleteAllFilesInFolder(folder, null);
	}
	
	public static boolean deleteAllFilesInFolder(File folder, FileFilter fileFilter) {
		// The filter is applied at every level of the recursion. The folder itself is never
		// deleted, only its contents.
		File[] filelist = folder.listFiles(fileFilter);
		// A folder that cannot be listed (missing, no folder, unreadable) reports a failure
		if (filelist == null)
			return false;
		boolean dirflag = true;
		// once a deletion failed, the remaining entries are left untouched
		for (int i = 0; i < filelist.length; i++) {
			try {
				if (filelist[i].isDirectory()) {
					dirflag = dirflag && deleteAllFilesInFolder(filelist[i], fileFilter);
					if (dirflag) {
						dirflag = filelist[i].delete();
					}
				} else {
					dirflag = dirflag && filelist[i].delete();
				}
			} catch (Exception e) {
				dirflag = false;
			}
		}

		return (dirflag);
	}
	
	public static String getSafeFileName(String name){
		// Whitespace becomes "_" first, so it survives the removal of non-word characters. For
		// example, "My plan (v2).pdf" becomes "My_plan_(v2).pdf" and then "My_plan_v2pdf".
		name = name.replaceAll("\\s", "_");
		name = name.replaceAll("\\W", "");
	
		// Names longer than 28 characters are cut to their first 28.
		if (name.length() > 28)
			name = name.substring(0, 28);
		
		return name;
	}

	/**
	 * Try to translate a URI as given by the browse intents to a file if
	 * possible. Returns null if no file can be found
	 * 
	 * @param uri the URI to translate
	 */
	public static File getFileFromUri(Context context, Uri uri){
		File file = null;

		// try to retrieve file from uri
		if ("file".equals(uri.getScheme())){
			try {
				file = new File(new URI(uri.toString()));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				Log.e(e.getMessage(), e);
			}
		}else{
			// Only this app's own FileProvider content URIs under /external_files/ are mapped.
			// Other content URIs give null.
			if ("content".equals(uri.getScheme()) && (context.getPackageName()+".FileProvider").equals(uri.getAuthority()) && uri.getPath().startsWith("/external_files/")){
				// try to manually map content uri to file, default to getExternalPicturesDirectory as this is the assumed base path within the external directory
				File base = FileUtil.getExternalPicturesDirectory();
				if (base == null || !base.exists())
					file = null;
				else {
					// Everything from /external_files/ up to the pictures folder's name is
					// replaced by that folder's absolute path. For example,
					// /external_files/Pictures/a.jpg maps to a.jpg inside the pictures directory.
					String expr = "/external_files/(.+/)*"+base.getName()+"/";
					String replacement = "/"+base.getAbsolutePath()+"/";
					file = new File(uri.getPath().replaceFirst(expr, replacement));
				}

				// try alternative (just replace external files)
				if ((file == null) || !file.exists()){
					// The second attempt replaces only the first "external_files" with the app's
					// base external storage directory.
					String expr = "external_files";
					File externalDir = FileUtil.getExternalDirectory(context, null);
					file = externalDir == null ? null : new File(uri.getPath().replaceFirst(expr, externalDir.getAbsolutePath()));
				}
			}
			// if nothing helped return null :(
		}

		// A mapped path that does not exist on disk is reported as null, never as a nonexistent
		// File.
		if (file != null && !file.exists())
			file = null;
		
		return file;
	}
}
