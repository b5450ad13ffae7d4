/*
 * Restores rows from an XML export into an SQLite database by SAX streaming: a database element
 * decides whether ids may be reused, each table element loads that table's foreign keys from
 * sqlite_master, and each row element gathers column text into ContentValues that are upserted
 * when the row ends. Every inserted row's old id is mapped to its new id in keyMap, which lasts
 * for the whole import, so foreign key columns in later rows can be rewritten to the new ids.
 * Self-references to rows not yet imported are set to null and patched when the table ends.
 * Messages collected in errorMessage make restore throw once parsing finishes.
 */
package com.ixlatec.dmeasures.restore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.Entities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parsing document handler for the XML data importing
 *
 */
public class DataXmlImporter extends DefaultHandler {

    /**
     * Columns of the row being parsed, held as strings until a foreign key column is converted to
     * a number at its end tag.
     */
    protected ContentValues rowValues;

    protected String importFilePath;

    protected SQLiteDatabase db;

    protected ImportDataXmlTask task = null;

    protected int mMode = 0;

    /**
     * Old _id of the row being written, set by beforeInsert or beforeUpdate and read by doUpdate
     * and the after-hooks.
     */
    private long oldId = -1;

    protected boolean isSameDevice = false;

    protected StringBuilder errorMessage = null;

    protected String columnName;

    protected Context mContext;

    /**
     * Table name to a map from old id to new id, kept across all tables of one import.
     */
    protected HashMap<String, HashMap<Long, Long>> keyMap = new HashMap<String, HashMap<Long, Long>>();

    /**
     * Foreign key column to referenced table for the current table only.
     */
    protected HashMap<String, String> foreignKeys = new HashMap<String, String>();

    /**
     * Self-referencing column to a map from the row's old id to its parent's old id, for parents
     * not yet imported.
     */
    protected HashMap<String, HashMap<Long, Long>> parentKeyMap = new HashMap<String, HashMap<Long, Long>>();

    protected String tableName, tagName;

    public DataXmlImporter(SQLiteDatabase db, Context context) {
        this.db = db;
        mContext = context;
    }

    public ImportDataXmlTask getTask() {
        return task;
    }

    public void setTask(ImportDataXmlTask task) {
        this.task = task;
    }

    protected boolean hasTask() {
        return task != null;
    }

    /**
     * 
     * @param args args[0] is the path of the XML file
     * @param mode 0 = process, 1 = verify
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws RestoreException
     */
    public void restore(String[] args, int mode)
            throws ParserConfigurationException, SAXException,
            FileNotFoundException, IOException, RestoreException {
        // args[0] must be the XML file path; the mode is only stored here.
        importFilePath = args[0];
        mMode = mode;
        parseXml();
        // Messages appended during parsing turn a completed parse into a RestoreException.
        if (errorMessage != null && errorMessage.length() > 0) {
            throw new RestoreException(errorMessage.toString());
        }
    }

