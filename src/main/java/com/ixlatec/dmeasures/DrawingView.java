/*
 * Displays a drawing's image and lets the user create, move, edit, select and erase measures drawn
 * over it, and zoom and pan the image. setDrawingId loads the image locations and the measures
 * from the database, and the first onDraw derives the image size, rotation, fitted scale and
 * viewport, then hands the bitmap and matrix to the hosting activity. onTouchEvent, onLongClick
 * and two timers drive a state machine in mMode, using the pointer lists. Each finished change is
 * written to the database and pushed as a restore point, and mHistoryMeasures keeps a snapshot of
 * the measures after the last recorded change for the next restore point. setActivity must be
 * called before the first draw, because onDraw and applyImageMatrixLimits use the activity without
 * a null check.
 */
package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.graphics.BitmapRegionDecoder;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.task.CreateZoomBitmapTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.undo.RestoreMeasurePoint;
import com.ixlatec.dmeasures.undo.RestorePoint;
import com.ixlatec.dmeasures.util.Geometry;
import com.ixlatec.dmeasures.util.ImageUtil;
import com.ixlatec.dmeasures.util.PointerLocationComparator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own long-click listener, which starts measure creation or the delayed editor. It
 * is also the TaskListener that receives a finished CreateZoomBitmapTask bitmap in onTaskExecuted.
 */
public class DrawingView extends View implements View.OnLongClickListener, TaskListener 
{
	// Constants
	private static final String TAG = "DrawingView";
	/**
	 * Values of mMode, the per-gesture touch state. ACTION_UP and ACTION_CANCEL set it back to
	 * MODE_NONE, so each of the other modes lasts at most one gesture.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_CREATE_MEASURE = 1;
	private static final int MODE_MOVE_MEASUREPOINT = 2;
	private static final int MODE_MOVE_MEASURE = 3;
	private static final int MODE_EDIT_TEXT = 4;
	private static final int MODE_MOVE_OR_EDIT_MEASURE = 5;
	private static final int MODE_DELETE_MEASURE = 6;
	private static final int MODE_ZOOM = 7;
	private static final int MODE_DRAG = 8;
	/**
	 * The Message.what code that mDialogHandler handles once the user confirms deletion of a
	 * measure.
	 */
	private static final int DIALOG_CONFIRM_DELETE_MEASURE = 1;
	/**
	 * Used when the "selection_color" preference is unset. initialize draws it at alpha 192, about
	 * three quarters opaque.
	 */
	public static final int DEFAULT_SELECTION_COLOR = Color.rgb(204, 255, 0);
	/**
	 * getQuadrantLocation returns only 2 to 5. Even values are upper and odd values lower; 2 and 3
	 * are left, 4 and 5 are right. The zoom-circle placement in onDraw relies on that parity and
	 * on sums of these values.
	 */
	private static final int QUADRANT_UPPER = 0;
	private static final int QUADRANT_LOWER = 1;
	private static final int QUADRANT_LEFT = 2;
	private static final int QUADRANT_UPPER_LEFT = 2;
	private static final int QUADRANT_LOWER_LEFT = 3;
	private static final int QUADRANT_RIGHT = 4;
	private static final int QUADRANT_UPPER_RIGHT = 4;
	private static final int QUADRANT_LOWER_RIGHT = 5;
	
	// Multi-touch constants of MotionEvent that are only available from API level 8, 
	// so they are resolved at runtime using reflection
	private int ACTION_POINTER_INDEX_MASK = -1;
	/**
	 * These stay -1 unless initialize reads them by reflection on API level 8 or later. Every
	 * index computation that uses them is guarded by the same SDK check.
	 */
	private int ACTION_POINTER_INDEX_SHIFT = -1;
		
	// Drawing mode
	private int pointerCount = 0;
	/**
	 * mPointerId keeps pointer ids in the order they went down. mPointerLocation maps each id to
	 * its last recorded location and to the measure point that the pointer drives. Both are
	 * cleared when a gesture ends or hands off to an editor.
	 */
	private ArrayList<Integer> mPointerId = new ArrayList<Integer>();
	private HashMap<Integer, PointerLocation> mPointerLocation = new HashMap<Integer, PointerLocation>();
	/**
	 * Built in the first onDraw once the viewport is known. The flag is true for a portrait
	 * viewport. It orders the pointers before the zoom circles are placed.
	 */
	private PointerLocationComparator mPointerLocationComparator = null;
	private int mMode = MODE_NONE;
	
	// Image bitmap
	EditDrawingActivity mActivity = null;
	/**
	 * After the first draw this holds the image size in pixels, reduced to the hardware texture
	 * limit when needed and swapped when the image is shown rotated by 90 degrees.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	/**
	 * The image size fitted into the view. A width of zero tells onDraw that initialization is
	 * still pending, and the out-of-memory fallback resets it to zero to force a new setup.
	 */
	private int mScaledImageBitmapWidth = 0;
	private int mScaledImageBitmapHeight = 0;
	/**
	 * The fallback magnifier source, used when no region decoder is available. It is built once
	 * per selected measure (see mZoomMeasureId). A 1x1 bitmap marks a failed build, so no
	 * magnifier is drawn for that measure.
	 */
	private Bitmap mZoomImageBitmap = null;
	int mZoomCircleScale = 2;
	private BitmapRegionDecoder mZoomImageBitmapDecoder = null;
	/**
	 * Set after a decoder creation or read failure, so that onDraw does not try the region decoder
	 * again and uses mZoomImageBitmap instead.
	 */
	private boolean mZoomImageBitmapDecoderFailed = false;
	/**
	 * mImageBitmapUri points to the scaled copy of the image. mImageFullImageUri points to the
	 * full image, and it is replaced by the scaled copy when the full file is missing or decoding
	 * it runs out of memory.
	 */
	private URI mImageBitmapUri = null;
	private URI mImageFullImageUri = null;
	/**
	 * Id of the measure that mZoomImageBitmap was built for. When it differs from mMeasureId,
	 * onDraw rebuilds the fallback bitmap.
	 */
	private long mZoomMeasureId = -1;
	/**
	 * The screen rectangle that the image covers at the current matrix. Measure coordinates are
	 * stored as fractions from 0 to 1 of this rectangle, so every conversion between touch and
	 * measure space goes through it.
	 */
	private RectF mViewPort = null;
	/**
	 * mMeasuresRotation starts at -1, which means it follows the image rotation. The scaled-image
	 * fallbacks set it to the stored orientation instead.
	 */
	private int mImageOrientation = 0;
	private int mImageRotation = 0;  // Rotation of image to accomodate device rotation
	private int mMeasuresRotation = -1;  // Rotation of measures according to original image's rotation
	/**
	 * The rectangle inside mZoomImageBitmap that holds the image. It is inset by the zoom radius
	 * on every side so that magnifier circles near the edges can still be sampled.
	 */
	private RectF mZoomViewPort = null;
	
	// Measures and their placement
	private int mZoomRadius = 0;
	private Paint mZoomBgPaint = null;
	private Paint mZoomStrokePaint = null;
	private Paint mZoomMaskPaint = null;
	private CreateZoomBitmapTask mZoomBitmapTask = null;
	private Paint mSelectedPaint = null;
	private PathDashPathEffect mSelectedMovePathEffect = null;
	private Path mSelectedMovePath = null;
	private PathDashPathEffect mSelectedEditPathEffect = null;
	private PathDashPathEffect mSelectedDeletePathEffect = null;
	/**
	 * Top-left corners of the four possible magnifier circles. Each one puts a circle's center at
	 * a quarter of the viewport in from its sides.
	 */
	private PointF mZoomUpperLeft = null;
	private PointF mZoomUpperRight = null;
	private PointF mZoomLowerLeft = null;
	private PointF mZoomLowerRight = null;
	private long mDrawingId = -1;
	/**
	 * mMeasureId is -1 when nothing is selected and 0 for the measure being created but not yet
	 * inserted; otherwise it holds a database row id. mEraseMeasureId is the measure highlighted
	 * for deletion in erase mode.
	 */
	private long mMeasureId = -1;
	private long mEraseMeasureId = -1;
	private boolean mForcedScaledPhoto = false;
	/**
	 * The forward animation is played by editMeasure. The reverse set is kept so that
	 * zoomOutMeasure can undo it, and its listener clears both fields when it ends.
	 */
	private AnimationSet zoomAnimation = null;
	private AnimationSet zoomReversedAnimation = null;
	/**
	 * Keyed by measure id. Key 0 briefly holds the measure that createMeasure started, until
	 * insertMeasure replaces it with the stored row.
	 */
	private HashMap<Long, Measure> mMeasures = new HashMap<Long, Measure>();
	private boolean mOneFingerCreation = false;
	/**
	 * longClickTimer opens the editor one second after a long click. longClickPathTimer animates
	 * the dashed highlight of a touched measure. Both are cancelled as soon as the touch turns
	 * into a move or ends.
	 */
	private Timer longClickTimer = null;
	private Timer longClickPathTimer = null;
	
	// Zoom, scale, rotate
	private Matrix mImageMatrix = new Matrix();
	private Matrix mImageSavedMatrix = new Matrix();
	private PointF mScaleMidPoint = new PointF();
	private double mInitZoomDist = 0;
	/**
	 * mMinScale is the scale at which the whole image fits the view, and onDraw sets it. mMaxScale
	 * is raised to mMinScale when the fit already needs a larger scale.
	 */
	private float mMinScale = 1.0f;
	private float mMaxScale = 4.0f;
	private GestureDetector mGestureDetector = null;
	/**
	 * Ascending zoom steps used by zoomUp and zoomDown. The result is always clamped to the range
	 * from mMinScale to mMaxScale.
	 */
	float[] mZoomScales = new float[] {0.01f, 0.0625f, 0.125f, 0.25f, 0.333f, 0.5f, 0.667f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f, 3.5f, 4f};
	
