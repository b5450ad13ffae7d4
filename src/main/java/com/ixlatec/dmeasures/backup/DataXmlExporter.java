/*
 * Exports database tables as one XML document built in memory. export reads its parameters, opens
 * a database element, adds each table from getTableNames row by row, and hands the finished string
 * to writeToFile. Subclasses can change the table list and hook in through onExportTable, called
 * before each table, and onExportTableRow, called with the cursor on each row before that row's
 * XML. The target folder is resolved once by getExportDirectory and then reused.
 */
package com.ixlatec.dmeasures.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.Entities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
* Exports database tables to an XML back-up.
*/
public class DataXmlExporter {
	
	protected static final String DATASUBDIRECTORY = "backup";

	protected SQLiteDatabase db;
	protected XmlBuilder xmlBuilder;

	protected Context mContext;

    protected String dbName, exportFileNamePrefix;
    String exportPath = "";
    
    public DataXmlExporter(SQLiteDatabase db, Context mContext) {
		this.db = db;
		this.mContext = mContext;
	}

	/**
	* Export the tables to <export directory>/<exportFileNamePrefix>.xml
	* @throws IOException 
	*/
    public void export(String[] params) throws IOException {
    	// params[0] names the database element and params[1] the output file prefix. params[2],
    	// when given, sets the export path, which must happen before the first getExportDirectory
    	// call because the directory is cached.
    	dbName = params[0];
        exportFileNamePrefix = params[1];
        if (params.length >= 3) this.exportPath = params[2];
    	Log.i("exporting database - " + dbName + " exportFileNamePrefix=" + this.exportFileNamePrefix);
        xmlBuilder = new XmlBuilder();
        xmlBuilder.start(dbName);
        for(String table : getTableNames()) {
        	Log.v("table name " + table);
        	exportTable(table);
        }
        writeToFile(xmlBuilder.end(), this.exportFileNamePrefix);
        Log.i("exporting database complete");
	}

	protected ArrayList<String> getTableNames() {
		ArrayList<String> ret = new ArrayList<String>();
		Cursor cur = db.rawQuery("select * from sqlite_master", new String[0]);
		Log.v("select * from sqlite_master, cur size " + cur.getCount());
		if (cur.moveToFirst()) {
			do  {		
				String tableName = cur.getString(cur.getColumnIndex("name"));
				// skip the metadata tables and the uidx entries
				if ( ! tableName.equals("android_metadata") && 
				     ! tableName.equals("sqlite_sequence") &&
				     ! tableName.startsWith("uidx")) {
					ret.add(tableName);
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return ret;
	}

	/** 
	 * This append the content of a table to the XML stringbuilder.
	 * @throws IOException
	 */
	protected void exportTable(String table) throws IOException {
		Log.v("exporting table - " + table);
		
		onExportTable(table);
		
    	xmlBuilder.openTable(table);
    	String sql = "select * from " + table;
		Cursor cursor = db.rawQuery(sql, new String[0]);
		if (cursor.moveToFirst())  {
			int colCount = cursor.getColumnCount();
			do  {
				onExportTableRow(table, cursor);
				
				xmlBuilder.openRow();
				for (int idx = 0; idx < colCount; idx++) {
					// NULL columns are written as empty text, so in the XML a NULL and an empty
					// string look the same.
					if (cursor.isNull(idx)) {
						xmlBuilder.addColumn(cursor.getColumnName(idx), "");
					} else {
						xmlBuilder.addColumn(cursor.getColumnName(idx), cursor.getString(idx));
					}
				}
				xmlBuilder.closeRow();
			} while (cursor.moveToNext());
		}
		cursor.close();	
		xmlBuilder.closeTable();
	}
	
	protected void onExportTable(String table) {
		
	}
	
	protected void onExportTableRow(String table, Cursor c){
		
	}

	protected void writeToFile(String XML, String exportFileNamePrefix) throws IOException {
		// Now write the XML to the export directory, as
		// exportFileNamePrefix.xml
		File exportFile = 
			new File(this.getExportDirectory(), exportFileNamePrefix + ".xml");
		Log.i("Write XML file to " + exportFile.getAbsolutePath());
		// createNewFile leaves an existing file in place, and the FileOutputStream below truncates
		// it before writing.
		exportFile.createNewFile();
		
		ByteBuffer bb = ByteBuffer.wrap(XML.getBytes());

		FileOutputStream out = new FileOutputStream(exportFile);
		FileChannel ch = out.getChannel();
		try {
			ch.write(bb);
		} finally {
			if (ch != null)
				ch.close();
		}
	}
	
	private File exportDir = null;
	public File getExportDirectory() {
		// Resolved on the first call and cached. An absolute exportPath is used as is, a relative
		// one sits under external storage, and an empty one gives the "backup" folder there; the
		// folder is created if missing.
		if (exportDir == null) { 
			exportDir = this.exportPath.length() > 0 
				? ( this.exportPath.startsWith("/")
					? new File(this.exportPath)
					: new File(Environment.getExternalStorageDirectory(), this.exportPath) ) 
				: new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
		
			if (!exportDir.exists()) exportDir.mkdirs();
		}
		return exportDir;
	}

	/**
	 * Helper class to help generate our XML. Column values are escaped
	 * for XML.
	 */
	class XmlBuilder {
		
		private static final String OPEN_XML_STANZA = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>";

		private static final String COL_OPEN = "<col name='";
		private static final String COL_CLOSE = "</col>";
		
		private static final String CLOSE_WITH_TICK = "'>";

		private static final String DB_OPEN = "<database name='";
		private static final String DB_VERSION = "' version='";
		private static final String DB_DEVICE = "' device='";
		private static final String DB_CLOSE = "</database>";
		
		private static final String TABLE_OPEN = "<table name='";
		private static final String TABLE_CLOSE = "</table>";
		
		private static final String ROW_OPEN = "<row>";
		private static final String ROW_CLOSE = "</row>";

		/**
		 * Accumulates the whole document. Only column values pass through Entities.XML.escape,
		 * while database, table and column names are written as given inside single quotes.
		 */
		private final StringBuilder sb;
		
		public XmlBuilder() throws IOException {
			sb = new StringBuilder();
		}
		
		/**
		 * Opens the database element with the name, a fixed version and the device's ANDROID_ID,
		 * and leaves it open until end appends the closing tag.
		 */
		void start(String dbName) {
			sb.append(OPEN_XML_STANZA);
			sb.append(DB_OPEN + dbName);
			sb.append(DB_VERSION + 28);
			sb.append(DB_DEVICE + Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
			sb.append(CLOSE_WITH_TICK);
		}

		String end() throws IOException {
			sb.append(DB_CLOSE);
			return sb.toString();
		}
		
		void openTable(String table) {
			sb.append(TABLE_OPEN + table + CLOSE_WITH_TICK);
		}

		void closeTable() {
			sb.append(TABLE_CLOSE);
		}

		void openRow() {
			sb.append(ROW_OPEN);
		}

		void closeRow() {
			sb.append(ROW_CLOSE);
		}
		
		/**
		 * Each column becomes a col element whose name attribute holds the column name and whose
		 * body holds the escaped value.
		 */
		void addColumn(String name, String val) throws IOException {
			sb.append(COL_OPEN + name +
					CLOSE_WITH_TICK + Entities.XML.escape(val) + COL_CLOSE);
		}
	
	}

}
