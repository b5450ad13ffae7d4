/*
 * Content URI and projection of the measures table, nested under drawings in the provider's path.
 * Readers index the projection by position, so inserting a column shifts every later index.
 */
package com.ixlatec.dmeasures.db;

import android.net.Uri;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

public final class MeasureColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority() + "/folders/drawings/measures");
	/**
	 * In the order the entity constructors read the cursor's columns.
	 */
	public static final String[] QUERY_COLUMNS = {"_id", "drawingId", "x1", "y1", "x2", "y2", "x3", "y3", "type", "subtype", "measureText", "dimension", "color", "textcolor", "measureComment"};
}
