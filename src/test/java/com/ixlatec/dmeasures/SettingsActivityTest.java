/*
 * Checks that choices made in SettingsActivity take effect where they are used: in sharing, in the
 * drawing code, in the export folder and in the editor's selection highlight. It reuses
 * SharePickerTest's fixture of two folders with three measured drawings by running that class's
 * setup method itself and sharing its context. The settings screen is opened through the
 * launcher's Settings menu item, and preferences are clicked through the list adapter as a user
 * would click them. The default shared preferences are read back to confirm each stored value.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.color.ColorBoxView;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.graphics.MeasureFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase
{
	/**
	 * Held as a field so its fixture and helpers, such as openPickerAndTickAll and sharedStreams,
	 * can be called on this instance.
	 */
	SharePickerTest share = new SharePickerTest();
	SharedPreferences prefs;

	@Before
	public void twoFoldersWithMeasuredDrawings() throws Exception {
		// JUnit runs only the @Before methods of the class under test, so the shared fixture is
		// built by calling it directly.
		share.twoFoldersWithMeasuredDrawings();
		prefs = PreferenceManager.getDefaultSharedPreferences(share.context);
	}

	/**
	 * Builds and resumes SettingsActivity from the intent fired by the launcher's "Settings" item.
	 */
	SettingsActivity openSettings() {
		Intent intent = SharePickerTest.startFromMenu("Settings");
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Clicks the preference's row of the settings list. */
	static void click(SettingsActivity settings, String key) {
		// The row is matched by identity with the Preference object and clicked through the list
		// view; a key with no row clicks nothing.
		Preference preference = settings.findPreference(key);
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference)
				settings.getListView().performItemClick(adapter.getView(i, null, settings.getListView()), i, adapter.getItemId(i));
	}

	@Test
	public void pdfAsSaveFormatAndMergingAreWhatSharingDoes() throws Exception {
		SettingsActivity settings = openSettings();
		click(settings, "save_format");
		// Idling the main looper lets the list dialog appear before its item is clicked, and lets
		// the choice be applied afterwards.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Item 2 of the save format list is stored as "pdf".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(settings, "merge_pdf_folder");
		assertEquals("pdf", prefs.getString("save_format", null));
		assertTrue(prefs.getBoolean("merge_pdf_folder", false));

		SharePicker picker = share.openPickerAndTickAll();
		picker.findViewById(R.id.shareButton).performClick();
		// no question for the format: one merged PDF per folder
		assertEquals(2, share.sharedStreams(picker, "application/pdf").size());
	}

	@Test
	public void professionalAnnotationsReachTheDrawingCodeAtOnce() {
		SettingsActivity settings = openSettings();
		assertFalse(MeasureFactory.useProfessionalAnnotations(settings));
		click(settings, "prof_annotations");
		// The drawing code holds this setting statically, so finally resets it to false for the
		// tests that run later.
		try {
			assertTrue(prefs.getBoolean("prof_annotations", false));
			// the drawing code keeps the value it read first
			assertTrue(MeasureFactory.useProfessionalAnnotations(settings));
		} finally {
			MeasureFactory.useProfessionalAnnotations(false);
		}
	}

	@Test
	public void exportFolderPickedInTheFolderDialogIsStoredAndShown() throws Exception {
		SettingsActivity settings = openSettings();
		// Until a folder is picked, the export folder is the public Pictures directory.
		File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		assertEquals("Export folder: " + pictures, settings.findPreference("export_folder").getSummary());

		click(settings, "export_folder");
		// The click starts the folder dialog activity; chooseNewFolder answers it with a new
		// folder "plans" under its start path, and that result is delivered back to the settings
		// screen.
		Intent pick = shadowOf(settings).getNextStartedActivity();
		FolderDialog dialog = chooseNewFolder(pick, "plans");
		shadowOf(settings).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		File plans = new File(pictures, "plans");
		assertEquals(plans.getPath(), prefs.getString("export_folder", null));
		assertEquals("Export folder: " + plans, settings.findPreference("export_folder").getSummary());
		// A freshly opened settings screen shows the stored folder too, so the summary is built
		// from the saved value when the screen opens.
		assertEquals("Export folder: " + plans, openSettings().findPreference("export_folder").getSummary());
	}

	@Test
	public void selectionColourPickedIsTheOneTheEditorSelectsWith() throws Exception {
		// Preset to blue so the dialog opens on it and the picked colour is derived from it.
		prefs.edit().putInt("selection_color", Color.BLUE).commit();
		SettingsActivity settings = openSettings();
		click(settings, "selection_color");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Color.BLUE, ((ColorBoxView) dialog.findViewById(R.id.selectedColor)).getColor());

		// lay the dialog out and touch its colour square at the right edge, half way down
		View root = dialog.getWindow().getDecorView();
		// Measuring within at most 480 x 800 px and laying out gives the views real sizes, so the
		// touch coordinates below fall inside the square.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		screenshot(root);
		View square = dialog.findViewById(R.id.hueGradient);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, the square's last pixel column at half its height,
		// make a tap.
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, square.getWidth() - 1, square.getHeight() / 2, 0));
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, square.getWidth() - 1, square.getHeight() / 2, 0));
		int picked = ((ColorBoxView) dialog.findViewById(R.id.selectedColor)).getColor();
		dialog.findViewById(R.id.okayButton).performClick();
		// OK stores the colour shown in the box at that moment and closes the dialog.
		assertEquals(picked, prefs.getInt("selection_color", 0));
		assertFalse(dialog.isShowing());
		// the blue it started at, at half brightness
		assertTrue(Color.blue(picked) > 120 && Color.blue(picked) < 135 && Color.red(picked) < 5 && Color.green(picked) < 5);

		// the editor, in select mode, marks the selected measure in that colour
		Cursor c = Drawings.getDrawingCursor(share.context, "Hall");
		c.moveToFirst();
		// Column 0 of each cursor is read as the id: first the Hall drawing's, then that of its
		// first measure.
		long drawingId = c.getLong(0);
		c.close();
		c = Measures.getMeasuresCursor(share.context, drawingId);
		c.moveToFirst();
		long measureId = c.getLong(0);
		c.close();
		EditDrawingActivity editor = Robolectric.buildActivity(EditDrawingActivity.class,
				new Intent().putExtra(EditDrawingActivity.EXTRA_ID_DRAWING, drawingId)).setup().get();
		screenshot(editor.getWindow().getDecorView());
		// Waits until the editor has loaded the drawing's bitmap, since a screenshot taken earlier
		// would show no drawing.
		idleUntil(() -> ((ImageView) editor.findViewById(R.id.drawingBitmap)).getDrawable() instanceof BitmapDrawable);
		// With nothing selected no pixel passes the blue test, so any blue found later comes from
		// the selection mark.
		assertEquals(0, pixelsOfPickedBlue(screenshot(editor.getWindow().getDecorView())));
		// Select mode is switched on by its button before the measure is selected directly on the
		// view.
		editor.findViewById(R.id.action_select_button).performClick();
		((DrawingView) editor.findViewById(R.id.drawingImage)).setSelectedMeasureId(measureId);
		assertTrue(pixelsOfPickedBlue(screenshot(editor.getWindow().getDecorView())) > 10);
	}

	/** Pixels of a dark blue drawn at alpha 192: blue well above red and green. */
	static int pixelsOfPickedBlue(Bitmap screen) {
		int count = 0;
		for (int x = 0; x < screen.getWidth(); x++)
			for (int y = 0; y < screen.getHeight(); y++) {
				int p = screen.getPixel(x, y);
				// Both gaps must exceed 60: (0, 0, 127) counts, with gaps of 127, while (100, 100,
				// 150) does not, with gaps of 50.
				if (Color.blue(p) - Color.red(p) > 60 && Color.blue(p) - Color.green(p) > 60)
					count++;
			}
		return count;
	}
}
