package com.ixlatec.dmeasures.db;

import android.net.Uri;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

public final class FolderColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority() + "/folders");
	/**
	 * In the order the entity constructors read the cursor's columns.
	 */
	public static final String[] QUERY_COLUMNS = {"_id", "parentId", "name"};
}
