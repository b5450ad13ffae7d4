/*
 * Gives static access to the folders table through the shared helper. Queries return cursors
 * sorted by name, which the caller must close. Inserts, updates and deletes pass straight to the
 * helper. Top-level folders store NULL as their parent id, so getFolderCursorByParent switches to
 * an IS NULL test for them.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class Folders extends DatabaseEntities
{	
	public static Cursor getFoldersCursor(Context context)
	{
	   DatabaseHelper dbh = getDatabaseHelper(context);
	   return dbh.query("folders", FolderColumns.QUERY_COLUMNS, null, null, null, null, "name ASC");
	}
	
	public static Cursor getFolderCursor(Context context, String[] selection, String whereClause, String[] whereArgs)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.query("folders", selection, whereClause, whereArgs, null, null, "name ASC");
	}
	
	/**
	 * Fetches only _id, enough to check whether a name is in use.
	 */
	public static Cursor getFolderCursor(Context context, String name)
	{
		return getFolderCursor(context, new String[]{"_id"}, "name=?", new String[]{name});
	}
		
	public static Cursor getFolderCursor(Context context, long rowId)
	{
		return getFolderCursor(context, FolderColumns.QUERY_COLUMNS, "_id=?", new String[]{Long.toString(rowId)});
	}
	
	public static Cursor getFolderCursorByParent(Context context, long parentId)
	{
		// A parent id of 0 or less means the top level; those rows hold NULL, which parentId=? can
		// never match, so IS NULL is used instead.
		if(parentId > 0) {
			return getFolderCursor(context,  FolderColumns.QUERY_COLUMNS, "parentId=?", new String[]{Long.toString(parentId)});
		}
		else {
			return getFolderCursor(context,  FolderColumns.QUERY_COLUMNS, "parentId IS NULL", null);
		}
	}
	
	public static long insertFolder(Context context, ContentValues insertValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.insertFolder(insertValues);
	}
	
	public static int updateFolder(Context context, long rowId, ContentValues updateValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.updateFolder(updateValues, rowId);
	}
	
	public static int deleteFolder(Context context, long rowId)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.deleteFolder(rowId);
	}
}
