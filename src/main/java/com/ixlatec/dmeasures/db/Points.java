/*
 * Static helpers for the "points" table, built like Measures: reads go through the inherited
 * database helper and come back ordered by seq ascending, so a measure's points arrive in sequence
 * order. Writes and deletes hand a point id or measure id to the helper and return what it
 * reports.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class Points extends DatabaseEntities
{
	public static Cursor getPointCursor(Context context, String[] columns, String selection, String[] selectionArgs)
	{
		// Every read in this class sorts by seq, not by _id.
		return (getDatabaseHelper(context).query("points", columns, selection, selectionArgs, null, null,
				"seq ASC"));
	}

	public static Cursor getPointCursor(Context context, long id)
	{
		// The long id is joined into the selection text, since it renders only as digits and an
		// optional minus sign.
		Cursor cursor = getPointCursor(context, PointColumns.QUERY_COLUMNS, "_id="
				+ Long.toString(id), null);

		// Positions on the first row; with no match moveToFirst fails and nothing can be read.
		if (cursor.isBeforeFirst())
		{
			cursor.moveToFirst();
		}
		return (cursor);
	}

	public static Cursor getPointsCursor(Context context)
	{
		return (getDatabaseHelper(context).query("points", PointColumns.QUERY_COLUMNS, null, null,
				null, null, "seq ASC"));
	}

	public static Cursor getPointsCursor(Context context, long measureId)
	{
		// Selects every point of one measure by binding measureId as an argument.
		return (getPointCursor(context, PointColumns.QUERY_COLUMNS, "measureId=?",
				new String[] { Long.toString(measureId) }));
	}

	public static long insertPoint(Context context, ContentValues values)
	{
		return (getDatabaseHelper(context).insertPoint(values));
	}

	public static int updatePoint(Context context, long pointId, ContentValues values)
	{
		return (getDatabaseHelper(context).updatePoint(values, pointId));
	}

	public static int deletePoint(Context context, long pointId)
	{
		return (getDatabaseHelper(context).deletePoint(pointId));
	}

	/**
	 * Takes a measure id, not a point id, so it targets all points of that measure.
	 */
	public static int deletePoints(Context context, long measureId)
	{
		return (getDatabaseHelper(context).deletePoints(measureId));
	}
}
