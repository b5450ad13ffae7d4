/*
 * Keeps one database helper shared by every table class that extends it. The helper is created
 * lazily from the application context and dropped again by closeDatabase. Both methods lock the
 * class, so creating and closing cannot interleave.
 */
package com.ixlatec.dmeasures.db;

import android.content.Context;
import android.util.Log;

public class DatabaseEntities 
{
	protected static DatabaseHelper databaseHelper = null;

	/*
	 * Get database
	 */
	public synchronized static DatabaseHelper getDatabaseHelper(Context context) 
	{
	  if (databaseHelper == null) 
	  {
		Log.d("DatabaseEntities", "Create database helper");
		// Using the application context keeps the helper from holding the caller's short-lived
		// context.
		databaseHelper = new DatabaseHelper(context.getApplicationContext());
	  }
	  return databaseHelper;
	}
	
	public synchronized static void closeDatabase()
	{
	  if (databaseHelper != null) 
	  {
			Log.d("DatabaseEntities", "Close database helper");
		 databaseHelper.close();
		 // Clearing the field makes the next getDatabaseHelper call open a new helper.
		 databaseHelper = null;
	  }	
	}

}
