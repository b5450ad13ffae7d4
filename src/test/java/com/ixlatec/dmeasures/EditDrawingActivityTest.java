/*
 * Drives EditDrawingActivity through its own buttons and through MotionEvents sent straight to its
 * DrawingView, then reads the results back from the database, the screen and the undo stack. setUp
 * turns the help overlay off and makes a drawing of a 400x300 photo in the default folder. open
 * builds the editor, gives it window focus and draws it once; click checks that a button is shown,
 * clicks it and runs the main looper. measures, only and state read the measures back through
 * Measures, so every gesture is checked as stored. The undo tests use DrawingView.getUndoPoints to
 * count steps.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.help.HelpItemListActivity;
import com.ixlatec.dmeasures.pdf.PDFMeasureFactory;
import com.lowagie.text.pdf.BaseFont;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as the launcher opens it: real clicks on its buttons, touches on its DrawingView,
 * checked in the database and on the screen. The 400x300 photo shows turned a quarter in the
 * 320x470 portrait view, so a view point (vx, vy) is the measure point ((vy - TOP) / H, 1 - vx / W).
 */
public class EditDrawingActivityTest extends AppTestCase
{
	/**
	 * The quarter-turned photo is 300 wide and 400 high; scaled to the width of 320 it is 400 *
	 * 320 / 300 = 426.667 high. Centred in 470, it starts at TOP = (470 - 426.667) / 2 = 21.667.
	 */
	static final float W = 320, H = 426.667f, TOP = (470 - H) / 2;
	static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
	/**
	 * The pointer index 1 in the bits above ACTION_POINTER_INDEX_SHIFT marks the second finger
	 * going down; UP2 marks it going up.
	 */
	static final int DOWN2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int UP2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	Application app;
	long drawingId;
	ActivityController<EditDrawingActivity> controller;
	EditDrawingActivity editor;
	DrawingView view;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Keeps the help overlay off; helpOverlayUntilDontShowAgain turns it on for itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("drawing_show_help", false).commit();
		drawingId = createDrawing(app, defaultFolderId(app), "photo");
	}

	Intent editIntent() {
		return new Intent(app, EditDrawingActivity.class).putExtra(EditDrawingActivity.EXTRA_ID_DRAWING, drawingId);
	}

	/** Opens the editor as the launcher does and draws it once, which loads the photo. */
	EditDrawingActivity open(Intent intent, Bundle saved) {
		controller = Robolectric.buildActivity(EditDrawingActivity.class, intent);
		// Window focus is given after setup, and open draws the window once afterwards, since that
		// draw loads the photo.
		controller = (saved == null ? controller.setup() : controller.setup(saved)).windowFocusChanged(true);
		editor = controller.get();
		view = editor.findViewById(R.id.drawingImage);
		screenshot(editor.getWindow().getDecorView());
		return editor;
	}

	EditDrawingActivity open() {
		return open(editIntent(), null);
	}

	/** Saves the state, ends the editor and opens it again from that state sent through a Parcel. */
	void recreate() {
		Bundle saved = new Bundle();
		// The state goes through a Parcel so that only what survives parceling comes back, as when
		// the system recreates the activity; it is read back with this class's loader.
		controller.saveInstanceState(saved).pause().stop().destroy();
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		saved = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		open(editIntent(), saved);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view of the editor that the screen shows. */
	void click(int id) {
		View v = editor.findViewById(id);
		// Fails with the button's resource name when the button is hidden, instead of clicking a
		// view the user could not reach.
		assertTrue(editor.getResources().getResourceEntryName(id) + " is not shown", v.isShown());
		// performClick returns true only when a click listener ran.
		assertTrue(v.performClick());
		idle();
	}

	void touch(int action, float... xy) {
		// The coordinates come in x, y pairs, one per finger; finger i gets pointer id i, so two
		// pairs make a two-finger event.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, buttons, device, edge flags, source
		// and flags are 0, and both precisions are 1.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Puts two fingers down at the measure's ends and lifts them. */
	void twoFingers(float x1, float y1, float x2, float y2) {
		touch(DOWN, x1, y1);
		// The second finger goes down at the other end, moves once, and lifts before the first, as
		// a hand would.
		touch(DOWN2, x1, y1, x2, y2);
		touch(MOVE, x1, y1, x2, y2);
		touch(UP2, x1, y1, x2, y2);
		touch(UP, x1, y1);
	}

	/** One finger from (x1, y1) to (x2, y2) in five steps. */
	void drag(float x1, float y1, float x2, float y2) {
		touch(DOWN, x1, y1);
		// Five equal steps: from (50, 100) to (80, 60) they pass (56, 92), (62, 84), (68, 76),
		// (74, 68), (80, 60).
		for (int i = 1; i <= 5; i++)
			touch(MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		touch(UP, x2, y2);
	}

	void tool(int button) {
		// The draw button opens the tools, so the tool's button is shown for click.
		click(R.id.drawbutton);
		click(button);
	}

	void actionMode(int button) {
		// Likewise, the action-mode button opens the mode buttons first.
		click(R.id.actionmodebutton);
		click(button);
	}

	List<Measure> measures() {
		List<Measure> list = new ArrayList<Measure>();
		Cursor c = Measures.getMeasuresCursor(app, drawingId);
		while (c.moveToNext())
			list.add(new Measure(c, true, app));
		c.close();
		return list;
	}

	Measure only() {
		List<Measure> list = measures();
		// Fails unless the drawing has exactly one measure.
		assertEquals(1, list.size());
		return list.get(0);
	}

	static void assertPoint(float vx, float vy, float x, float y) {
		// Checks the mapping with a tolerance of 0.01. For view point (50, 100): x = (100 -
		// 21.667) / 426.667 = 0.184 and y = 1 - 50 / 320 = 0.844.
		assertEquals((vy - TOP) / H, x, 0.01);
		assertEquals(1 - vx / W, y, 0.01);
	}

	static boolean hasRed(Bitmap bitmap) {
		// Samples every second pixel in both directions and looks for a strong red, like the
		// default measure colour ff0000.
		for (int x = 0; x < bitmap.getWidth(); x += 2)
			for (int y = 0; y < bitmap.getHeight(); y += 2) {
				int p = bitmap.getPixel(x, y);
				if (Color.red(p) > 180 && Color.green(p) < 80 && Color.blue(p) < 80)
					return true;
			}
		return false;
	}

	@Test
	public void eachToolAddsItsMeasure() throws Exception {
		open();
		// a gesture taken away (cancelled) leaves no finger down
		touch(DOWN, 50, 100);
		// The gesture is cancelled here before the two-finger gesture below starts.
		touch(MotionEvent.ACTION_CANCEL, 50, 100);
		twoFingers(50, 100, 260, 310);
		Measure arrow = only();
		// In this test the tool order gives the types that the asserts below read: 0 arrow, 1
		// angle, 2 text box, 3 freehand.
		assertEquals(0, arrow.type);
		assertPoint(50, 100, arrow.x1, arrow.y1);
		assertPoint(260, 310, arrow.x2, arrow.y2);

		tool(R.id.type_angle_button);
		twoFingers(60, 380, 250, 380);
		tool(R.id.type_textbox_button);
		twoFingers(40, 420, 120, 440);

		// one finger held down: an arrow across the view at the finger's height
		tool(R.id.type_arrow_button);
		touch(DOWN, 160, 60);
		// Runs the main looper for a second while the finger stays down, so the touch counts as
		// held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(UP, 160, 60);

		tool(R.id.type_freehand_button);
		touch(DOWN, 100, 200);
		touch(MOVE, 120, 230);
		touch(MOVE, 140, 270);
		touch(UP, 140, 270);

		List<Measure> all = measures();
		assertEquals(5, all.size());
		assertEquals(1, all.get(1).type);
		assertPoint(60, 380, all.get(1).x1, all.get(1).y1);
		assertEquals(2, all.get(2).type);
		assertEquals(0, all.get(3).type);
		// Both ends of this arrow lie at the finger's height, so x1 comes from vy = 60: (60 -
		// 21.667) / 426.667 = 0.09.
		assertEquals((60 - TOP) / H, all.get(3).x1, 0.01);
		assertEquals(3, all.get(4).type);
		// The freehand line has at least its down point and the two moves, and starts where the
		// finger went down.
		assertTrue(all.get(4).getPoints(app).size() >= 3);
		assertPoint(100, 200, all.get(4).getPoints(app).get(0).x, all.get(4).getPoints(app).get(0).y);
		// and the screen shows them
		assertTrue(hasRed(screenshot(view)));
	}

	@Test
	public void aTapThenASlowDragMovesTheEndAndCreatesNoMeasure() {
		open();
		twoFingers(50, 100, 260, 310);
		touch(DOWN, 200, 120);
		touch(UP, 200, 120);
		// The tap lands away from the arrow; the drag then starts on the arrow's first end and
		// waits 200 ms before each move, reaching (80, 60) = (50 + 30, 100 - 40).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(DOWN, 50, 100);
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			touch(MOVE, 50 + 6 * i, 100 - 8 * i);
		}
		touch(UP, 80, 60);
		idle();
		Measure m = only();
		assertPoint(80, 60, m.x1, m.y1);
		assertPoint(260, 310, m.x2, m.y2);
	}

	@Test
	public void dragsAnEndPointAndMovesTheWholeMeasure() {
		open();
		twoFingers(50, 100, 260, 310);
		// A drag that starts on an end moves only that end.
		drag(50, 100, 80, 60);
		Measure m = only();
		assertPoint(80, 60, m.x1, m.y1);
		assertPoint(260, 310, m.x2, m.y2);

		// a long drag on the line (a quarter along, away from its text) moves it all
		drag(125, 122, 145, 152);
		m = only();
		// The drag moved the whole line by (20, 30): (80, 60) goes to (100, 90) and (260, 310) to
		// (280, 340). The start (125, 122) lies a quarter of the way from (80, 60) to (260, 310).
		assertPoint(100, 90, m.x1, m.y1);
		assertPoint(280, 340, m.x2, m.y2);

		// In move mode a drag by (-20, -20) moves both ends: (100, 90) to (80, 70) and (280, 340)
		// to (260, 320).
		actionMode(R.id.action_move_button);
		drag(145, 152, 125, 132);
		m = only();
		assertPoint(80, 70, m.x1, m.y1);
		assertPoint(260, 320, m.x2, m.y2);

		// whatever tool is chosen, the arrow's end follows the finger
		tool(R.id.type_freehand_button);
		drag(260, 320, 240, 350);
		assertPoint(240, 350, only().x2, only().y2);
	}

	/** Selects the measure under (x, y) in select mode: the editor shows its edit buttons. */
	void select(float x, float y) {
		// The tap in select mode must bring up the edit buttons, or the helper fails here.
		actionMode(R.id.action_select_button);
		touch(DOWN, x, y);
		touch(UP, x, y);
		idle();
		assertTrue(editor.findViewById(R.id.editbuttons).isShown());
	}

	@Test
	public void selectedMeasureTakesStyleColourAndUnit() {
		open();
		twoFingers(50, 100, 260, 310);
		// (102, 152) lies on the arrow from (50, 100) to (260, 310), 52 along both axes from its
		// start.
		select(102, 152);
		click(R.id.typebutton);
		click(R.id.arrow3button);
		click(R.id.colorbutton);
		click(R.id.color_blue_button);
		click(R.id.dimensionbutton);
		click(R.id.dim_ft_in_button);
		Measure m = only();
		assertEquals(3, m.subtype);
		assertEquals("0000ff", m.color);
		assertEquals("ft-in", m.dimension);
		click(R.id.editdonebutton);
		assertTrue(editor.findViewById(R.id.mainbuttons).isShown());

		tool(R.id.type_freehand_button);
		drag(200, 350, 280, 420);
		select(280, 420);
		click(R.id.typebutton);
		click(R.id.freehand_thick_button);
		// The freehand measure is the second row, and the thick style stores subtype 22.
		assertEquals(22, measures().get(1).subtype);

		// zooming in on a measure it is given, also once nothing is selected any more
		click(R.id.editdonebutton);
		// Clearing first means the assert below sees an animation that zoomInOnMeasure started.
		editor.findViewById(R.id.drawing).clearAnimation();
		view.zoomInOnMeasure(measures().get(0).id);
		assertNotNull(editor.findViewById(R.id.drawing).getAnimation());
	}

	/**
	 * Answers the EditMeasureText the editor started with the given text, as the user would, and
	 * goes back if it is refused. Hands its result to the editor.
	 */
	Intent answerText(String text) {
		Intent started = shadowOf(editor).getNextStartedActivity();
		assertEquals(EditMeasureText.class.getName(), started.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(EditMeasureText.class, started).setup().get();
		// The dialog's form has the EditText as its first child and the confirm button as its
		// second.
		ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(text);
		form.getChildAt(1).performClick();
		// A refused text leaves the dialog open, and going back cancels it; either way its result
		// code and intent go to the editor.
		if (!dialog.isFinishing())
			dialog.onBackPressed();
		shadowOf(editor).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return started;
	}

	/** The text that the EditMeasureText the editor started shows at first. */
	String shownText() {
		// Peeks rather than takes the started intent, so a following answerText still receives it.
		Activity dialog = Robolectric.buildActivity(EditMeasureText.class, shadowOf(editor).peekNextStartedActivity()).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return ((EditText) form.getChildAt(0)).getText().toString();
	}

	@Test
	public void editsTextAndCommentInEditMeasureText() {
		open();
		twoFingers(50, 100, 260, 310);
		select(102, 152);
		click(R.id.textbutton);
		Intent comment = answerText("north wall");
		// The comment dialog is started with ALLOW_EMPTY_VALUE set to true; the text-box dialog
		// below is started without that extra.
		assertTrue(comment.getBooleanExtra("ALLOW_EMPTY_VALUE", false));
		assertEquals("north wall", only().comment);
		// editing again starts from the comment there
		click(R.id.textbutton);
		// The dialog opens on the stored comment, so the appended text gives north wall, left.
		assertEquals("north wall", shownText());
		answerText(shownText() + ", left");
		assertEquals("north wall, left", only().comment);
		click(R.id.editdonebutton);

		// a new text box asks for its text when it is touched; an empty text is refused
		tool(R.id.type_textbox_button);
		twoFingers(40, 380, 200, 440);
		actionMode(R.id.action_select_button);
		touch(DOWN, 120, 410);
		touch(UP, 120, 410);
		// A text of one space is refused, and the text box stays without text.
		Intent text = answerText(" ");
		assertFalse(text.hasExtra("ALLOW_EMPTY_VALUE"));
		assertTrue(measures().get(1).text == null || measures().get(1).text.isEmpty());
		touch(DOWN, 120, 410);
		touch(UP, 120, 410);
		answerText("Hello");
		assertEquals("Hello", measures().get(1).text);
		click(R.id.textbutton);
		assertEquals("Hello", shownText());
		answerText(shownText() + " world");
		assertEquals("Hello world", measures().get(1).text);
		// the editor then shows the edit buttons of the text box: text colour and size
		click(R.id.dimensionbutton);
		click(R.id.textcolor_green_button);
		click(R.id.typebutton);
		click(R.id.text_large_button);
		assertEquals("00ff00", measures().get(1).textColor);
		// The large text size is stored as subtype 12.
		assertEquals(12, measures().get(1).subtype);
	}

	@Test
	public void erasesAfterConfirmation() {
		open();
		twoFingers(50, 100, 260, 310);
		actionMode(R.id.action_erase_button);
		touch(DOWN, 102, 152);
		touch(UP, 102, 152);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.alert_delete_measure), shadowOf(confirm).getMessage().toString());
		// No keeps the measure; the same tap then asks again, and Yes deletes it.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, measures().size());

		touch(DOWN, 102, 152);
		touch(UP, 102, 152);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, measures().size());
	}

	@Test
	public void undoesAndRedoesAlsoAfterRecreation() {
		open();
		twoFingers(50, 100, 260, 310);
		select(102, 152);
		click(R.id.colorbutton);
		click(R.id.color_blue_button);
		click(R.id.editdonebutton);
		tool(R.id.type_freehand_button);
		drag(200, 150, 280, 250);
		// state is recorded after the freehand line and again after it is moved, so undo and redo
		// can be compared with both.
		String drawn = state();
		actionMode(R.id.action_move_button);
		drag(280, 250, 260, 280);
		String moved = state();

		// The undo history must survive recreation through the parcelled state.
		recreate();
		// The first undo takes back the move; the next takes back the freehand line, and the one
		// after that the blue colour.
		click(R.id.undobutton);
		assertEquals(drawn, state());
		click(R.id.undocontrolbutton);
		assertEquals(1, measures().size());
		click(R.id.undocontrolbutton);
		assertEquals("ff0000", only().color);
		for (int i = 0; i < 3; i++)
			click(R.id.redocontrolbutton);
		assertEquals(moved, state());
		assertTrue(hasRed(screenshot(view)));
	}

	@Test
	public void zoomIsForTheFullVersionOnly() {
		open();
		actionMode(R.id.action_zoom_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.onlyinfullversion_title), shadowOf(dialog).getTitle().toString());
		// The zoom mode is refused: the mode stays as it was and the zoom controls stay hidden.
		assertNotEquals(EditDrawingActivity.EDITMODE_ZOOM, editor.getEditMode());
		assertFalse(editor.findViewById(R.id.zoomControls).isShown());
		// The dialog's neutral button opens the app's store page with ACTION_VIEW.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent store = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ixlatec.dmeasures", store.getDataString());
	}

	@Test
	public void blockModeDrawsOverMeasures() {
		open();
		twoFingers(50, 100, 260, 310);
		actionMode(R.id.action_block_button);
		// The action-mode button's label shows the chosen block mode.
		assertEquals(editor.getString(R.string.button_block), ((TextView) editor.findViewById(R.id.actionmodebutton_text)).getText().toString());
		// two fingers starting on the arrow's end make a new measure instead of moving that end
		twoFingers(50, 100, 200, 400);
		List<Measure> all = measures();
		assertEquals(2, all.size());
		assertPoint(50, 100, all.get(0).x1, all.get(0).y1);
		assertPoint(260, 310, all.get(0).x2, all.get(0).y2);
		assertPoint(200, 400, all.get(1).x2, all.get(1).y2);
	}

	@Test
	public void exportsToTheGallery() throws Exception {
		open();
		twoFingers(50, 100, 260, 310);
		click(R.id.exportbutton);
		// The export runs off the main thread, so the looper runs until a toast appears.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(editor.getString(R.string.msg_export_done), ShadowToast.getTextOfLatestToast());
		Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "title", "description"}, null, null, null);
		assertTrue(gallery.moveToFirst());
		// The gallery row carries the app's export description, and the stored image must show the
		// red arrow.
		assertEquals(editor.getString(R.string.export_description), gallery.getString(2));
		Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getLong(0));
		gallery.close();
		try (InputStream in = app.getContentResolver().openInputStream(image)) {
			assertTrue(hasRed(BitmapFactory.decodeStream(in)));
		}
		// the exported file in the gallery folder is handed to the media scanner
		File exported = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		// The scanned file lies in a folder named after the app.
		assertEquals(app.getString(R.string.app_name), exported.getParentFile().getName());
		assertTrue(hasRed(BitmapFactory.decodeFile(exported.getPath())));
	}

	@Test
	public void exportWithoutStorageShowsTheErrorAndWorksOnceStorageIsBack() throws Exception {
		open();
		twoFingers(50, 100, 260, 310);
		// With storage unmounted, the export must show the storage error and hide its progress
		// view.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		click(R.id.exportbutton);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(editor.getString(R.string.error_generatedrawing_appdir), ShadowToast.getTextOfLatestToast());
		idleUntil(() -> !editor.findViewById(R.id.procesContainer).isShown());

		// mountStorage mounts storage again and resets FileProvider's cached roots, after which
		// the same button must export.
		mountStorage();
		click(R.id.exportbutton);
		idleUntil(() -> editor.getString(R.string.msg_export_done).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(hasRed(BitmapFactory.decodeFile(ShadowMediaScannerConnection.getSavedPaths().iterator().next())));
	}

	@Test
	public void doneWritesTheThumbnailAndTheResultPath() throws Exception {
		open();
		twoFingers(50, 100, 260, 310);
		click(R.id.donebutton);
		assertTrue(editor.isFinishing());
		// Done writes the drawing's thumbnail, with the red arrow, to <drawingId>_thumb.jpg in the
		// files folder.
		assertTrue(hasRed(BitmapFactory.decodeFile(new File(app.getFilesDir(), drawingId + "_thumb.jpg").getPath())));

		File result = new File(app.getCacheDir(), "result.jpg");
		// With EXTRA_RESULT_PATH, Done also writes the drawn image to that file URI and finishes
		// with RESULT_OK.
		open(editIntent().putExtra(EditDrawingActivity.EXTRA_RESULT_PATH, Uri.fromFile(result).toString()), null);
		click(R.id.donebutton);
		idleUntil(() -> editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(hasRed(BitmapFactory.decodeFile(result.getPath())));
	}

	@Test
	public void helpOverlayUntilDontShowAgain() {
		// Turns the help overlay on for this test only; setUp turns it off for the others.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("drawing_show_help", true).commit();
		open();
		assertTrue(editor.findViewById(R.id.help).isShown());
		click(R.id.dontshowagain);
		assertFalse(editor.findViewById(R.id.help).isShown());
		controller.pause().stop().destroy();
		open();
		// Don't show again is kept, so a new editor opens without the overlay.
		assertFalse(editor.findViewById(R.id.help).isShown());
	}

	@Test
	public void helpButtonOpensTheHelpPages() throws Exception {
		open();
		click(R.id.helpbutton);
		Intent help = shadowOf(editor).getNextStartedActivity();
		ActivityController<HelpItemListActivity> helpList =
				Robolectric.buildActivity(HelpItemListActivity.class, help).setup();
		Activity list = helpList.get();
		ListView items = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// The help list has four items, Quickstart first; the item at position 2 shows
		// specialmodes.html from the assets in a WebView.
		assertEquals(4, items.getAdapter().getCount());
		assertEquals("Quickstart", ((TextView) items.getAdapter().getView(0, null, items)).getText().toString());
		items.performItemClick(null, 2, items.getAdapter().getItemId(2));
		WebView page = (WebView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/specialmodes.html", shadowOf(page).getLastLoadedUrl());
		// The page is read from the app's assets, so it must exist and not be empty.
		assertTrue(app.getAssets().open("specialmodes.html").read() > 0);
		helpList.pause().stop().destroy();
	}

	@Test
	public void adStandInShows() {
		open();
		View ad = editor.findViewById(R.id.ad_view);
		assertTrue(ad instanceof AdView);
		// The editor must show an AdView at R.id.ad_view.
		assertTrue(ad.isShown());
	}

	/** The measures and their points as the database holds them. */
	String state() {
		StringBuilder state = new StringBuilder();
		for (Measure m : measures()) {
			// Formatted with Locale.ROOT and three decimals, so the string has the same form in
			// any locale and compares equal across undo and redo. Null text and comment show as
			// empty.
			state.append(String.format(Locale.ROOT, "%d %d/%d (%.3f %.3f %.3f %.3f %.3f %.3f) %s|%s|%s|%s|%s",
					m.id, m.type, m.subtype, m.x1, m.y1, m.x2, m.y2, m.x3, m.y3,
					m.text == null ? "" : m.text, m.comment == null ? "" : m.comment, m.dimension, m.color, m.textColor));
			// The points are added in the order getPoints returns them.
			for (Point p : m.getPoints(app))
				state.append(String.format(Locale.ROOT, " %.3f,%.3f", p.x, p.y));
			state.append('\n');
		}
		return state.toString();
	}

	void mark(List<String> states, List<Integer> marks) {
		states.add(state());
		// The number of undo points after each step is what undo and redo count to below.
		marks.add(view.getUndoPoints().size());
	}

	@Test
	public void undoAndRedoRestoreEachKindOfChange() throws Exception {
		open();
		List<String> states = new ArrayList<String>();
		List<Integer> marks = new ArrayList<Integer>();
		// One mark before any change and one after each kind of change named on the right.
		mark(states, marks);
		twoFingers(50, 100, 260, 310);                      // insert
		mark(states, marks);
		drag(50, 100, 80, 60);                              // location
		mark(states, marks);
		select(125, 122);
		click(R.id.typebutton);                             // subtype
		click(R.id.arrow4button);
		mark(states, marks);
		click(R.id.colorbutton);                            // colour
		click(R.id.color_green_button);
		mark(states, marks);
		click(R.id.dimensionbutton);                        // unit
		click(R.id.dim_cm_button);
		mark(states, marks);
		click(R.id.keyboard_7);                             // text
		// The keypad's value reaches the database only while the looper runs, so the test waits
		// until the stored text is 7.
		idleUntil(() -> "7".equals(only().text));
		mark(states, marks);
		click(R.id.textbutton);                             // comment
		answerText("gate");
		mark(states, marks);
		click(R.id.editdonebutton);
		tool(R.id.type_textbox_button);
		twoFingers(40, 380, 200, 440);
		mark(states, marks);
		actionMode(R.id.action_select_button);
		touch(DOWN, 120, 410);
		touch(UP, 120, 410);
		answerText("Hi");                                   // text of a text box
		mark(states, marks);
		click(R.id.dimensionbutton);                        // text colour
		click(R.id.textcolor_blue_button);
		mark(states, marks);
		click(R.id.editdonebutton);
		tool(R.id.type_freehand_button);
		drag(200, 150, 280, 250);
		mark(states, marks);
		actionMode(R.id.action_move_button);                // points
		drag(280, 250, 260, 280);
		mark(states, marks);
		actionMode(R.id.action_erase_button);               // delete
		touch(DOWN, 260, 280);
		touch(UP, 260, 280);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		mark(states, marks);
		// Consecutive states must differ, so each step really changed what is stored.
		for (int i = 1; i < states.size(); i++)
			assertNotEquals(states.get(i - 1), states.get(i));

		// a step may leave more than one undo point: each is undone and redone whole
		for (int i = states.size() - 2; i >= 0; i--) {
			// Undo is clicked until the count falls to the mark of state i, so a step with several
			// undo points is taken back whole.
			while (view.getUndoPoints().size() > marks.get(i))
				click(R.id.undobutton);
			assertEquals("undo to state " + i, states.get(i), state());
		}
		for (int i = 1; i < states.size(); i++) {
			// Redo is clicked until the count reaches the mark of state i.
			while (view.getUndoPoints().size() < marks.get(i))
				click(R.id.redocontrolbutton);
			assertEquals("redo to state " + i, states.get(i), state());
		}
	}

	/** In draw mode (the draw button opens and closes its tools), touches (x, y): true if that edits at once. */
	boolean editsAtOnce(float x, float y) {
		// the edit buttons go 350 ms after Done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The edit buttons must be gone before the touch, or the result below would say nothing
		// about that touch.
		assertFalse(editor.findViewById(R.id.editbuttons).isShown());
		// Opening and closing the tools leaves the editor in draw mode without choosing a tool.
		click(R.id.drawbutton);
		click(R.id.drawbutton);
		touch(DOWN, x, y);
		touch(UP, x, y);
		idle();
		// Edit buttons shown after the touch mean that it selected a measure at once; Done then
		// closes them for the next call.
		boolean edits = editor.findViewById(R.id.editbuttons).isShown();
		if (edits)
			click(R.id.editdonebutton);
		return edits;
	}

	@Test
	public void touchesHitTheMeasureUnderTheFinger() {
		// an arrow that falls to the right, from (60, 120) to (260, 320) on the screen
		ContentValues arrow = new ContentValues();
		arrow.put("drawingId", drawingId);
		// Stored values map to view points: x1 = 0.2305 gives vy = 0.2305 * 426.667 + 21.667 = 120
		// and y1 = 0.8125 gives vx = 0.1875 * 320 = 60; the second end gives (260, 320).
		arrow.put("x1", 0.2305f); arrow.put("y1", 0.8125f); arrow.put("x2", 0.6992f); arrow.put("y2", 0.1875f);
		// x3, y3 give (160, 220), the middle of the arrow.
		arrow.put("x3", 0.4648f); arrow.put("y3", 0.5f);
		arrow.put("type", 0); arrow.put("subtype", 1);
		arrow.put("measureText", "12345"); arrow.put("dimension", "m");
		arrow.put("color", "ff0000"); arrow.put("textcolor", "ffffff"); arrow.put("measureComment", "");
		Measures.insertMeasure(app, arrow);
		open();
		tool(R.id.type_textbox_button);
		twoFingers(40, 380, 200, 440);
		actionMode(R.id.action_select_button);
		touch(DOWN, 120, 410);
		touch(UP, 120, 410);
		answerText("Hello");
		click(R.id.editdonebutton);
		// away from it: nothing; along its top edge, above its text: the box
		actionMode(R.id.action_select_button);
		// (120, 300) is off both measures, so nothing is selected.
		touch(DOWN, 120, 300);
		touch(UP, 120, 300);
		assertFalse(editor.findViewById(R.id.editbuttons).isShown());
		select(120, 384);
		click(R.id.editdonebutton);
		// in draw mode a touch on the text, left of its middle, edits at once, also near the
		// text's lower edge; so does one on the arrow's tilted text, off its middle along it
		assertTrue(editsAtOnce(108, 410));
		assertTrue(editsAtOnce(108, 426));
		assertTrue(editsAtOnce(181, 241));
	}

	@Test
	public void keypadTypesTheValueAndUnitsShowAsFeetAndInches() throws Exception {
		open();
		twoFingers(50, 100, 260, 310);
		select(102, 152);
		assertTrue(editor.findViewById(R.id.keyboardcontainer).isShown());
		// Del takes back the last character, and does nothing on an empty value
		for (int key : new int[] {R.id.keyboard_1, R.id.keyboard_del, R.id.keyboard_del, R.id.keyboard_5, R.id.keyboard_min,
				R.id.keyboard_3, R.id.keyboard_dot, R.id.keyboard_del})
			click(key);
		click(R.id.dimensionbutton);
		click(R.id.dim_ft_in_button);
		idleUntil(() -> "5-3".equals(only().text));
		Measure m = only();
		assertEquals("5ft-3in", m.getFullText());
		// The static flag is reset in finally, so tests that run later see the default
		// annotations.
		MeasureFactory.useProfessionalAnnotations(true);
		try {
			// With professional annotations, feet and inches show as 5'-3" on the screen and in
			// the PDF, from the same measure.
			assertEquals("5'-3\"", MeasureFactory.getTextCenter(app, m,
					MeasureFactory.getMeasurePaint(app), 0, 0, 100, 0, 50, 0).text);
			assertEquals("5'-3\"", PDFMeasureFactory.getTextCenter(app, m,
					BaseFont.createFont(), 12, 0, 0, 100, 0, 50, 0).text);
		} finally {
			MeasureFactory.useProfessionalAnnotations(false);
		}
	}

	@Test
	public void photoOfTheMediaStoreOpensAtFullSize() throws Exception {
		// Puts an 800x600 JPEG into the MediaStore and sets the drawing's fullimage to its content
		// URI.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "full.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File full = writeJpeg(new File(app.getCacheDir(), "full.jpg"), 800, 600);
		try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
			out.write(Files.readAllBytes(full.toPath()));
		}
		values = new ContentValues();
		values.put("fullimage", photo.toString());
		Drawings.updateDrawing(app, drawingId, values);
		open();
		Bitmap shown = ((BitmapDrawable) editor.getDrawingDrawable()).getBitmap();
		// The editor shows the 800x600 image from fullimage, not the 400x300 photo the drawing was
		// made from: its longer side is 800.
		assertEquals(800, Math.max(shown.getWidth(), shown.getHeight()));
	}
}
