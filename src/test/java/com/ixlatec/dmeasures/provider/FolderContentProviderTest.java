/*
 * Exercises the app's content provider through the application's `ContentResolver`. It covers
 * drawings whose images come back as Base64 JPEG, cascading deletes from folder to drawing to
 * measure to point, folder listing, help items, refused URIs, and filling a `Folder` from a
 * `ReadOnlyCursor`. The helpers `count` and `text` run one-argument selections and close their
 * cursors, so each assertion reads a fresh query.
 */
package com.ixlatec.dmeasures.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.AppTestCase;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.HelpItem;
import com.ixlatec.dmeasures.db.HelpItemColumns;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.db.ReadOnlyCursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class FolderContentProviderTest extends AppTestCase
{
	/**
	 * Queries made through the test application's resolver reach the provider registered for its
	 * authority.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Counts the rows matching `where`, whose single placeholder is bound to `id`.
	 */
	private int count(Uri uri, String where, long id) {
		Cursor c = resolver.query(uri, null, where, new String[] { Long.toString(id) }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Reads one column of the row with this `_id`; it fails the test if no such row exists.
	 */
	private String text(Uri uri, String column, long id) {
		Cursor c = resolver.query(uri, new String[] { column }, "_id=?", new String[] { Long.toString(id) }, null);
		assertTrue(c.moveToFirst());
		String text = c.getString(0);
		c.close();
		return text;
	}

	@Test
	public void insertedDrawingGivesItsImageAsBase64Jpeg() throws Exception {
		// A real 640×480 JPEG on disk, referred to by its file URI, is what the provider reads to
		// make the image and thumbnail.
		File photo = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 640, 480);
		ContentValues values = new ContentValues();
		values.put("folderId", defaultFolderId(RuntimeEnvironment.getApplication()));
		values.put("name", "Porch");
		values.put("fullimage", Uri.fromFile(photo).toString());
		// The provider answers an insert with a URI ending in the new row's id.
		long id = ContentUris.parseId(resolver.insert(DrawingColumns.CONTENT_URI, values));
		assertEquals("Porch", text(DrawingColumns.CONTENT_URI, "name", id));

		// Each sub-path gives `_id` plus one Base64 column named like the path.
		for (String part : new String[] { "image", "thumbnail" }) {
			Cursor c = resolver.query(Uri.withAppendedPath(DrawingColumns.CONTENT_URI, part), new String[] { "_id", part },
					"_id = ?", new String[] { Long.toString(id) }, null);
			assertTrue(c.moveToFirst());
			assertEquals(id, c.getLong(0));
			byte[] jpeg = Base64.decode(c.getString(1));
			c.close();
			// Java bytes are signed, so the first JPEG marker byte reads as -1; masking with 0xff
			// turns it into 255 for the comparison.
			assertEquals(0xff, jpeg[0] & 0xff);
			assertEquals(0xd8, jpeg[1] & 0xff);
			// Beyond the marker, the bytes must decode into an image.
			assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		}
	}

	@Test
	public void insertsUpdatesAndDeletesAFolderAMeasureAndItsPoints() throws Exception {
		ContentValues values = new ContentValues();
		values.put("name", "Loft");
		long folder = ContentUris.parseId(resolver.insert(FolderColumns.CONTENT_URI, values));
		values.put("name", "Roof");
		// An update answers the number of rows it changed, here the one folder.
		assertEquals(1, resolver.update(FolderColumns.CONTENT_URI, values, "_id=?", new String[] { Long.toString(folder) }));
		assertEquals("Roof", text(FolderColumns.CONTENT_URI, "name", folder));
		long drawing = createDrawing(RuntimeEnvironment.getApplication(), folder, "roof");

		values = new ContentValues();
		values.put("drawingId", drawing);
		values.put("x1", 1f);
		values.put("y1", 2f);
		values.put("x2", 30f);
		values.put("y2", 40f);
		values.put("type", 1);
		values.put("measureText", "50");
		long measure = ContentUris.parseId(resolver.insert(MeasureColumns.CONTENT_URI, values));
		values = new ContentValues();
		values.put("measureText", "55");
		assertEquals(1, resolver.update(MeasureColumns.CONTENT_URI, values, "_id=?", new String[] { Long.toString(measure) }));
		assertEquals("55", text(MeasureColumns.CONTENT_URI, "measureText", measure));

		// Two points of the same measure with `seq` 0 and 1, at x = 0 and x = 10.
		long[] points = new long[2];
		for (int i = 0; i < 2; i++) {
			values = new ContentValues();
			values.put("measureId", measure);
			values.put("x", 10f * i);
			values.put("y", 5f);
			values.put("seq", i);
			points[i] = ContentUris.parseId(resolver.insert(PointColumns.CONTENT_URI, values));
		}
		values = new ContentValues();
		values.put("y", 7.5f);
		// Selecting by `measureId` hits both points, so the count is 2.
		assertEquals(2, resolver.update(PointColumns.CONTENT_URI, values, "measureId=?", new String[] { Long.toString(measure) }));
		assertEquals("7.5", text(PointColumns.CONTENT_URI, "y", points[1]));
		assertEquals(1, resolver.delete(PointColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(points[0]) }));
		// Deleting the point with seq 0 leaves one point on the measure.
		assertEquals(1, count(PointColumns.CONTENT_URI, "measureId=?", measure));

		// a measure takes its points with it, a folder its drawings and their measures
		assertEquals(1, resolver.delete(MeasureColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(measure) }));
		// The delete above reported 1, for the measure row only, yet its remaining point is gone
		// too.
		assertEquals(0, count(PointColumns.CONTENT_URI, "measureId=?", measure));
		assertEquals(1, resolver.delete(FolderColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(folder) }));
		assertEquals(0, count(FolderColumns.CONTENT_URI, "_id=?", folder));
		// Removing the folder also removes the drawing made in it earlier.
		assertEquals(0, count(DrawingColumns.CONTENT_URI, "folderId=?", folder));
	}

	@Test
	public void aNewTopLevelFolderGoesInAtTheContentUriAndIsListedAtTheTop() {
		Folder folder = new Folder();
		folder.name = "Shed";
		// The folder has no parent set and is inserted at the content URI plus "folders"; it must
		// still appear among the folders with parent 0.
		resolver.insert(Uri.withAppendedPath(FolderContentProvider.getContentUri(), "folders"), folder.toContentValues());
		Cursor c = Folders.getFolderCursorByParent(RuntimeEnvironment.getApplication(), 0);
		boolean listed = false;
		// `|=` keeps `listed` true once any row is "Shed" and reads on to the end of the cursor.
		while (c.moveToNext())
			listed |= new Folder(c).name.equals("Shed");
		c.close();
		assertTrue(listed);
	}

	@Test
	public void aReadOnlyCursorGivesEachColumnOfItsRow() {
		// The cursor takes its column names up front; each added row is a map from column name to
		// value.
		ReadOnlyCursor c = new ReadOnlyCursor(FolderColumns.QUERY_COLUMNS);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("_id", 7L);
		row.put("parentId", 2L);
		row.put("name", "Shed");
		c.add(row);
		assertTrue(c.moveToFirst());
		// `Folder(Cursor)` reads `_id`, `parentId` and `name` from the current row, whatever kind
		// of cursor supplies it.
		Folder folder = new Folder(c);
		assertEquals(7, folder.id);
		assertEquals(2, folder.idParent);
		assertEquals("Shed", folder.name);
	}

	@Test
	public void listsTheHelpItems() {
		// Ranked ascending, there must be four English items, with the quickstart page first.
		Cursor c = resolver.query(HelpItemColumns.CONTENT_URI, HelpItemColumns.QUERY_COLUMNS, "language=?", new String[] { "en" }, "ranking ASC");
		assertEquals(4, c.getCount());
		c.moveToFirst();
		HelpItem first = new HelpItem(c);
		c.close();
		assertEquals("Quickstart", first.title);
		assertEquals("quickstart.html", first.filename);
	}

	@Test
	public void refusesAnUnknownUri() {
		// The "folders" path with an unknown segment matches no route.
		Uri unknown = Uri.parse("content://" + FolderContentProvider.getAuthority() + "/folders/unknown");
		try {
			resolver.query(unknown, null, null, null, null);
			// `fail()` throws an `AssertionError`, which the catch below does not take, so a query
			// that succeeds ends the test.
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Unknown URI"));
		}
		try {
			// Help items can be queried but not inserted; the provider refuses with "Unsupported"
			// instead of "Unknown URI".
			resolver.insert(HelpItemColumns.CONTENT_URI, new ContentValues());
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Unsupported"));
		}
	}
}
