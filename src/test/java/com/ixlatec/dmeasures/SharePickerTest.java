/*
 * Tests SharePicker, the screen that shares or saves a chosen set of drawings. The fixture has
 * three drawings, each with a red 2.5 m arrow: Hall and Stairs in the home folder, and Wall in its
 * subfolder Kitchen. The picker is opened from the launcher's Share menu item and the home group
 * is ticked. Then the share button either leads through a format dialog to a chooser intent whose
 * streams are decoded, or the save button leads through the folder dialog to files on disk.
 * Preferences set beforehand decide the format, per-folder PDF merging and subfolders, and
 * SettingsActivityTest calls the fixture and helpers on its own instance.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Measures;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SharePickerTest extends AppTestCase
{
	Context context;
	/**
	 * Controller of the picker opened last, kept so that a save can destroy and rebuild it to
	 * mimic a turn of the device.
	 */
	ActivityController<SharePicker> controller;

	@Before
	public void twoFoldersWithMeasuredDrawings() throws Exception {
		context = RuntimeEnvironment.getApplication();
		long home = defaultFolderId(context);
		ContentValues folder = new ContentValues();
		folder.put("name", "Kitchen");
		// Kitchen is made a child of the home folder, so ticking home takes in all three drawings.
		folder.put("parentId", home);
		long kitchen = Folders.insertFolder(context, folder);
		drawing(home, "Hall");
		drawing(home, "Stairs");
		drawing(kitchen, "Wall");
	}

	/** A drawing with a red arrow across its middle, "2.5 m". */
	long drawing(long folderId, String name) throws Exception {
		long id = createDrawing(context, folderId, name);
		// Sets the name column to the given name after the drawing is created.
		rename(id, name);
		ContentValues m = new ContentValues();
		m.put("drawingId", id);
		m.put("x1", 0.1f); m.put("y1", 0.5f); m.put("x2", 0.9f); m.put("y2", 0.5f); m.put("x3", 0.5f); m.put("y3", 0.5f);
		m.put("type", 0); m.put("subtype", 1);
		m.put("measureText", "2.5"); m.put("dimension", "m");
		m.put("color", "ff0000"); m.put("textcolor", "ffffff"); m.put("measureComment", "");
		Measures.insertMeasure(context, m);
		return id;
	}

	void rename(long drawingId, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		Drawings.updateDrawing(context, drawingId, values);
	}

	/** Picks the item of the launcher's menu that has this title: the activity it starts. */
	static Intent startFromMenu(String title) {
		DrawingListActivity launcher = Robolectric.setupActivity(DrawingListActivity.class);
		// RoboMenu lets the launcher fill a menu without a real action bar; each item whose title
		// matches is selected.
		Menu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				launcher.onOptionsItemSelected(menu.getItem(i));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Resolving through the package manager makes the intent name its class so
		// Robolectric.buildActivity can construct it; with no matching title
		// getNextStartedActivity gives null and this line throws.
		intent.setClassName(launcher, launcher.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent;
	}

	/** Opens the picker from the launcher's menu and ticks the home folder (with its subfolder). */
	SharePicker openPickerAndTickAll() throws Exception {
		Intent intent = startFromMenu("Share");
		assertEquals(SharePicker.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(SharePicker.class, intent).setup();
		SharePicker picker = controller.get();
		// The adapter is set after setup returns, so the test waits for it before reading the
		// groups.
		idleUntil(() -> picker.mAdapter != null);
		ExpandableListView list = picker.getExpandableListView();
		// Two groups are expected; group 0 is the home folder, and its check box ticks it together
		// with its subfolder.
		assertEquals(2, picker.mAdapter.getGroupCount());
		picker.mAdapter.getGroupView(0, false, null, list).findViewById(R.id.check).performClick();
		return picker;
	}

	/**
	 * Checks a row of the latest format dialog and confirms it; in the tests below position 0
	 * gives JPEG and position 1 gives PDF.
	 */
	void chooseFormat(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) dialog.findViewById(android.R.id.list)).setItemChecked(position, true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	ArrayList<Uri> sharedStreams(SharePicker picker, String type) throws Exception {
		// Waits for the chooser, unwraps the share intent it carries, and checks that this intent
		// sends several streams of the given MIME type and that the picker has finished.
		idleUntil(() -> shadowOf(picker).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(picker).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(type, share.getType());
		assertTrue(picker.isFinishing());
		return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void sharesOneJpegPerDrawingWithItsMeasures() throws Exception {
		SharePicker picker = openPickerAndTickAll();
		picker.findViewById(R.id.shareButton).performClick();
		chooseFormat(0);
		ArrayList<Uri> streams = sharedStreams(picker, "image/jpeg");
		assertEquals(3, streams.size());
		for (Uri uri : streams) {
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				Bitmap jpeg = BitmapFactory.decodeStream(in);
				int red = 0;
				for (int y = 0; y < jpeg.getHeight(); y++) {
					// The arrow runs from 0.1 to 0.9 of the width at half height, so the column at
					// one fifth crosses it, such as x = 80 in a 400 px wide image; any clearly red
					// pixel in that column counts.
					int p = jpeg.getPixel(jpeg.getWidth() / 5, y);
					if (Color.red(p) > 180 && Color.green(p) < 90) red++;
				}
				assertTrue(red > 0);
			}
		}
	}

	@Test
	public void sharesOnePdfPerDrawingWithPhotoAndMeasures() throws Exception {
		SharePicker picker = openPickerAndTickAll();
		picker.findViewById(R.id.shareButton).performClick();
		chooseFormat(1);
		ArrayList<Uri> streams = sharedStreams(picker, "application/pdf");
		assertEquals(3, streams.size());
		for (Uri uri : streams) {
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				PdfReader reader = new PdfReader(in);
				assertEquals(1, reader.getNumberOfPages());
				// a landscape page for the landscape photo
				assertEquals(842f, reader.getPageSizeWithRotation(1).getWidth(), 0.5f);
				String page = new String(reader.getPageContent(1), "ISO-8859-1");
				// the photo, inline, fitted between the margins; the red arrow and its text
				assertTrue(page.contains("545 57.67 25 cm\nBI"));
				assertTrue(page.contains("/H 300") && page.contains("/W 400"));
				assertTrue(page.contains("1 0 0 RG"));
				assertTrue(page.contains("(2.5m)Tj"));
			}
		}
	}

	/**
	 * Saves through the folder dialog: a new folder "export" made under its start folder. When
	 * turned, the device turns while the dialog is open, and the picker made again gets its answer.
	 */
	File saveToNewFolder(SharePicker picker, boolean turned) throws Exception {
		// The save button starts the folder dialog, and chooseNewFolder makes the folder and fills
		// in its result.
		picker.findViewById(R.id.saveButton).performClick();
		idleUntil(() -> shadowOf(picker).peekNextStartedActivity() != null);
		Intent pick = shadowOf(picker).getNextStartedActivity();
		FolderDialog dialog = chooseNewFolder(pick, "export");
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		SharePicker receiver = picker;
		// Mimics a turn of the device: state is saved, the picker is destroyed, and a new one
		// built from the same intent and bundle receives the dialog result, so the pending save
		// has to survive in the saved state.
		if (turned) {
			Bundle saved = new Bundle();
			controller.saveInstanceState(saved).pause().stop().destroy();
			receiver = Robolectric.buildActivity(SharePicker.class, controller.getIntent()).setup(saved).get();
		}
		shadowOf(receiver).receiveResult(pick, Activity.RESULT_OK, result);
		// The folder picked must be the new "export" under the dialog's start path, and a toast
		// confirms where the files went.
		File export = new File(result.getStringExtra("RESULT_PATH"));
		assertEquals(new File(pick.getStringExtra("START_PATH"), "export"), export);
		assertEquals("Saved to " + export, ShadowToast.getTextOfLatestToast());
		assertTrue(receiver.isFinishing());
		return export;
	}

	@Test
	public void savesPdfsMergedPerFolderIntoSubfolders() throws Exception {
		prefs().putString("save_format", "pdf").putBoolean("merge_pdf_folder", true).commit();
		File export = saveToNewFolder(openPickerAndTickAll(), true);
		// Hall and Stairs make two pages in the home folder's PDF and Wall makes one in Kitchen's;
		// no other file is written.
		assertEquals(2, new PdfReader(new File(export, "My drawings/My_drawings.pdf").getPath()).getNumberOfPages());
		assertEquals(1, new PdfReader(new File(export, "My drawings/Kitchen/Kitchen.pdf").getPath()).getNumberOfPages());
		assertEquals(2, files(export).size());
	}

	@Test
	public void savesJpegsIntoTheirFoldersAlsoWithPdfMergingOn() throws Exception {
		// Merging applies to PDFs only, so JPEGs still go out one per drawing into folder paths.
		prefs().putString("save_format", "jpg").putBoolean("merge_pdf_folder", true).commit();
		File export = saveToNewFolder(openPickerAndTickAll(), false);
		// The list is sorted by path, so Kitchen/Wall falls between Hall and Stairs.
		assertEquals(Arrays.asList(new File(export, "My drawings/Hall.jpg"), new File(export, "My drawings/Kitchen/Wall.jpg"),
				new File(export, "My drawings/Stairs.jpg")), files(export));
	}

	@Test
	public void drawingsOfTheSameNameAreSavedUnderDistinctNames() throws Exception {
		// Files go straight into the export folder, so all three names collide.
		prefs().putString("save_format", "jpg").putBoolean("save_to_subfolder", false).commit();
		// three of one long name: each further one gets a counter within 27 characters
		Cursor c = Drawings.getDrawingsCursor(context);
		while (c.moveToNext())
			rename(c.getLong(0), "Measures of the north wall, kitchen");
		c.close();
		File export = saveToNewFolder(openPickerAndTickAll(), false);
		// One file keeps the shortened name ending in _k and the other two end in _1 and _2;
		// digits sort before letters, so the check does not depend on which drawing got which
		// name.
		assertEquals(Arrays.asList(new File(export, "Measures_of_the_north_wall_1.jpg"), new File(export, "Measures_of_the_north_wall_2.jpg"),
				new File(export, "Measures_of_the_north_wall_k.jpg")), files(export));
	}

	SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	/**
	 * Collects every regular file below dir recursively and sorts them by path, so comparisons do
	 * not depend on the order of listFiles, which is unspecified.
	 */
	static List<File> files(File dir) {
		List<File> all = new ArrayList<File>();
		for (File f : dir.listFiles())
			if (f.isDirectory())
				all.addAll(files(f));
			else
				all.add(f);
		Collections.sort(all);
		return all;
	}
}
