/*
 * Builds a PDF of a drawing, with the photo on one optional-content layer and each measure on its
 * own child layer under a shared group layer. generatePDF finds the image path and rotation, picks
 * the page orientation, and places the image with calculateImageMatrix. That call also shrinks the
 * bounds it is given to the placed image area, and the measures are then drawn into that area. A
 * scale factor stored on PDFMeasureFactory is set before the measures are drawn and reset to 0
 * afterwards or on OutOfMemoryError. On OutOfMemoryError the method can call itself with a smaller
 * image size, and getPageSize reads the paper size from preferences.
 */
package com.ixlatec.dmeasures.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.ImageUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfLayer;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.geom.AffineTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class PDFDrawingFactory extends DrawingFactory {
	// scale applied to the image size when retrying after an OutOfMemoryError
	private static float RETRY_SCALE = 0.7f;

	/**
	 * Returns the closed Document, or null on failure. A positive maxImageSize makes it look up
	 * the full image. A value of 0 uses drawing.image and drawing.orientation. A value between 0
	 * and ULTIMATE_IMAGE_SIZE loads downsized bytes right away, and any other value loads bytes
	 * later at the preferred JPEG quality.
	 */
	public static Document generatePDF( Context context, Drawing drawing, File pdfFile, int maxImageSize, //
			boolean handleOutOfMemoryError, boolean isPdf ) {
		if (drawing == null) {
			return null;
		}
		Document document = null;
		String imageLocalPath = null;
		try {
			System.gc();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

			int orientation = 0;
			if (maxImageSize > 0) {
				// For "file:" URIs the rotation comes from the EXIF tag, and for other URIs the
				// path and ORIENTATION column come from MediaStore.
				if (drawing.fullImage.startsWith( "file:" )) {
					imageLocalPath = Uri.parse( drawing.fullImage ).getPath();
					try {
						switch (new ExifInterface( imageLocalPath ).getAttributeInt( ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_UNDEFINED )) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							orientation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							orientation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							orientation = 270;
							break;
						case ExifInterface.ORIENTATION_UNDEFINED:
						default:
							orientation = 0;
							break;
						}
					} catch (IOException e) {
						Log.e( "DrawingFactory", e );
						orientation = 0;
					}
				} else {
					final Cursor imagesCursor = MediaStore.Images.Media.query( context.getContentResolver(), Uri.parse( drawing.fullImage ), //
							new String[] { MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION } );
					if ((imagesCursor != null) && imagesCursor.moveToFirst()) {
						imageLocalPath = imagesCursor.getString( 0 );
						orientation = imagesCursor.getInt( 1 );
					}
					if (imagesCursor != null) imagesCursor.close();
				}
			}

			// Covers maxImageSize 0 and a MediaStore query that returned no row.
			if (imageLocalPath == null) {
				imageLocalPath = (new URI( drawing.image )).getPath();
				orientation = drawing.orientation;
			}

			Rect imageSize;
			byte[] imageBytes;

			// when maxImageSize == 0, the images has to be compressed before being inserted
			imageSize = ImageUtil.getBitmapSize( new File( imageLocalPath ) );
			// The negated orientation is passed to the matrix rotation; the % 180 tests still work
			// for negative values, since -90 % 180 is -90.
			final int imageRotation = -orientation;
			// Scales the measured size by the retry scale, so a 4000-pixel-wide image is laid out
			// as round(4000 * 0.7) = 2800 wide.
			if ((maxImageSize > 0) && (maxImageSize < DrawingFactory.ULTIMATE_IMAGE_SIZE)) {
				// image size scaled by RETRY_SCALE
				imageSize = new Rect( imageSize.left, imageSize.top, imageSize.left + Math.round( (imageSize.right - imageSize.left) * RETRY_SCALE ),
						imageSize.top + Math.round( (imageSize.bottom - imageSize.top) * RETRY_SCALE ) );
				imageBytes = ImageUtil.getBitmapBytes( imageLocalPath, maxImageSize );
			} else {
				imageBytes = null;
			}

			// Uses a landscape page when the image as displayed is wider than tall: either wide
			// and not quarter-turned, or tall/square and turned by ±90. For example, 4000x3000
			// with rotation -90 gets a portrait page.
			if (((imageSize.width() > imageSize.height()) && ((imageRotation % 180) == 0))
					|| ((imageSize.width() <= imageSize.height()) && ((imageRotation % 180) != 0))) {
				document = new Document( getPageSize( context ).rotate(), 25, 25, 25, 25 );
			} else {
				document = new Document( getPageSize( context ), 25, 25, 25, 25 );
			}

			if (pdfFile.exists()) {
				pdfFile.delete();
			}
			final PdfWriter writer = PdfWriter.getInstance( document, new FileOutputStream( pdfFile ) );

			// The margin box is in PDF points with the origin at the bottom left, so the RectF top
			// field holds the smaller y value.
			final RectF viewBounds = new RectF( document.left(), document.bottom(),
					document.right(), document.top() );

			// open the document
			document.open();
			final PdfContentByte directContent = writer.getDirectContent();

			// insert the background image
			final PdfLayer imageLayer = new PdfLayer( "Photo", writer );
			directContent.beginLayer( imageLayer );
			// This call overwrites viewBounds with the fitted image rectangle, and drawMeasure
			// later receives that reduced rectangle.
			Matrix matrix = calculateImageMatrix( imageSize, viewBounds, imageRotation );
			float[] matrixValues = new float[9];
			matrix.getValues( matrixValues );
			if (imageBytes == null) {
				// The export_quality_pdf preference sets the quality, with 80 used when it is
				// unset.
				imageBytes = ImageUtil.getBitmapBytes( imageLocalPath, maxImageSize, prefs.getInt( "export_quality_pdf", 80 ) );
			}
			// The six-value addImage maps the image's unit square, so the matrix scales by the
			// final drawn width and height rather than by a ratio.
			Image img = Image.getInstance( imageBytes );
			img.setAbsolutePosition( 0, 0 );
			directContent.addImage( img, //
					matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_Y], //
					matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], true );
			directContent.endLayer();

			// measures
			final Cursor measuresCursor = Measures.getMeasuresCursor( context, drawing.id );
			if (measuresCursor.moveToFirst()) {
				String layerName;
				PdfLayer currentGroupLayer;
				PdfLayer currentItemLayer;

				final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

				float androidCurrentScreenWidthPixels;
				float androidCurrentScreenHeightPixels;
				// Normalizes the screen size to portrait dimensions, so rotating the device does
				// not change the scale.
				if (metrics.widthPixels > metrics.heightPixels) { // PAYSAGE LANDSCAPE
					androidCurrentScreenWidthPixels = metrics.heightPixels;
					androidCurrentScreenHeightPixels = metrics.widthPixels;

				} else { // PORTRAIT
					androidCurrentScreenWidthPixels = metrics.widthPixels;
					androidCurrentScreenHeightPixels = metrics.heightPixels;
				}

				// screen height left beside the arrow drawable
				float availableScreenHeight = androidCurrentScreenHeightPixels
						- context.getResources().getDrawable( R.drawable.ic_arrow1 ).getIntrinsicWidth();

				float pageAvailabledWidth;
				float pageAvailabledHeight;
				// For landscape pages, width and height are swapped to compare them in portrait
				// terms, matching the normalized screen.
				if (document.getPageSize().getWidth() > document.getPageSize().getHeight()) {
					// mode paysage :
					pageAvailabledWidth = document.getPageSize().getHeight() - //
							document.topMargin() - document.bottomMargin();
					pageAvailabledHeight = document.getPageSize().getWidth() - //
							document.leftMargin() - document.rightMargin();
				} else {
					// mode portrait :
					pageAvailabledWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
					pageAvailabledHeight = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();
				}

				// These are page points per screen pixel along each axis, and the larger of the
				// two is used below.
				float rateX = (pageAvailabledWidth * 1) / (androidCurrentScreenWidthPixels * 1);
				float rateY = (pageAvailabledHeight * 1) / (availableScreenHeight * 1);

				// For example, a thickness factor of 1, density 2 and rate 0.5 give a scale factor
				// of 1.
				float scaleFactor = PDFMeasureFactory.getDimensionThicknessFactor( context ) * metrics.density * Math.max( rateX, rateY );
				PDFMeasureFactory.setScaleFactor( scaleFactor );

				final String groupLayerName = context.getResources().getString( R.string.button_shape );
				final PdfLayer stackLayer = new PdfLayer( groupLayerName, writer );

				int layerIndex = 0;
				// Runs once per measure row, giving layers named after the group with suffixes "
				// 1", " 2" and so on.
				do {
					++layerIndex;

					layerName = groupLayerName;
					currentGroupLayer = stackLayer;
					currentItemLayer = new PdfLayer( layerName + " " + Integer.toString( layerIndex ), writer );
					currentGroupLayer.addChild( currentItemLayer );
					// pdf layers ********
					directContent.beginLayer( currentItemLayer );

					// This reads back the scale factor set above, so the font grows with the same
					// page-to-screen ratio.
					float fontSize = 16f * PDFMeasureFactory.getScaleFactor( context );

					PDFMeasureFactory.drawMeasure( context, directContent, BaseFont.createFont(), fontSize,//
							new Measure( measuresCursor, true, context ), viewBounds, orientation );

					directContent.endLayer();

				} while (measuresCursor.moveToNext());
				// scale factor
				PDFMeasureFactory.setScaleFactor( 0f );
			}
			measuresCursor.close();

			Log.v( "PDF saved as " + pdfFile.getAbsolutePath() );

		} catch (URISyntaxException e) {
			e.printStackTrace();
			Log.e( e.getMessage(), e );
			return null;

		} catch (OutOfMemoryError e) {
			// Resetting the shared scale factor here keeps a stale value from leaking into the
			// retry or into later calls.
			Log.e( "OUT OF MEMORY !!!", new Exception( e ) );
			PDFMeasureFactory.setScaleFactor( 0f );
			if (handleOutOfMemoryError) {
				if (e.getMessage() != null) Log.e(e.getMessage());
				System.gc();
				int newImageSize = 0;
				// Only a first attempt at ULTIMATE_IMAGE_SIZE gets a concrete smaller size, 0.7
				// times the shorter side: for a 4000x3000 image, round(2100) = 2100. Any other
				// attempt passes 0, so the chain ends after at most three tries.
				if ((maxImageSize == DrawingFactory.ULTIMATE_IMAGE_SIZE) && (imageLocalPath != null)) {
					try {
						final Rect imageSize = ImageUtil.getBitmapSize( new File( imageLocalPath ) );
						newImageSize = Math.round( Math.min( imageSize.width(), imageSize.height() ) * RETRY_SCALE );
					} catch (Exception ex) {
						newImageSize = 0;
					}
				}
				if (document != null) {
					document.close();
					document = null;
				}
				// The retry handles OutOfMemoryError again only when newImageSize is positive. A
				// size of 0 makes the next failure return null.
				return generatePDF( context, drawing, pdfFile, newImageSize, newImageSize > 0, isPdf );
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e( e.getMessage(), e );
			return null;

		} catch (Error e) {
			// Other Errors close the document so the output stream is released before they
			// propagate.
			if (document != null) document.close();
			throw e;
		}
		// The document is already closed when returned, so callers can only inspect it and cannot
		// add to it.
		document.close();
		return document;
	}

	/**
	 * Takes the values in the same a, b, c, d, tx, ty order used for addImage above.
	 */
	public static AffineTransform matrixToAffineTransform( Matrix matrix ) {
		float[] matrixValues = new float[9];
		matrix.getValues( matrixValues );
		return new AffineTransform( matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSKEW_X],
				matrixValues[Matrix.MSCALE_Y], matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y] );
	}

	/**
	 * Fits the image, rotated by mImageOrientation, centered inside mDrawableBounds. For a
	 * 4000x3000 image, no rotation, and bounds 545x792, the scales are 0.13625 and 0.264. The
	 * smaller one wins, giving a drawing of 545x408.75 offset by (792 - 408.75) / 2 = 191.625
	 * vertically.
	 */
	public static Matrix calculateImageMatrix( Rect mImageDrawable, RectF mDrawableBounds, int mImageOrientation ) {
		final float originalImageWidth = (mImageOrientation % 180) == 0 ? mImageDrawable.width() : mImageDrawable.height();
		final float originalImageHeight = (mImageOrientation % 180) == 0 ? mImageDrawable.height() : mImageDrawable.width();
		//
		final float widthScale = mDrawableBounds.width() / originalImageWidth;
		final float heightScale = mDrawableBounds.height() / originalImageHeight;
		//
		final float imageScale = widthScale <= heightScale ? widthScale : heightScale;
		//
		final float transX = mDrawableBounds.left + (mDrawableBounds.width() - (originalImageWidth * imageScale)) / 2;
		final float transY = mDrawableBounds.top + (mDrawableBounds.height() - (originalImageHeight * imageScale)) / 2;

		final Matrix matrix = new Matrix();
		if (mImageOrientation != 0) {
			// Rotates about the center of the unit square, so the image stays in that square
			// before scaling.
			matrix.postRotate( mImageOrientation, 0.5f, 0.5f );
		}
		matrix.postScale( originalImageWidth * imageScale, originalImageHeight * imageScale );
		matrix.postTranslate( transX, transY );

		// Overwrites the caller's rectangle with the area the image actually covers.
		mDrawableBounds.left = transX;
		mDrawableBounds.top = transY;
		mDrawableBounds.right = mDrawableBounds.left + (originalImageWidth * imageScale);
		mDrawableBounds.bottom = mDrawableBounds.top + (originalImageHeight * imageScale);
		return matrix;
	}

	/**
	 * Reads the PageSize static field named by the pdf_paper_size preference via reflection. An
	 * unknown name or any reflection failure is logged and leaves A4.
	 */
	public static Rectangle getPageSize( Context context ) {
		Rectangle pageSize = PageSize.A4;
		String paperSizeName = PreferenceManager.getDefaultSharedPreferences( context ).getString( "pdf_paper_size", "A4" );
		try {

			pageSize = (Rectangle) PageSize.class.getField( paperSizeName ).get( null );

		} catch (SecurityException e) {
			Log.e( "PDFDrawingFactory", e );
		} catch (NoSuchFieldException e) {
			Log.e( "PDFDrawingFactory", e );
		} catch (IllegalArgumentException e) {
			Log.e( "PDFDrawingFactory", e );
		} catch (IllegalAccessException e) {
			Log.e( "PDFDrawingFactory", e );
		} catch (Exception e) {
			Log.e( "PDFDrawingFactory", e );
		}
		return pageSize;
	}
}
