/*
 * Gives static access to the drawings table through the shared helper. Queries return cursors
 * sorted by name, which the caller must close. Inserts, updates and deletes pass straight to the
 * helper. exists closes its own cursor, and Drawing.getDefaultName uses it to keep generated names
 * unique.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.dmeasures.R;

public class Drawings extends DatabaseEntities
{	
	public static Cursor getDrawingsCursor(Context context)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.query("drawings", DrawingColumns.QUERY_COLUMNS, null, null, null, null, "name ASC");
	}
	
	public static Cursor getDrawingCursor(Context context, String[] selection, String whereClause, String[] whereArgs)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.query("drawings", selection, whereClause, whereArgs, null, null, "name ASC");
	}
	
	public static Cursor getDrawingCursor(Context context, long rowId)
	{
		return getDrawingCursor(context, DrawingColumns.QUERY_COLUMNS, "_id=?", new String[]{Long.toString(rowId)});
	}
	
	/**
	 * Fetches only _id, which is enough for exists to test whether a name is taken.
	 */
	public static Cursor getDrawingCursor(Context context, String name)
	{
		return getDrawingCursor(context, new String[]{"_id"}, "name=?", new String[]{name});
	}
	
	public static long insertDrawing(Context context, ContentValues insertValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.insertDrawing(insertValues);
	}
	
	public static int updateDrawing(Context context, long rowId, ContentValues updateValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.updateDrawing(updateValues, rowId);
	}
	
	public static int deleteDrawing(Context context, long rowId)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.deleteDrawing(rowId);
	}
	
	public static String getFolderName(Context context, long drawingId)
	{
		String result = "";
		Cursor c = null;
		
		DatabaseHelper dbh = getDatabaseHelper(context);
		// The LEFT JOIN still returns a row when the drawing's folder id matches no folder, with a
		// null name that falls to the default below.
		c = dbh.rawQuery("SELECT folders.name FROM drawings LEFT JOIN folders" +
				" ON drawings.folderId = folders._id" + 
				" WHERE drawings._id = " + drawingId, new String[] {});

		if(c != null) {
			if(c.moveToFirst()) {
				result = c.getString(0);
			}
			c.close();
		}
		
		// An unknown drawing, a missing folder or an empty folder name all give the localized
		// default folder name.
		if(result == null || result.length() <= 0) {
			result = context.getResources().getString(R.string.default_folder_name);
		}
		return result;
	}
	
	/**
	 * True when at least one drawing has exactly this name; the finally block closes the cursor on
	 * both paths.
	 */
	public static boolean exists(Context context, String name)
	{
		Cursor c=null;
		try
		{
			c = getDrawingCursor(context,name);
			if (c != null  && c.moveToFirst())
			{
				return true;	
			}
			else
			{
				return false;
			}
		} 
		finally
		{
	         if (c != null) c.close();
		}
	}
}
