/*
 * Serves the app's folder, drawing, measure, point and help-item tables through content URIs,
 * mapping each fixed path to a table and passing the request to one shared DatabaseHelper. The
 * authority is worked out at run time from which build's provider class can be loaded, and the URI
 * matcher is built from it on first use. Image and thumbnail queries return Base64 file contents
 * in place of the stored file URI, and inserting a drawing that has only a full image starts a
 * CreateDrawingTask. Writes announce their change through the content resolver.
 */
package com.ixlatec.dmeasures.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class FolderContentProvider extends ContentProvider {

	/**
	 * Match codes returned by the URI matcher; each path registered below maps to one of them.
	 */
	private static final int FOLDERS        = 1;
	private static final int DRAWINGS       = 2;
	private static final int DRAWING_IMAGE  = 3;
	private static final int DRAWING_THUMB  = 4;
	private static final int MEASURES       = 8;
	private static final int POINTS         = 16;
	private static final int HELPITEMS      = 32;

	private static String sProviderPackage;
	private static String sAuthority;
	private static Uri    sContentUri;
	private static UriMatcher sUriMatcher;
	private static DatabaseHelper databaseHelper;

	public static String getProviderPackage() {
		// Tries the demo build's provider class, then the monkeytalk one, and appends the suffix
		// of the first that loads; if neither loads, the base package is kept. The cached result
		// is, for example, com.ixlatec.dmeasures.demo.provider or com.ixlatec.dmeasures.provider.
		if (sProviderPackage == null) {
			sProviderPackage = "com.ixlatec.dmeasures";
			try {
				Class.forName(sProviderPackage + ".demo.provider.FolderContentProvider");
				// Running as the demo build; the provider is in the demo package.
				sProviderPackage += ".demo";
			} catch (ClassNotFoundException e) {
				try {
					Class.forName(sProviderPackage + ".monkeytalk.provider.FolderContentProvider");
					// Running as the monkeytalk build; the provider is in the monkeytalk package.
					sProviderPackage += ".monkeytalk";
				} catch (ClassNotFoundException e1) {
				}
			}

			sProviderPackage += ".provider";
		}
		return sProviderPackage;
	}

	public static String getAuthority() {
		if (sAuthority == null) {
			sAuthority = getProviderPackage() + ".FolderContentProvider";
		}
		return sAuthority;
	}

	public static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.parse("content://" + getAuthority());
		}
		return sContentUri;
	}

	private synchronized static UriMatcher getUriMatcher() {
		if (sUriMatcher == null) {
			// Only these exact paths match; one with an extra segment, such as an appended row id,
			// returns NO_MATCH, and the callers then throw.
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(getAuthority(), "folders",            FOLDERS);
			sUriMatcher.addURI(getAuthority(), "folders/drawings",   DRAWINGS);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/image",   DRAWING_IMAGE);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/thumbnail",   DRAWING_THUMB);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/measures", MEASURES);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/measures/points", POINTS);
			sUriMatcher.addURI(getAuthority(), "helpitems",          HELPITEMS);
		}
		return sUriMatcher;
	}

	@Override
	public String getType(Uri uri) {
		String result;

		// Every supported path reports a directory MIME type, and an unknown one throws.
		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			result = "vnd.android.cursor.dir/vnd.dsol512.folders";
			break;
		case DRAWINGS:
			result = "vnd.android.cursor.dir/vnd.dsol512.drawings";
			break;
		case DRAWING_IMAGE:
			result = "vnd.android.cursor.dir/vnd.dsol512.drawings.image";
			break;
		case DRAWING_THUMB:
			result = "vnd.android.cursor.dir/vnd.dsol512.drawings.thumbnail";
			break;
		case MEASURES:
			result = "vnd.android.cursor.dir/vnd.dsol512.measures";
			break;
		case POINTS:
			result = "vnd.android.cursor.dir/vnd.dsol512.points";
			break;
		case HELPITEMS:
			result = "vnd.android.cursor.dir/vnd.dsol512.helpitems";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;	
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		DatabaseHelper dbHelper;

		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.delete("folders", selection, selectionArgs);
			break;
		case DRAWINGS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.delete("drawings", selection, selectionArgs);
			break;
		// Image and thumbnail URIs delete nothing and return 0, but the change notification below
		// still fires.
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			break;
		case MEASURES:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.delete("measueres", selection, selectionArgs);
			break;
		case POINTS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.delete("points", selection, selectionArgs);
			break;
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the request URI are notified in every case that did not throw.
		getContext().getContentResolver().notifyChange(uri, null);

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		Uri result = null;
		long rowId;
		ContentValues values;
		DatabaseHelper dbHelper;

		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			// Works on a copy, or on an empty set when none is given, so the caller's values are
			// left unchanged.
			values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();
			dbHelper = getDatabaseHelper(getContext());
			rowId = dbHelper.insertFolder(values);

			// A row id of 0 or less counts as a failed insert and is raised as SQLException;
			// otherwise the new row's URI is returned and its observers are notified.
			if (rowId > 0) {
				result = ContentUris.withAppendedId(FolderColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case DRAWINGS:
			values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();
			dbHelper = getDatabaseHelper(getContext());
			rowId = dbHelper.insertDrawing(values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DrawingColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}

			// Build the image and thumbnail in the background when only the full image is given
			if (values.containsKey("fullimage") && (values.getAsString("fullimage").length() > 0) &&
					values.containsKey("folderId")) {

				// The task runs when the full image is a non-empty string, a folder id is present,
				// and the image or the thumbnail is missing or empty; it receives the full image
				// URI and the new row id.
				if (!values.containsKey("image") || values.getAsString("image").length() == 0 ||
						!values.containsKey("thumbnail") || values.getAsString("thumbnail").length() == 0) {
					(new CreateDrawingTask(getContext(), values.getAsLong("folderId"))).execute(Uri.parse(values.getAsString("fullimage")), rowId);
				}
			}
			break;
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			throw new IllegalArgumentException("Unsupported action for URI " + uri);
		case MEASURES:
			values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();
			dbHelper = getDatabaseHelper(getContext());
			rowId = dbHelper.insertMeasure(values);

			if (rowId > 0) {
				result = ContentUris.withAppendedId(MeasureColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case POINTS:
			values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();
			dbHelper = getDatabaseHelper(getContext());
			rowId = dbHelper.insertPoint(values);

			if (rowId > 0) {
				result = ContentUris.withAppendedId(PointColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		String tableName = "";
		String[] projection = projectionIn;

		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			tableName = "folders";
			break;
		case DRAWINGS:
			tableName = "drawings";
			break;
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			tableName = "drawings";
			// The caller's projection is replaced by the row id and one file column, so column 0
			// is the id and column 1 the stored file URI read below.
			projection = new String[] { BaseColumns._ID, 
					(getUriMatcher().match(uri) == DRAWING_THUMB)?"thumbnail":"image"};
			break;
		case MEASURES:
			tableName = "measueres";
			break;
		case POINTS:
			tableName = "points";
			break;
		case HELPITEMS:
			tableName = "helpitems";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Selection, arguments and sort order pass through as given; grouping and having are not
		// used.
		result = getDatabaseHelper(getContext()).query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

		if (getUriMatcher().match(uri) == DRAWING_IMAGE || getUriMatcher().match(uri) == DRAWING_THUMB) {
			// Replace the stored file URI with the Base64-encoded file content
			MatrixCursor newCursor = new MatrixCursor(projection, result.getCount());
			
			if (result.moveToFirst()) {
				do {
					MatrixCursor.RowBuilder b = newCursor.newRow();
					b.add(Long.valueOf(result.getLong(0)));
					// A stored string that does not parse as a URI gives that row an empty byte
					// array instead of failing the whole query.
					try {
						b.add(Base64.encode(ImageUtil.readFromFile(new URI(result.getString(1)))));
					} catch (URISyntaxException e) {
						b.add(new byte[0]);
					}
				} while (result.moveToNext());
			}
			// The database cursor is closed once copied; the returned MatrixCursor gets no
			// notification URI, unlike the plain table queries.
			result.close();
			result = newCursor;
		} else {
			// Registers the cursor for change notifications on the request URI, which the write
			// methods send.
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		int result = 0;
		DatabaseHelper dbHelper;

		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.update("folders", contentValues, selection, selectionArgs);
			break;
		case DRAWINGS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.update("drawings", contentValues, selection, selectionArgs);
			break;
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			// Image and thumbnail rows cannot be updated here; they throw before any notification
			// is sent.
			throw new IllegalArgumentException("Unsupported action for URI " + uri);
		case MEASURES:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.update("measueres", contentValues, selection, selectionArgs);
			break;
		case POINTS:
			dbHelper = getDatabaseHelper(getContext());
			result = dbHelper.update("points", contentValues, selection, selectionArgs);
			break;
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return result;
	}

	/**
	 * One helper, built on the application context, serves every provider call; synchronizing on
	 * the class keeps two threads from each creating one.
	 */
	private synchronized static DatabaseHelper getDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			System.out.println("Create database helper");
			databaseHelper = new DatabaseHelper(context.getApplicationContext());
		}

		return databaseHelper;
	}

	/**
	 * Closes the shared helper and clears it, so the next provider call opens a new one.
	 */
	public synchronized static void closeDatabase() {
		if (databaseHelper != null) {
			System.out.println("Close database helper");
			databaseHelper.close();
			databaseHelper = null;
		}
	}

}
