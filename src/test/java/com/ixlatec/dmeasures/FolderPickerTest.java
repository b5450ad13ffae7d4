/*
 * Tests the folder picker end to end: listing, choosing, sorting, filtering, and creating,
 * renaming and deleting folders, plus how the drawing launcher follows the chosen folder. Folders
 * are inserted straight into the database, then each picker is built with Robolectric and the
 * tests wait until its adapter holds a cursor, since the rows are loaded later. Results travel by
 * hand: a test reads the result the picker or a child activity set and passes it to the launcher
 * or picker with receiveResult. newDrawing then proves which folder the launcher is showing by
 * making a drawing and reading its folder id back.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FolderPickerTest extends AppTestCase
{
	/**
	 * Inserts a folder row holding only a name and returns its new id.
	 */
	private static long folder(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return Folders.insertFolder(RuntimeEnvironment.getApplication(), values);
	}

	private static FolderPicker open(Intent intent) throws Exception {
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, intent).setup().get();
		// The cursor is delivered after setup, so list checks made earlier would see no rows.
		idleUntil(() -> picker.mAdapter.getCursor() != null);
		return picker;
	}

	private static FolderPicker open() throws Exception {
		return open(new Intent(FolderPicker.PICK_ACTION, FolderColumns.CONTENT_URI));
	}

	private static CheckedTextView row(FolderPicker picker, int position) {
		ListView list = picker.getListView();
		// Builds the row view for a position straight from the adapter, so rows off screen can be
		// read as well.
		return (CheckedTextView) list.getAdapter().getView(position, null, list);
	}

	private static List<String> names(FolderPicker picker) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++)
			names.add(row(picker, i).getText().toString());
		return names;
	}

	private static MenuItem menuItem(Activity activity, int title) {
		Menu menu = new RoboMenu(activity);
		// A fresh RoboMenu is filled by the activity itself, and the item is found by its title
		// string, which keeps the tests free of menu item ids.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(activity.getString(title)))
				return menu.getItem(i);
		// Fails the test when the activity offers no item with that title, for example when the
		// menu was built without it.
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Long-clicks the folder's row and chooses the context menu's item. */
	private static void contextMenu(FolderPicker picker, String name, int item) {
		ListView list = picker.getListView();
		// Lets pending layout run so the list has child views before one is long-clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// ListView children hold only the rows on screen, so the row's position is shifted by the
		// first visible position; with no scrolling the offset is 0.
		list.getChildAt(names(picker).indexOf(name) - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The long-click opens a dialog titled with the folder's name; item 0 is rename and item 1
		// is delete in the tests below.
		assertEquals(name, shadowOf(menu).getTitle());
		shadowOf(menu).clickOnItem(item);
	}

	/** New drawing in the launcher's menu, a photo picked: the folder of the drawing that the editor gets. */
	private static long newDrawing(DrawingListActivity launcher, String photoName) throws Exception {
		launcher.onOptionsItemSelected(menuItem(launcher, R.string.new_drawing));
		Intent image = shadowOf(launcher).getNextStartedActivity();
		// A 320 by 240 JPEG stands for the photo the image picker would return.
		File photo = writeJpeg(new File(launcher.getCacheDir(), photoName + ".jpg"), 320, 240);
		shadowOf(launcher).receiveResult(image, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The editor is started later, so the test waits until a started activity is queued before
		// reading it.
		idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Cursor c = Drawings.getDrawingCursor(launcher, shadowOf(launcher).getNextStartedActivity()
				.getLongExtra(EditDrawingActivity.EXTRA_ID_DRAWING, -1));
		assertTrue(c.moveToFirst());
		// The editor's intent carries only the drawing id, so the folder is read from the stored
		// drawing.
		long folderId = new Drawing(c).id_folder;
		c.close();
		return folderId;
	}

	@Test
	public void pickedFolderIsListedByTheLauncherAndGetsNewDrawings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long garden = folder("Garden");
		createDrawing(context, garden, "lawn");
		ActivityController<DrawingListActivity> controller = Robolectric.buildActivity(DrawingListActivity.class).setup();
		DrawingListActivity launcher = controller.get();
		// The launcher does not start on Garden, so the lawn drawing is not listed yet.
		assertEquals(0, launcher.getListAdapter().getCount());

		launcher.onOptionsItemSelected(menuItem(launcher, R.string.menu_folder));
		Intent pick = shadowOf(launcher).getNextStartedActivity();
		assertEquals(FolderPicker.PICK_ACTION, pick.getAction());
		assertEquals(FolderColumns.CONTENT_URI, pick.getData());
		FolderPicker picker = open(new Intent(pick));
		// The two folders are listed by name, Garden before the default My drawings.
		assertEquals(Arrays.asList("Garden", "My drawings"), names(picker));
		picker.findViewById(R.id.okayButton).performClick();
		assertFalse(picker.isFinishing()); // nothing chosen yet
		// Choosing a row by id: position 0 is Garden, and that id is what comes back in the result
		// URI.
		picker.getListView().performItemClick(null, 0, garden);
		picker.findViewById(R.id.okayButton).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Uri chosen = shadowOf(picker).getResultIntent().getData();
		assertEquals(ContentUris.withAppendedId(FolderColumns.CONTENT_URI, garden), chosen);

		// The launcher is paused and stopped before the result arrives and resumed after, as when
		// it returns from the picker, and that resume shows Garden's one drawing.
		controller.pause().stop();
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		controller.restart().start().resume();
		assertEquals(1, launcher.getListAdapter().getCount());
		assertEquals(garden, newDrawing(launcher, "fence"));
	}

	@Test
	public void choiceOutlivesATurnOfTheDevice() throws Exception {
		long garden = folder("Garden");
		ActivityController<FolderPicker> controller = Robolectric.buildActivity(FolderPicker.class,
				new Intent(FolderPicker.PICK_ACTION, FolderColumns.CONTENT_URI)).setup();
		idleUntil(() -> controller.get().mAdapter.getCursor() != null);
		controller.get().getListView().performItemClick(null, 0, garden);
		// the device turns before OK
		Bundle saved = new Bundle();
		// Saving state and destroying the activity stands in for a rotation; the new picker gets
		// the same intent and the saved bundle.
		controller.saveInstanceState(saved).pause().stop().destroy();
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, controller.getIntent()).setup(saved).get();
		idleUntil(() -> picker.mAdapter.getCursor() != null);
		// The unconfirmed choice of Garden survives the restart, so OK still returns it.
		assertTrue(row(picker, 0).isChecked());
		picker.findViewById(R.id.okayButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(ContentUris.withAppendedId(FolderColumns.CONTENT_URI, garden), shadowOf(picker).getResultIntent().getData());
	}

	@Test
	public void renamedDefaultFolderIsStillTheLaunchersFolder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long home = defaultFolderId(context);
		createDrawing(context, home, "hall");
		FolderPicker picker = open();
		// Item 0 of the default folder's menu starts the rename activity.
		contextMenu(picker, "My drawings", 0);
		RenameFolder renamer = Robolectric.buildActivity(RenameFolder.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		renamer.mName.setText("Home");
		renamer.mOkay.performClick();

		DrawingListActivity launcher = Robolectric.setupActivity(DrawingListActivity.class);
		// The renamed default folder keeps its id, so a fresh launcher still lists hall and files
		// new drawings there.
		assertEquals(1, launcher.getListAdapter().getCount());
		assertEquals(home, newDrawing(launcher, "stairs"));
	}

	@Test
	public void deletedShownFolderGivesWayToTheDefaultFolder() throws Exception {
		long garage = folder("Garage");
		createDrawing(RuntimeEnvironment.getApplication(), garage, "car");
		ActivityController<DrawingListActivity> controller = Robolectric.buildActivity(DrawingListActivity.class).setup();
		DrawingListActivity launcher = controller.get();
		launcher.onOptionsItemSelected(menuItem(launcher, R.string.menu_folder));
		Intent pick = shadowOf(launcher).getNextStartedActivity();
		controller.pause().stop();
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(FolderColumns.CONTENT_URI, garage)));
		controller.restart().start().resume();
		assertEquals(1, launcher.getListAdapter().getCount());

		launcher.onOptionsItemSelected(menuItem(launcher, R.string.menu_folder));
		pick = shadowOf(launcher).getNextStartedActivity();
		FolderPicker picker = open(new Intent(pick));
		// Deleting the folder the launcher shows, then cancelling the picker, sends a canceled
		// result with no data.
		contextMenu(picker, "Garage", 1);
		picker.findViewById(R.id.cancelButton).performClick();
		controller.pause().stop();
		shadowOf(launcher).receiveResult(pick, shadowOf(picker).getResultCode(), null);
		controller.restart().start().resume();
		assertEquals(0, launcher.getListAdapter().getCount());
		// The launcher falls back to the default folder: it lists nothing and new drawings go
		// there.
		assertEquals(defaultFolderId(launcher), newDrawing(launcher, "bike"));
		assertFalse(new File(launcher.getFilesDir(), "-1.jpg").exists());
	}

	@Test
	public void withNoFolderLeftTheLauncherStartsAndAPickedNewFolderTakesDrawings() throws Exception {
		FolderPicker picker = open();
		// Deleting the default folder leaves no folders at all.
		contextMenu(picker, "My drawings", 1);
		assertEquals(Arrays.asList(), names(picker));

		ActivityController<DrawingListActivity> controller = Robolectric.buildActivity(DrawingListActivity.class).setup();
		DrawingListActivity launcher = controller.get();
		assertEquals(0, launcher.getListAdapter().getCount());
		Menu menu = new RoboMenu(launcher);
		// The launcher still starts and builds its menu with no folders left.
		assertTrue(launcher.onCreateOptionsMenu(menu));
		assertNull(menu.findItem(1)); // no New drawing without a folder

		launcher.onOptionsItemSelected(menuItem(launcher, R.string.menu_folder));
		Intent pick = shadowOf(launcher).getNextStartedActivity();
		picker = open(new Intent(pick));
		picker.findViewById(R.id.add_folder).performClick();
		Intent create = shadowOf(picker).getNextStartedActivity();
		CreateFolder creator = Robolectric.buildActivity(CreateFolder.class, create).setup().get();
		creator.mName.setText("Loft");
		creator.mOkay.performClick();
		// The new folder's id comes back in the "folder_id" extra of CreateFolder's result.
		long loft = shadowOf(creator).getResultIntent().getLongExtra("folder_id", -1);
		shadowOf(picker).receiveResult(create, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
		// picker was reassigned above, so the lambda needs this effectively final copy.
		FolderPicker shown = picker;
		idleUntil(() -> names(shown).contains("Loft"));
		// The new folder is selected by the picker itself, so OK returns it without a click on its
		// row.
		picker.findViewById(R.id.okayButton).performClick();

		controller.pause().stop();
		shadowOf(launcher).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.restart().start().resume();
		assertEquals(loft, newDrawing(launcher, "beam"));
	}

	@Test
	public void sortsDescendingAndAscending() throws Exception {
		folder("Beta");
		folder("Alpha");
		folder("Gamma");
		FolderPicker picker = open(new Intent(FolderPicker.PICK_ACTION, FolderColumns.CONTENT_URI)
				.putExtra(FolderPicker.EXTRA_SHOW_ROOT, true));
		// EXTRA_SHOW_ROOT adds an Up row that sorts before the folders, ascending by name here.
		assertEquals(Arrays.asList("Up", "Alpha", "Beta", "Gamma", "My drawings"), names(picker));

		picker.onOptionsItemSelected(menuItem(picker, R.string.sort_descending));
		// Sorting reloads the cursor later, so the test waits for the new first row; descending,
		// Up goes last.
		idleUntil(() -> names(picker).get(0).equals("My drawings"));
		assertEquals(Arrays.asList("My drawings", "Gamma", "Beta", "Alpha", "Up"), names(picker));

		picker.onOptionsItemSelected(menuItem(picker, R.string.sort_ascending));
		idleUntil(() -> names(picker).get(0).equals("Up"));
		assertEquals(Arrays.asList("Up", "Alpha", "Beta", "Gamma", "My drawings"), names(picker));
	}

	@Test
	public void createdFolderIsListedSelected() throws Exception {
		FolderPicker picker = open();
		picker.findViewById(R.id.add_folder).performClick();
		Intent create = shadowOf(picker).getNextStartedActivity();
		CreateFolder creator = Robolectric.buildActivity(CreateFolder.class, create).setup().get();
		creator.mOkay.performClick();
		// With the name left empty, OK keeps the creator open.
		assertFalse(creator.isFinishing()); // no name yet
		creator.mName.setText("Attic");
		creator.mOkay.performClick();
		assertTrue(creator.isFinishing());
		long attic = shadowOf(creator).getResultIntent().getLongExtra("folder_id", -1);
		// The folder is already stored when the creator finishes, before the picker gets the
		// result.
		assertEquals("Attic", Folder.getFolderName(picker, attic));

		shadowOf(picker).receiveResult(create, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
		idleUntil(() -> names(picker).contains("Attic"));
		assertEquals(Arrays.asList("Attic", "My drawings"), names(picker));
		// The new folder heads the list and is the only checked row.
		assertTrue(row(picker, 0).isChecked());
		assertFalse(row(picker, 1).isChecked());
		picker.findViewById(R.id.okayButton).performClick();
		assertEquals(ContentUris.withAppendedId(FolderColumns.CONTENT_URI, attic), shadowOf(picker).getResultIntent().getData());
	}

	@Test
	public void renamesAFolder() throws Exception {
		long cellar = folder("Cellar");
		FolderPicker picker = open();
		contextMenu(picker, "Cellar", 0);
		Intent rename = shadowOf(picker).getNextStartedActivity();
		// The rename intent carries the folder's id in the "rename" extra, and the renamer opens
		// with the old name filled in.
		assertEquals(cellar, rename.getLongExtra("rename", -1));
		RenameFolder renamer = Robolectric.buildActivity(RenameFolder.class, rename).setup().get();
		assertEquals("Cellar", renamer.mName.getText().toString());
		renamer.mName.setText("Basement");
		renamer.mOkay.performClick();
		assertTrue(renamer.isFinishing());

		shadowOf(picker).receiveResult(rename, shadowOf(renamer).getResultCode(), shadowOf(renamer).getResultIntent());
		idleUntil(() -> names(picker).contains("Basement"));
		assertEquals(Arrays.asList("Basement", "My drawings"), names(picker));
		// The new name is both listed and stored under the same id.
		assertEquals("Basement", Folder.getFolderName(picker, cellar));
	}

	@Test
	public void deletesAFolderWithItsDrawings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long shed = folder("Shed");
		long drawingId = createDrawing(context, shed, "mower");
		Cursor c = Drawings.getDrawingCursor(context, drawingId);
		c.moveToFirst();
		Drawing drawing = new Drawing(c);
		c.close();
		// The drawing's image field is a file URI; it is turned into a File so its removal can be
		// checked.
		File image = new File(java.net.URI.create(drawing.image));
		assertTrue(image.exists());
		createDrawing(context, defaultFolderId(context), "kept");

		FolderPicker picker = open();
		contextMenu(picker, "Shed", 1);
		assertEquals(Arrays.asList("My drawings"), names(picker));
		// After deletion the folder's name lookup gives the empty string.
		assertEquals("", Folder.getFolderName(context, shed));
		c = Drawings.getDrawingsCursor(context);
		// Only the drawing in the default folder is left, and the deleted drawing's image file is
		// gone.
		assertEquals(1, c.getCount());
		c.close();
		assertFalse(image.exists());
	}

	@Test
	public void typedPartOfANameFindsTheFolder() throws Exception {
		folder("Kitchen");
		folder("Bathroom");
		folder("Garden");
		FolderPicker picker = open();
		// Three folders plus the default My drawings.
		assertEquals(4, names(picker).size());
		// The upper case TCH matches the lower case tch in Kitchen, so the filter ignores case and
		// matches within the name; the list updates later, hence the wait.
		picker.getListView().setFilterText("TCH");
		idleUntil(() -> names(picker).size() == 1);
		assertEquals(Arrays.asList("Kitchen"), names(picker));
	}
}
