/*
 * Supplies the export task with the app-specific exporter, opened on the readable database from
 * the app's database helper.
 */
package com.ixlatec.dmeasures.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.dmeasures.db.DatabaseEntities;

public class DMeasuresXmlExporterTask extends ExportDataAsXmlTask {

	public DMeasuresXmlExporterTask(Context context) {
		super(context);
	}

	@Override
	protected DataXmlExporter getDataXmlExporter(String... params) {
		SQLiteDatabase db = DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase();
		return new DMeasuresXmlExporter(db, mContext);
	}

}