	// Undo/Redo
	private ArrayList<RestorePoint> mUndoPoints = new ArrayList<RestorePoint>();
	private ArrayList<RestorePoint> mRedoPoints = new ArrayList<RestorePoint>();
	/**
	 * A copy of the measures taken after each recorded change. It serves as the "before" state of
	 * the next RestoreMeasurePoint.
	 */
	private HashMap<Long, Measure> mHistoryMeasures = new HashMap<Long, Measure>();
	

	
	// Declaration of inner Handler class that can handle communication from AlertDialog
	private Handler mDialogHandler = new Handler() {  
		// Runs on the UI thread that created the view, which the Yes button of the erase dialog
		// reaches through a targeted Message.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DIALOG_CONFIRM_DELETE_MEASURE: 
					// Delete Measure associated with the measure request passed to Alert Dialog
					final long measureId = (Long) msg.obj;
					// The restore point is created while the measure is still in mMeasures. Action
					// type 2 is the one that redoAction treats as a removal.
					addRestorePoint(new RestoreMeasurePoint(mMeasures.get(measureId), null, 2, getContext()));
					Measures.deleteMeasure(getContext(), measureId);
					mMeasures.remove(measureId);
					mMeasureId = -1;
					mEraseMeasureId = -1;
					mMode = MODE_NONE;
					invalidate();
					break;
			}
		}
	};
	
    // This constructor is used when instantiating from an XML layout file
	public DrawingView(Context context, AttributeSet attrs) 
	{
		// Call constructor of base class
		super(context, attrs);
		// Preferences and paints are read once here, so later preference changes need a new view
		// to take effect.
		initialize(context, attrs);
	}
	
	// Called when object is being constructed
	private void initialize(Context context, AttributeSet attrs) 
	{
		// Skip initialization in the layout editor
		if (isInEditMode())  return;
		// Resolve multi-touch constants using reflection
		if (Build.VERSION.SDK_INT >= 8) {
			// Reads MotionEvent.ACTION_POINTER_INDEX_MASK and ACTION_POINTER_INDEX_SHIFT. If the
			// lookup fails, the exception is only printed and the fields keep -1.
			try {
				Field field = MotionEvent.class.getField("ACTION_POINTER_INDEX_MASK");
				this.ACTION_POINTER_INDEX_MASK = field.getInt(null);	
				field = MotionEvent.class.getField("ACTION_POINTER_INDEX_SHIFT");
				this.ACTION_POINTER_INDEX_SHIFT = field.getInt(null);	
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Initialize zoom
		mZoomBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomBgPaint.setStyle(Paint.Style.FILL);
		mZoomBgPaint.setColor(Color.BLACK);
		// mZoomStrokePaint draws the gray 3-pixel ring around each magnifier circle in onDraw.
		mZoomStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomStrokePaint.setStyle(Paint.Style.STROKE);
		mZoomStrokePaint.setColor(Color.GRAY);
		mZoomStrokePaint.setStrokeWidth(3f);
		mZoomMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomMaskPaint.setStyle(Paint.Style.FILL);
		mZoomMaskPaint.setFilterBitmap(false);
		// With DST_IN, only the pixels of the destination that lie under what this paint draws are
		// kept, which lets it mask a bitmap to a shape.
		mZoomMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		// Initialize selected measure overlay paint effect and path
		float scaleFactor = MeasureFactory.getScaleFactor(getContext());
		// A circle with a radius of three scaled units, stamped every 12 scaled units along a
		// measure. It is the highlight for select mode, which highlightTouchedMeasure applies.
		Path shape = new Path();
		float radius = 3 * scaleFactor;
		shape.moveTo(0, 0);
		shape.addCircle(0, 0, radius, Path.Direction.CW);
		shape.close();
		mSelectedEditPathEffect = new PathDashPathEffect(shape, MeasureFactory.getScaleFactor(getContext()) * 12.0f, 
					0.0f, PathDashPathEffect.Style.TRANSLATE);
		// An X-shaped outline spanning eight scaled units, stamped every 12 units. It is the
		// highlight of a measure armed for deletion in erase mode.
		Path shape2 = new Path();
		float sP = 2 * scaleFactor;
		float mP = 4 * scaleFactor;
		float lP = -4 * scaleFactor;
		shape2.moveTo(lP, sP);
		shape2.lineTo(-sP, mP);
		shape2.lineTo(0, sP);
		shape2.lineTo(sP, mP);
		shape2.lineTo(mP, sP);
		shape2.lineTo(sP, 0);
		shape2.lineTo(mP, -sP);
		shape2.lineTo(sP, lP);
		shape2.lineTo(0, -sP);
		shape2.lineTo(-sP, lP);
		shape2.lineTo(lP, -sP);
		shape2.lineTo(-sP, 0);
		shape2.lineTo(lP, sP);
		shape2.close();
		mSelectedDeletePathEffect = new PathDashPathEffect(shape2, 12.0f * MeasureFactory.getScaleFactor(getContext()), 
				0.0f, PathDashPathEffect.Style.TRANSLATE);
		// A chevron three radii long that points along the path. getMovePathEffect stamps it with
		// MORPH so it bends along the measure while the move-or-edit state is pending.
		mSelectedMovePath = new Path();
		mSelectedMovePath.moveTo(radius, 0);
		mSelectedMovePath.lineTo(0, -radius);
		mSelectedMovePath.lineTo(radius * 2, -radius);
		mSelectedMovePath.lineTo(radius * 3, 0);
		mSelectedMovePath.lineTo(radius * 2, radius);
		mSelectedMovePath.lineTo(0, radius);
		
		// Intialize mSelectedPaint
		mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectedPaint.setStyle(Paint.Style.STROKE);
		// Only the RGB parts of the preference are kept; alpha is forced to 192.
		int color = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("selection_color", DEFAULT_SELECTION_COLOR);
		mSelectedPaint.setColor(Color.argb(192, Color.red(color), Color.green(color), Color.blue(color)));
		
		// Intialize parameter settings
		mOneFingerCreation = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("onefinger_creation", true);
		setOnLongClickListener(this);  // Add an OnLongClick handler to the editor view for listening in on long clicks
		// The GestureDetector only gets events in zoom mode, where a double tap toggles between
		// the fitted and 1:1 scale.
		mGestureDetector = new GestureDetector(new DoubleTapListener());
		// When set, the full image is not looked up, and the scaled copy is used for display and
		// for the magnifier.
		mForcedScaledPhoto = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("forced_scaled_photo", false);
	}
	
	// Property setters/getters
	public void setDrawingId(long drawingId) 
	{
		// Reads the drawing row: column 3 is the scaled image URI, column 5 the full image URI and
		// column 7 the stored orientation. Nothing is loaded if the row is missing.
		mDrawingId = drawingId;
		Cursor cursor = Drawings.getDrawingCursor(getContext(), mDrawingId);
		if (cursor != null && cursor.moveToFirst()) 
		{
			Cursor measuresCursor = null;
			try 
			{
				mImageBitmapUri = new URI(cursor.getString(3));
				mImageFullImageUri = new URI(cursor.getString(5));
				mImageOrientation = cursor.getInt(7);
				
				// Resolve the full image file; a media URI is converted to its file path
				File file = null;
				// While file stays null, the fallback below switches to the scaled image.
				if (!mForcedScaledPhoto) 
				{
					try 
					{
						// new File(URI) throws IllegalArgumentException for a URI that is not a
						// file: URI. The catch then looks the image up in MediaStore and takes its
						// DATA column as the file path.
						file = new File(mImageFullImageUri);
					}  
					catch (Exception e) 
					{
						try 
						{
							Uri mediaUri = Uri.parse(mImageFullImageUri.toString());
							// Needs mActivity to be set already. Otherwise the exception is
							// caught, the file stays null and the scaled image is used.
							Cursor imageCursor = MediaStore.Images.Media.query(mActivity.getContentResolver(), mediaUri, new String[] { MediaStore.Images.ImageColumns.DATA });
							if (imageCursor != null && imageCursor.moveToFirst()) 
							{
								String filename = imageCursor.getString(0);
								file = new File(filename);
								mImageFullImageUri = file.toURI();
							}
							else file = null;
							if (imageCursor != null) imageCursor.close();
						} 
						catch (Exception ne) { ne.printStackTrace(); }
					}
				}
				
				// If the full image file is not available, use the scaled image instead
				if (file == null || !file.exists()) 
				{
					// The stored orientation moves to the measures and the image orientation
					// becomes 0. onDraw then rotates the scaled copy as if it were upright, while
					// the measures keep the stored rotation.
					mImageFullImageUri = mImageBitmapUri;
					mMeasuresRotation = mImageOrientation;
					mImageOrientation = 0;
				}
				
				// Retrieve measures
				mMeasures = new HashMap<Long, Measure>();
				measuresCursor = Measures.getMeasuresCursor(getContext(), mDrawingId);
				if (measuresCursor.moveToFirst()) 
				{
					do {
						// Each row is keyed by its id in column 0.
						mMeasures.put(measuresCursor.getLong(0), new Measure(measuresCursor, true, getContext()));
					} while (measuresCursor.moveToNext());
				}
				
				// Make historical copy of measures
				mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);
				
				// Update controls
				if (mActivity != null) 
					mActivity.updateHistoryControls(undoActionPossible(), redoActionPossible());
			} 
			catch (URISyntaxException e) 
			{
				e.printStackTrace();
				// With no full image URI, onDraw skips initialization and draws "Image not found".
				mImageFullImageUri = null;
			} 
			finally 
			{
				if (measuresCursor != null) measuresCursor.close();
				if (cursor != null) cursor.close();
			}
		}
	}
	
	
	/**
	 * Changes the subtype in memory and recomputes the geometry only when the measure reports that
	 * the change needs it. The restore point action codes differ by field: 12 subtype, 13 color,
	 * 14 comment, 15 dimension, 16 text, 17 text color.
	 */
	public void updateMeasureSubType(long measureId, int subType) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			Measure measure = mMeasures.get(measureId);
			int previousSubType = measure.subtype;
			measure.subtype = subType;
			if (measure.refreshOnChangeSubType(previousSubType)) measure.refresh();
			// The fallback magnifier bitmap contains the rendered measures, so it is dropped and
			// rebuilt on the next draw.
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 12, getContext()));
			invalidate();
		}
	}
	
	/**
	 * Also selects the measure, then writes the measureText column before recording the restore
	 * point.
	 */
	public void updateMeasureText(long measureId, String text) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			mMeasureId = measureId;
			mMeasures.get(measureId).text = text;
			ContentValues values = new ContentValues();
			values.put("measureText", text);
			Measures.updateMeasure(getContext(), measureId, values);
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 16, getContext()));
			invalidate();
		}
	}
	
	public void updateMeasureComment(long measureId, String comment) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			// The in-memory copy and the measureComment column are updated together, so the
			// restore point sees the same value as the database.
			mMeasures.get(measureId).comment = comment;
			ContentValues values = new ContentValues();
			values.put("measureComment", comment);
			Measures.updateMeasure(getContext(), measureId, values);
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 14, getContext()));
			invalidate();
		}
	}
	
	public void updateMeasureDimension(long measureId, String value) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			// Changes only the in-memory dimension string; the magnifier bitmap is reset because
			// it shows the dimension.
			mMeasures.get(measureId).dimension = value;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 15, getContext()));
			invalidate();
		}
	}
	
	public void updateMeasureColor(long measureId, String color) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			// Color values are hex strings, as in the "ff0000" default of getMeasureColor.
			mMeasures.get(measureId).color = color;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 13, getContext()));
			invalidate();
		}
	}
	
	public void updateMeasureTextColor(long measureId, String textColor) 
	{
		if (mMeasures.containsKey(measureId)) 
		{
			mMeasures.get(measureId).textColor = textColor;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(measureId), mMeasures.get(measureId), 17, getContext()));
			invalidate();
		}
	}
	
	/**
	 * Applies one keyboard input to the selected saved measure. mMeasureId must be above 0, so a
	 * measure still being created is skipped. The text must not be empty, because its first
	 * character is read.
	 */
	public void addMeasureText(String text) 
	{
		if (mMeasureId > 0 && mMeasures.containsKey(mMeasureId)) 
		{
			Measure measure = mMeasures.get(mMeasureId);
			// A string that starts with a newline acts as backspace. For example "123" becomes
			// "12", while a text of one character or none becomes empty.
			if (text.charAt(0) == '\n') 
			{
				if (measure.text != null && measure.text.length() > 1) 
				{
					measure.text = measure.text.substring(0, measure.text.length() - 1);
				} 
				else measure.text = "";
			} 
			else 
			{
				// Other input is appended, for example "12" plus "3" gives "123"; a null text
				// becomes the input itself.
				if (measure.text != null) measure.text = measure.text + text;
				else measure.text = text;
			}
			// The "_id" entry tells UpdateMeasureTask which row to update. The write runs off the
			// UI thread so that typing is not blocked.
			ContentValues cv = new ContentValues(2);
			cv.put("_id", measure.id);
			cv.put("measureText", measure.text);
			new UpdateMeasureTask().execute(cv);
			addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(mMeasureId), mMeasures.get(mMeasureId), 16, getContext()));
			invalidate();
		}
	}
	

	
	public void setActivity(EditDrawingActivity activity) 
	{
		// Required before the first draw, since onDraw and applyImageMatrixLimits call the
		// activity directly.
		mActivity = activity;
	}
	
	public void setSelectedMeasureId(long measureId) 
	{
		// Unknown ids are ignored; -1 clears the selection.
		if (mMeasures.containsKey(measureId) || measureId == -1) 
		{
			mMeasureId = measureId; 
		}
	}
	
	public long getSelectedMeasureId() 
	{
		return mMeasureId;
	}
	
	public Measure getSelectedMeasure() 
	{
		// Returns null when nothing is selected, because no measure is stored under -1.
		return mMeasures.get(new Long(mMeasureId));
	}
	
	private int getEditMode() 
	{
		// Edit mode codes from the activity are 1 draw, 2 erase, 3 edit, 4 move, 5 select and 6
		// zoom. Without an activity the view behaves as in draw mode.
		if (mActivity == null) return 1;
		return mActivity.getEditMode();
	}
	
	private int getLastActionMode() 
	{
		// The last action mode 7 is the block mode, in which inBlockMode stops draw-mode touches
		// from hitting existing measures.
		if (mActivity == null) return 2;
		return mActivity.getLastActionMode();
	}
	
	private boolean inDrawMode() 
	{
		return (getEditMode() == 1);
	}
	
	private boolean inEraseMode() 
	{
		return (getEditMode() == 2);
	}
	
	private boolean inEditMode() 
	{
		return (getEditMode() == 3);
	}
	
	private boolean inMoveMode() 
	{
		return (getEditMode() == 4);
	}
	
	private boolean inSelectMode() 
	{
		return (getEditMode() == 5);
	}
	
	private boolean inZoomMode() 
	{
		return (getEditMode() == 6);
	}
	
	private boolean isHistoryVisible() 
	{
		if (mActivity == null) return false;
		return mActivity.isHistoryVisible();
	}
	
	private boolean inBlockMode() 
	{
		return (getLastActionMode() == 7);
	}
	
	private int getMeasureType() 
	{
		// Without an activity the type is 0. onTouchEvent handles type code 3 as point-by-point
		// drawing that starts on the first touch.
		if (mActivity == null) return 0;
		return mActivity.getMeasureType();
	}
	
	private int getMeasureSubType() 
	{
		if (mActivity == null) return 1;
		return mActivity.getMeasureSubType();
	}
	
	private String getMeasureColor() 
	{
		if (mActivity == null) return "ff0000";
		return mActivity.getMeasureColor();
	}
	
	private String getMeasureTextColor() 
	{
		if (mActivity == null) return "ffffff";
		return mActivity.getMeasureTextColor();
	}
	
	// ***************************************************************************************
	// METHODS USED FOR DRAWING
	// ***************************************************************************************
	
	// This is where we draw onto the canvas. This method is automatically called when invalidate() is called
	@Override
	protected void onDraw(android.graphics.Canvas canvas) 
	{
		// Initialize the image bitmap scale and image matrix
		// If we have already processed an image, its rotation and scale info should already be saved in the image matrix
		if (mImageFullImageUri != null && mScaledImageBitmapWidth <= 0) 
		{
			// Runs once per image setup; the scaled width stays above 0 afterwards unless the
			// out-of-memory fallback resets it.
			Rect bitmapSize = ImageUtil.getBitmapSize(new File(mImageFullImageUri));			
			mImageWidth =  bitmapSize.width();
			mImageHeight = bitmapSize.height();
			
			// If hardware accelerated is on and the maximum texture size is lower than given image size 
			// then set the image size to maximum size accepted by device
			if (ImageUtil.isHardwareAccelerated(canvas) && (ImageUtil.getMaximumBitmapWidth(canvas) < mImageWidth 
							|| ImageUtil.getMaximumBitmapHeight(canvas) < mImageHeight)) 
			{
				// When the image is bigger than the canvas can hold, its logical size is reduced
				// to fit the maximum bitmap size.
				RectF dstSize = ImageUtil.fitRectInRect(new Rect(0, 0, mImageWidth, mImageHeight), 
								new RectF(0, 0, ImageUtil.getMaximumBitmapWidth(canvas), ImageUtil.getMaximumBitmapHeight(canvas)), true);
				mImageWidth = new Float(dstSize.width()).intValue();
				mImageHeight = new Float(dstSize.height()).intValue();
			}
			
			// Derive the image and measure rotations from the stored image orientation 
			// and the orientation of the canvas
			if (mImageWidth > mImageHeight && canvas.getWidth() > canvas.getHeight()) 
			{
				mImageRotation = (mImageOrientation % 180 == 0 ? mImageOrientation : mImageOrientation - 90);
				mMeasuresRotation = (mMeasuresRotation == -1 ? mImageRotation : 
						(mImageOrientation % 180 == 0 ? mMeasuresRotation : mMeasuresRotation - 90));
			}
			else if (mImageWidth > mImageHeight && canvas.getWidth() <= canvas.getHeight()) 
			{
				mImageRotation = (mImageOrientation % 180 == 0 ? mImageOrientation + 90 : mImageOrientation);
				mMeasuresRotation = (mMeasuresRotation == -1 ? mImageRotation : 
					(mImageOrientation % 180 == 0 ? mMeasuresRotation + 90 : mMeasuresRotation));
			}
			else if (mImageWidth <= mImageHeight && canvas.getWidth() > canvas.getHeight()) 
			{
				mImageRotation = (mImageOrientation % 180 == 0 ? mImageOrientation - 90 : mImageOrientation);
				mMeasuresRotation = (mMeasuresRotation == -1 ? mImageRotation : 
					(mImageOrientation % 180 == 0 ? mMeasuresRotation - 90 : mMeasuresRotation));
			}
			else 
			{
				// Values can reach 360 here, for example orientation 270 on a portrait image and
				// portrait canvas; getImageRotation folds those into the range from -180 to 180.
				mImageRotation = (mImageOrientation % 180 == 0 ? mImageOrientation : mImageOrientation + 90);
				mMeasuresRotation = (mMeasuresRotation == -1 ? mImageRotation : 
					(mImageOrientation % 180 == 0 ? mMeasuresRotation : mMeasuresRotation + 90));
			}
			// Swap the image dimensions when the image is rotated by 90 degrees
			if ((mImageRotation % 180) != 0) 
			{
				// After the swap, the width and height describe the image as shown, so the fitting
				// below uses the rotated aspect.
				int swap = mImageWidth;
				mImageWidth = mImageHeight;
				mImageHeight = swap;
			}
			
			// Calculate zoom circle radius and view port rect for the image portion drawn in the drawing area
			mZoomRadius = ImageUtil.getZoomCircleRadius(getContext());
			// The viewport first spans the whole view so the image can be fitted into it; it is
			// recomputed around the centered image below.
			mViewPort = new RectF(0, 0, getWidth(), getHeight());
			RectF fitRect = ImageUtil.fitRectInRect(new Rect(0, 0, mImageWidth, mImageHeight), mViewPort, true);
			mScaledImageBitmapWidth = new Float(fitRect.width()).intValue();
			mScaledImageBitmapHeight = new Float(fitRect.height()).intValue();
			System.gc();
			
			// Add all the necessary translations to set the scaled image in the center of the screen
			mMinScale = 1.0f * mScaledImageBitmapHeight / mImageHeight;
			// Adjust the min scale to take into account the density of the device
			mMinScale *= mActivity.getDisplayDensity();
			// Adjust the max scale to the given min scale, only if max scale is smaller than min scale
			mMaxScale = (mMaxScale > mMinScale ? mMaxScale : mMinScale);
			mImageMatrix.postScale(mMinScale, mMinScale);
			// Centers the fitted image. In the example, dx is 0 and dy is (1600 - 1440) / 2 = 80.
			float dx = (getWidth() - mScaledImageBitmapWidth) * 0.5f;
			float dy = (getHeight() - mScaledImageBitmapHeight) * 0.5f;
			mViewPort = new RectF(dx, dy, dx + mScaledImageBitmapWidth, dy + mScaledImageBitmapHeight);
			mImageMatrix.postTranslate(dx, dy);
			// The corners put each circle's center a quarter of the viewport in from its sides.
			// For example, the upper-left corner at dx + w/4 - r makes the center dx + w/4, and
			// the upper-right one at dx + w - 2r - (w/4 - r) makes the center dx + 3w/4.
			float sidePaddingX = (mViewPort.width() / 4) - mZoomRadius;
			float sidePaddingY = (mViewPort.height() / 4) - mZoomRadius;
			mZoomUpperLeft = new PointF(dx + sidePaddingX, dy + sidePaddingY);
			mZoomUpperRight = new PointF(dx + mScaledImageBitmapWidth - mZoomRadius * 2 - sidePaddingX, mZoomUpperLeft.y);
			mZoomLowerLeft = new PointF(mZoomUpperLeft.x, dy + mScaledImageBitmapHeight - mZoomRadius * 2 - sidePaddingY);
			mZoomLowerRight = new PointF(mZoomUpperRight.x, mZoomLowerLeft.y);
			mPointerLocationComparator = new PointerLocationComparator(mViewPort.width() <= mViewPort.height());
			
			if (mActivity != null) 
			{
				try 
				{
					// With hardware acceleration, fit the bitmap into the maximum accepted size
					if (ImageUtil.isHardwareAccelerated(canvas)) 
					{
						// With hardware acceleration, the decoded bitmap is fitted into the size
						// before the rotation swap, that is, the image's own orientation.
						Bitmap drawingBitmap = ImageUtil.getBitmap(new File(mImageFullImageUri), 
								Integer.MAX_VALUE, false, false);
						Rect drawingSize = (mImageRotation % 180 == 0) ? 
											new Rect(0, 0, mImageWidth, mImageHeight) 
											: new Rect(0, 0, mImageHeight, mImageWidth);
						mActivity.setDrawingBitmap(
								ImageUtil.fitBitmapInRect(drawingBitmap, new RectF(drawingSize)));
					}
					else 
					{
						mActivity.setDrawingBitmap(
								ImageUtil.getBitmap(new File(mImageFullImageUri), Integer.MAX_VALUE, false, false));
					}
					// The activity draws the image bitmap with this matrix. Every later change of
					// mImageMatrix is handed over the same way.
					mActivity.setDrawingMatrix(mImageMatrix);
				} 
				catch (OutOfMemoryError e) 
				{
					// If we run out of memory, then we switch to the scaled version of the image
					mImageFullImageUri = mImageBitmapUri;
					mImageMatrix = new Matrix();
					mScaledImageBitmapWidth = 0;
					mMeasuresRotation = mImageOrientation;
					mImageOrientation = 0;
					invalidate();
					return;
				}
				mActivity.hideProcessing();
				// Help is shown for a drawing without measures unless the "drawing_show_help"
				// preference is off.
				if (mMeasures.size() == 0 &&   
						PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("drawing_show_help", true)) 
				{
					mActivity.showHelp();
				}
			}
			// Clamps the initial matrix, enables the zoom buttons and sets the final viewport from
			// the matrix.
			applyImageMatrixLimits();
		}
		
		// Draw the measures on top of the image
		if (mScaledImageBitmapWidth > 0) 
		{
			// Draw measures
			Long[] measuresKey = mMeasures.keySet().toArray(new Long[0]);
			for (int i = 0; i < measuresKey.length; i++) 
			{
				Measure measure = mMeasures.get(measuresKey[i]);
				// A measure is highlighted when it awaits move or edit, when it is armed for
				// deletion in erase mode, or when it is selected in select mode.
				boolean isSelected = (measuresKey[i].longValue() == mMeasureId && mMode == MODE_MOVE_OR_EDIT_MEASURE) 
									|| (measuresKey[i].longValue() == mEraseMeasureId && inEraseMode()) 
									|| (measuresKey[i].longValue() == mMeasureId && inSelectMode());
				MeasureFactory.drawMeasure(getContext(), canvas, MeasureFactory.getMeasurePaint(getContext()), measure, 
						mViewPort, getMeasureCoordinatesRotation(), isSelected, mSelectedPaint);
			}
			
			// Draw zoom into the selected measure
			if (mMeasureId >= 0 && mMeasures.get(mMeasureId).type != Measure.TYPE_FREEHAND 
					&& mMode != MODE_MOVE_OR_EDIT_MEASURE && mMode != MODE_EDIT_TEXT 
					&& (mPointerLocation.size() > 0 || ((inDrawMode() || inMoveMode()) && mMode == MODE_MOVE_MEASURE))) 
			{
				// The region decoder reads parts of the full image file on demand. It is created
				// once on API level 10 or later, and a failure sets the flag so it is not tried
				// again.
				if (Build.VERSION.SDK_INT >= 10 && mImageBitmapUri != null && !mZoomImageBitmapDecoderFailed && mZoomImageBitmapDecoder == null)
				try 
				{
					mZoomImageBitmapDecoder = new BitmapRegionDecoder(new FileInputStream(new File(mImageFullImageUri)), false);
				} 
				catch (Exception e) 
				{
					mZoomImageBitmapDecoder = null;
					mZoomImageBitmapDecoderFailed = true;
				}
				// Without a decoder, one enlarged bitmap is composed per selected measure. For a
				// fitted image of 1080x1440 and a radius of 100, the image is drawn at 1620x2160
				// inside a black 1820x2360 bitmap.
				if (mZoomImageBitmapDecoder == null && (mMeasureId != mZoomMeasureId || mZoomImageBitmap == null)) 
				{
					try 
					{
						Drawable backgroundDrawable = mActivity.getDrawingDrawable();
						int width = Math.round(mScaledImageBitmapWidth * 1.5f);
						int height = Math.round(mScaledImageBitmapHeight * 1.5f);
						// The activity's drawing bitmap is reused when there is one; otherwise the
						// image is decoded at 1.5 times mMinScale.
						mZoomImageBitmap = (backgroundDrawable instanceof BitmapDrawable 
								? ((BitmapDrawable) backgroundDrawable).getBitmap() 
								: ImageUtil.getScaledBitmap(new File(mImageFullImageUri), mMinScale * 1.5f));
						Bitmap bitmap = Bitmap.createBitmap(width + mZoomRadius * 2, height + mZoomRadius * 2, Bitmap.Config.ARGB_8888);
						Canvas zoomCanvas = new Canvas(bitmap);
						zoomCanvas.drawRect(new RectF(0, 0, zoomCanvas.getWidth(), zoomCanvas.getHeight()), mZoomBgPaint);
						Matrix matrix = new Matrix();
						RectF mapSourceRect = new RectF(0, 0, mZoomImageBitmap.getWidth(), mZoomImageBitmap.getHeight());
						// Rotating about the origin moves the image into negative coordinates, so
						// a translation brings it back. At 90 degrees, (x, y) maps to (-y, x),
						// which needs a shift of the bitmap height along x; 180 degrees needs
						// shifts of width and height.
						if (getImageRotation() != 0) 
						{
							matrix.postRotate(getImageRotation(), 0, 0);
							float dx = 0;
							float dy = 0;
							switch(getImageRotation()) 
							{
								case -270:
								case 90:
									dx = mZoomImageBitmap.getHeight();
									break;
								case -90:
								case 270:
									dy = mZoomImageBitmap.getWidth();
									break;
								default:
									dx = mZoomImageBitmap.getWidth();
									dy = mZoomImageBitmap.getHeight();
							}
							matrix.postTranslate(dx, dy);
						}
						// mapRect gives the rotated bounds. Dividing the target size by those
						// bounds stretches the rotated image to exactly width by height, offset by
						// the radius margin.
						matrix.mapRect(mapSourceRect);
						matrix.postScale(width * 1.0f / mapSourceRect.width(), height * 1.0f / mapSourceRect.height());
						matrix.postTranslate(mZoomRadius, mZoomRadius);
						zoomCanvas.drawBitmap(mZoomImageBitmap, matrix, null);
						mZoomViewPort = new RectF(mZoomRadius, mZoomRadius, mZoomRadius + width, mZoomRadius + height);
						
						// Draw all other measures onto the zoom bitmap
						for (int i = 0; i < measuresKey.length; i++) 
						{
							if (measuresKey[i].longValue() != mMeasureId) 
							{
								MeasureFactory.drawMeasure(getContext(), zoomCanvas, 
										MeasureFactory.getMeasurePaint(getContext()), mMeasures.get(measuresKey[i]), 
										mZoomViewPort, getMeasureCoordinatesRotation());
							}
						}
						// The composed bitmap replaces the source reference. The activity's own
						// bitmap is not recycled here.
						mZoomImageBitmap = bitmap;
					} 
					catch (OutOfMemoryError e) 
					{
						Toast.makeText(getContext(), R.string.error_outofmemory_zoom, Toast.LENGTH_LONG).show();
						// The 1x1 placeholder fails the width check below, so no magnifier is
						// drawn. Because mZoomMeasureId is still set, the build is not retried for
						// the same measure.
						mZoomImageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					} 
					catch (Exception e) {}
					mZoomMeasureId = mMeasureId;
				}
				if (mZoomImageBitmapDecoder != null || (mZoomImageBitmap != null && mZoomImageBitmap.getWidth() > 1)) 
				{
					LinkedList<PointerLocation> visiblePointers;
					// While a measure is being moved without its points under the fingers, the
					// magnifiers follow its two endpoints in view space instead of the pointers.
					if (!((inDrawMode() || inMoveMode()) && mMode == MODE_MOVE_MEASURE)) 
					{
						visiblePointers = new LinkedList<PointerLocation>(mPointerLocation.values());
					}
					else 
					{
						Measure measure = MeasureFactory.coordinatesToViewSpace(mMeasures.get(mMeasureId), mViewPort, getMeasureCoordinatesRotation());
						visiblePointers = new LinkedList<PointerLocation>();
						visiblePointers.add(new PointerLocation(measure.x1, measure.y1, PointerLocation.INDEX_1));
						visiblePointers.add(new PointerLocation(measure.x2, measure.y2, PointerLocation.INDEX_2));
					}
					// Sorting gives a stable order, so the first and second circles keep their
					// roles between frames.
					if (visiblePointers.size() > 1) Collections.sort(visiblePointers, mPointerLocationComparator);
					int[] viewQuadrants = new int[visiblePointers.size()];
					int i = 0;
					for (PointerLocation ptr : visiblePointers)  {
						viewQuadrants[i++] = getQuadrantLocation(ptr);
					}
					i = 0;
					for (PointerLocation p : visiblePointers) 
					{
						PointF zoomCircleHotPoint;
						// A single pointer gets its circle in the quadrant opposite across the
						// short side.
						if (viewQuadrants.length == 1) 
						{
							zoomCircleHotPoint = getZoomCirclePointByQuadrant(getQuadrantOppositeShortSide(viewQuadrants[i]));
						} 
						else 
						{
							// Decide whether the zoom circles go to the opposite short side or the opposite long side
							boolean verticalAlignment = (mViewPort.width() <= mViewPort.height() 
									? (viewQuadrants[0] % 2 != viewQuadrants[1] % 2) 
									: ((viewQuadrants[0] + viewQuadrants[1] > 5) && (viewQuadrants[0] + viewQuadrants[1] < 9)));
							// The second circle goes diagonally across when both pointers share a
							// quadrant, so the two circles do not land on the same spot.
							zoomCircleHotPoint = getZoomCirclePointByQuadrant((i == 0 
									? (verticalAlignment ? getQuadrantOppositeShortSide(viewQuadrants[i]) : getQuadrantOppositeLongSide(viewQuadrants[i])) 
									: (viewQuadrants[0] == viewQuadrants[1] ? getQuadrantDiagonal(viewQuadrants[i]) 
											: (verticalAlignment ? getQuadrantOppositeShortSide(viewQuadrants[i]) : getQuadrantOppositeLongSide(viewQuadrants[i]))))
							);
						}
						// x and y are the pointer's position as fractions of the viewport; a
						// pointer at the viewport center gives 0.5 and 0.5.
						float scaledBitmapToImageBitmapRatio = mZoomRadius * 1.0f / mScaledImageBitmapWidth;
						float x = (p.x - mViewPort.left) / mViewPort.width();
						float y = (p.y - mViewPort.top) / mViewPort.height();
						try 
						{
							Bitmap zoomBitmap = null;
							if (mZoomImageBitmapDecoder != null) 
							{
								try 
								{
									zoomBitmap = ImageUtil.getZoomCircle(getContext(), mZoomImageBitmapDecoder, x, y, 
											scaledBitmapToImageBitmapRatio, 
											mMeasures, MeasureFactory.getMeasurePaint(getContext()), getImageRotation(), getMeasureCoordinatesRotation());
								} 
								catch (Exception e) 
								{
									// A read failure drops the decoder for good and redraws at
									// once with the fallback bitmap, abandoning this frame.
									mZoomImageBitmapDecoder = null;
									mZoomImageBitmapDecoderFailed = true;
									invalidate();
									return;
								}
							}
							if (zoomBitmap == null && mZoomImageBitmap != null)
							{
								zoomBitmap = ImageUtil.getZoomCircle(getContext(), mZoomImageBitmap, x, y, 
										mZoomRadius, mMeasures.get(mMeasureId), MeasureFactory.getMeasurePaint(getContext()), 
										mZoomViewPort, getImageRotation(), getMeasureCoordinatesRotation(), 1.3333334f);
							}
							if (zoomBitmap != null) 
							{
								// Each circle bitmap is built for this frame only, so it is
								// recycled right after drawing, and a gray ring is drawn over its
								// edge.
								canvas.drawBitmap(zoomBitmap, zoomCircleHotPoint.x, zoomCircleHotPoint.y, null);
								zoomBitmap.recycle();
								canvas.drawCircle(zoomCircleHotPoint.x + mZoomRadius, zoomCircleHotPoint.y + mZoomRadius, mZoomRadius, mZoomStrokePaint);
							}
						} 
						catch (Exception e) {}
						i++;
					}
				}
			}
		} 
		else 
		{
			// Draw not available label
			Paint notFoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Shown when setup could not run, for example when the drawing's URI was invalid.
			notFoundPaint.setColor(Color.RED);
			canvas.drawText("Image not found", 10, 10, notFoundPaint);
		}
	}
	
	private void resetZoomBitmap() 
	{
		// Only the fallback magnifier bitmap is released. The next onDraw rebuilds it when needed,
		// and the region decoder is not affected.
		if (mZoomImageBitmap != null) 
		{
			mZoomImageBitmap.recycle();
			mZoomImageBitmap = null;
		}
	}
	
	/**
	 * Runs the touch state machine. Most branches consume the event. ACTION_DOWN passes it to the
	 * base view when a measure is hit for move-or-edit, or for one-finger creation, so that the
	 * platform's long-press check can call onLongClick.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    int action = event.getAction();
	    // Masking with 255, the value of MotionEvent.ACTION_MASK, removes the pointer index bits,
	    // so the action codes of later fingers match their cases.
	    int actionCode = action & 255;
		
		// Handle double taps for zooming
		if (inZoomMode() && this.mGestureDetector.onTouchEvent(event)) return true;
		if (isHistoryVisible() && mActivity != null) mActivity.showHistoryControls(false);

		// Record action
		switch (actionCode) 
		{
			case MotionEvent.ACTION_DOWN: 
			{
				// pointerCount counts the fingers down; ACTION_POINTER_DOWN and ACTION_POINTER_UP
				// adjust it.
				pointerCount++;
				
				int pointerId = event.getPointerId(0);
				PointerLocation ptr = new PointerLocation(event.getX(0), event.getY(0), PointerLocation.INDEX_1);
				
				// A new touch clears the selection except in edit mode.
				if (!inEditMode()) mMeasureId = -1;
				// Hit tests run in order of priority: measure points first (draw and move modes),
				// then measure texts (draw and select modes), then measure shapes. Each later test
				// runs only while mMode is still MODE_NONE.
				if (((inDrawMode() && !inBlockMode()) || inMoveMode() || inSelectMode()) && mMeasures.size() > 0) 
				{
					// Look for a measure under the touch point
					float x = ptr.getAbsoluteX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
					float y = ptr.getAbsoluteY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
					int boundsWidth, boundsHeight;
					// For a 90-degree measure rotation, the hit bounds take the viewport's height
					// as width and its width as height.
					if ((getMeasureCoordinatesRotation() % 180) == 0) 
					{
						boundsWidth = (int) mViewPort.width();
						boundsHeight = (int) mViewPort.height();
					} 
					else 
					{
						boundsWidth = (int) mViewPort.height();
						boundsHeight = (int) mViewPort.width();
					}
					float[] imgMtx = new float[9];
					mImageMatrix.getValues(imgMtx);
					// The zoom relative to the fitted zoom, for example 2 at twice the fitted
					// size, is passed to the text and shape hit tests.
					float scale = imgMtx[Matrix.MSCALE_X] / mMinScale;
					Long[] measuresKey = mMeasures.keySet().toArray(new Long[0]);
					if (inDrawMode() || inMoveMode()) 
					{
						// Check if a measure point was hit
						for (Long key : measuresKey) 
						{
							int idx = mMeasures.get(key).getTouchedPointIndex(getContext(), x, y, boundsWidth, boundsHeight);
							// A positive index names the point that was hit. The pointer takes
							// over that point, so moves update it through updateMeasureLocation.
							if (idx > 0) 
							{
								ptr.index = idx;
								mMeasureId = key;
								mMode = MODE_MOVE_MEASUREPOINT;
								break;
							}
						}
					}
					// Check if a text on a Measure was hit
					if (mMode == MODE_NONE && (inDrawMode() || inSelectMode())) 
					for (Long key : measuresKey) 
					{
						Measure measure = mMeasures.get(key);
						if (measure.hasText() && measure.isTextTouched(getContext(), event.getX(), event.getY(), mViewPort, 
								getMeasureCoordinatesRotation(), MeasureFactory.getMeasurePaint(getContext()), scale)) 
						{
							// The pointer maps are cleared before returning, so the rest of the
							// gesture cannot move anything while the editor opens.
							editMeasure(measure);
							mPointerId.clear();
							mPointerLocation.clear();
							return true;
						}
					}
					// Check if a Measure line was hit
					if (mMode == MODE_NONE) 
					for (Long key : measuresKey) 
					{
						Measure measure = mMeasures.get(key);
						if (measure.isShapeTouched(getContext(), event.getX(), event.getY(), mViewPort, 
								getMeasureCoordinatesRotation(), MeasureFactory.getMeasurePaint(getContext()), scale)) 
						{
							// A shape hit drags the measure in move mode and opens the editor in
							// select mode. In draw mode it enters the pending move-or-edit state
							// with the animated highlight, where a small movement or a long press
							// decides what happens.
							mMeasureId = key;
							mPointerId.add(pointerId);
							mPointerLocation.put(pointerId, ptr);
							if (inMoveMode()) mMode = MODE_MOVE_MEASURE;
							else if (inSelectMode()) 
							{
								editMeasure(measure);
								mPointerId.clear();
								mPointerLocation.clear();
								return true;
							} 
							else 
							{
								mMode = MODE_MOVE_OR_EDIT_MEASURE;
								applySelectedPaintPath(getMovePathEffect(0));
								invalidate();
								startLongClickPathTimer();
								// The base view must see ACTION_DOWN to start its long-press
								// check, which leads to onLongClick and then to the edit timer.
								return super.onTouchEvent(event);
							}
						}
					}
					if (mMode == MODE_NONE && inSelectMode()) 
					{
						highlightTouchedMeasure(event);
					}
				} 
				else if (inEraseMode() && mMeasures.size() > 0) 
				{
					highlightTouchedMeasure(event);
				} 
				else if (inZoomMode()) 
				{
					// A one-finger drag pans from the matrix saved here.
					mMode = MODE_DRAG;
					mImageSavedMatrix.set(mImageMatrix);
				}
				// Recorded for every path that did not return, so moves and lifts can find the
				// pointer by its id.
				mPointerId.add(pointerId);
				mPointerLocation.put(pointerId, ptr);
				if ((inDrawMode() || inMoveMode() || inSelectMode()) && 
						(mMode == MODE_MOVE_MEASURE || mMode == MODE_MOVE_MEASUREPOINT || mMode == MODE_MOVE_OR_EDIT_MEASURE)) 
				{
					// Redraws at once so the highlight or the magnifier appears on touch.
					invalidate();
				}
				
				// A free hand measure gets its first point right away 
				// and follows the user's movements
				if (mMode == MODE_NONE && inDrawMode()) 
				{
					// Free-hand drawing (type 3) starts on the first touch with one point; later
					// moves append points through addMeasurePoint.
					if (getMeasureType() == 3) 
					{
						createMeasure();
						mMode = MODE_CREATE_MEASURE;
						if (getMeasureType() == 3) addMeasurePoint(false); 
						else updateMeasureLocation(false);
						return true;
					}
					else if (mOneFingerCreation) 
					{
						// Passing the event on lets a long press create a measure with one finger
						// through onLongClick.
						return super.onTouchEvent(event); 
					}
				}
				return true; 
			}
	        case MotionEvent.ACTION_POINTER_DOWN: 
	        {
	        	// Only the second finger is handled; further fingers are counted but not tracked.
	        	if (pointerCount == 1) 
	        	{
					int index = 0;
					// The pointer index sits in the action's upper bits. With the platform mask
					// 0xff00 and shift 8, an action of 0x0105 gives index 1.
					if (Build.VERSION.SDK_INT >= 8) index =  (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT; 
					else index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					int pointerId = event.getPointerId(index); 
					PointerLocation ptr = new PointerLocation(event.getX(index), event.getY(index), PointerLocation.INDEX_2);
					mPointerId.add(pointerId);
					mPointerLocation.put(pointerId, ptr);
					
					// Start creating a new measure if there are two fingers down
					if (inDrawMode() && mMode == MODE_NONE && getMeasureType() != 3) 
					{
						// Add new measure using two touch points for measure
						createMeasure();
						updateMeasureLocation(false);
						mMode = MODE_CREATE_MEASURE;
						invalidate();
					}
					else if (inZoomMode() && event.getPointerCount() > 1)
					{
		                // Pinch zoom starts only when the fingers are more than 10 pixels apart,
		                // so the later ratio newDist / mInitZoomDist never divides by a tiny
		                // distance.
		                mInitZoomDist = Geometry.length(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
		                if (mInitZoomDist > 10f) {
		                    mImageSavedMatrix.set(mImageMatrix);
		                    calculateMidPoint(mScaleMidPoint, event);
		                    mMode = MODE_ZOOM;
		                }
					}
	        	}
				pointerCount++;
	        	break;
	        }
	        case MotionEvent.ACTION_MOVE: 
	        {
	        	// Check if the movement exceeds the move tolerance to 
	        	// decide whether the measure is being moved or edited
	        	if (mMode == MODE_MOVE_OR_EDIT_MEASURE) 
	        	{
					// A finger must move 15 scaled units, 30 pixels at a scale factor of 2, before
					// the touch counts as a move; until then a long press can still open the
					// editor.
					float offset = 15.0f * MeasureFactory.getScaleFactor(getContext());
	        		for (int i = 0; i < mPointerId.size(); i++) 
	        		{
						int pointerId = mPointerId.get(i);
						int index = event.findPointerIndex(pointerId);
						PointerLocation ptr = mPointerLocation.get(pointerId);
						if (Math.abs(ptr.x - event.getX(index)) >= offset || Math.abs(ptr.y - event.getY(index)) >= offset) 
						{
							// This movement is not accidental. Process the action as a "move measure".
							mMode = MODE_MOVE_MEASURE;
							endLongClickTimer();
							endLongClickPathTimer();
							break;
						}
	        		}
					Log.v(TAG, (mMode == MODE_MOVE_OR_EDIT_MEASURE 
							? "Move tolerance has not been exceeded. Action (move or edit) has not yet been determined." 
							: "Action has been determined : MOVE MEASURE"));
	        	}
	        	
        		if (mMode == MODE_MOVE_MEASUREPOINT || mMode == MODE_CREATE_MEASURE) 
	        	{
					// Every tracked pointer is refreshed before the measure is updated, because
					// one update reads all of them.
					for (int i = 0; i < mPointerId.size(); i++) 
					{
						int pointerId = mPointerId.get(i);
						int index = event.findPointerIndex(pointerId);
						PointerLocation ptr = mPointerLocation.get(pointerId);
						ptr.x = event.getX(index);
						ptr.y = event.getY(index);
						mPointerLocation.put(pointerId, ptr);
					}
	        		Measure measure = mMeasures.get(mMeasureId);
					// Free-hand measures gain points as the finger moves; other measures only
					// reposition the points tied to the pointers.
					if (measure != null && measure.type == Measure.TYPE_FREEHAND) 
					{
						addMeasurePoint(false);
					} 
					else updateMeasureLocation(false);
					invalidate();
	        	} 
	        	else if (mMode == MODE_MOVE_MEASURE) 
	        	{
					moveMeasureCoordinates(event, false);
					invalidate();
	        	} 
	        	else if (inEraseMode() || inSelectMode()) 
				{
					highlightTouchedMeasure(event);
	        	} 
	        	else if (mMode == MODE_ZOOM)
	        	{
	        		if (event.getPointerCount() > 1) 
	        		{
		                // The pinch scale is the current distance over the start distance, applied
		                // to the saved matrix around the start midpoint. For example, 300 / 200
		                // gives 1.5 times the saved zoom.
		                double newDist = Geometry.length(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
		                if (newDist > 10f) 
		                {
		                	mImageMatrix.set(mImageSavedMatrix);
		                    float scale = (float) (newDist / mInitZoomDist);
		                    mImageMatrix.postScale(scale, scale, mScaleMidPoint.x, mScaleMidPoint.y);
		                    applyImageMatrixLimits();
		                    mActivity.setDrawingMatrix(mImageMatrix);
		                    invalidate();
		                }
	        		}
		        } 
	        	else if (mMode == MODE_DRAG && mPointerId.size() == 1)
	        	{
	        		// The recorded down point is not updated while dragging, so the translation is
	        		// the total offset from the start of the drag, applied to the saved matrix.
	        		mImageMatrix.set(mImageSavedMatrix);
					PointerLocation ptr = mPointerLocation.get(mPointerId.get(0));
	    			mImageMatrix.postTranslate(event.getX() - ptr.x, event.getY() - ptr.y);
                    applyImageMatrixLimits();
                    mActivity.setDrawingMatrix(mImageMatrix);
                    invalidate();
	        	}
	            break;
	        }
	        case MotionEvent.ACTION_UP: 
	        {
	        	pointerCount--;
	        	// The long press that ACTION_DOWN armed in super.onTouchEvent ends with the finger
	        	cancelLongPress();
	        	if (inDrawMode() || inMoveMode() || inSelectMode()) 
	        	{
					if (mMode == MODE_MOVE_OR_EDIT_MEASURE) 
					{
						// Lifting before moving or before the edit timer fires ends the pending
						// state without any change.
						endLongClickTimer();
						endLongClickPathTimer();
	        		} 
		        	else if ((mMode == MODE_CREATE_MEASURE || mMode == MODE_MOVE_MEASURE) && mMeasures.get(mMeasureId).type == Measure.TYPE_FREEHAND) 
		        	{
		        		// Lifting after drawing or moving a free-hand measure stores it, by insert
		        		// or by point update.
		        		addMeasurePoint(true); 
		        	} 
		        	else if (mMode == MODE_CREATE_MEASURE || mMode == MODE_MOVE_MEASUREPOINT) 
		        	{
		        		// Stores the final position of a created measure or of a moved point,
		        		// inserting the measure if it is still id 0.
		        		updateMeasureLocation(true);
		        	} 
		        	else if (mMode == MODE_MOVE_MEASURE) 
		        	{
		        		// Stores a whole-measure move, inserting the measure if it came from a
		        		// long-press creation with id 0.
		        		moveMeasureCoordinates(event, true);
		        	} 
		        	else if (mMode == MODE_EDIT_TEXT && mMeasureId >= 0) 
		        	{
		        		editMeasure(mMeasures.get(mMeasureId));
		        	}
	        	} 
	        	else if (inEraseMode() && mEraseMeasureId >= 0) 
	        	{
            		// Erase mode asks for confirmation only if the finger is lifted on the same
            		// measure that is highlighted.
            		float[] imgMtx = new float[9];
                	mImageMatrix.getValues(imgMtx);
            		float scale = imgMtx[Matrix.MSCALE_X] / mMinScale;
	        		Long[] imeasureKey = mMeasures.keySet().toArray(new Long[0]);
	        		boolean confirmDialogOpened = false;
	        		for (Long key : imeasureKey) 
	        		{
	        			Measure measure = mMeasures.get(key);
	        			if (measure.isShapeTouched(getContext(), event.getX(), event.getY(), mViewPort, 
								getMeasureCoordinatesRotation(), MeasureFactory.getMeasurePaint(getContext()), scale)
								&& mEraseMeasureId == measure.id) 
						{
	        				// The Message carries the measure id to mDialogHandler, which deletes
	        				// the measure when Yes is pressed.
	        				final Message confirmMsg = Message.obtain();
	        				confirmMsg.setTarget(mDialogHandler);
	        				confirmMsg.what = DIALOG_CONFIRM_DELETE_MEASURE;
	        				confirmMsg.obj = key;
	        				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		        			builder.setMessage(R.string.alert_delete_measure)
		        				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		        				{
		        					public void onClick(DialogInterface dialog, int id) 
		        					{
		        						confirmMsg.sendToTarget();
		        					}
		        				})
	        					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
	        					{
	        						public void onClick(DialogInterface dialog, int id) 
	        						{
	        							mMode = MODE_NONE;
	        							// Declining clears the highlight; postInvalidate is used
	        							// because the listener runs outside onTouchEvent.
	        							mEraseMeasureId = -1;
	        							postInvalidate();
	        						}
	        					})
		        				.setCancelable(false);
	        				builder.show();
	        				confirmDialogOpened = true;
	        				break;
	        			}
	        		}
	        		if (!confirmDialogOpened) 
	        		{
	        			// Lifting away from the highlighted measure cancels the erase without
	        			// asking.
	        			mMode = MODE_NONE;
	        			mEraseMeasureId = -1;
	        			invalidate();
	        		}
	        	}
        		// A selection in select mode lasts only as long as the finger is down.
        		if (inSelectMode()) mMeasureId = -1;
				mPointerId.clear();
				mPointerLocation.clear();
	        	if (mMode != MODE_NONE) invalidate();
	        	mMode = MODE_NONE;
	            break;
	        }
	        case MotionEvent.ACTION_POINTER_UP: 
	        {
	        	pointerCount--;
				int index = 0;
				if (Build.VERSION.SDK_INT >= 8) index = (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
				else index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				int pointerId = event.getPointerId(index);
	        	// Before the lifted pointer is dropped, its current position is applied once more
	        	// to the measure, except for free-hand drawing (type 3).
	        	if (getMeasureType() != 3) updateMeasureLocation(false);
				// Wrapping the id as an Integer makes remove match the object; remove with an int
				// argument would remove by list position instead.
				mPointerId.remove(new Integer(pointerId));
				mPointerLocation.remove(pointerId);
				invalidate();
	            break;
	        }
	        case MotionEvent.ACTION_CANCEL: 
	        {
	        	// The gesture was taken away (e.g. by a parent): no finger is down any more
	        	pointerCount = 0;
	        	endLongClickTimer();
	        	endLongClickPathTimer();
				mPointerId.clear();
				mPointerLocation.clear();
	        	mMode = MODE_NONE;
	        	invalidate();
	            break;
	        }
		}
		return true;
	}
	
	/**
	 * Needs at least two pointers in the event; the midpoint is the average of pointers 0 and 1.
	 */
	private void calculateMidPoint(PointF pointF, MotionEvent evt) 
	{
		float x = evt.getX(0) + evt.getX(1);
		float y = evt.getY(0) + evt.getY(1);
		pointF.set(x / 2, y / 2);
	}
	
    /**
     * Keeps the scale from mMinScale to mMaxScale and keeps the image in view. A larger image must
     * cover the view; a smaller one is centered. Only the X scale is checked, and Y is set to the
     * same value. The method then updates the zoom buttons and rebuilds mViewPort from the matrix.
     */
    private void applyImageMatrixLimits() 
    {
    	float[] imgMtx = new float[9];
    	mImageMatrix.getValues(imgMtx);
    	
    	// Scale
    	if (imgMtx[Matrix.MSCALE_X] < mMinScale) 
    	{
    		imgMtx[Matrix.MSCALE_X] = mMinScale;
    		imgMtx[Matrix.MSCALE_Y] = mMinScale;
    	} 
    	else if (imgMtx[Matrix.MSCALE_X] > mMaxScale) 
    	{
    		imgMtx[Matrix.MSCALE_X] = mMaxScale;
    		imgMtx[Matrix.MSCALE_Y] = mMaxScale;
    	}
    	
    	// Translate
    	float scaledWidth =  mImageWidth / mActivity.getDisplayDensity() * imgMtx[Matrix.MSCALE_X];
    	float scaledHeight = mImageHeight / mActivity.getDisplayDensity() * imgMtx[Matrix.MSCALE_Y];
    	float limitLeftTrans = 0;
    	float limitRightTrans = 0;
    	float limitTopTrans = 0;
    	float limitBottomTrans = 0;
    	// Example: in a 1080-pixel-wide view, an image 2160 pixels wide may shift x from -1080 to
    	// 0, while one 900 pixels wide is fixed at x = 90.
    	if (scaledWidth > getWidth()) 
    	{
    		limitLeftTrans = getWidth() - scaledWidth;
    		limitRightTrans = 0;
    	} 
    	else limitLeftTrans = limitRightTrans = (getWidth() - scaledWidth) / 2;
    	if (scaledHeight > getHeight())  
    	{
    		limitTopTrans = getHeight() - scaledHeight;
    		limitBottomTrans = 0;
    	} 
    	else limitTopTrans = limitBottomTrans = (getHeight() - scaledHeight) / 2;
    	if (imgMtx[Matrix.MTRANS_X] > limitRightTrans) 
    	{
    		imgMtx[Matrix.MTRANS_X] = limitRightTrans;
    	} 
    	else if (imgMtx[Matrix.MTRANS_X] < limitLeftTrans) 
    	{
    		imgMtx[Matrix.MTRANS_X] = limitLeftTrans;
    	}
    	if (imgMtx[Matrix.MTRANS_Y] > limitBottomTrans) 
    	{
    		imgMtx[Matrix.MTRANS_Y] = limitBottomTrans;
    	} 
    	else if (imgMtx[Matrix.MTRANS_Y] < limitTopTrans) 
    	{
    		imgMtx[Matrix.MTRANS_Y] = limitTopTrans;
    	}
    	mImageMatrix.setValues(imgMtx);
    	// Enable/Disable zoom up and down buttons
    	mActivity.enableZoomUpButton(imgMtx[Matrix.MSCALE_X] < mMaxScale);
    	mActivity.enableZoomDownButton(imgMtx[Matrix.MSCALE_X] > mMinScale);
		// Calculate the scaled image bitmap size and position
		mViewPort = new RectF(imgMtx[Matrix.MTRANS_X], imgMtx[Matrix.MTRANS_Y], imgMtx[Matrix.MTRANS_X] + scaledWidth, imgMtx[Matrix.MTRANS_Y] + scaledHeight);
    }
	
	public void zoomDown() 
	{
		float[] values = new float[9];
		mImageMatrix.getValues(values);
		float currentZ = values[Matrix.MSCALE_X];
		float nextZ = 0;
		// Finds the first step from index 1 that is at least the current zoom, and takes the step
		// before it. At 1.1 the first such step is 1.25, so the result is 1.0; at exactly 1.0 the
		// result is 0.75.
		for (int idx = 1; idx < mZoomScales.length; idx++) 
		{
			if (currentZ <= mZoomScales[idx]) 
			{
				nextZ = mZoomScales[idx - 1];
				break;
			}
		}
		// A zoom above every step leaves nextZ at 0, which then becomes mMinScale. The clamp that
		// follows keeps the result in range.
		if (nextZ == 0) nextZ = mMinScale;
		nextZ = Math.min(mMaxScale, Math.max(mMinScale, nextZ));
		float px = mViewPort.left + getWidth() * 0.5f;
		float py = mViewPort.top + getHeight() * 0.5f;
		// Scales by the ratio of new to current zoom around a pivot at the viewport's left and top
		// plus half the view size.
		mImageMatrix.postScale(nextZ / currentZ, nextZ / currentZ, px, py);
        applyImageMatrixLimits();
        mActivity.setDrawingMatrix(mImageMatrix);
        invalidate();
	}
	
	public void zoomUp() 
	{
		float[] values = new float[9];
		mImageMatrix.getValues(values);
		float currentZ = values[Matrix.MSCALE_X];
		float nextZ = 0;
		// Walks down from the second-to-last step to the largest step that does not exceed the
		// current zoom, and takes the next one. At 1.1 this gives 1.25, and at 3.5 it gives 4.
		for (int idx = mZoomScales.length - 2; idx >= 0; idx--) 
		{
			if (currentZ >= mZoomScales[idx]) 
			{
				nextZ = mZoomScales[idx + 1];
				break;
			}
		}
		// A zoom below every step leaves nextZ at 0, which then becomes mMaxScale before the
		// clamp.
		if (nextZ == 0) nextZ = mMaxScale;
		nextZ = Math.min(mMaxScale, Math.max(mMinScale, nextZ));
		float px = mViewPort.left + getWidth() * 0.5f;
		float py = mViewPort.top + getHeight() * 0.5f;
		mImageMatrix.postScale(nextZ / currentZ, nextZ / currentZ, px, py);
        applyImageMatrixLimits();
        mActivity.setDrawingMatrix(mImageMatrix);
        invalidate();
	}
	
	private void moveMeasureCoordinates(MotionEvent event, boolean isFinal) 
	{
		// For ACTION_MOVE and ACTION_UP the index bits are 0, so this reads the first pointer in
		// the event.
		int index = Build.VERSION.SDK_INT >= 8 
						? (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT
						: (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerId = event.getPointerId(index);
		
		PointerLocation ptr = mPointerLocation.get(pointerId);
		if (ptr == null) return;
		
		// Positions are converted to the measure's 0-to-1 space before and after the update. Their
		// difference is the move in measure coordinates, so it holds at any zoom level.
		float previousX = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
		float previousY = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
		
		// Update pointer location
		ptr.x = event.getX(index);
		ptr.y = event.getY(index);
		mPointerLocation.put(pointerId, ptr);
		
		float deltaX = previousX - ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
		float deltaY = previousY - ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
		// The delta is negated to get new minus old. For example, moving from 0.40 to 0.45 passes
		// +0.05.
		moveMeasureCoordinates(-deltaX, -deltaY, isFinal);
	}
	
	private void moveMeasureCoordinates(float deltaX, float deltaY, boolean isFinal) 
	{
		if (mMeasureId >= 0) 
		{
			Measure measure = mMeasures.get(mMeasureId);
			if (measure.type != Measure.TYPE_FREEHAND) 
			{
				// An axis moves only if all three points stay within 0 to 1; otherwise that axis
				// stays put while the other may still move. For example, x1 = 0.97 with +0.05
				// would reach 1.02, so x is kept.
				if (measure.x1 + deltaX >= 0 && measure.x1 + deltaX <= 1 && measure.x2 + deltaX >= 0 && measure.x2 + deltaX <= 1 && measure.x3 + deltaX >= 0 && measure.x3 + deltaX <= 1) 
				{
					measure.x1 += deltaX;
					measure.x2 += deltaX;
					measure.x3 += deltaX;
				}
				if (measure.y1 + deltaY >= 0 && measure.y1 + deltaY <= 1 && measure.y2 + deltaY >= 0 && measure.y2 + deltaY <= 1 && measure.y3 + deltaY >= 0 && measure.y3 + deltaY <= 1) 
				{
					measure.y1 += deltaY;
					measure.y2 += deltaY;
					measure.y3 += deltaY;
				}
				measure.refresh();
			} 
			else measure.updatePointsLocation(deltaX, deltaY);
			if (isFinal) 
			{
				// Id 0 is a measure placed by a long click and not yet stored, so it is inserted
				// and recorded as creation (action 1).
				if (mMeasureId == 0) 
				{
					mMeasureId = insertMeasure(measure);
					measure.id = mMeasureId;
					addRestorePoint(new RestoreMeasurePoint(null, measure, 1, getContext()));
				}
				else 
				{
					// The coordinate update and the free-hand point save share one transaction.
					// Action 18 marks a free-hand points change and 11 a coordinate change.
					DatabaseEntities.getDatabaseHelper(getContext()).beginTransaction();
					ContentValues values = new ContentValues();
					values.put("x1", measure.x1);
					values.put("y1", measure.y1);
					values.put("x2", measure.x2);
					values.put("y2", measure.y2);
					values.put("x3", measure.x3);
					values.put("y3", measure.y3);
					Measures.updateMeasure(getContext(), mMeasureId, values);
					if (measure.type == Measure.TYPE_FREEHAND) 
					{
						measure.savePoints(getContext(), false);
					}
					addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(mMeasureId), measure, 
							(measure.type == Measure.TYPE_FREEHAND ? 18 : 11), getContext()));
					DatabaseEntities.getDatabaseHelper(getContext()).endTransaction(true);
				}
			}
		}
	}
	
	/**
	 * Moves the points tied to each tracked pointer and collects the changed columns. On isFinal,
	 * a new measure (id 0) is inserted; otherwise the collected values are written and recorded
	 * with action 11.
	 */
	private void updateMeasureLocation(boolean isFinal) 
	{
		if (mMeasureId >= 0) 
		{
			Measure measure = mMeasures.get(mMeasureId);
			if (measure.type != Measure.TYPE_FREEHAND) 
			{
				ContentValues values = new ContentValues();
				for (int i = 0; i < mPointerId.size(); i++) 
				{
					PointerLocation ptr = mPointerLocation.get(mPointerId.get(i));
					ptr.updateMeasure(measure, (int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, getMeasureCoordinatesRotation());
					// Indexes up to 3 name a single point and write only its columns; a higher
					// index makes the pointer move the whole measure, so all six columns are
					// written.
					if (ptr.index <= 3) 
					{
						values.put(ptr.getColumnX(), measure.getX(ptr.index));
						values.put(ptr.getColumnY(), measure.getY(ptr.index));
					}
					else 
					{
						values.put("x1", measure.x1);
						values.put("y1", measure.y1);
						values.put("x2", measure.x2);
						values.put("y2", measure.y2);
						values.put("x3", measure.x3);
						values.put("y3", measure.y3);
					}
					if (ptr.index != PointerLocation.INDEX_3 && measure.type != Measure.TYPE_ANGLE)
					{
						// The third point may have been moved along with the others
						values.put("x3", measure.x3);
						values.put("y3", measure.y3);
					}
				}
				mMeasures.put(mMeasureId, measure);
				if (isFinal) 
				{
					// For type 2 measures, switch X1 to be the lower x coordinate and 
					// Y1 to be the lower y coordinate
					if (measure.type == Measure.TYPE_TEXTBOX) 
					{
						if (measure.x1 > measure.x2) 
						{
							float x = measure.x1;
							measure.x1 = measure.x2;
							measure.x2 = x;
							values.put("x1", measure.x1);
							values.put("x2", measure.x2);
						}
						if (measure.y1 > measure.y2) 
						{
							float y = measure.y1;
							measure.y1 = measure.y2;
							measure.y2 = y;
							values.put("y1", measure.y1);
							values.put("y2", measure.y2);
						}
					}
					if (mMeasureId == 0) 
					{
						// Create Measure
						mMeasureId = insertMeasure(measure);
						measure.id = mMeasureId;
						addRestorePoint(new RestoreMeasurePoint(null, measure, 1, getContext()));
					} 
					else 
					{
						// Update Measure
						try 
						{
							Measures.updateMeasure(getContext(), mMeasureId, values);
							addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(mMeasureId), measure, 11, getContext()));
						}
						catch (Exception e) 
						{
							// A failed update is logged with its values, and no restore point is
							// recorded for it.
							e.printStackTrace();
							System.out.println("Values used to update:");
							System.out.println(values);
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Appends the first pointer's position to a free-hand measure, and only while it is being
	 * created. On isFinal, a new measure is inserted, and an existing one has its points saved in
	 * a transaction and recorded with action 18.
	 */
	private void addMeasurePoint(boolean isFinal) 
	{
		// Update measure points
		if (mMeasureId >= 0) 
		{
			Measure measure = mMeasures.get(mMeasureId);
			for (int i = 0; i < mPointerId.size(); i++) 
			{
				PointerLocation ptr = mPointerLocation.get(mPointerId.get(i));
				if (ptr.index == PointerLocation.INDEX_1 && mMode == MODE_CREATE_MEASURE)
					measure.addPoint(ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, 
							getMeasureCoordinatesRotation()), 
							ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, 
									getMeasureCoordinatesRotation()));
			}
			if (isFinal) 
			{
				
				if (mMeasureId == 0) 
				{
					// Create measure
					mMeasureId = insertMeasure(measure);
					measure.id = mMeasureId;
					addRestorePoint(new RestoreMeasurePoint(null, measure, 1, getContext()));
				} 
				else 
				{
					// Update Measure
					DatabaseEntities.getDatabaseHelper(getContext()).beginTransaction();
					measure.savePoints(getContext(), false);
					DatabaseEntities.getDatabaseHelper(getContext()).endTransaction(true);
					addRestorePoint(new RestoreMeasurePoint(mHistoryMeasures.get(mMeasureId), measure, 18, getContext()));
				}
			}
		}
	}
	
	// Get the rotation of the measure coordinates, normalized to the range -180..180
	public int getMeasureCoordinatesRotation() 
	{
		// Folds values above 180 down, for example 270 to -90; values from -180 to 180 are
		// returned unchanged.
		int rotation = mMeasuresRotation;
		if (rotation > 180) rotation -= 360;
		return rotation;
	}
	
	// Get the rotation of the image, normalized to the range -180..180
	public int getImageRotation() 
	{
		int rotation = mImageRotation;
		if (rotation > 180) rotation -= 360;
		return rotation;
	}
	
	/**
	 * Starts an unsaved measure under id 0 with the activity's current type, subtype and colors,
	 * replacing any earlier unsaved one. It stays in memory until a final update calls
	 * insertMeasure.
	 */
	public Measure createMeasure() 
	{
		mMeasureId = 0;
		Measure measure = new Measure();
		measure.id = mMeasureId;
		measure.id_drawing = mDrawingId;
		measure.type = getMeasureType();
		measure.subtype = getMeasureSubType();
		measure.color = getMeasureColor();
		// An eight-zero color string is replaced with red for every type except the text box.
		if (measure.color.equals("00000000") && measure.type != Measure.TYPE_TEXTBOX) measure.color = "ff0000";
		if (measure.type == Measure.TYPE_TEXTBOX) measure.textColor = getMeasureTextColor();
		// Angle measures get the degree sign as their dimension; arrows take the "dimension_unit"
		// preference, empty by default.
		if (measure.type == Measure.TYPE_ANGLE) measure.dimension = "\u00b0";
		else if (measure.type == Measure.TYPE_ARROW) 
		{
			measure.dimension = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("dimension_unit", "");
		} 
		mMeasures.put(mMeasureId, measure);
		return measure;
	}
	
	/**
	 * Inserts the measure row and, for free-hand measures, its points under the new id in one
	 * transaction. It then replaces the id-0 entry with the row read back, so memory matches the
	 * database. It sets and returns mMeasureId.
	 */
	public long insertMeasure(Measure measure) 
	{
		ContentValues values = new ContentValues();
		values.put("drawingId", measure.id_drawing);
		values.put("type", measure.type);
		values.put("subtype", measure.subtype);
		values.put("x1", measure.x1);
		values.put("y1", measure.y1);
		values.put("x2", measure.x2);
		values.put("y2", measure.y2);
		values.put("x3", measure.x3);
		values.put("y3", measure.y3);
		values.put("color", measure.color);
		values.put("textcolor", measure.textColor);
		values.put("dimension", measure.dimension);
		
		DatabaseEntities.getDatabaseHelper(getContext()).beginTransaction();
		mMeasureId = Measures.insertMeasure(getContext(), values);
		if (measure.hasPoints()) 
		{
			measure.id = mMeasureId;
			measure.savePoints(getContext(), true);
		}
		DatabaseEntities.getDatabaseHelper(getContext()).endTransaction(true);
		mMeasures.remove(new Long(0));
		Cursor cursor = Measures.getMeasureCursor(getContext(), mMeasureId);
		mMeasures.put(mMeasureId, new Measure(cursor, true, getContext()));
		cursor.close();
		// Keeps the magnifier bitmap built for the unsaved measure valid under its new id.
		if (mZoomMeasureId == 0) mZoomMeasureId = mMeasureId;
		return mMeasureId;
	}
	
	// Handle the edit measure request: needs to pass request to activity, so that 
	// the measure can by edited by an alert box
	public void editMeasure(Measure measure) 
	{
		mMode = MODE_EDIT_TEXT;
		mMeasureId = measure.id;
		if (measure.type == Measure.TYPE_ANGLE && (measure.text == null || measure.text.length() == 0)) 
		{
			// The angle is measured in view space, so it matches what is on screen whatever the
			// rotation.
			Measure viewSpaceMeasure = MeasureFactory.coordinatesToViewSpace(measure, mViewPort, getMeasureCoordinatesRotation());
			measure.text = MeasureFactory.getAngleFormat().format(
					Math.abs(MeasureFactory.getMeasureAngle(viewSpaceMeasure.x1, viewSpaceMeasure.y1, viewSpaceMeasure.x2, viewSpaceMeasure.y2, 
							viewSpaceMeasure.x3, viewSpaceMeasure.y3)));
			editMeasure();
		}
		else if (measure.type == Measure.TYPE_TEXTBOX && (measure.text == null || measure.text.length() == 0)) 
		{
			// editMeasureText reads the selection, so mMeasureId must be set above before this
			// call and is cleared only afterwards.
			editMeasureText(measure.id);
			mMeasureId = -1;
		}
		else editMeasure();
	}
	
	public void editMeasure() 
	{
		if (mActivity != null) 
		{
			mActivity.switchToEditButtons();
			zoomInOnMeasure();
		}
	}
	
	private void editMeasureText(long measureId) 
	{
		editMeasureText(measureId, null);
	}
	
	private void editMeasureText(long measureId, String text) 
	{
		if (mActivity != null) 
		{
			// The activity is switched to the measure's type and subtype before its text editor
			// opens.
			Measure measure = getSelectedMeasure();  
			mActivity.setMeasureType(measure.type);
			mActivity.setMeasureSubType(measure.subtype);
			mActivity.editMeasureText(measureId, text);
		}
	}
	
	public void zoomInOnMeasure() 
	{
		zoomInOnMeasure(mMeasureId);
	}
	
	/**
	 * When the measure is on screen, an animation enlarges the view around the measure's text,
	 * turns the text level and moves it to the center above the keyboard; the reverse is kept for
	 * zoomOutMeasure. Otherwise a timer shifts the image matrix over about a second and then tries
	 * again.
	 */
	public void zoomInOnMeasure(final long measureId) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		Measure measure = MeasureFactory.coordinatesToViewSpace(mMeasures.get(measureId), mViewPort, getMeasureCoordinatesRotation());
		
		// Create a new TextPoint object representing the center of the Measure
		TextPoint tpRect = null;
		Rect measureTextRect = null;
		// Right-angle arrows, arrows with horizontal text, and free-hand measures zoom on their
		// bounding box; other measures zoom on their text center and text angle.
		if (measure.type == Measure.TYPE_ARROW && 
				(measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 
						|| preferences.getBoolean("text_horizontal", false))) 
		{
			RectF rect = new RectF(Math.min(measure.x1, measure.x2), Math.min(measure.y1, measure.y2), 
					Math.max(measure.x1, measure.x2), Math.max(measure.y1, measure.y2));
			measureTextRect = new Rect();
			rect.roundOut(measureTextRect);
			tpRect = new TextPoint("", rect.centerX(), rect.centerY(), measureTextRect, 0);
		}
		else if (measure.type == Measure.TYPE_FREEHAND) // Free hand measure
		{
			Path az = MeasureFactory.createFreeHandPath(getContext(), measure);
			RectF zoomRect = new RectF();
			measureTextRect = new Rect();
			az.computeBounds(zoomRect, true);
			zoomRect.roundOut(measureTextRect);
			tpRect = new TextPoint("", zoomRect.centerX(), zoomRect.centerY(), measureTextRect, 0);
		} 
		else 
		{
			tpRect = MeasureFactory.getTextCenter(getContext(), measure, MeasureFactory.getMeasurePaint(getContext()), measure.x1, measure.y1, measure.x2, measure.y2, measure.x3, measure.y3);
		}
		
		// Retrieve keyboard views
		View keyb = mActivity.findViewById(R.id.keyboard);
		View keybCon = mActivity.findViewById(R.id.keyboardcontainer);
		// Angle measures keep the scale of 3.
		float scale = 3f;
		if (measure.type != Measure.TYPE_FREEHAND 
				&& (measure.type != Measure.TYPE_ARROW || (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE 
						&& measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 && !preferences.getBoolean("text_horizontal", false)))) 
		{
			if (measure.type != Measure.TYPE_ANGLE) 
			{
				// Calculate zoom factor 
				float measureLength = (float) Geometry.length(measure.x1, measure.y1, measure.x2, measure.y2);
				float padding = MeasureFactory.getScaleFactor(getContext()) * 15;
				// A straight measure is scaled so its length fills the view width minus padding.
				// With a 1080-pixel view, a padding of 30 and a length of 350, the scale is about
				// 3.
				scale = (getWidth() - padding) / measureLength;
			}
		} 
		else 
		{
			// Calculate zoom factor given the drawing area width and height
			float padding = MeasureFactory.getScaleFactor(getContext()) * 15;  // Padding size is 15dp
			float x = getWidth() - padding;
			float y = getHeight() - (keybCon.getVisibility() == View.VISIBLE ? keyb.getHeight() : 0) - padding;
			// Box-shaped targets take the smaller of the width and height ratios, so the box fits
			// the area above the visible keyboard.
			scale = Math.min(x / measureTextRect.width(), y / measureTextRect.height());
		}
		// Check if measure fits on screen
		if (measure.isVisible(mActivity, new RectF(0, 0, getWidth(), getHeight()), true)) 
		{
			// Measure is visible in drawing area, simply zoom in using android's internal animation support
			ScaleAnimation za = new ScaleAnimation(1.0f, scale, 1.0f, scale, tpRect.x, tpRect.y);
			za.setDuration(1000);
			za.setRepeatCount(0);
			za.setFillAfter(true);
			ScaleAnimation reverse = new ScaleAnimation(scale, 1.0f, scale, 1.0f, tpRect.x, tpRect.y);
			reverse.setDuration(1000);
			reverse.setRepeatCount(0);
			reverse.setFillAfter(true);
			RotateAnimation ra = new RotateAnimation(0, -tpRect.textAngle, tpRect.x, tpRect.y);
			ra.setDuration(1000);
			ra.setRepeatCount(0);
			ra.setFillAfter(true);
			RotateAnimation reverseRa = new RotateAnimation(-tpRect.textAngle, 0, tpRect.x, tpRect.y);
			reverseRa.setDuration(1000);
			reverseRa.setRepeatCount(0);
			reverseRa.setFillAfter(true);
			float centerX = getWidth() / 2f;
			// The vertical center leaves out the keyboard height when the keyboard is shown, so
			// the text stays visible above it.
			float centerY = (getHeight() - ((keybCon.getVisibility() == View.VISIBLE ? keyb.getHeight() : 0))) / 2f;
			float dx = centerX - tpRect.x;
			float dy = centerY - tpRect.y;
			TranslateAnimation ta = new TranslateAnimation(0, dx, 0, dy);
			ta.setDuration(1000);
			ta.setRepeatCount(0);
			ta.setFillAfter(true);
			TranslateAnimation reverseTa = new TranslateAnimation(dx, 0, dy, 0);
			reverseTa.setDuration(1000);
			reverseTa.setRepeatCount(0);
			reverseTa.setFillAfter(true);
			
			// Add animation to zoom set
			zoomAnimation = new AnimationSet(true);
			zoomAnimation.addAnimation(za);
			zoomAnimation.addAnimation(ra);
			zoomAnimation.addAnimation(ta);
			zoomAnimation.setFillAfter(true);
			zoomReversedAnimation = new AnimationSet(true);
			zoomReversedAnimation.addAnimation(reverse);
			zoomReversedAnimation.addAnimation(reverseRa);
			zoomReversedAnimation.addAnimation(reverseTa);
			zoomReversedAnimation.setFillAfter(true);
			zoomReversedAnimation.setAnimationListener(
					new Animation.AnimationListener() 
					{
						public void onAnimationEnd(Animation animation) 
						{
							zoomAnimation = zoomReversedAnimation = null;
						}
	
						public void onAnimationRepeat(Animation animation) {}
	
						public void onAnimationStart(Animation animation) {}
					}
			);
			// The animation is started on the drawing view found through the activity.
			mActivity.findViewById(R.id.drawing).startAnimation(zoomAnimation);
		} 
		else 
		{
			// The measure is not fully visible, so the image matrix is changed step by step 
			// to bring it on screen; afterwards the zoom is tried again
			float padding = 15 * MeasureFactory.getScaleFactor(getContext());
			final RectF measureRect;
			if (measure.type == Measure.TYPE_FREEHAND) 
			{
				measureRect = new RectF();
				// A free-hand measure's bounds come from its points; other measures use the box
				// around their three points.
				ArrayList<Point> points = measure.getPoints(mActivity);
				for (int i = 0; i < points.size(); i++) 
				{
					Point p = points.get(i);
					if (i == 0) 
					{
						measureRect.left = p.x;
						measureRect.right = p.x;
						measureRect.top = p.y;
						measureRect.bottom = p.y;
					} 
					else 
					{
						if (p.x < measureRect.left) measureRect.left = p.x;
						if (p.x > measureRect.right) measureRect.right = p.x;
						if (p.y < measureRect.top) measureRect.top = p.y;
						if (p.y > measureRect.bottom) measureRect.bottom = p.y;
					}
				}
			} 
			else 
			{
				measureRect = new RectF(
						Math.min(Math.min(measure.x1, measure.x2), measure.x3), 
						Math.min(Math.min(measure.y1, measure.y2), measure.y3), 
						Math.max(Math.max(measure.x1, measure.x2), measure.x3), 
						Math.max(Math.max(measure.y1, measure.y2), measure.y3)); 
			}
			
			// Get drawing area rect
			final RectF drawArea = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
			
			// Calculate scale factor and translation offsets
			float xScale = drawArea.width() / measureRect.width();
			float yScale = drawArea.height() / measureRect.height();
			// When the measure is larger than the area in both directions, the larger ratio is
			// used; otherwise the smaller. For example, ratios of 0.5 and 0.8 give 0.8, and 2 and
			// 0.7 give 0.7.
			float zoomScale = !(xScale >= 1) && !(yScale >= 1) ? Math.max(xScale, yScale) : Math.min(xScale, yScale); 
			float dx = 0, dy = 0;
			// A measure that fits needs no scaling. It is only moved by the least amount that
			// brings each edge inside the padded area, and an edge already inside adds no shift.
			if (zoomScale >= 1) 
			{
				if (measureRect.left < drawArea.left) dx = drawArea.left;
				else if (measureRect.right > drawArea.right) dx = drawArea.right - measureRect.width();
				else dx = measureRect.left;
				if (measureRect.top < drawArea.top) dy = drawArea.top;
				else if (measureRect.bottom > drawArea.bottom) dy = drawArea.bottom - measureRect.height();
				else dy = measureRect.top;
				zoomScale = 1;
				dx = dx - measureRect.left;
				dy = dy - measureRect.top;
			} 
			else 
			{
				// A measure that must shrink is centered in the area at the reduced scale.
				dx = drawArea.left + (drawArea.width() - measureRect.width() * zoomScale) / 2 - measureRect.left;
				dy = drawArea.top + (drawArea.height() - measureRect.height() * zoomScale) / 2 - measureRect.top;
			}
			
			// Split the change into 15 steps: every step applies the same scale factor, 
			// while the translation of each step is divided by that factor
			final float scaleStep = (float) Math.pow(zoomScale, 1.0 / 15);
			float stepSum = 1;
			for (int step = 1; step < 15; step++) 
			{
				// stepSum adds scaleStep to the powers 0, -1, ... -14. Since each step's
				// translation is divided by scaleStep, the fifteen translations add up to dx. At
				// zoomScale 1 the sum is 15, and each step moves dx / 15.
				stepSum = (float) (stepSum + 1.0 / Math.pow(scaleStep, step));
			}
			final float translateXStep = dx / stepSum;
			final float translateYStep = dy / stepSum;
			// The pivot is the measure edge facing the direction of travel; each step maps it
			// through that step's matrix, so the pivot follows the image.
			final PointF zoomPoint = new PointF(translateXStep > 0 ? measureRect.right : measureRect.left, 
					translateYStep > 0 ? measureRect.bottom : measureRect.top);
			
			// Apply scaling and translation
			final Timer timer = new Timer("ZoomTimer");
			// This runs on a timer thread every round(1000 / 15) = 67 ms, so all 15 steps take
			// about one second. Each step's change of the matrix, its clamping and the handover of
			// the matrix to the activity run on the UI thread.
			timer.schedule(new TimerTask() 
			{
				float tX;
				float tY;
				int count = 0;
				public void run() 
				{
					if (count == 0) 
					{
						tX = translateXStep;
						tY = translateYStep;
					}
					if (count < 15) 
					{
						final Matrix mtx = new Matrix();
						mtx.postScale(scaleStep, scaleStep, zoomPoint.x, zoomPoint.y);
						mtx.postTranslate(tX, tY);
						float[] f = new float[]{zoomPoint.x, zoomPoint.y};
						mtx.mapPoints(f);
						zoomPoint.x = f[0];
						zoomPoint.y = f[1];
						// Shrinks the next translation to make up for the scale that the following
						// steps apply on top of it.
						tX /= scaleStep;
						tY /= scaleStep;
						mActivity.runOnUiThread(
							new Runnable() 
							{
								public void run() 
								{
									// The image matrix is only changed on the UI thread; each step
									// is appended with postConcat and then clamped.
									mImageMatrix.postConcat(mtx);
									applyImageMatrixLimits();
									mActivity.setDrawingMatrix(mImageMatrix);
								}
							}
						);
						count++;
					} 
					else 
					{ 
						// After the fifteenth step the timer stops, and the retry is posted to the
						// UI thread with the new viewport.
						timer.cancel();
						post(new Runnable() 
						{
							public void run() 
							{
								zoomInOnMeasure(measureId);
							}
						});
					}
				}
			}, 0, Math.round(1000f / 15));
		}
	}
	
	public void zoomOutMeasure() 
	{
		// Plays the reverse only if a forward animation was made; the selection is cleared either
		// way.
		if (zoomReversedAnimation != null) mActivity.findViewById(R.id.drawing).startAnimation(zoomReversedAnimation);
		mMeasureId = -1;
	}
	
	private int getQuadrantLocation(PointerLocation ptr) 
	{
		// Splits the view at its center; a point exactly on a center line counts as left or upper.
		int viewQuadrant = QUADRANT_UPPER_LEFT;
		viewQuadrant = (ptr.x <= getWidth() / 2f ? (ptr.y <= getHeight() / 2f ? QUADRANT_UPPER_LEFT : QUADRANT_LOWER_LEFT) 
				: (ptr.y <= getHeight() / 2f ? QUADRANT_UPPER_RIGHT : QUADRANT_LOWER_RIGHT));
		return viewQuadrant;
	}
	
	private int getQuadrantOppositeShortSide(int quadrant) 
	{
		return getQuadrantOpposite(quadrant, true);
	}
	
	private int getQuadrantOppositeLongSide(int quadrant) 
	{
		return getQuadrantOpposite(quadrant, false);
	}
	
	/**
	 * When the requested side and the viewport's shape agree (short side on a portrait viewport,
	 * long side on a landscape one), left and right are swapped; otherwise upper and lower are
	 * swapped. For example, on a portrait viewport the short-side opposite of upper-left is
	 * upper-right.
	 */
	private int getQuadrantOpposite(int quadrant, boolean getOppositeShortSide) 
	{
		if ((getOppositeShortSide && mViewPort.width() <= mViewPort.height()) || (!getOppositeShortSide && mViewPort.width() > mViewPort.height())) 
		{
			switch (quadrant) 
			{
				case QUADRANT_UPPER_LEFT: quadrant = QUADRANT_UPPER_RIGHT; break;
				case QUADRANT_LOWER_LEFT: quadrant = QUADRANT_LOWER_RIGHT; break;
				case QUADRANT_UPPER_RIGHT: quadrant = QUADRANT_UPPER_LEFT; break;
				case QUADRANT_LOWER_RIGHT: quadrant = QUADRANT_LOWER_LEFT; break;
			}
		} 
		else 
		{
			switch (quadrant) 
			{
				case QUADRANT_UPPER_LEFT: quadrant = QUADRANT_LOWER_LEFT; break;
				case QUADRANT_LOWER_LEFT: quadrant = QUADRANT_UPPER_LEFT; break;
				case QUADRANT_UPPER_RIGHT: quadrant = QUADRANT_LOWER_RIGHT; break;
				case QUADRANT_LOWER_RIGHT: quadrant = QUADRANT_UPPER_RIGHT; break;
			}
		}
		return quadrant;
	}
	
	private PointF getZoomCirclePointByQuadrant(int quadrant) 
	{
		PointF p = null;
		switch (quadrant) 
		{
			case QUADRANT_LOWER_LEFT:
				p = mZoomLowerLeft;
				break;
			case QUADRANT_UPPER_RIGHT:
				p = mZoomUpperRight;
				break;
			case QUADRANT_LOWER_RIGHT:
				p = mZoomLowerRight;
				break;
			case QUADRANT_UPPER_LEFT:
			// Any value that is not a known quadrant places the circle at upper-left.
			default:
				p = mZoomUpperLeft;
				break;
		}
		return p;
	}

	@Override 
	protected void onDetachedFromWindow() 
	{
		if (mZoomImageBitmap != null) 
		{
			// Frees the fallback magnifier bitmap when the view leaves the window.
			mZoomImageBitmap.recycle();
			mZoomImageBitmap = null;
		}
		super.onDetachedFromWindow();
	}
		
	// ***************************************************************************************
	// INNER CLASSES
	// ***************************************************************************************
	
	// Toggles on double tap between the minimum scale and a 1:1 scale around the tapped point
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) 
		{
			// Returning true marks every event inside the double tap as consumed, so onTouchEvent
			// does nothing else with them.
			return true;
		}
		
		@Override 
		public boolean onDoubleTap(MotionEvent e) 
		{
			float[] imgMtx = new float[9];
			mImageMatrix.getValues(imgMtx);
			// At the fitted scale, a double tap scales by 1 / mMinScale around the tap, reaching
			// an absolute scale of 1; for example 0.72 times 1.39 gives 1.0. Any other scale
			// resets to the centered fitted matrix.
			if (imgMtx[Matrix.MSCALE_X] == mMinScale) 
			{
				mImageMatrix.postScale(1 / mMinScale, 1 / mMinScale, e.getX(), e.getY());
			}
			else 
			{
				float dx = (getWidth() - mScaledImageBitmapWidth) * 0.5f;
				float dy = (getHeight() - mScaledImageBitmapHeight) * 0.5f;
				mImageMatrix = new Matrix();
				mImageMatrix.postScale(mMinScale, mMinScale);
				mImageMatrix.postTranslate(dx, dy);
			}
            applyImageMatrixLimits();
            mActivity.setDrawingMatrix(mImageMatrix);
            invalidate();
			return true;
		}
	}
	
	// Task that updates one or more measures in the database as retrieved 
	// from a passed ContentValues array
	private class UpdateMeasureTask extends AsyncTask<ContentValues, Void, Void> 
	{
		@Override
		protected Void doInBackground(ContentValues... params) 
		{
			// Values without an "_id" entry are skipped; the others are passed whole, including
			// "_id", to updateMeasure.
			for (int i = 0; i < params.length; i++) 
			{
				if (params[i].containsKey("_id")) 
				{
					Measures.updateMeasure(getContext(), params[i].getAsLong("_id"), params[i]);
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Scheduled by onLongClick one second after a long press on a saved measure that is still
	 * pending move or edit. It opens the editor only if the touch has not become a move in the
	 * meantime.
	 */
	private class LongClickTimerTask extends TimerTask 
	{
		@Override 
		public void run() 
		{
			// Runs on the timer thread. The touch state belongs to the UI thread, so mode and
			// pointers are checked and reset there via post, where the editor is opened.
			endLongClickTimer();
			endLongClickPathTimer();
			post(new Runnable() 
			{
				public void run() 
				{
					if (mMode == MODE_MOVE_OR_EDIT_MEASURE && mMeasureId > 0) 
					{
						mMode = MODE_NONE; 
						mPointerId.clear();
						mPointerLocation.clear();
						editMeasure();
					}
				}
			});
		}
	}

	// Animates the highlighted path of the selected measure
	private class LongClickPathTimerTask extends TimerTask 
	{
		/**
		 * The phase is decremented every 250 ms, shifting the chevron stamps one scaled unit per
		 * tick; postInvalidate is used because this runs on the timer thread.
		 */
		private int phase = 0;
		public LongClickPathTimerTask () {}
		
		@Override 
		public void run() 
		{
			applySelectedPaintPath(getMovePathEffect(--phase));
			postInvalidate();
		}
	}
	
	/**
	 * TaskListener callbacks that this view does not use.
	 */
	public void onProgessUpdate(int progress) {}
	public void onMaximumUpdate(int max) {}
	
	/**
	 * Returns false in every branch, so the platform treats the long click as not handled. In the
	 * pending move-or-edit state on a saved measure it starts the edit timer. With one finger in
	 * draw mode, for any type but 3, it lays out a new measure around the finger.
	 */
	public boolean onLongClick(View view) 
	{
		if (mMode == MODE_MOVE_OR_EDIT_MEASURE && mMeasureId > 0) 
		{
			startLongClickTimer();
		} 
		else if (mMode != MODE_MOVE_MEASURE && mPointerId.size() == 1 && inDrawMode() && getMeasureType() != 3) 
		{
			// Create a new measure at the long press location
			Measure measure = createMeasure();
			
			// Move drawn measure to pointer location
			float[] imgMtx = new float[9];
			mImageMatrix.getValues(imgMtx);
			float width = Math.min(mViewPort.width(), getWidth());
			float height = Math.min(mViewPort.height(), getHeight());
			// The rotation is brought to 0 to 359, for example -90 to 270, so the cases below can
			// match it.
			int rotation = getMeasureCoordinatesRotation() % 360;
			if (rotation < 0) rotation += 360;
			PointerLocation ptr = mPointerLocation.get(mPointerId.get(0));
			switch (measure.type) 
			{
				case Measure.TYPE_ARROW:
					switch (rotation) 
					{
						case 0:
							// At rotation 0 an arrow runs across 10% to 90% of the visible width
							// at the finger's height; with the viewport at left 0 and width 1080,
							// x1 is 0.1 and x2 is 0.9. The other rotations apply the same rule
							// mirrored in measure space.
							measure.y1 = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
							measure.y2 = measure.y1;
							measure.x1 = (0.1f * width - mViewPort.left) / mViewPort.width();
							measure.x2 = (0.9f * width - mViewPort.left) / mViewPort.width();
							break;
						case 90: 
							measure.x1 = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
							measure.x2 = measure.x1;
							measure.y1 = (mViewPort.width() - 0.9f * width + mViewPort.left) / mViewPort.width();
							measure.y2 = (mViewPort.width() - 0.1f * width + mViewPort.left) / mViewPort.width();
							break;
						case 180: 
							measure.y1 = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
							measure.y2 = measure.y1;
							measure.x1 = (mViewPort.width() - 0.9f * width + mViewPort.left) / mViewPort.width();
							measure.x2 = (mViewPort.width() - 0.1f * width + mViewPort.left) / mViewPort.width();
							break;
						case 270: 
							measure.x1 = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
							measure.x2 = measure.x1;
							measure.y1 = (0.1f * width - mViewPort.left) / mViewPort.width();
							measure.y2 = (0.9f * width - mViewPort.left) / mViewPort.width();
							break;
					}
					break;
				case Measure.TYPE_ANGLE:
					// The first point starts at the finger, and the second shares its line across
					// the rotated width.
					if ((rotation % 180) == 0) 
					{
						measure.y1 = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
						measure.y2 = measure.y1;
						measure.x1 = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
					}
					else 
					{
						measure.x1 = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
						measure.x2 = measure.x1;
						measure.y1 = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
					}
					switch (rotation) 
					{
						case 0: 
							// At rotation 0 the second point is half the visible width toward the
							// side with more room. With left 0, a finger at 0.7 gives x2 = 0.7 and
							// x1 = 0.2. The third point is a quarter of the height off, upward in
							// the lower half and downward in the upper half.
							if (measure.x1 > (0.5f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.x2 = measure.x1;
								measure.x1 -= 0.5f * width / mViewPort.width();
							}
							else measure.x2 = measure.x1 + width / mViewPort.width() * 0.5f;
							measure.x3 = measure.x1 + 0.25f * height / mViewPort.height();
							if (measure.y1 >= (0.5f * height - mViewPort.top) / mViewPort.height()) measure.y3 = measure.y1 - 0.25f * height / mViewPort.height();
							else measure.y3 = measure.y1 + 0.25f * height / mViewPort.height();
							break;
						// Rotations 90, 180 and 270 apply the same half-width and quarter-height
						// layout with the axes swapped or mirrored.
						case 90:
							if (measure.y1 < (mViewPort.width() - 0.5f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.y2 = measure.y1;
								measure.y1 += 0.5f * width / mViewPort.width();
							}
							else measure.y2 = measure.y1 - 0.5f * width / mViewPort.width();
							measure.y3 = measure.y1 - width * 0.25f / mViewPort.width();
							if (measure.x1 >= (0.5f * height - mViewPort.top) / mViewPort.height()) measure.x3 = measure.x1 - 0.25f * height / mViewPort.height();
							else measure.x3 = measure.x1 + 0.25f * height / mViewPort.height();
							break;
						case 180: 
							if (measure.x1 > (mViewPort.width() - 0.5f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.x2 = measure.x1;
								measure.x1 -= 0.5f * width / mViewPort.width();
							}
							else measure.x2 = measure.x1 + width / mViewPort.width() * 0.5f;
							measure.x3 = measure.x1 + 0.25f * height / mViewPort.height();
							if (measure.y1 >= (mViewPort.height() - 0.5f * height + mViewPort.top) / mViewPort.height()) measure.y3 = measure.y1 - 0.25f * height / mViewPort.height();
							else measure.y3 = measure.y1 + 0.25f * height / mViewPort.height();
							break;
						case 270: 
							if (measure.y1 > (0.5f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.y2 = measure.y1;
								measure.y1 -= 0.5f * width / mViewPort.width();
							}
							else measure.y2 = measure.y1 + 0.5f * width / mViewPort.width();
							measure.y3 = measure.y1 + width * 0.25f / mViewPort.width();
							if (measure.x1 <= (mViewPort.height() - 0.5f * height + mViewPort.top) / mViewPort.height()) measure.x3 = measure.x1 + 0.25f * height / mViewPort.height();
							else measure.x3 = measure.x1 - 0.25f * height / mViewPort.height();
							break;
					}
					break;
				case Measure.TYPE_TEXTBOX:
					// Point 3 starts at the finger and becomes the box center. The box is half the
					// visible width wide and a fifth of the height tall, and it is pushed inside
					// 2% to 98% margins near the edges.
					measure.x3 = ptr.getRelativeX((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
					measure.y3 = ptr.getRelativeY((int) mViewPort.width(), (int) mViewPort.height(), mViewPort.left, mViewPort.top, rotation);
					switch (rotation) 
					{
						case 0: 
							// At rotation 0 with left 0, a finger at 0.1 of the width gives x1 =
							// 0.02, x2 = 0.52 and center 0.27; in the middle band the box spans a
							// quarter width on each side of the finger.
							if (measure.x3 <= (0.25f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.x1 = (0.02f * width - mViewPort.left) / mViewPort.width();
								measure.x2 = (0.52f * width - mViewPort.left) / mViewPort.width();
								measure.x3 = (0.27f * width - mViewPort.left) / mViewPort.width();
							}
							else if (measure.x3 >= (0.75f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.x1 = (0.48f * width - mViewPort.left) / mViewPort.width();
								measure.x2 = (0.98f * width - mViewPort.left) / mViewPort.width();
								measure.x3 = (0.73f * width - mViewPort.left) / mViewPort.width();
							}
							else 
							{
								measure.x1 = measure.x3 - 0.25f * width / mViewPort.width();
								measure.x2 = measure.x3 + 0.25f * width / mViewPort.width();
							}
							
							// Vertically, the box is two tenths of the height: pinned to 2% to 22%
							// near the top, 78% to 98% near the bottom, or a tenth on each side of
							// the finger.
							if (measure.y3 <= (0.1f * height - mViewPort.top) / mViewPort.height()) 
							{
								measure.y1 = (0.02f * height - mViewPort.top) / mViewPort.height();
								measure.y2 = (0.22f * height - mViewPort.top) / mViewPort.height();
								measure.y3 = (0.12f * height - mViewPort.top) / mViewPort.height();
							}
							else if (measure.y3 >= (0.9f * height - mViewPort.top) / mViewPort.height()) 
							{
								measure.y1 = (0.78f * height - mViewPort.top) / mViewPort.height();
								measure.y2 = (0.98f * height - mViewPort.top) / mViewPort.height();
								measure.y3 = (0.88f * height - mViewPort.top) / mViewPort.height();
							}
							else 
							{
								measure.y1 = measure.y3 - 0.1f * height / mViewPort.height();
								measure.y2 = measure.y3 + 0.1f * height / mViewPort.height();
							}
							break;
						// Rotations 90, 180 and 270 repeat the layout of rotation 0 with the axes
						// swapped or mirrored, so the box looks the same on screen.
						case 90: 
							if (measure.x3 <= (0.1f * height - mViewPort.top) / mViewPort.height()) 
							{
								measure.x1 = (0.02f * height - mViewPort.top) / mViewPort.height();
								measure.x2 = (0.22f * height - mViewPort.top) / mViewPort.height();
								measure.x3 = (0.12f * height - mViewPort.top) / mViewPort.height();
							}
							else if (measure.x3 >= (0.9f * height - mViewPort.top) / mViewPort.height()) 
							{
								measure.x1 = (0.78f * height - mViewPort.top) / mViewPort.height();
								measure.x2 = (0.98f * height - mViewPort.top) / mViewPort.height();
								measure.x3 = (0.88f * height - mViewPort.top) / mViewPort.height();
							}
							else 
							{
								measure.x1 = measure.x3 - 0.1f * height / mViewPort.height();
								measure.x2 = measure.x3 + 0.1f * height / mViewPort.height();
							}
							
							if (measure.y3 >= (mViewPort.width() - 0.25f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.y2 = (mViewPort.width() - 0.02f * width + mViewPort.left) / mViewPort.width();
								measure.y1 = (mViewPort.width() - 0.52f * width + mViewPort.left) / mViewPort.width();
								measure.y3 = (mViewPort.width() - 0.27f * width + mViewPort.left) / mViewPort.width();
							}
							else if (measure.y3 <= (mViewPort.width() - 0.75f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.y2 = (mViewPort.width() - 0.48f * width + mViewPort.left) / mViewPort.width();
								measure.y1 = (mViewPort.width() - 0.98f * width + mViewPort.left) / mViewPort.width();
								measure.y3 = (mViewPort.width() - 0.73f * width + mViewPort.left) / mViewPort.width();
							}
							else 
							{
								measure.y2 = measure.y3 - 0.25f * width / mViewPort.width();
								measure.y1 = measure.y3 + 0.25f * width / mViewPort.width();
							}
							break;
						case 180: 
							if (measure.x3 >= (mViewPort.width() - 0.25f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.x1 = (mViewPort.width() - 0.02f * width + mViewPort.left) / mViewPort.width();
								measure.x2 = (mViewPort.width() - 0.52f * width + mViewPort.left) / mViewPort.width();
								measure.x3 = (mViewPort.width() - 0.27f * width + mViewPort.left) / mViewPort.width();
							}
							else if (measure.x3 <= (mViewPort.width() - 0.75f * width + mViewPort.left) / mViewPort.width()) 
							{
								measure.x1 = (mViewPort.width() - 0.48f * width + mViewPort.left) / mViewPort.width();
								measure.x2 = (mViewPort.width() - 0.98f * width + mViewPort.left) / mViewPort.width();
								measure.x3 = (mViewPort.width() - 0.73f * width + mViewPort.left) / mViewPort.width();
							}
							else 
							{
								measure.x1 = measure.x3 - 0.25f * width / mViewPort.width();
								measure.x2 = measure.x3 + 0.25f * width / mViewPort.width();
							}
							
							if (measure.y3 >= (mViewPort.height() - 0.1f * height + mViewPort.top) / mViewPort.height()) 
							{
								measure.y1 = (mViewPort.height() - 0.02f * height + mViewPort.top) / mViewPort.height();
								measure.y2 = (mViewPort.height() - 0.22f * height + mViewPort.top) / mViewPort.height();
								measure.y3 = (mViewPort.height() - 0.12f * height + mViewPort.top) / mViewPort.height();
							}
							else if (measure.y3 <= (mViewPort.height() - 0.9f * height + mViewPort.top) / mViewPort.height()) 
							{
								measure.y1 = (mViewPort.height() - 0.78f * height + mViewPort.top) / mViewPort.height();
								measure.y2 = (mViewPort.height() - 0.98f * height + mViewPort.top) / mViewPort.height();
								measure.y3 = (mViewPort.height() - 0.88f * height + mViewPort.top) / mViewPort.height();
							}
							else 
							{
								measure.y1 = measure.y3 - 0.1f * height / mViewPort.height();
								measure.y2 = measure.y3 + 0.1f * height / mViewPort.height();
							}
							break;
						case 270: 
							if (measure.x3 >= (mViewPort.height() - 0.1f * height + mViewPort.top) / mViewPort.height()) 
							{
								measure.x2 = (mViewPort.height() - 0.02f * height + mViewPort.top) / mViewPort.height();
								measure.x1 = (mViewPort.height() - 0.22f * height + mViewPort.top) / mViewPort.height();
								measure.x3 = (mViewPort.height() - 0.12f * height + mViewPort.top) / mViewPort.height();
							}
							else if (measure.x3 <= (mViewPort.height() - 0.9f * height + mViewPort.top) / mViewPort.height()) 
							{
								measure.x2 = (mViewPort.height() - 0.78f * height + mViewPort.top) / mViewPort.height();
								measure.x1 = (mViewPort.height() - 0.98f * height + mViewPort.top) / mViewPort.height();
								measure.x3 = (mViewPort.height() - 0.88f * height + mViewPort.top) / mViewPort.height();
							}
							else 
							{
								measure.x2 = measure.x3 - 0.1f * height / mViewPort.height();
								measure.x1 = measure.x3 + 0.1f * height / mViewPort.height();
							}
							
							if (measure.y3 <= (0.25f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.y1 = (0.02f * width - mViewPort.left) / mViewPort.width();
								measure.y2 = (0.52f * width - mViewPort.left) / mViewPort.width();
								measure.y3 = (0.27f * width - mViewPort.left) / mViewPort.width();
							}
							else if (measure.y3 >= (0.75f * width - mViewPort.left) / mViewPort.width()) 
							{
								measure.y1 = (0.48f * width - mViewPort.left) / mViewPort.width();
								measure.y2 = (0.98f * width - mViewPort.left) / mViewPort.width();
								measure.y3 = (0.73f * width - mViewPort.left) / mViewPort.width();
							}
							else 
							{
								measure.y1 = measure.y3 - 0.25f * width / mViewPort.width();
								measure.y2 = measure.y3 + 0.25f * width / mViewPort.width();
							}
							break;
					}
					break;
			}
			
			// Recalculate the measure geometry
			measure.refresh((int) mViewPort.width(), (int) mViewPort.height(), rotation);
			
			// Move measure to pointer area
			mMode = MODE_MOVE_MEASURE;
			invalidate();
			return false;
		}
		return false;
	}
	
	public void onTaskExecuted(AsyncTask task, Object result) 
	{
		// Takes the bitmap made by a CreateZoomBitmapTask and the measure it belongs to; the zoom
		// viewport is inset by the radius on every side.
		if (task instanceof CreateZoomBitmapTask && result != null) 
		{
			mZoomImageBitmap = (Bitmap) result;
			mZoomMeasureId = ((CreateZoomBitmapTask) task).getMeasureId();
			mZoomBitmapTask = null;
			mZoomViewPort = new RectF(mZoomRadius, mZoomRadius, mZoomImageBitmap.getWidth() - mZoomRadius, mZoomImageBitmap.getHeight() - mZoomRadius);
		}
	}
	
	private void startLongClickTimer() 
	{
		// Any running timer is cancelled first, so only one edit timer is active. The task runs
		// once after 1000 ms.
		endLongClickTimer();
		longClickTimer = new Timer("Long click");
		longClickTimer.schedule(new LongClickTimerTask(), 1000);
	}
	
	private void endLongClickTimer() 
	{
		if (longClickTimer != null) 
		{
			longClickTimer.cancel();
			longClickTimer = null;
		}
	}
	
	private void startLongClickPathTimer() 
	{
		// Replaces any running animation timer; the first tick comes after 250 ms, then every 250
		// ms at a fixed rate.
		endLongClickPathTimer();
		longClickPathTimer = new Timer("Long click path move");
		longClickPathTimer.scheduleAtFixedRate(new LongClickPathTimerTask(), 250, 250);
	}
	
	private void endLongClickPathTimer() 
	{
		if (longClickPathTimer != null) 
		{
			longClickPathTimer.cancel();
			longClickPathTimer = null;
		}
	}
	

	private PathDashPathEffect getMovePathEffect(int initPos) 
	{
		float scaleFactor = MeasureFactory.getScaleFactor(getContext());
		// A new effect is made for each phase, since the phase is fixed when the effect is built;
		// the phase is scaled like the stamp spacing.
		mSelectedMovePathEffect = new PathDashPathEffect(mSelectedMovePath, 12.0f * scaleFactor, initPos * scaleFactor, PathDashPathEffect.Style.MORPH);
		return mSelectedMovePathEffect;
	}
	
	private void applySelectedPaintPath(PathDashPathEffect effect) 
	{
		mSelectedPaint.setPathEffect(effect);
	}
	
	private void highlightTouchedMeasure(MotionEvent event) 
	{
		float[] imgMtx = new float[9];
    	mImageMatrix.getValues(imgMtx);
		float scale = imgMtx[Matrix.MSCALE_X] / mMinScale;
		// Starts from no highlight: the mode is reset and the previous id is cleared, so lifting
		// off every measure leaves nothing armed.
		mMode = MODE_NONE;
		long measureId = -1;
		long prevTouchedMeasureId = -1;
		if (inEraseMode()) 
		{
			prevTouchedMeasureId = mEraseMeasureId;
			mEraseMeasureId = -1;
		} 
		else if (inSelectMode()) 
		{
			prevTouchedMeasureId = mMeasureId;
			mMeasureId = -1;
		}
		Long[] keys = mMeasures.keySet().toArray(new Long[0]);
		// The first touched measure in the map's iteration order wins where measures overlap.
		for (Long key : keys) 
		{
			if (mMeasures.get(key).isShapeTouched(getContext(), event.getX(), event.getY(), mViewPort, 
					getMeasureCoordinatesRotation(), MeasureFactory.getMeasurePaint(getContext()), scale)) 
			{
				if (inEraseMode()) 
				{
					// Highlight measure for erase
					mMode = MODE_DELETE_MEASURE;
					mEraseMeasureId = key;
					measureId = key;
					applySelectedPaintPath(mSelectedDeletePathEffect);
				} 
				else if (inSelectMode()) 
				{
					mMode = MODE_EDIT_TEXT;
					mMeasureId = key;
					measureId = key;
					applySelectedPaintPath(mSelectedEditPathEffect);
				}
				break;
			}
		}
		// Redraws only when the highlighted measure changed, so moving over the same measure does
		// not redraw on every event.
		if (prevTouchedMeasureId != measureId) invalidate();
	}
	
	/**
	 * Records a finished change: it pushes the point, empties the redo stack, refreshes the
	 * buttons and snapshots the measures as the "before" state of the next change.
	 */
	public void addRestorePoint(RestorePoint restorePoint) 
	{
		mUndoPoints.add(restorePoint);
		mRedoPoints.clear();
		if (mActivity != null) mActivity.updateHistoryControls(undoActionPossible(), redoActionPossible());
		mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);
	}
	
	public boolean undoActionPossible() 
	{
		return (mUndoPoints.size() > 0);
	}
	
	public boolean redoActionPossible() 
	{
		return (mRedoPoints.size() > 0);
	}
	
	/**
	 * Undoes the newest restore point and mirrors it in mMeasures. Undoing a creation (action 1)
	 * removes the measures; any other action puts back the old measures, or the new ones when
	 * there are no old ones. A single restored measure becomes the selection, and the point moves
	 * to the redo stack.
	 */
	public boolean undoAction() 
	{
		if (undoActionPossible()) 
		{
			int idx = mUndoPoints.size() - 1;
			RestorePoint restorePoint = mUndoPoints.get(idx);
			restorePoint.restore(true);
			if (restorePoint instanceof RestoreMeasurePoint) 
			{
				RestoreMeasurePoint rmp = (RestoreMeasurePoint) restorePoint;
				Collection<Measure> restoreMeasures = (rmp.getOldMeasures() == null ? rmp.getNewMeasures() : rmp.getOldMeasures());
				for (Measure measure : restoreMeasures) 
				{
					if (rmp.getActionType() != 1) 
					{
						mMeasures.put(measure.id, measure);
						if (restoreMeasures.size() == 1) mMeasureId = measure.id;
					} 
					else 
					{
						mMeasures.remove(measure.id);
						mMeasureId = -1;
					} 
				}
			}
			mRedoPoints.add(restorePoint);
			mUndoPoints.remove(restorePoint);
			if (mActivity != null) mActivity.updateHistoryControls(undoActionPossible(), redoActionPossible());
			mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);
			invalidate();
			return true;
		}
		return false;
	}
	
	/**
	 * The mirror of undoAction: it reapplies the newest redo point. A deletion (action 2) removes
	 * the measures again, any other action puts back the new state, and the point returns to the
	 * undo stack.
	 */
	public boolean redoAction() 
	{
		if (redoActionPossible()) 
		{
			int idx = mRedoPoints.size() - 1;
			RestorePoint restorePoint = mRedoPoints.get(idx);
			restorePoint.restore(false);
			if (restorePoint instanceof RestoreMeasurePoint) 
			{
				RestoreMeasurePoint rmp = (RestoreMeasurePoint) restorePoint;
				Collection<Measure> restoreMeasures = (rmp.getNewMeasures() == null ? rmp.getOldMeasures() : rmp.getNewMeasures());
				for (Measure measure : restoreMeasures) 
				{
					if (rmp.getActionType() != 2) 
					{
						mMeasures.put(measure.id, measure);
						if (restoreMeasures.size() == 1) mMeasureId = measure.id;
					} 
					else 
					{
						mMeasures.remove(measure.id);
						mMeasureId = -1;
					} 
				}
			}
			mUndoPoints.add(restorePoint);
			mRedoPoints.remove(restorePoint);
			if (mActivity != null) mActivity.updateHistoryControls(undoActionPossible(), redoActionPossible());
			mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);
			invalidate();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<RestorePoint> getUndoPoints() 
	{
		return mUndoPoints;
	}
	
	protected void setUndoPoints(ArrayList<RestorePoint> undoPoints) 
	{
		this.mUndoPoints = undoPoints;
	}
	
	public ArrayList<RestorePoint> getRedoPoints() 
	{
		return mRedoPoints;
	}
	
	protected void setRedoPoints(ArrayList<RestorePoint> redoPoints) 
	{
		this.mRedoPoints = redoPoints;
	}
	
	/**
	 * Installs both stacks, for example when the view is rebuilt, and refreshes the buttons;
	 * mHistoryMeasures is left as it is.
	 */
	public void setUndoRedoPoints(ArrayList<RestorePoint> undoPoints, ArrayList<RestorePoint> redoPoints) 
	{
		setUndoPoints(undoPoints);
		setRedoPoints(redoPoints);
		if (mActivity != null) mActivity.updateHistoryControls(undoActionPossible(), redoActionPossible());
	}
	
	private int getQuadrantDiagonal(int quadrant) 
	{
		// Maps each quadrant to the one diagonally across; other values are returned unchanged.
		switch (quadrant) 
		{
			case QUADRANT_UPPER_LEFT: return QUADRANT_LOWER_RIGHT;
			case QUADRANT_LOWER_LEFT: return QUADRANT_UPPER_RIGHT;
			case QUADRANT_UPPER_RIGHT: return QUADRANT_LOWER_LEFT;
			case QUADRANT_LOWER_RIGHT: return QUADRANT_UPPER_LEFT;
		}
		return quadrant;
	}
	
}