    protected void parseXml() throws ParserConfigurationException,
            SAXException, FileNotFoundException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // startElement matches on localName, which only a namespace-aware parser fills in
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(this);
        // The stream is closed in the finally block even when parsing throws.
        InputStream in = getXmlInputStream();
        try {
            reader.parse(new InputSource(in));
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reads importFilePath, so restore must have set it first.
     */
    protected InputStream getXmlInputStream() throws FileNotFoundException {
        return new FileInputStream(importFilePath);
    }

    /**
     * Returning false from a before-hook skips the write and its after-hook; oldId carries the
     * row's file id from the before-hook to the after-hook.
     */
    protected void doUpsert(String table, ContentValues values)
            throws RestoreException {
        if (isRowUpdate(table, values)) {
            if (beforeUpdate(table, values)) {
                doUpdate(table, values);
                afterUpdate(table, values, oldId);
            }
        } else {
            if (beforeInsert(table, values)) {
                long rowId = doInsert(table, values);
                afterInsert(table, values, oldId, rowId);
            }
        }
    }

    /**
     * Updates happen only for an export from this same device whose _id already exists here;
     * otherwise every row is inserted with a new id.
     */
    protected boolean isRowUpdate(String table, ContentValues values) {
        boolean rowExists = false;
        if (isSameDevice) {
            String id = values.getAsString("_id");
            // A missing id never matches an existing row
            Cursor cursor = id == null ? null : db.rawQuery("SELECT _id FROM " + table
                    + " WHERE _id=?", new String[] {id});
            rowExists = (cursor != null && cursor.moveToFirst()) ? true : false;
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowExists;
    }

    protected boolean beforeInsert(String table, ContentValues values) {
        // Removing _id lets SQLite assign a new one. The id from the file is kept for the
        // old-to-new mapping, -1 for a row without one.
        oldId = values.getAsLong("_id") != null ? values.getAsLong("_id") : -1;
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        return true;
    }

    protected long doInsert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that value is then recorded as the new
        // id.
        return db.insert(table, "", values);
    }

    protected void afterInsert(String table, ContentValues values, long oldId,
            long newId) throws RestoreException {
        setNewIdForOldId(table, newId, oldId);
    }

    protected boolean beforeUpdate(String table, ContentValues values) {
        // On the update path _id is present, because isRowUpdate found a row with it.
        oldId = values.getAsLong("_id");
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        return true;
    }

    protected long doUpdate(String table, ContentValues values) {
        // The update targets the row whose id was removed from the values by beforeUpdate, so that
        // hook must run first.
        return doUpdate(table, values, "_id" + " = " + oldId, null);
    }

    protected long doUpdate(String table, ContentValues values,
            String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    /**
     * No mapping is recorded for updated rows, so lookups fall back to the old id, which is still
     * the row's id.
     */
    protected void afterUpdate(String table, ContentValues values, long oldId) {
    }

    protected long getNewIdByOldId(String table, long oldId) {
        return getNewIdByOldId(table, oldId, true);
    }

    /**
     * With keyMap folders {5→12}: (folders, 5) gives 12; (folders, 7, true) gives 7; (folders, 7,
     * false) gives -1.
     */
    protected long getNewIdByOldId(String table, long oldId,
            boolean useOldIdIfMissing) {
        long newId = useOldIdIfMissing ? oldId : -1;
        if (keyMap.containsKey(table)) {
            HashMap<Long, Long> ids = keyMap.get(table);
            Long nId = ids.get(oldId);
            if (nId != null) {
                newId = nId;
            }
        }
        return newId;
    }

    /**
     * A later call for the same table and old id replaces the earlier new id.
     */
    protected void setNewIdForOldId(String table, long newId, long oldId) {
        HashMap<Long, Long> map;
        if (!keyMap.containsKey(table)) {
            map = new HashMap<Long, Long>();
        } else {
            map = keyMap.get(table);
        }
        map.put(oldId, newId);
        keyMap.put(table, map);
    }

    /**
     * Keyed first by column, then by the row's old _id, with the parent's old id as the value.
     */
    protected void addUnknownParentKey(String column, long rowId, long parentId) {
        HashMap<Long, Long> idMap;
        if (!parentKeyMap.containsKey(column)) {
            idMap = new HashMap<Long, Long>();
        } else {
            idMap = parentKeyMap.get(column);
        }
        idMap.put(rowId, parentId);
        parentKeyMap.put(column, idMap);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qname, Attributes attrs)
            throws SAXException {

        // Check for document settings
        if ("database".equals(localName)) {
            String deviceId = attrs.getValue("device");
            String thisId = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // With no device attribute or a different ANDROID_ID, all rows are inserted as new
            // rows.
            isSameDevice = deviceId != null && deviceId.equals(thisId);
        } else if ("table".equals(localName)) {
            tableName = attrs.getValue("name");
            // These are reset for each table, but keyMap is not, so a table can translate
            // references to tables restored before it.
            foreignKeys = new HashMap<String, String>();
            parentKeyMap = new HashMap<String, HashMap<Long, Long>>();
            Cursor cursor = null;
            boolean knownTable = false;
            try {
                cursor = db
                        .rawQuery(
                                "select sql from sqlite_master where type = 'table' and name = ?",
                                new String[] {
                                    tableName
                                });
                if (cursor != null && cursor.moveToFirst()) {
                    knownTable = true;
                    String sql = cursor.getString(0);
                    Pattern regex = Pattern
                            .compile(
                                    "FOREIGN\\s+KEY\\s*\\((\\w+)\\)\\s+REFERENCES\\s*((\\w+))\\s*\\(\\s*_id\\s*\\)",
                                    Pattern.CASE_INSENSITIVE);
                    Matcher matcher = regex.matcher(sql);
                    while(matcher.find()){
                        // Group 1 is the local column and group 2 the referenced table; only keys
                        // that reference _id match.
                        foreignKeys.put(matcher.group(1), matcher.group(2));
                    }
                }
            } catch (Exception e) {
                // A failed lookup is only logged, so knownTable stays false and the table is
                // rejected below.
                Log.e(e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Throwing here stops the whole parse before any row of an unknown table is written.
            if (!knownTable) {
                throw new SAXException("Unknown table: " + tableName);
            }

        } else if ("row".equals(localName)) {
            rowValues = new ContentValues();
            rowValues.clear();
        } else if ("col".equals(localName)) {
            columnName = attrs.getValue("name");
        }

        // characters collects text only while the element opened last is col.
        tagName = localName;
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        // Save the value if end of row
        if ("row".equals(localName)) {
            try {
                doUpsert(tableName, rowValues);
            } catch (RestoreException e) {
                // Wrapped so the failure passes out of the SAX parser and ends the import.
                throw new SAXException(e);
            }
        } else if ("table".equals(localName) && parentKeyMap.size() > 0) {
            // Resolve self-references whose parent row was imported later
            for (String column : parentKeyMap.keySet().toArray(new String[0])) {
                HashMap<Long, Long> idMap = parentKeyMap.get(column);
                for (Long id : idMap.keySet().toArray(new Long[0])) {

                    ContentValues values = new ContentValues(1);
                    values.put(column,
                            getNewIdByOldId(tableName, idMap.get(id)));
                    db.update(tableName, values, "_id" + " = "
                            + getNewIdByOldId(tableName, id), null);
                }
            }
        } else if ("col".equals(localName) && foreignKeys.containsKey(columnName)
                && rowValues.containsKey(columnName)) {
            // The whole value, without the whitespace around it
            String value = rowValues.getAsString(columnName).trim();

            // Conversion to a new Id
            if(columnName.equals("parentId") && foreignKeys.get(columnName).equals("folders")){
                System.out.println("Stop");
            }
            // For another table a missing mapping keeps the old id; for the table's own column it
            // gives -1, so the parent is patched later.
            long newId = getNewIdByOldId(
                    foreignKeys.get(columnName), Long.parseLong(value),
                    !tableName.equals(foreignKeys.get(columnName)));
            if (newId >= 0) {
                rowValues.put(columnName, newId);
            } else if (tableName.equals(foreignKeys.get(columnName))) {
                // Relies on the row's _id column having been read before this column.
                addUnknownParentKey(columnName, rowValues.getAsLong("_id"),
                        Long.parseLong(value));
                rowValues.put(columnName, (Long) null);
            }
        }
        // Cleared at every end tag so whitespace between a col end tag and the next tag is not
        // appended to the column.
        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if ("col".equals(tagName)) {
            // SAX may split one text node over several calls. Values are therefore appended, not
            // replaced, and foreign keys are converted once the column ends.
            String value = new String(ch).substring(start, start + length);
            appendColumnValue(rowValues, columnName, value);
        }
    }

    protected void appendColumnValue(ContentValues values, String column,
            String value) {
        String currValue = "";
        // A stored null counts as empty, so text is appended after it.
        if (values.containsKey(column)) {
            currValue = values.getAsString(column);
        }
        if (currValue == null) {
            currValue = "";
        }
        currValue = currValue + Entities.XML.unescape(value);
        values.put(column, currValue);
    }

    /**
     * Messages are separated by a blank line.
     */
    protected void appendErrorMessage(String message) {
        if (errorMessage == null) {
            errorMessage = new StringBuilder();
        } else {
            errorMessage.append("\n\n");
        }
        errorMessage.append(message);
    }
}
