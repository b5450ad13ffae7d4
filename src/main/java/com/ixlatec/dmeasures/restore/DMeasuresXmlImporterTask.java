/*
 * Runs the backup import with DMeasuresXmlImporter; when asked to replace existing data, it first
 * empties the drawing tables and all folders except two reserved ones.
 */
package com.ixlatec.dmeasures.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.dmeasures.task.TaskListener;

public class DMeasuresXmlImporterTask extends ImportDataXmlTask {

	boolean mReplace = false;

	public DMeasuresXmlImporterTask(SQLiteDatabase db, Context context, TaskListener taskListener, int mode, boolean replaceExisting) {
		super(db, context, taskListener, mode);
		mReplace = replaceExisting;
	}
	
	public DMeasuresXmlImporterTask(SQLiteDatabase db, Context context, TaskListener taskListener, int mode) {
		this(db, context, taskListener, mode, false);
	}

	
	@Override
	protected DataXmlImporter getDataXmlImporter(String... params) {
		return new DMeasuresXmlImporter(db, mContext);
	}

	@Override
	protected void beforeRestore() {
		super.beforeRestore();
		if(mReplace) {
			// Folders named $DEFAULT$ and $UP$ survive the wipe; every other folder and all rows
			// of drawings, measueres and points are deleted.
			db.execSQL("DELETE FROM folders WHERE name != '$DEFAULT$' AND name != '$UP$'");
			db.execSQL("DELETE FROM drawings");
			db.execSQL("DELETE FROM measueres");
			db.execSQL("DELETE FROM points");
		}
		
	}
	
	public boolean isReplaceExisting() {
		return mReplace;
	}

}
