/*
 * Gives static access to the help items table through the shared helper, with every query sorted
 * by ranking and then title. Callers close the returned cursors, and inserts, updates and deletes
 * pass straight to the helper.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class HelpItems extends DatabaseEntities
{
	public static Cursor getHelpItemsCursor(Context context)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.query("helpitems", HelpItemColumns.QUERY_COLUMNS, null, null, null, null, "ranking ASC, title ASC");
	}
	
	public static Cursor getHelpItemCursor(Context context, String[] selection, String whereClause, String[] whereArgs)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.query("helpitems", selection, whereClause, whereArgs, null, null, "ranking ASC, title ASC");
	}
	
	/**
	 * Looks up a single item by row id with the full column list, still in ranking and title
	 * order.
	 */
	public static Cursor getHelpItemCursor(Context context, long rowId)
	{
		return getHelpItemCursor(context, HelpItemColumns.QUERY_COLUMNS, "_id=?", new String[]{Long.toString(rowId)});
	}
	
	public static long insertHelpItem(Context context, ContentValues insertValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.insertHelpItem(insertValues);
	}
	
	public static int updateHelpItem(Context context, long rowId, ContentValues updateValues)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.updateHelpItem(updateValues, rowId);
	}
	
	public static int deleteHelpItem(Context context, long rowId)
	{
		 DatabaseHelper dbh = getDatabaseHelper(context);
	     return dbh.deleteHelpItem(rowId);
	}
}
