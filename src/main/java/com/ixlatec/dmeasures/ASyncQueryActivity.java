package com.ixlatec.dmeasures;

import android.database.Cursor;

/**
 * An activity that queries for its list adapter: doQuery runs the query at once (sync) and returns
 * its cursor, or posts it and returns null; makeListShown shows the list once a cursor arrived.
 */
public interface ASyncQueryActivity
{
	Cursor doQuery(boolean sync, int query, String filter);

	void makeListShown();
}
