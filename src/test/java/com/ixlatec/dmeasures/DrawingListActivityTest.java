/*
 * Drives the launcher, DrawingListActivity: its start on an empty database, the way from a picked
 * photo to a drawing opened in the editor, and the screen of an expired trial. On the way to a new
 * drawing, the menu item with id 1 starts an ACTION_GET_CONTENT pick for images. The test answers
 * that pick with a file URI, waits on the main looper until the launcher starts the editor, and
 * checks the drawing's row and files in the database. It then opens EditDrawingActivity with that
 * same intent and reads the shown bitmap's pixels.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Setup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawingListActivityTest extends AppTestCase
{
	@Test
	public void startsOnTheEmptyDefaultFolder() {
		DrawingListActivity launcher = Robolectric.setupActivity(DrawingListActivity.class);
		// A new database: the default folder lists nothing and no dialog was shown.
		assertEquals(0, launcher.getListAdapter().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newDrawingIsListedAndOpensInTheEditor() throws Exception {
		ActivityController<DrawingListActivity> controller = Robolectric.buildActivity(DrawingListActivity.class).setup();
		DrawingListActivity launcher = controller.get();
		File photo = writeJpeg(new File(launcher.getCacheDir(), "photo.jpg"), 640, 480);

		// RoboMenuItem(1) stands in for the menu item the launcher answers with the image pick.
		launcher.onOptionsItemSelected(new RoboMenuItem(1));
		Intent pick = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Delivers the photo as if the picker had returned it.
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The drawing is made off the main thread, so the looper is spun until the editor's intent
		// is started.
		idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent edit = shadowOf(launcher).getNextStartedActivity();
		long drawingId = edit.getLongExtra(EditDrawingActivity.EXTRA_ID_DRAWING, -1);
		Cursor c = Drawings.getDrawingCursor(launcher, drawingId);
		assertTrue(c.moveToFirst());
		Drawing drawing = new Drawing(c);
		c.close();
		assertTrue(new File(java.net.URI.create(drawing.image)).length() > 0);
		assertTrue(new File(java.net.URI.create(drawing.thumbnail)).length() > 0);

		// Brings the launcher back to the front, after which its list must show the new drawing
		// under its name.
		controller.pause().stop().restart().start().resume();
		assertEquals(1, launcher.getListAdapter().getCount());
		assertEquals(drawing.name, ((TextView) launcher.getListView().getAdapter()
				.getView(0, null, launcher.getListView()).findViewById(android.R.id.text1)).getText());

		EditDrawingActivity editor = Robolectric.buildActivity(EditDrawingActivity.class, edit).setup().get();
		// Drawing the window once makes the editor load the photo into its ImageView.
		screenshot(editor.getWindow().getDecorView());
		idleUntil(() -> ((ImageView) editor.findViewById(R.id.drawingBitmap)).getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.drawingBitmap)).getDrawable()).getBitmap();
		// the photo's dark middle and grey border are there
		assertTrue(android.graphics.Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) < 100);
		// In the 640x480 photo the middle is the dark square (red 40, below 100) and the corner is
		// the grey field (red 200, above 150).
		assertTrue(android.graphics.Color.red(shown.getPixel(2, 2)) > 150);
	}

	@Test
	public void expiredTrialShowsTheMessageAndNoList() {
		ContentValues values = new ContentValues();
		// An expiry date one second in the past, written through Setup before the launcher starts.
		values.put("expiredate", DatabaseHelper.toString(new Date(System.currentTimeMillis() - 1000)));
		Setup.update(org.robolectric.RuntimeEnvironment.getApplication(), values);

		DrawingListActivity launcher = Robolectric.setupActivity(DrawingListActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.trial_expired_message), shadowOf(dialog).getMessage().toString());
		// With no adapter, the list was never filled.
		assertNull(launcher.getListAdapter());
	}
}
