/*
 * Exercises the launcher's backup, verify, restore-merge and restore-replace menu items, the
 * trial-data import and the database upgrades from older schema versions. Each test fills the
 * app's database through DatabaseHelper with makeData, takes a snapshot of it as sorted text rows,
 * runs the action and compares a new snapshot with the first. runMenu and importTrial start the
 * action and spin the main looper until a result dialog appears. Between backup and restore,
 * uninstall and onDevice let the restore run as a fresh install or as another device. The Before
 * method here sets the device id to A for each test, after AppTestCase has mounted storage.
 */
package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.provider.FolderContentProvider;
import com.ixlatec.dmeasures.task.ImportTrialDataTask;
import com.ixlatec.dmeasures.util.ImageUtil;

import com.android.vending.licensing.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BackupRestoreTest extends AppTestCase
{
	/**
	 * The title of the result dialog when the task succeeded; titles are compared as text, so an
	 * error dialog fails the assert and shows its own title.
	 */
	static final String DONE = "Done";

	/**
	 * Read on each call, since Robolectric creates a new application for each test.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Two folders, each with a drawing: an arrow with its text in one, a freehand line of three points in the other. */
	static void makeData() throws Exception {
		DatabaseHelper db = DatabaseEntities.getDatabaseHelper(app());
		// Both folders are top-level because named sets no parentId, so snapshot lists them with a
		// null parent.
		for (String folderName : new String[] { "Garden", "House" }) {
			// insertFolder returns the new folder's id, which createDrawing takes; the photo file
			// gets the folder's name, so the cache holds Garden.jpg and House.jpg, each 400x300.
			long drawingId = createDrawing(app(), db.insertFolder(named(folderName)), folderName);
			// The drawing is renamed after it is made, so its snapshot row reads, for example,
			// drawing Garden/Garden photo.
			db.updateDrawing(named(folderName + " photo"), drawingId);
			// Only House gets the freehand measure, so only House's drawing has points.
			addMeasure(db, drawingId, folderName.equals("House"));
		}
	}

	static ContentValues named(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return values;
	}

	/**
	 * Both kinds share the ends (10, 20) and (110, 20), unit m and colour ff0000.
	 */
	static void addMeasure(DatabaseHelper db, long drawingId, boolean freehand) {
		ContentValues m = new ContentValues();
		m.put("drawingId", drawingId);
		m.put("x1", 10f); m.put("y1", 20f); m.put("x2", 110f); m.put("y2", 20f);
		m.put("type", freehand ? Measure.TYPE_FREEHAND : Measure.TYPE_ARROW);
		m.put("subtype", freehand ? Measure.SUBTYPE_FREEHAND_THIN : Measure.SUBTYPE_ARROW_END);
		// Only the arrow gets a text; the freehand row has none, and snapshot prints that as null.
		if (!freehand)
			m.put("measureText", "2,5");
		m.put("dimension", "m");
		m.put("color", "ff0000");
		long measureId = db.insertMeasure(m);
		// Because freehand is part of the loop condition, an arrow gets no points; a freehand gets
		// seq 0, 1, 2 at (10, 20), (60, 21) and (110, 22).
		for (int seq = 0; freehand && seq < 3; seq++) {
			ContentValues p = new ContentValues();
			p.put("measureId", measureId);
			p.put("x", 10f + seq * 50);
			p.put("y", 20f + seq);
			p.put("seq", seq);
			db.insertPoint(p);
		}
	}

	/**
	 * The data as rows of text, ids replaced by the names they point at; each drawing's row tells
	 * the size of its photo and thumbnail files as they decode, and whether its scaled image does
	 * (another device makes that to its own screen's size).
	 */
	static List<String> snapshot() {
		return snapshot(DatabaseEntities.getDatabaseHelper(app()));
	}

	/**
	 * Takes any DatabaseHelper, so the import test can compare the trial database with the app's.
	 */
	static List<String> snapshot(DatabaseHelper db) {
		List<String> rows = new ArrayList<String>();
		// The LEFT JOIN keeps top-level folders, whose parent name comes back null, giving rows
		// such as folder Garden in null.
		Cursor c = db.rawQuery("SELECT f.name, p.name FROM folders f LEFT JOIN folders p ON f.parentId = p._id", null);
		while (c.moveToNext())
			rows.add("folder " + c.getString(0) + " in " + c.getString(1));
		c.close();
		// Folder names stand in for folderId, and the image columns are turned into decoded sizes,
		// so rows from different databases compare equal even where ids and paths differ.
		c = db.rawQuery("SELECT f.name, d.name, d.orientation, d.dbversion, d.fullimage, d.image, d.thumbnail"
				+ " FROM drawings d JOIN folders f ON d.folderId = f._id", null);
		// Each row reads folder/name, orientation, dbversion, the full image's size, whether the
		// scaled image decodes to anything other than what a path with no file gives, and the
		// thumbnail's size.
		while (c.moveToNext())
			rows.add("drawing " + c.getString(0) + "/" + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3)
					+ size(c.getString(4)) + " " + !size(c.getString(5)).equals(size("file:/none")) + size(c.getString(6)));
		c.close();
		// One row per measure of the table measueres. The correlated subquery joins the measure's
		// points in seq order into x,y,seq triples separated by spaces, and it yields null when
		// the measure has no points.
		c = db.rawQuery("SELECT d.name, m.type, m.subtype, m.measureText, m.dimension, m.color, m.x1, m.y1, m.x2, m.y2, m.textcolor, m.measureComment,"
				+ " (SELECT group_concat(x || ',' || y || ',' || seq, ' ') FROM (SELECT * FROM points p WHERE p.measureId = m._id ORDER BY seq))"
				+ " FROM measueres m JOIN drawings d ON m.drawingId = d._id", null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder("measure");
			// Every column is read as text and nulls are appended as null, so each row holds the
			// raw stored values.
			for (int i = 0; i < c.getColumnCount(); i++)
				row.append(' ').append(c.getString(i));
			rows.add(row.toString());
		}
		c.close();
		// Sorting removes any dependence on row order or _id values, so the snapshots of two
		// databases can be compared with equals.
		Collections.sort(rows);
		return rows;
	}

	/**
	 * inJustDecodeBounds reads only the image's header and fills outWidth and outHeight without
	 * decoding pixels. File(URI) accepts only file URIs, so the drawing's columns must hold file
	 * URIs here.
	 */
	static String size(String uri) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(URI.create(uri)).getPath(), o);
		return " " + o.outWidth + "x" + o.outHeight;
	}

	/**
	 * Builds a new launcher on each call, so after uninstall it works on the new database.
	 */
	static DrawingListActivity startApp() {
		return Robolectric.buildActivity(DrawingListActivity.class).setup().get();
	}

	/** Chooses the launcher's menu item of that title and waits for the dialog that tells the task's result. */
	static AlertDialog runMenu(DrawingListActivity launcher, int title) throws Exception {
		// The launcher's own onCreateOptionsMenu fills the menu, so the item is found by the title
		// the user sees.
		RoboMenu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		// The wait ends only on a dialog that differs from this one and is not a ProgressDialog,
		// so a progress dialog shown while the task runs does not end it; idleUntil fails after 20
		// seconds if no result appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		launcher.onOptionsItemSelected(menu.findMenuItem(launcher.getString(title)));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** A fresh install: no database and no files of the app; the backup on external storage stays. */
	static void uninstall() {
		// The app keeps its database helpers in static fields, so both are closed before the file
		// is deleted.
		DatabaseEntities.closeDatabase();
		FolderContentProvider.closeDatabase();
		app().deleteDatabase("dmeasures.db");
		// Empties the files folder only; external storage, where the backup lies, is left as it
		// is.
		for (File f : app().getFilesDir().listFiles())
			f.delete();
	}

	/** The device the data is backed up on. */
	@org.junit.Before
	public void onDeviceA() {
		// Backups are made as device A; tests call onDevice("B") to restore as another device.
		onDevice("A");
	}

	static void onDevice(String id) {
		// Sets ANDROID_ID in Settings.Secure, which is the id these tests change to act as another
		// device.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	@Test
	public void backupThenVerifyChangesNothing() throws Exception {
		makeData();
		List<String> data = snapshot();
		DrawingListActivity launcher = startApp();

		assertEquals(DONE, title(runMenu(launcher, R.string.menu_backup)));
		ZipFile zip = new ZipFile(launcher.getBackupFile());
		assertNotNull(zip.getEntry("dmeasures.xml"));
		// One entry named original/<digits>.jpg for each of the two drawings; the pattern matches
		// no other name.
		assertEquals(2, Collections.list(zip.entries()).stream().filter(e -> e.getName().matches("original/\\d+\\.jpg")).count());
		zip.close();

		assertEquals(DONE, title(runMenu(launcher, R.string.menu_verify_backup)));
		// Equal snapshots show that verifying changed nothing.
		assertEquals(data, snapshot());
	}

	@Test
	public void restoreMergesIntoAnEmptyInstallAndIntoOneWithData() throws Exception {
		makeData();
		List<String> data = snapshot();
		assertEquals(DONE, title(runMenu(startApp(), R.string.menu_backup)));
		// After uninstall the database and files are gone, but the zip on external storage stays
		// for device B to restore into an empty install.
		uninstall();
		onDevice("B");

		assertEquals(DONE, title(runMenu(startApp(), R.string.menu_restore_merge)));
		assertEquals(data, snapshot());

		// merged again into what it restored, from another device: the folders are matched by name, drawings and measures come twice
		assertEquals(DONE, title(runMenu(startApp(), R.string.menu_restore_merge)));
		List<String> twice = snapshot();
		// Each folder row appears once, and each drawing and measure row appears twice.
		for (String row : data)
			assertEquals(row, row.startsWith("folder") ? 1 : 2, Collections.frequency(twice, row));
		// Worked count: 6 rows before (2 folders, 2 drawings, 2 measures); the second merge adds
		// the 2 drawings and 2 measures again, giving 10.
		assertEquals(data.size() + 4, twice.size());
	}

	@Test
	public void restoreMergeOnTheSameDeviceBringsBackADeletedDrawingAndDoublesNothing() throws Exception {
		makeData();
		List<String> data = snapshot();
		DrawingListActivity launcher = startApp();
		assertEquals(DONE, title(runMenu(launcher, R.string.menu_backup)));
		// Finds the House drawing through its folder's name, because the test does not know the
		// ids.
		Cursor c = DatabaseEntities.getDatabaseHelper(app()).rawQuery("SELECT d._id FROM drawings d JOIN folders f ON d.folderId = f._id WHERE f.name = 'House'", null);
		c.moveToFirst();
		Drawings.deleteDrawing(app(), c.getLong(0));
		c.close();
		// The deleted drawing takes its measure row with it: 6 rows become 4.
		assertEquals(data.size() - 2, snapshot().size());

		// On device A the first merge brings back the deleted drawing without doubling Garden's;
		// the second must then find everything in place and add nothing.
		for (int merge = 0; merge < 2; merge++) {
			assertEquals(DONE, title(runMenu(launcher, R.string.menu_restore_merge)));
			assertEquals(data, snapshot());
		}
	}

	@Test
	public void restoreReplacesWhatIsThere() throws Exception {
		makeData();
		List<String> data = snapshot();
		assertEquals(DONE, title(runMenu(startApp(), R.string.menu_backup)));
		// The data now differs both ways: House and its drawing are gone, and a drawing named
		// other is added to the default folder.
		Cursor c = Folders.getFolderCursor(app(), "House");
		c.moveToFirst();
		Folders.deleteFolder(app(), c.getLong(0));
		c.close();
		createDrawing(app(), defaultFolderId(app()), "other");
		assertNotEquals(data, snapshot());

		DrawingListActivity launcher = startApp();
		// Replace must drop the added drawing and bring House back, so the snapshot equals the one
		// taken before the backup.
		assertEquals(DONE, title(runMenu(launcher, R.string.menu_restore_replace)));
		assertEquals(data, snapshot());
	}

	/** The app's files of that ending (on its storage or in its files folder) that the process holds open. */
	static List<String> openFiles(String ending) throws IOException {
		List<String> open = new ArrayList<String>();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String file = Files.readSymbolicLink(fd.toPath()).toString();
				// Compared with canonical paths because the descriptor links point at resolved
				// paths.
				if (file.endsWith(ending) && (file.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath())
						|| file.startsWith(app().getFilesDir().getCanonicalPath())))
					open.add(file);
			} catch (IOException closed) {
			}
		}
		return open;
	}

	/**
	 * A backup edited by hand, its foreign keys on lines of their own and its points without their
	 * _id column, restores as it was made; the restore holds none of the photos open.
	 */
	@Test
	public void restoreReadsAnEditedBackupAndKeepsNoPhotoOpen() throws Exception {
		makeData();
		List<String> data = snapshot();
		DrawingListActivity launcher = startApp();
		assertEquals(DONE, title(runMenu(launcher, R.string.menu_backup)));
		// The zip is rebuilt in memory entry by entry. Every entry is copied and only
		// dmeasures.xml is changed; the result is then written over the backup.
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		try (ZipFile zip = new ZipFile(launcher.getBackupFile()); ZipOutputStream out = new ZipOutputStream(edited)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				byte[] bytes = zip.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("dmeasures.xml")) {
					// Moves the number of each <col name='...Id'> element onto a line of its own:
					// <col name='folderId'>3< becomes the tag, a newline, two spaces and 3, then a
					// newline and <. _id does not match, because the pattern needs Id after word
					// characters.
					String xml = new String(bytes, "UTF-8").replaceAll("(<col name='\\w+Id'>)(\\d+)<", "$1\n  $2\n<");
					int points = xml.indexOf("<table name='points'>");
					// From the points table on, every _id column is removed; the tables before it
					// keep theirs.
					bytes = (xml.substring(0, points) + xml.substring(points).replaceAll("<col name='_id'>\\d+</col>", "")).getBytes("UTF-8");
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(bytes);
			}
		}
		// Overwrites the backup at its usual path, so the restore reads the edited zip.
		Files.write(launcher.getBackupFile().toPath(), edited.toByteArray());
		uninstall();
		onDevice("B");

		assertEquals(DONE, title(runMenu(startApp(), R.string.menu_restore_merge)));
		// After the restore, no .jpg on storage or in the files folder is still held open by the
		// process.
		assertEquals(Collections.emptyList(), openFiles(".jpg"));
		assertEquals(data, snapshot());
	}

	@Test
	public void corruptZipGivesTheErrorAndChangesNothing() throws Exception {
		makeData();
		List<String> data = snapshot();
		DrawingListActivity launcher = startApp();
		launcher.getBackupFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(launcher.getBackupFile())) {
			// The file starts with the signature of a zip entry but the rest is not a zip.
			out.write("PK\3\4 not a zip".getBytes());
		}
		// Verify and replace must each show the error title and leave the data as it was.
		for (int menu : new int[] { R.string.menu_verify_backup, R.string.menu_restore_replace }) {
			assertEquals(launcher.getString(R.string.title_error), title(runMenu(launcher, menu)));
			assertEquals(data, snapshot());
		}
	}

	/** The trial's provider: its own database, served at the URIs the import asks. */
	public static class TrialProvider extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider itself; the test sets it before
		 * registering the provider and closes it at its end.
		 */
		static DatabaseHelper trial;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The last path segment names what is asked for: measures is served from the table
			// measueres, other names from the table of that name.
			String table = uri.getLastPathSegment();
			if (!table.equals("image") && !table.equals("thumbnail"))
				return trial.query(table.equals("measures") ? "measueres" : table, projection, selection, args, null, null, sort);
			// For image and thumbnail, the drawings column named by the segment holds a file URI;
			// selection and args pass through, so the import can ask for one drawing.
			Cursor c = trial.query("drawings", new String[] { "_id", table }, selection, args, null, null, null);
			// Rows carry two values, _id and the Base64 of the file's bytes, under the caller's
			// projection, so the caller must ask for exactly two columns in that order.
			MatrixCursor images = new MatrixCursor(projection);
			while (c.moveToNext())
				images.addRow(new Object[] { c.getLong(0), Base64.encode(ImageUtil.readFromFile(URI.create(c.getString(1)))) });
			c.close();
			return images;
		}

		/**
		 * The provider only serves queries; the other operations do nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Runs the trial import as the launcher's menu does, and waits for the dialog that tells its result. */
	static AlertDialog importTrial(DrawingListActivity launcher) throws Exception {
		// Unlike runMenu, any new dialog ends the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The task is run directly because the menu does not offer the import in this build.
		new ImportTrialDataTask(launcher, launcher).execute();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void trialImportCopiesADrawingWithItsMeasuresAndASecondImportAddsItAgain() throws Exception {
		// The ContextWrapper sends every database name to the path of trial.db, so the trial's
		// DatabaseHelper gets a file of its own beside the app's database.
		TrialProvider.trial = new DatabaseHelper(new ContextWrapper(app()) {
			@Override
			public File getDatabasePath(String name) {
				return super.getDatabasePath("trial.db");
			}
		});
		// Garden in House, a folder the user has too
		DatabaseEntities.getDatabaseHelper(app()).insertFolder(named("House"));
		ContentValues garden = named("Garden");
		// Garden's parentId is the trial's own House id, which can differ from the user's House
		// id, so the import has to match the folder by name.
		garden.put("parentId", TrialProvider.trial.insertFolder(named("House")));
		ContentValues drawing = named("Garden photo");
		drawing.put("folderId", TrialProvider.trial.insertFolder(garden));
		// image and fullimage are the same 400x300 file; the thumbnail is 128x96.
		drawing.put("image", writeJpeg(new File(app().getCacheDir(), "trial/1.jpg"), 400, 300).toURI().toString());
		drawing.put("thumbnail", writeJpeg(new File(app().getCacheDir(), "trial/1_thumb.jpg"), 128, 96).toURI().toString());
		drawing.put("fullimage", drawing.getAsString("image"));
		drawing.put("orientation", 90);
		long drawingId = TrialProvider.trial.insertDrawing(drawing);
		addMeasure(TrialProvider.trial, drawingId, false);
		addMeasure(TrialProvider.trial, drawingId, true);
		// Both measures get a text colour and a comment, so the import must carry those columns
		// too.
		TrialProvider.trial.getWritableDatabase().execSQL("UPDATE measueres SET textcolor = '0000ff', measureComment = 'by the door'");
		// Registers the provider at the authority of the demo URI that the import queries.
		Robolectric.buildContentProvider(TrialProvider.class).create(DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI).getAuthority());

		DrawingListActivity launcher = startApp();
		RoboMenu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		assertNull("not offered in the trial build", menu.findMenuItem(launcher.getString(R.string.menu_import_trial)));
		assertEquals(DONE, title(importTrial(launcher)));
		// After one import the app's rows equal the trial database's rows.
		List<String> data = snapshot(TrialProvider.trial);
		assertEquals(data, snapshot());

		// the folders are found by name and stay where they are; the drawing and its measures come twice
		assertEquals(DONE, title(importTrial(launcher)));
		List<String> twice = snapshot();
		for (String row : data)
			assertEquals(row, row.startsWith("folder") ? 1 : 2, Collections.frequency(twice, row));
		// Worked count: 5 rows (2 folders, 1 drawing, 2 measures); the second import adds the
		// drawing and its 2 measures again, giving 8.
		assertEquals(data.size() + 3, twice.size());
		TrialProvider.trial.close();
	}

	/** Gives the app's database the tables that an older version's upgrades left. */
	void downgrade(int version) {
		SQLiteDatabase db = DatabaseEntities.getDatabaseHelper(app()).getWritableDatabase();
		// From version 27 on the rebuilt folders table keeps parentId; below 27 it has only _id
		// and name.
		String columns = version >= 27 ? "_id, name, parentId" : "_id, name";
		// before version 28, folders had no foreign key; parentId came by ALTER TABLE in 27, with '$UP$'
		db.execSQL("PRAGMA foreign_keys=OFF");
		db.execSQL("CREATE TABLE old (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT" + (version >= 27 ? ", parentId INTEGER)" : ")"));
		db.execSQL("INSERT INTO old SELECT " + columns + " FROM folders" + (version >= 27 ? "" : " WHERE name != '$UP$'"));
		db.execSQL("DROP TABLE folders");
		db.execSQL("ALTER TABLE old RENAME TO folders");
		// Each item is a table and a column; replacing the space gives, for example, ALTER TABLE
		// drawings DROP COLUMN dbversion. The version check is inside the loop, so from version 16
		// on no column is dropped.
		for (String column : "drawings dbversion,drawings orientation,measueres measureComment,measueres textcolor".split(","))
			if (version < 16)
				db.execSQL("ALTER TABLE " + column.replace(" ", " DROP COLUMN "));
		// Lowering the stored version makes the next open run every upgrade step from there up.
		db.setVersion(version);
		// Closing the helpers makes the next startApp open the file again, and that open runs the
		// upgrade.
		closeDatabases();
	}

	@Test
	public void olderDatabasesOpenAsVersion28WithTheirData() throws Exception {
		makeData();
		List<String> data = snapshot();
		downgrade(27);
		startApp();
		// Opening through the launcher has upgraded the file to 28.
		assertEquals(28, DatabaseEntities.getDatabaseHelper(app()).getReadableDatabase().getVersion());
		assertEquals(data, snapshot());
		// the foreign keys hold: a drawing can be added, and a folder's delete takes its drawings and measures along
		assertTrue(createDrawing(app(), defaultFolderId(app()), "new") > 0);
		DatabaseEntities.getDatabaseHelper(app()).delete("folders", "name=?", new String[] { "House" });
		List<String> left = snapshot();
		// Worked count: 6 rows, plus the drawing named new, which has no measure, minus House's
		// folder, drawing and measure rows: 6 + 1 - 3 = 4.
		assertEquals(data.size() + 1 - 3, left.size());
		assertFalse(left.toString().contains("House"));

		// from version 15 on, through every upgrade step (left has no points, which version 20 makes anew)
		downgrade(15);
		startApp();
		assertEquals(28, DatabaseEntities.getDatabaseHelper(app()).getReadableDatabase().getVersion());
		assertEquals(left, snapshot());
	}
}
