/*
 * Keeps the app's SQLite database of folders, drawings, measures, points, one setup row and help
 * items. On first open onCreate builds and seeds every table, on older databases onUpgrade applies
 * its numbered steps in order, and onOpen turns foreign keys on so the ON DELETE CASCADE links
 * work. The generic wrappers fetch the readable or writable database for each call, and the
 * per-table get/insert/update/delete methods build on them. deleteFolder and deleteDrawing also
 * remove subfolders, drawings and image files before the row goes. copyFolder and copyDrawing copy
 * rows and files inside nested transactions, so a failed inner copy rolls back the whole copy.
 */
package com.ixlatec.dmeasures.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "dmeasures.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version. It is also
	 * the default of drawings.dbversion in the CREATE and ALTER statements and the value
	 * insertDrawing stamps, so new rows carry the version current at that time.
	 */
	public static final int DATABASE_VERSION = 28;

	public static final String TABLE_FOLDERS = "folders";
	public static final String TABLE_DRAWINGS = "drawings";
	/**
	 * The points foreign key names this literal "measueres" directly, so renaming the table means
	 * changing that statement too.
	 */
	public static final String TABLE_MEASURES = "measueres";
	public static final String TABLE_POINTS = "points";
	public static final String TABLE_SETUP = "setup";
	public static final String TABLE_HELPITEMS = "helpitems";
	

	/**
	 * Used in onCreate for the localized folder name and passed to Folders.getFolderCursorByParent
	 * in deleteFolder.
	 */
	private Context context;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Each table is dropped before it is created, so running this again gives empty tables plus
	 * the seeded rows. Folders, drawings and measures are created here, and the other three come
	 * from helpers that onUpgrade also calls.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_FOLDERS);
		db.execSQL("CREATE TABLE "+TABLE_FOLDERS+" (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "parentId INTEGER," 
				+ "name TEXT,"
				+ "FOREIGN KEY(parentId) REFERENCES folders(_id) ON DELETE CASCADE"
				+ ");");
		// On the freshly created AUTOINCREMENT table these three inserts get _id 1, 2 and 3 in
		// this order.
		db.execSQL("INSERT INTO "+TABLE_FOLDERS+" (name)  VALUES('$DEFAULT$')");
		// The localized name goes in as a bind argument, so a quote in the translated string
		// cannot break the statement.
		db.execSQL("INSERT INTO "+TABLE_FOLDERS+" (name)  VALUES(?)", new Object[] { context.getResources().getString(R.string.default_folder_name) });
		db.execSQL("INSERT INTO "+TABLE_FOLDERS+" (name)  VALUES('$UP$')");

		db.execSQL("DROP TABLE IF EXISTS "+TABLE_DRAWINGS);
		// The dbversion default is written into the schema text as a number, so this table keeps
		// the version that was current when it was created.
		db.execSQL("CREATE TABLE "+TABLE_DRAWINGS+" (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "folderId INTEGER NOT NULL," 
				+ "name TEXT," 
				+ "image TEXT," 
				+ "thumbnail TEXT," 
				+ "fullimage TEXT,"
				+ "dbversion INTEGER DEFAULT "+DATABASE_VERSION+" NOT NULL,"
				+ "orientation INTEGER DEFAULT 0 NOT NULL,"
				+ "FOREIGN KEY(folderId) REFERENCES folders(_id) ON DELETE CASCADE"
				+ ");");

		
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MEASURES);
		// x3/y3, subtype and the text columns may be null. Deleting a drawing cascades to its
		// measures only while foreign keys are on (see onOpen).
		db.execSQL("CREATE TABLE "+TABLE_MEASURES+" (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "drawingId INTEGER NOT NULL,"
				+ "x1 FLOAT NOT NULL,"
				+ "y1 FLOAT NOT NULL,"
				+ "x2 FLOAT NOT NULL,"
				+ "y2 FLOAT NOT NULL,"
				+ "x3 FLOAT,"
				+ "y3 FLOAT,"
				+ "type INTEGER NOT NULL,"
				+ "subtype INTEGER,"
				+ "measureText TEXT,"
				+ "dimension TEXT,"
				+ "color TEXT,"
				+ "textcolor TEXT DEFAULT 'ffffff',"
				+ "measureComment TEXT,"
				+ "FOREIGN KEY(drawingId) REFERENCES drawings(_id) ON DELETE CASCADE"
				+ ");");
		
		createTablePoints(db);
		
		createTableSetup(db);
		
		createTableHelpItems(db);
	}

	/**
	 * Rebuilds the help table and seeds four English items ranked 1 to 4. onUpgrade also calls
	 * this for versions below 26, and because it drops first, any rows added before are lost. The
	 * ranking strings are stored as integers because of the column's INTEGER affinity.
	 */
	private void createTableHelpItems(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS "+TABLE_HELPITEMS);
		db.execSQL("CREATE TABLE "+TABLE_HELPITEMS+" (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "title TEXT NOT NULL,"
				+ "filename TEXT NOT NULL,"
				+ "ranking INTEGER DEFAULT 0 NOT NULL,"
				+ "language TEXT DEFAULT 'en' NOT NULL "
				+ ");");
		
		ContentValues values = new ContentValues(4);
		values.put("title", "Quickstart");
		values.put("filename", "quickstart.html");
		values.put("ranking", "1");
		values.put("language", "en");
		db.insert(TABLE_HELPITEMS, "", values);
		
		// One ContentValues is reused, so clear() is needed between rows or keys from the previous
		// row would carry over.
		values.clear();
		values.put("title", "Manage objects");
		values.put("filename", "manageobjects.html");
		values.put("ranking", "2");
		values.put("language", "en");
		db.insert(TABLE_HELPITEMS, "", values);
		
		values.clear();
		values.put("title", "Specialized modes");
		values.put("filename", "specialmodes.html");
		values.put("ranking", "3");
		values.put("language", "en");
		db.insert(TABLE_HELPITEMS, "", values);
		
		values.clear();
		values.put("title", "Working with files and folders");
		values.put("filename", "filesandfolders.html");
		values.put("ranking", "4");
		values.put("language", "en");
		db.insert(TABLE_HELPITEMS, "", values);
		
	}

	/**
	 * Writes a single row whose expiredate is the current time plus 15 days, formatted as SQLite
	 * datetime text. expired and featuresversion take their 0 defaults. Calendar.add rolls across
	 * month ends, so day 20 of a 30-day month becomes day 5 of the next month at the same time.
	 */
	private void createTableSetup(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETUP);
		db.execSQL("CREATE TABLE "+TABLE_SETUP+" (" 
				+ "expiredate TEXT NOT NULL,"
				+ "expired INTEGER DEFAULT 0,"
				+ "featuresversion INTEGER DEFAULT 0 "
				+ ");");
		
		Calendar expire = Calendar.getInstance();
		expire.setTimeInMillis(System.currentTimeMillis());
		expire.add(Calendar.DAY_OF_MONTH, 15);
		
		ContentValues values = new ContentValues(1);
		values.put("expiredate", getSqliteDateTimeFormat().format(expire.getTime()));
		db.insert(TABLE_SETUP, "", values);
	}

	/**
	 * Points belong to a measure through measureId and are ordered by seq. Deleting a measure
	 * cascades to its points when foreign keys are on.
	 */
	private void createTablePoints(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS "+TABLE_POINTS);
		db.execSQL("CREATE TABLE "+TABLE_POINTS+" (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "measureId INTEGER NOT NULL,"
				+ "x FLOAT NOT NULL,"
				+ "y FLOAT NOT NULL,"
				+ "seq INTEGER DEFAULT 0,"
				+ "FOREIGN KEY(measureId) REFERENCES measueres(_id) ON DELETE CASCADE "
				+ ");");
	
	}

	/**
	 * The steps are cumulative: a database at version 22 runs the <23, <24, <25, <26, <27 and <28
	 * blocks in this order. Later steps rely on columns added by earlier ones, so new steps belong
	 * at the end. newVersion is not read.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		
		if(oldVersion < 16) {			
			// createTableSetup already includes featuresversion, so these databases get a new
			// 15-day expiry and featuresversion 0.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETUP);
			createTableSetup(db);
		}

		if(oldVersion < 17) {			
			// SQLite only allows ADD COLUMN ... NOT NULL with a non-null default. Existing rows
			// read that default, which is DATABASE_VERSION at the time the upgrade runs.
			db.execSQL("ALTER TABLE "+TABLE_DRAWINGS+" ADD dbversion INTEGER DEFAULT "+DATABASE_VERSION+" NOT NULL");
			
			// Update all previous drawings with current db version 
			db.execSQL("UPDATE " + TABLE_DRAWINGS + " SET dbversion = " + DATABASE_VERSION + " WHERE dbversion IS NULL");
		}

		if(oldVersion < 18) {			
			db.execSQL("ALTER TABLE "+TABLE_DRAWINGS+" ADD orientation INTEGER DEFAULT 0 NOT NULL");
			
			// Set the default orientation on all previous drawings
			db.execSQL("UPDATE " + TABLE_DRAWINGS + " SET orientation = 0 WHERE orientation IS NULL");
		}

		if(oldVersion < 20) {			
			// Databases below 20 lose every stored point, because the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_POINTS);
			createTablePoints(db);
		}

		if(oldVersion >= 16 && oldVersion < 21) {			
			// Upgraded databases get featuresversion 1, while a fresh install gets 0 from
			// createTableSetup, which also made the setup table of versions below 16 above.
			db.execSQL("ALTER TABLE "+TABLE_SETUP+" ADD featuresversion INTEGER DEFAULT 1");
		}

		if(oldVersion < 23) {			
			// Existing measures get a null comment.
			db.execSQL("ALTER TABLE "+TABLE_MEASURES+" ADD measureComment TEXT");
		}
		
		if(oldVersion < 24) {			
			db.execSQL("ALTER TABLE "+TABLE_MEASURES+" ADD textcolor TEXT DEFAULT 'ffffff'");
			
			// Set the default text color on all previous measures
			db.execSQL("UPDATE " + TABLE_MEASURES + " SET textcolor = 'ffffff' WHERE textcolor IS NULL");
		}
		

		if(oldVersion < 25) {			
			Cursor cur = null;
			try {
				// This runs inside the transaction that onUpgrade is already in. A failure is only
				// logged, and the upgrade goes on with the later steps: the nested transaction is
				// marked successful either way, as a failed one would roll back the whole upgrade.
				db.beginTransaction();
				
				// An empty selection adds no WHERE clause, so every drawing is visited. Each one
				// gets the database's oldVersion, not its own dbversion.
				cur = db.query(TABLE_DRAWINGS, DrawingColumns.QUERY_COLUMNS, "", null, null, null, "name ASC");
				while (cur.moveToNext()) {
					Drawing dr = new Drawing(cur);
					dr.updateDrawingToDbVersion(db, oldVersion);
				}
				
			} catch (Exception e) {
				Log.e(e.getMessage(), e);
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();

				// The cursor is closed after endTransaction, so it is also released when the query
				// or the Drawing constructor threw.
				if (cur != null)  {
					cur.close();
				}
			}
		}

		if(oldVersion < 26) {			
			// Databases below 26 had no help table, so it is created and seeded here just as in
			// onCreate.
			createTableHelpItems(db);
		}
		
		if(oldVersion < 27) {			
			// The new column is nullable, so every existing folder starts with a null parentId.
			// The extra '$UP$' row matches the one onCreate seeds.
			db.execSQL("ALTER TABLE "+TABLE_FOLDERS+" ADD parentId INTEGER");
			db.execSQL("INSERT INTO "+TABLE_FOLDERS+" (name)  VALUES('$UP$')");
		}
		
		if(oldVersion < 28) {			
			// The table is rebuilt through rename, create, copy and drop because the ALTER in step
			// 27 added parentId without the FOREIGN KEY ... ON DELETE CASCADE table constraint
			// that onCreate declares.
			db.execSQL("ALTER TABLE "+TABLE_FOLDERS+" RENAME TO foldersOLD");
			String sql = "CREATE TABLE "+TABLE_FOLDERS+" (" 
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ "parentId INTEGER," 
			+ "name TEXT," 
			+ "FOREIGN KEY(parentId) REFERENCES folders(_id) ON DELETE CASCADE"
			+ ");";
			db.execSQL(sql);
			db.execSQL("PRAGMA foreign_keys = OFF");
			// Copying _id explicitly keeps every drawings.folderId and parentId value pointing at
			// the same folder. IFNULL sorts rows with a null parent as 0, so top-level folders are
			// inserted first.
			db.execSQL("INSERT INTO folders (_id, parentId, name) " +
					   "SELECT _id, parentId, name FROM foldersOLD " +
					   "ORDER BY IFNULL(parentId, 0) ASC");
			db.execSQL("DROP TABLE foldersOLD");
			db.execSQL("PRAGMA foreign_keys = ON");
		}


		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		try {
			db.execSQL("PRAGMA foreign_keys=ON;");
		} catch (SQLException e) {
			Log.e("PRAGMA foreign_keys=ON; not supported !?", e);
		}
	}

	
	/**
	 * Every wrapper gets the database from SQLiteOpenHelper, which opens it (creating or upgrading
	 * as needed) on the first call and reuses it afterwards. The caller owns the returned cursor
	 * and must close it.
	 */
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {

		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(distinct, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	/**
	 * Same as query, with a caller-supplied factory building the cursor.
	 */
	public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
			boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {

		SQLiteDatabase db = this.getReadableDatabase();
		return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * selectionArgs bind in order to the ? placeholders in sql.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql,
			String[] selectionArgs, String editTable) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
	}

	/**
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 * @return the row ID of the newly inserted row, or -1 on failure
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(table, nullColumnHack, values);
	}

	/**
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 * @return the row ID of the newly inserted row, or -1 on failure
	 */
	public long insertOrThrow(String table, String nullColumnHack,
			ContentValues values) throws SQLException {
		// Unlike insert, SQLiteDatabase.insertOrThrow reports a failed insert by throwing
		// SQLException instead of returning -1.
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the number of rows changed, so 0 means no row matched whereClause.
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Above SDK 8, SQLiteDatabase.updateWithOnConflict is looked up and invoked through reflection
	 * on the writable database. On SDK 8 or lower, or when the lookup or invoke throws for any
	 * reason, it falls back to plain update, which does not use conflictAlgorithm.
	 */
	public int updateWithOnConflict(String table, ContentValues values,
	        String whereClause, String[] whereArgs, int conflictAlgorithm) {

		boolean success = false;
        int count = 0;

		if (Build.VERSION.SDK_INT > 8) {
			
			try {
				Method method = SQLiteDatabase.class.getMethod("updateWithOnConflict",
	                    new Class[]{ String.class, ContentValues.class, String.class, String[].class, int.class});
	
	            if (method != null) {
	            	Object object = method.invoke(this.getWritableDatabase(), table, values, whereClause, whereArgs, conflictAlgorithm);
	                // Method.invoke returns the int result boxed, so it is unboxed here and
	                // success is recorded only after the call returned.
	                count = (Integer)object;
					success = true;
	            }
	            
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} 
		}

		if (!success) {
			count = this.update(table, values, whereClause, whereArgs);
        }
		
        return count;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * bindArgs fill the ? placeholders of sql, which cannot be a query.
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, bindArgs);
	}

	public void execSQL(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat getSqliteDateTimeFormat() {
		if (dateTimeFormat == null) {
			dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		
		return dateTimeFormat;
	}
	
	/**
	 * Returns null after printing the stack trace when the text does not match the "yyyy-MM-dd
	 * HH:mm:ss" pattern.
	 */
	public static Date toDateTime(String date) {
		try {
			return getSqliteDateTimeFormat().parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String toString(Date date) {
		return getSqliteDateTimeFormat().format(date);
	}
	
	public static Uri getDemoContentUri(Uri contentUri) {
		
		// replaceAll treats the first argument as a regular expression and replaces every match,
		// so each occurrence of the package name in the URI, authority included, gains the ".demo"
		// suffix.
		return Uri.parse(contentUri.toString().replaceAll("com.ixlatec.dmeasures", "com.ixlatec.dmeasures.demo"));
	}

    /**
     * Transactions on SQLiteDatabase nest. It is committed only when every level was marked
     * successful before its endTransaction, so each call here must be paired with one
     * endTransaction.
     */
    public void beginTransaction() {
    	getWritableDatabase().beginTransaction();
    }
    
    /**
     * With success false the level is not marked, and the enclosing transaction rolls back when it
     * ends, even if it marks itself successful.
     */
    public void endTransaction(boolean success) {
    	if (success) {
    		getWritableDatabase().setTransactionSuccessful();
    	}
    	
        getWritableDatabase().endTransaction();
    }
	

	public Folder getFolder(long id) {
		Folder folder = null;
		// The id is a long joined into the text, so it cannot carry SQL. The result is null when
		// no row has that _id.
		Cursor cur = query(DatabaseHelper.TABLE_FOLDERS, FolderColumns.QUERY_COLUMNS, "_id="+id, null, null, null, "name ASC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				folder = new Folder(cur);
			}
			cur.close();
		}
		
		return folder;
	}
	
	public Cursor getFolders(String where, String[] selectionArgs) {
		return getFolders(where, selectionArgs, null);
	}
	
	public Cursor getFolders(String where, String[] selectionArgs, String sortOrder) {
		// A null sortOrder falls back to ordering by name.
		String sort = sortOrder != null ? sortOrder : "name ASC";
		return query(DatabaseHelper.TABLE_FOLDERS, FolderColumns.QUERY_COLUMNS, where, selectionArgs, null, null, sort);
	}
	
	public long insertFolder(ContentValues values) {
		return insert(DatabaseHelper.TABLE_FOLDERS, "", values);
	}

	public int updateFolder(ContentValues values, long id) {
		return update(DatabaseHelper.TABLE_FOLDERS, values, "_id="+id, null);
	}
	
	/**
	 * Works depth first: every row of the cursor from Folders.getFolderCursorByParent for this id
	 * is deleted recursively, then each drawing in the folder, then the folder row. It runs
	 * outside a transaction, so an exception partway leaves the earlier deletes done. Returns the
	 * number of folder rows deleted for this id.
	 */
	public int deleteFolder(long id) {
		
		Cursor cur = Folders.getFolderCursorByParent(context, id);
		
		if (cur != null && cur.moveToFirst()) { // delete also all sub folders !
			do {
				deleteFolder(cur.getLong(0));
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		
		// Drawings go through deleteDrawing one at a time so their image files are removed as
		// well. A database cascade would only remove the rows.
		cur = query(DatabaseHelper.TABLE_DRAWINGS, new String[] { "_id" }, "folderId="+id, null, null, null, "name ASC");
		
		if (cur != null && cur.moveToFirst()) { // delete also all drawings !
			do {
				deleteDrawing(cur.getLong(0));
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		
		return delete(DatabaseHelper.TABLE_FOLDERS, "_id="+id, null);
	}

	public Drawing getDrawing(long id) {
		// Returns null when no row has that _id. Callers such as deleteDrawing and copyDrawing
		// dereference the result.
		Drawing drawing = null;
		Cursor cur = query(DatabaseHelper.TABLE_DRAWINGS, DrawingColumns.QUERY_COLUMNS, "_id="+id, null, null, null, "name ASC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				drawing = new Drawing(cur);
			}
			cur.close();
		}
		
		return drawing;
	}
	
	public Cursor getDrawings(String where, String[] selectionArgs) {
		return getDrawings(where, selectionArgs, null);
	}

	public Cursor getDrawings(String where, String[] selectionArgs, String sortOrder) {
		String sort = sortOrder != null ? sortOrder : "name ASC";
		return query(DatabaseHelper.TABLE_DRAWINGS, DrawingColumns.QUERY_COLUMNS, where, selectionArgs, null, null, sort);
	}

	public long insertDrawing(ContentValues values) {
		// A caller-supplied dbversion is kept. Otherwise the current version is put into the
		// caller's own ContentValues before the insert.
		if (!values.containsKey("dbversion")) {
			values.put("dbversion", DATABASE_VERSION);
		}
		return insert(DatabaseHelper.TABLE_DRAWINGS, "", values);
	}

	public int updateDrawing(ContentValues values, long id) {
		return update(DatabaseHelper.TABLE_DRAWINGS, values, "_id="+id, null);
	}

	/**
	 * If the drawing is missing or its image or thumbnail URI can't be turned into a file, the
	 * remaining file deletions are skipped; a full image that is no file (a gallery content URI)
	 * is left in place. The row delete below still runs either way.
	 */
	public int deleteDrawing(long id) {
		
		Drawing drawing = this.getDrawing(id);

		try {
			
			URI fullImage = new URI(drawing.fullImage);
			// new File(URI) accepts only absolute file: URIs, so other schemes give null here
			// instead of throwing. The viewable image and thumbnail URIs get no such check and
			// throw if they are not files.
			File imageFile = "file".equals(fullImage.getScheme()) ? new File(fullImage) : null;	// Delete full image if exists
			File scaledImageFile = new File(new URI(drawing.image));	// Delete viewable image if exists
			File thumborgFile = new File(new URI(drawing.thumbnail));	// Delete thumbnail image if exists
			
			if (imageFile != null && imageFile.exists() && scaledImageFile.exists() && imageFile.getParent().equals(scaledImageFile.getParent())) { // Only delete full image if it lies beside the viewable image
				imageFile.delete();
			}
			
			if (scaledImageFile.exists()) {
				scaledImageFile.delete();
			}
			

			if (thumborgFile.exists()) {
				thumborgFile.delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return delete(DatabaseHelper.TABLE_DRAWINGS, "_id="+id, null);
	}
	
	/**
	 * Runs in one transaction: the folder row is copied, each drawing is copied with copyDrawing
	 * and moved into the copy, and each subfolder is copied recursively and re-parented to it.
	 * Every nested copy opens its own transaction level, so any failure or thrown check rolls back
	 * everything and returns -1. Otherwise it returns the new folder id.
	 */
	public long copyFolder(Context context, long folderId, String newName) {
		
		Cursor dcur = null;
		Cursor fcur = null;
		long id = -1;
		try {
			
			beginTransaction();
			
			Folder folder = getFolder(folderId);
			ContentValues values = folder.toContentValues();
			if (newName != null && newName.length() > 0) {
				values.put("name", newName);
			}
			
			// A parentId of 0 or below counts as no parent, so the copy's parentId is left NULL.
			// Otherwise the copy sits under the same parent as the original.
			if (folder.idParent <= 0) { // No parent
				values.remove("parentId");
			}
			
			id = insertFolder(values);
			
			dcur = Drawings.getDrawingCursor(context, DrawingColumns.QUERY_COLUMNS, "folderId=?", new String[] {Long.toString(folderId) } );

			if (dcur != null && dcur.moveToFirst()) { // Copy all drawings added to folder
				do {
			
					Drawing drawing = new Drawing(dcur);
					
					// copyDrawing inserts the copy with the original row's values, which is why
					// its folderId is rewritten just below.
					long copyDrawingId = copyDrawing(context, drawing.id, null);
					
					if (copyDrawingId <= 0) {
						throw new Exception("Failed to copy drawing (id = "+drawing.id+").");
					}
					

					ContentValues dvalues = new ContentValues(1);
					dvalues.put("folderId", id);
					
					updateDrawing(dvalues, copyDrawingId);

				} while (dcur.moveToNext());
			}

			fcur = Folders.getFolderCursorByParent(context, folderId);

			if (fcur != null && fcur.moveToFirst()) { // Copy all sub folders added to folder !!!
				do {
			
					Folder subFolder = new Folder(fcur);
					
					// The recursive copy is first inserted under the original parent, and the
					// update below moves it under the new copy.
					long copySubFolderId = copyFolder(context, subFolder.id, null);
					
					if (copySubFolderId <= 0) {
						throw new Exception("Failed to copy sub folder (id = "+subFolder.id+").");
					}
					
					ContentValues fvalues = new ContentValues(1);
					fvalues.put("parentId", id);
					
					updateFolder(fvalues, copySubFolderId);

				} while (fcur.moveToNext());
			}
			
			endTransaction(true);
		}
		catch (Exception e) {
			// The message can be null, so a fixed text is logged in its place.
			Log.e(e.getMessage() == null ? "Null" : e.getMessage(), e);
			endTransaction(false);
			id = -1;
		} finally {
			try {
				if (dcur != null) dcur.close();
				if (fcur != null) fcur.close();
			} catch (Exception e) {}
		}
		
		return id;
	}	

	/**
	 * Inserts a copy of the drawing row to get the new id, then copies the full image, viewable
	 * image and thumbnail files, then each measure with its points, all in one transaction.
	 * Returns the new id, or -1 after a rollback and removal of the copy's files in the app files
	 * directory.
	 */
	public long copyDrawing(Context context, long origId, String newName) {
		Cursor mcur = null;
		long id = -1;
		try {
			
			beginTransaction();
			
			Drawing drawing = getDrawing(origId);
			ContentValues values = drawing.toContentValues();
			if (newName != null && newName.length() > 0) {
				values.put("name", newName);
			}
			id = insertDrawing(values);
			

			// A null or malformed fullImage throws here, which rolls the copy back.
			URI uri = new URI(drawing.fullImage);
			
			File file = null;
			
			try {
				// new File(URI) throws IllegalArgumentException for non-file URIs such as a
				// content URI. The catch then asks MediaStore for the DATA column and uses that
				// path.
				file = new File(uri); // Try a direct file system
			} catch (Exception e) {
				// Try a content based image
				Cursor cur = null;
				try {
					cur = MediaStore.Images.Media.query(context.getContentResolver(),
			                Uri.parse(uri.toURL().toString()),
			                new String[] { MediaStore.Images.Media.DATA });
					
					if (cur != null && cur.moveToFirst()) {
						file = new File(cur.getString(0));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cur != null) cur.close();
				}

			}
			
			if (file != null && file.exists()) {
				
				// The "copy_original" preference defaults to true. When it is off, the copy is
				// still made if the image already lives in the app files directory. Otherwise the
				// fullimage value is not updated.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("copy_original", true) || file.getParentFile().equals(context.getFilesDir())) {
					try {
						// Named after the new id, the same name that the failure cleanup below
						// deletes.
						File dest = new File(context.getFilesDir(), id+"_ori.jpg");
						if (dest.exists()) { // Delete old if exists
							dest.delete();
						}
						FileUtil.copyFile(file, dest); // Copy the full image into the app folder
						
						ContentValues ivalues = new ContentValues(1);
						ivalues.put("fullimage", Uri.fromFile(dest).toString());
						Drawings.updateDrawing(context, id, ivalues);
					} catch(Exception e) {
						Log.e(e.getMessage(), e);
					}
				}
			}
			
			
			File image = new File(new URI(drawing.image));
			// The new file name swaps the id before the first dot, so with origId 12 and new id
			// 40, "12.jpg" becomes "40.jpg". The backslashes make the dot literal in the regular
			// expression.
			File copy = new File(new URI(drawing.image.replaceFirst(origId+"\\.", id+".")));
			if (copy.exists()) { // Delete old if exists
				copy.delete();
			}
			FileUtil.copyFile(image, copy);
			
			ContentValues ivalues = new ContentValues(1);
			ivalues.put("image", copy.toURI().toString());
			Drawings.updateDrawing(context, id, ivalues);
			
			
			image = new File(new URI(drawing.thumbnail));
			
			// The same swap on the thumbnail name: "12_thumb" becomes "40_thumb".
			copy = new File(new URI(drawing.thumbnail.replaceFirst(origId+"_thumb", id+"_thumb")));
			if (copy.exists()) { // Delete old if exists
				copy.delete();
			}
			FileUtil.copyFile(image, copy);
			
			ContentValues tvalues = new ContentValues(1);
			tvalues.put("thumbnail", copy.toURI().toString());
			Drawings.updateDrawing(context, id, tvalues);
			
			
			// Each measure is reinserted under the new drawing id, and its points are reinserted
			// under the new measure's id, so the copied points never point at the original
			// measure.
			mcur = Measures.getMeasuresCursor(context, origId);

			if (mcur != null && mcur.moveToFirst()) {
				do {
					Measure measure = new Measure(mcur);
					ContentValues mvalues = measure.toContentValues();
					mvalues.put("drawingId", id);
					long mid = insertMeasure(mvalues);
					
					Cursor pcur = Points.getPointsCursor(context, measure.id);
					if (pcur != null && pcur.moveToFirst()) { // Add points
						do {
							Point point = new Point(pcur);
							ContentValues pvalues = point.toContentValues();
							pvalues.put("measureId", mid);
							insertPoint(pvalues);
						} while (pcur.moveToNext());
					}
					if (pcur != null) {
						pcur.close();
					}
					
				} while (mcur.moveToNext());
			}

			endTransaction(true);
		}
		catch (Exception e) {
			Log.e(e.getMessage() == null ? "Null" : e.getMessage(), e);
			endTransaction(false);
			try {
				// Removes files in the app files directory named after the new id: <id>.jpg,
				// <id>_thumb.jpg and <id>_ori.jpg. The inserted rows are dropped by the rollback.
				if (id > 0) { // Remove the files of the failed copy
					File file = new File(context.getFilesDir(), id + ".jpg");
					if (file.exists()) {
						file.delete();
					}
					file = new File(context.getFilesDir(), id + "_thumb.jpg");
					if (file.exists()) {
						file.delete();
					}
					file = new File(context.getFilesDir(), id + "_ori.jpg");
					if (file.exists()) {
						file.delete();
					}
				}
			} catch (Exception e2) {}
			id = -1;
		} finally {
			try {
				if (mcur != null) mcur.close();
			} catch (Exception e) {}
		}
		
		return id;
	}
	

	public Measure getMeasure(long id) {
		Measure measure = null;
		Cursor cur = query(DatabaseHelper.TABLE_MEASURES, MeasureColumns.QUERY_COLUMNS, "_id="+id, null, null, null, "_id ASC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				measure = new Measure(cur);
			}
			cur.close();
		}
		
		return measure;
	}
	
	public Cursor getMeasures(String where, String[] selectionArgs) {
		return getMeasures(where, selectionArgs, null);
	}
	
	public Cursor getMeasures(String where, String[] selectionArgs, String sortOrder) {
		// A null sortOrder falls back to _id order, which is insertion order under AUTOINCREMENT.
		String sort = sortOrder != null ? sortOrder : "_id ASC";
		return query(DatabaseHelper.TABLE_MEASURES, MeasureColumns.QUERY_COLUMNS, where, selectionArgs, null, null, sort);
	}

	public long insertMeasure(ContentValues values) {
		return insert(DatabaseHelper.TABLE_MEASURES, "", values);
	}

	public int updateMeasure(ContentValues values, long id) {
		return update(DatabaseHelper.TABLE_MEASURES, values, "_id="+id, null);
	}
	
	public int deleteMeasure(long id) {
		return delete(DatabaseHelper.TABLE_MEASURES, "_id="+id, null);
	}
	
	public Point getPoint(long id) {
		Point point = null;
		Cursor cur = query(DatabaseHelper.TABLE_POINTS, PointColumns.QUERY_COLUMNS, "_id="+id, null, null, null, "seq ASC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				point = new Point(cur);
			}
			cur.close();
		}
		
		return point;
	}
	
	public Cursor getPoints(String where, String[] selectionArgs) {
		return getPoints(where, selectionArgs, null);
	}
	
	public Cursor getPoints(String where, String[] selectionArgs, String sortOrder) {
		// A null sortOrder falls back to seq, the order of the points within their measure.
		String sort = sortOrder != null ? sortOrder : "seq ASC";
		return query(DatabaseHelper.TABLE_POINTS, PointColumns.QUERY_COLUMNS, where, selectionArgs, null, null, sort);
	}

	public long insertPoint(ContentValues values) {
		return insert(DatabaseHelper.TABLE_POINTS, "", values);
	}

	public int updatePoint(ContentValues values, long id) {
		return update(DatabaseHelper.TABLE_POINTS, values, "_id="+id, null);
	}
	
	public int deletePoint(long id) {
		return delete(DatabaseHelper.TABLE_POINTS, "_id="+id, null);
	}

	public int deletePoints(long measureId) {
		// Deletes every point of one measure and returns how many rows went.
		return delete(DatabaseHelper.TABLE_POINTS, "measureId="+measureId, null);
	}
	
	/**
	 * Reads the first row of the setup table, which createTableSetup seeds with a single row.
	 * Returns null if the table is empty. The method is synchronized on this helper instance.
	 */
	public synchronized Setup getSetup() {
		Setup setup = null;
		Cursor cur = query(DatabaseHelper.TABLE_SETUP, SetupColumns.QUERY_COLUMNS, null, null, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				setup = new Setup(cur);
			}
			cur.close();
		}
		
		return setup;
	}
	
	public HelpItem getHelpItem(long id) {
		HelpItem helpItem = null;
		Cursor cur = query(DatabaseHelper.TABLE_HELPITEMS, HelpItemColumns.QUERY_COLUMNS, "_id="+id, null, null, null, "ranking ASC, title ASC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				helpItem = new HelpItem(cur);
			}
			cur.close();
		}
		
		return helpItem;
	}
	
	public Cursor getHelpItems(String where, String[] selectionArgs) {
		return getHelpItems(where, selectionArgs, null);
	}
	
	public Cursor getHelpItems(String where, String[] selectionArgs, String sortOrder) {
		// A null sortOrder falls back to ranking, with ties broken by title.
		String sort = sortOrder != null ? sortOrder : "ranking ASC, title ASC";
		return query(DatabaseHelper.TABLE_HELPITEMS, HelpItemColumns.QUERY_COLUMNS, where, selectionArgs, null, null, sort);
	}

	public long insertHelpItem(ContentValues values) {
		return insert(DatabaseHelper.TABLE_HELPITEMS, "", values);
	}

	public int updateHelpItem(ContentValues values, long id) {
		return update(DatabaseHelper.TABLE_HELPITEMS, values, "_id="+id, null);
	}
	
	public int deleteHelpItem(long id) {
		return delete(DatabaseHelper.TABLE_HELPITEMS, "_id="+id, null);
	}

	
	/**
	 * Set lazily by getSqliteDateTimeFormat and shared by every static date helper.
	 */
	private static SimpleDateFormat dateTimeFormat = null;
}
