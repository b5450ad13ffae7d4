/*
 * Exercises the PDF export and bitmap rendering of drawings from start to finish. Each test builds
 * drawings and measures in the app database and runs them through PDFDrawingFactory,
 * DrawingFactory or GenerateDrawingsTask. It then inspects the raw content stream of the resulting
 * PDF page or the value returned. The helpers drawing, pdf and measure share the Robolectric
 * application context, and pdf always writes to the same cache file, so each call replaces the
 * previous export before PdfReader parses it. Assertions match operator text in the content
 * stream, so they depend on the exact number formatting the PDF writer emits.
 */
package com.ixlatec.dmeasures;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Points;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.pdf.PDFDrawingFactory;
import com.ixlatec.dmeasures.pdf.PDFPath;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.task.GenerateDrawingsTask;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.HashMap;

import static org.junit.Assert.*;

/** The page GeneratePDFsTask makes of a drawing, and the image DrawingFactory renders of it. */
public class PDFDrawingFactoryTest extends AppTestCase
{
	/**
	 * Application context of the Robolectric runtime, used for the database, the cache folder and
	 * the tasks.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Assumes a row with this id exists: moveToFirst is not checked and the Drawing is built from
	 * the cursor's current row before the cursor is closed.
	 */
	Drawing drawing(long drawingId) {
		Cursor c = Drawings.getDrawingCursor(context, drawingId);
		c.moveToFirst();
		Drawing drawing = new Drawing(c);
		c.close();
		return drawing;
	}

	/**
	 * Renders at DrawingFactory.ULTIMATE_IMAGE_SIZE into cache/drawing.pdf and reopens that file;
	 * a null from generatePDF fails the test here rather than later in parsing.
	 */
	PdfReader pdf(long drawingId) throws Exception {
		Drawing drawing = drawing(drawingId);
		File file = new File(context.getCacheDir(), "drawing.pdf");
		assertNotNull(PDFDrawingFactory.generatePDF(context, drawing, file, DrawingFactory.ULTIMATE_IMAGE_SIZE, true, false));
		return new PdfReader(file.getPath());
	}

	/**
	 * Inserts a horizontal measure at height y, running from x 0.1 to 0.9 with its third point
	 * midway at 0.5, labelled "1" "m" in red with white text, and returns the new measure id.
	 */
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
		// A 300 x 400 portrait JPEG whose EXIF orientation asks for a 180 degree turn, so the
		// export must undo the turn and still give a portrait page.
		File photo = writeJpeg(new File(context.getCacheDir(), "upright.jpg"), 300, 400);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
		exif.saveAttributes();
		// execute returns the new drawing's id here, so the drawing exists before the PDF is made.
		long id = new CreateDrawingTask(context, defaultFolderId(context)).execute(Uri.fromFile(photo), -1L);

		PdfReader reader = pdf(id);
		// 595 pt is the width of a portrait A4 page.
		assertEquals(595f, reader.getPageSizeWithRotation(1).getWidth(), 0.5f);
		// ISO-8859-1 maps each content byte to one char, so operators can be searched as written;
		// in the expected matrix the height keeps the photo's 3:4 ratio, 545 x 400 / 300 = 726.67.
		String page = new String(reader.getPageContent(1), "ISO-8859-1");
		// turned half round, as wide as the page less its two 25 pt margins
		assertTrue(page.contains("-545 0 0 -726.67 "));
	}

	@Test
	public void aDottedFreehandLeavesLaterStrokesSolid() throws Exception {
		long id = createDrawing(context, defaultFolderId(context), "wall");
		// The dotted freehand; its three points, at x 0.2, 0.5 and 0.8 on y 0.3, are stored as
		// Points rows ordered by seq.
		long freehand = measure(id, 3, 23, 0.3f);
		for (int i = 0; i < 3; i++) {
			ContentValues p = new ContentValues();
			p.put("measureId", freehand); p.put("x", 0.2f + 0.3f * i); p.put("y", 0.3f); p.put("seq", i);
			Points.insertPoint(context, p);
		}
		// A later measure of type 0, drawn after the freehand, whose stroke must not inherit the
		// dash pattern.
		measure(id, 0, 1, 0.7f);

		String page = new String(pdf(id).getPageContent(1), "ISO-8859-1");
		// Finds the dash array that starts the dotted pattern, then the first "[] 0 d" after it,
		// the operator that sets an empty dash array, which means solid lines.
		int dotted = page.indexOf("[0.1 ");
		int solid = page.indexOf("[] 0 d", dotted);
		// the arrow's template comes after the reset
		assertTrue(dotted > 0 && solid > dotted && solid < page.lastIndexOf(" Do Q"));
	}

	@Test
	public void aTextBoxNarrowerThanItsEllipsisIsExported() throws Exception {
		long id = createDrawing(context, defaultFolderId(context), "note");
		ContentValues m = new ContentValues();
		m.put("drawingId", id);
		// 43 x 41 pt on the page: room for one line of "lll", not for "..."
		m.put("x1", 0.4f); m.put("y1", 0.4f); m.put("x2", 0.4596f); m.put("y2", 0.4754f); m.put("x3", 0.4298f); m.put("y3", 0.4377f);
		m.put("type", 2); m.put("subtype", 11);
		// Two words that wrap to two lines when only one fits, so the box has to be cut short; the
		// assertion expects the ellipsis shown with Tj even though "..." is wider than the box.
		m.put("measureText", "lll lll"); m.put("dimension", "");
		m.put("color", "ffff00"); m.put("textcolor", "000000"); m.put("measureComment", "");
		Measures.insertMeasure(context, m);

		String page = new String(pdf(id).getPageContent(1), "ISO-8859-1");
		assertTrue(page.contains("(...)Tj"));
	}

	@Test
	public void aDrawingWhoseImageIsGoneRendersToNullAndIsLeftOutOfAnExport() throws Exception {
		long gone = createDrawing(context, defaultFolderId(context), "gone");
		long kept = createDrawing(context, defaultFolderId(context), "kept");
		Drawing drawing = drawing(gone);
		// Deletes both the display image and the full image behind the file URIs stored on the
		// drawing; the assert also fails if either file was already missing.
		assertTrue(new File(new URI(drawing.image)).delete() && new File(new URI(drawing.fullImage)).delete());
		// as the editor renders its thumbnail: null, which the callers take for nothing rendered
		assertNull(DrawingFactory.generateDrawing(context, drawing, false, true));
		// as the share picker exports: the other drawing still goes out
		HashMap<String, Uri> files = new GenerateDrawingsTask(context, null).execute(Long.toString(gone), Long.toString(kept)).get();
		// The result maps drawing id strings to exported files, so the kept drawing's id must be
		// the only key.
		assertEquals(java.util.Collections.singleton(Long.toString(kept)), files.keySet());
	}

	@Test
	public void aPathPutsItsRectanglesAndFillStrokesOnItsTemplate() throws Exception {
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
		document.open();
		PDFPath path = new PDFPath(writer.getDirectContent().createTemplate(100, 100));
		// RectF(left 10, top 20, right 30, bottom 60) becomes the re operator with origin and
		// size: 10 20, then width 30 - 10 = 20 and height 60 - 20 = 40.
		path.addRect(new RectF(10, 20, 30, 60), Path.Direction.CW);
		path.fillStroke();
		// After fillStroke the shapes sit on a sub-template, and the path's own template only
		// invokes it with Do.
		PdfTemplate shapes = path.getSubTemplates().get(0);
		assertTrue(shapes.toString().contains("10 20 20 40 re"));
		assertTrue(path.getTemplate().toString().contains(" Do"));
	}
}
