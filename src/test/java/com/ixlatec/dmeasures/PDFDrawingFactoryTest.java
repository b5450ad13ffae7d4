package com.ixlatec.dmeasures;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;

import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Points;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.pdf.PDFDrawingFactory;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

/** The page GeneratePDFsTask makes of a drawing. */
public class PDFDrawingFactoryTest extends AppTestCase
{
	Context context = RuntimeEnvironment.getApplication();

	PdfReader pdf(long drawingId) throws Exception {
		Cursor c = Drawings.getDrawingCursor(context, drawingId);
		c.moveToFirst();
		Drawing drawing = new Drawing(c);
		c.close();
		File file = new File(context.getCacheDir(), "drawing.pdf");
		assertNotNull(PDFDrawingFactory.generatePDF(context, drawing, file, DrawingFactory.ULTIMATE_IMAGE_SIZE, true, false));
		return new PdfReader(file.getPath());
	}

	long measure(long drawingId, int type, int subtype, float y) {
		ContentValues m = new ContentValues();
		m.put("drawingId", drawingId);
		m.put("x1", 0.1f); m.put("y1", y); m.put("x2", 0.9f); m.put("y2", y); m.put("x3", 0.5f); m.put("y3", y);
		m.put("type", type); m.put("subtype", subtype);
		m.put("measureText", "1"); m.put("dimension", "m");
		m.put("color", "ff0000"); m.put("textcolor", "ffffff"); m.put("measureComment", "");
		return Measures.insertMeasure(context, m);
	}

	@Test
	public void portraitPhotoTurnedUpsideDownGetsAPortraitPageWithinTheMargins() throws Exception {
		File photo = writeJpeg(new File(context.getCacheDir(), "upright.jpg"), 300, 400);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
		exif.saveAttributes();
		long id = new CreateDrawingTask(context, defaultFolderId(context)).execute(Uri.fromFile(photo), -1L);

		PdfReader reader = pdf(id);
		assertEquals(595f, reader.getPageSizeWithRotation(1).getWidth(), 0.5f);
		String page = new String(reader.getPageContent(1), "ISO-8859-1");
		// turned half round, as wide as the page less its two 25 pt margins
		assertTrue(page.contains("-545 0 0 -726.67 "));
	}

	@Test
	public void aDottedFreehandLeavesLaterStrokesSolid() throws Exception {
		long id = createDrawing(context, defaultFolderId(context), "wall");
		long freehand = measure(id, 3, 23, 0.3f);
		for (int i = 0; i < 3; i++) {
			ContentValues p = new ContentValues();
			p.put("measureId", freehand); p.put("x", 0.2f + 0.3f * i); p.put("y", 0.3f); p.put("seq", i);
			Points.insertPoint(context, p);
		}
		measure(id, 0, 1, 0.7f);

		String page = new String(pdf(id).getPageContent(1), "ISO-8859-1");
		int dotted = page.indexOf("[0.1 ");
		int solid = page.indexOf("[] 0 d", dotted);
		// the arrow's template comes after the reset
		assertTrue(dotted > 0 && solid > dotted && solid < page.lastIndexOf(" Do Q"));
	}
}
