/*
 * Drives ReceiveFileActivity through its camera round trip. The activity is started with an
 * ACTION_SEND_FILE intent, asks the camera to write a photo to the data URI, opens
 * EditExternalPictureActivity on a drawing made of that photo, and finishes with the editor's
 * outcome. In the tests, takePhoto plays the camera, while openEditor and handBack play the editor
 * and pass its result back. They are called in that order because each step consumes the next
 * activity started. The cases cover the photo written back with its measure, a failed write, Back,
 * missing data and a cancelled camera.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measures;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReceiveFileActivityTest extends AppTestCase
{
	/**
	 * Target the camera is told to write to; it lies in external storage so the tests can check
	 * whether it is kept, rewritten or deleted.
	 */
	private final File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/other/photo.jpg");

	/**
	 * Builds the activity through create, start and resume with the URI as intent data; null data
	 * is allowed and covers the case with nothing to write to.
	 */
	private static ReceiveFileActivity start(Uri data) {
		Intent intent = new Intent("com.ixlatec.dmeasures.ACTION_SEND_FILE").setData(data);
		return Robolectric.buildActivity(ReceiveFileActivity.class, intent).setup().get();
	}

	/** Answers the camera request as a camera would and returns the editor the activity opens. */
	private Intent takePhoto(ReceiveFileActivity receiver) throws Exception {
		Intent camera = shadowOf(receiver).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// Plays the camera with a 400 x 300 JPEG written to the EXTRA_OUTPUT path before RESULT_OK
		// is reported; the editor intent that follows carries the drawing id.
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 300);
		shadowOf(receiver).receiveResult(camera, Activity.RESULT_OK, null);
		idleUntil(() -> shadowOf(receiver).peekNextStartedActivity() != null);
		Intent edit = shadowOf(receiver).getNextStartedActivity();
		assertEquals(EditExternalPictureActivity.class.getName(), edit.getComponent().getClassName());
		return edit;
	}

	/**
	 * The editor is built from the very intent the receiver started, so it opens the drawing named
	 * by EXTRA_ID_DRAWING.
	 */
	private static EditExternalPictureActivity openEditor(Intent edit) {
		return Robolectric.buildActivity(EditExternalPictureActivity.class, edit).setup().get();
	}

	/**
	 * Requires the editor to have finished, then feeds its result code and data to the receiver as
	 * the answer to the edit request and waits until the receiver finishes as well.
	 */
	private static void handBack(ReceiveFileActivity receiver, Intent edit, Activity editor) throws Exception {
		assertTrue(editor.isFinishing());
		shadowOf(receiver).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idleUntil(receiver::isFinishing);
	}

	/**
	 * True when a drawing row with this id exists; used to check that the temporary drawing is
	 * removed once the photo is handed back.
	 */
	private static boolean drawingExists(Activity a, long id) {
		Cursor c = Drawings.getDrawingCursor(a, id);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	@Test
	public void doneWritesThePhotoWithItsMeasureAndReturnsOk() throws Exception {
		ReceiveFileActivity receiver = start(Uri.fromFile(photo));
		Intent edit = takePhoto(receiver);
		// Decoded before editing, to compare with the photo written back.
		Bitmap bare = BitmapFactory.decodeFile(photo.getPath());
		long drawingId = edit.getLongExtra(EditDrawingActivity.EXTRA_ID_DRAWING, -1);
		// A red horizontal measure at 15 % of the height, labelled 12 cm, put straight into the
		// database so the editor finds it when it loads.
		ContentValues m = new ContentValues();
		m.put("drawingId", drawingId);
		m.put("type", 0);
		m.put("subtype", 1);
		m.put("x1", 0.1f);
		m.put("y1", 0.15f);
		m.put("x2", 0.9f);
		m.put("y2", 0.15f);
		m.put("color", "ff0000");
		m.put("textcolor", "ffffff");
		m.put("measureText", "12");
		m.put("dimension", "cm");
		Measures.insertMeasure(receiver, m);

		EditExternalPictureActivity editor = openEditor(edit);
		editor.findViewById(R.id.donebutton).performClick();
		handBack(receiver, edit, editor);

		assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
		Bitmap written = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(bare.getWidth(), written.getWidth());
		// the red measure runs across the grey field at 15 % of the height
		int y = (int) (0.15f * written.getHeight()), x = written.getWidth() / 4, reddest = 0;
		// For the 400 x 300 photo this samples column 100 and rows 39 to 51 around row 45, leaving
		// room for the stroke's thickness and rounding.
		for (int dy = -6; dy <= 6; dy++)
			reddest = Math.max(reddest, Color.red(written.getPixel(x, y + dy)) - Color.green(written.getPixel(x, y + dy)));
		assertTrue("red " + reddest, reddest > 100);
		// The untouched photo is grey at that spot, with red and green within 20 of each other, so
		// the red found above comes from the measure.
		assertTrue(Math.abs(Color.red(bare.getPixel(x, y)) - Color.green(bare.getPixel(x, y))) < 20);
		// On success the temporary drawing is removed as well.
		assertFalse(drawingExists(receiver, drawingId));
	}

	@Test
	public void aPhotoThatCannotBeWrittenBackEndsCanceled() throws Exception {
		ReceiveFileActivity receiver = start(Uri.fromFile(photo));
		Intent edit = takePhoto(receiver);
		// the photo's folder is removed while the photo is edited
		assertTrue(photo.delete() && photo.getParentFile().delete());
		EditExternalPictureActivity editor = openEditor(edit);
		editor.findViewById(R.id.donebutton).performClick();
		handBack(receiver, edit, editor);

		// A failed write is reported by a toast naming the path and ends the activity canceled;
		// nothing is recreated at the path.
		assertEquals("Could not save to " + photo.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
		assertFalse(photo.exists());
	}

	@Test
	public void backReturnsCanceledAndRemovesTheDrawingAndPhoto() throws Exception {
		ReceiveFileActivity receiver = start(Uri.fromFile(photo));
		Intent edit = takePhoto(receiver);
		long drawingId = edit.getLongExtra(EditDrawingActivity.EXTRA_ID_DRAWING, -1);
		assertTrue(drawingExists(receiver, drawingId));

		EditExternalPictureActivity editor = openEditor(edit);
		// Back makes the editor itself finish with RESULT_CANCELED before that result is
		// forwarded.
		editor.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		handBack(receiver, edit, editor);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
		assertFalse(drawingExists(receiver, drawingId));
		assertFalse(photo.exists());
	}

	@Test
	public void withoutDataOrPhotoItEndsCanceled() throws Exception {
		// Without data the activity finishes at once, canceled, and never asks the camera.
		ReceiveFileActivity receiver = start(null);
		assertTrue(receiver.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());

		// the camera cancelled: nothing is opened and the file given goes
		receiver = start(Uri.fromFile(photo));
		// The file is made before the cancelled result so that its removal can be seen.
		writeJpeg(photo, 40, 30);
		// The camera request is the next started activity; it is answered RESULT_CANCELED with no
		// data.
		shadowOf(receiver).receiveResult(shadowOf(receiver).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(receiver.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
		assertNull(shadowOf(receiver).getNextStartedActivity());
		assertFalse(photo.exists());
	}
}
