/*
 * One help entry read from a cursor row; HelpItemListActivity loads filename as a page under the
 * app's assets.
 */
package com.ixlatec.dmeasures.db;

import android.database.Cursor;

public class HelpItem
{
	public long id;
	public String title;
	public String filename;
	public int ranking;
	public String language;

	/**
	 * Reads the columns in the order of HelpItemColumns.QUERY_COLUMNS.
	 */
	public HelpItem(Cursor c)
	{
		this.id = c.getLong(0);
		this.title = c.getString(1);
		this.filename = c.getString(2);
		this.ranking = c.getInt(3);
		this.language = c.getString(4);
	}
}
