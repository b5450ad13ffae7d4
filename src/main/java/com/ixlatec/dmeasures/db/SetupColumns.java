package com.ixlatec.dmeasures.db;

public final class SetupColumns
{
	/**
	 * In the order the entity constructors read the cursor's columns.
	 */
	public static final String[] QUERY_COLUMNS = {"expiredate", "expired", "featuresversion"};
}
