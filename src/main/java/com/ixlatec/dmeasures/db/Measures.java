/*
 * Static helpers that reach the "measueres" table through the database helper inherited from
 * DatabaseEntities. Reads return cursors sorted by _id ascending, while insert, update and delete
 * pass values or a measure id straight to matching helper methods and return whatever they report.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class Measures extends DatabaseEntities
{
	/**
	 * The other single-measure reads funnel into this query, so they share its table name and _id
	 * ascending order.
	 */
	public static Cursor getMeasureCursor(Context context, String[] columns, String selection, String[] selectionArgs)
	{
		return (getDatabaseHelper(context).query("measueres", columns, selection, selectionArgs, null, null,
				"_id ASC"));
	}

	public static Cursor getMeasureCursor(Context context, long id)
	{
		// The id is joined into the selection text rather than bound, since a long renders only as
		// digits and an optional minus sign.
		Cursor cursor = getMeasureCursor(context, MeasureColumns.QUERY_COLUMNS, "_id="
				+ Long.toString(id), null);

		// Moves onto the first row so callers can read columns at once; when nothing matched,
		// moveToFirst fails and there is no row to read.
		if (cursor.isBeforeFirst())
		{
			cursor.moveToFirst();
		}
		return (cursor);
	}

	public static Cursor getMeasuresCursor(Context context)
	{
		return (getDatabaseHelper(context).query("measueres", MeasureColumns.QUERY_COLUMNS, null, null,
				null, null, "_id ASC"));
	}

	/**
	 * Filters on the drawingId column with folderId as a bound argument, reusing the generic
	 * query's ordering.
	 */
	public static Cursor getMeasuresCursor(Context context, long folderId)
	{
		return (getMeasureCursor(context, MeasureColumns.QUERY_COLUMNS, "drawingId=?",
				new String[] { Long.toString(folderId) }));
	}

	public static long insertMeasure(Context context, ContentValues values)
	{
		return (getDatabaseHelper(context).insertMeasure(values));
	}

	public static int updateMeasure(Context context, long measureId, ContentValues values)
	{
		return (getDatabaseHelper(context).updateMeasure(values, measureId));
	}

	public static int deleteMeasure(Context context, long measureId)
	{
		return (getDatabaseHelper(context).deleteMeasure(measureId));
	}

}
