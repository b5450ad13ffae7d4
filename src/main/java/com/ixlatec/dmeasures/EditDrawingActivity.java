/*
 * Runs the full-screen editor in which measures are drawn over a drawing's background bitmap. The
 * painting and touch handling live in DrawingView; this activity holds the toolbar state. Every
 * button click lands in onClick, which changes the edit mode or the current measure type, subtype,
 * dimension or colors. Each setter records its value per type in an in-memory map, which onPause
 * writes to the "measures" preferences. When a measure is selected, the setter also pushes the
 * value to the view and the database. Leaving goes through saveDrawingAndExit, which may run
 * GenerateDrawingsTask and then finishes in onTaskExecuted once the exported file has been copied
 * to the requested result path.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.help.HelpItemListActivity;
import com.ixlatec.dmeasures.task.GenerateDrawingsTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.util.AdMobUtil;
import com.ixlatec.dmeasures.util.ConfigurationUtil;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main Activity for editing drawings
 */
public class EditDrawingActivity extends Activity implements View.OnClickListener, TaskListener {
	/**
	 * Edit modes held in mEditMode. DRAW creates measures of the current type, and EDIT is entered
	 * by switchToEditButtons while a selected measure is changed. ERASE, MOVE, SELECT, ZOOM and
	 * BLOCK are the action modes remembered in mLastActionMode. onClick never stores BLOCK in
	 * mEditMode; it only writes it to mLastActionMode.
	 */
	public static final int EDITMODE_DRAW = 1;
	public static final int EDITMODE_ERASE = 2;
	public static final int EDITMODE_EDIT = 3;
	public static final int EDITMODE_MOVE = 4;
	public static final int EDITMODE_SELECT = 5;
	public static final int EDITMODE_ZOOM = 6;
	public static final int EDITMODE_BLOCK = 7;

	public static final float TEXT_SIZE_SMALL = 14;
	public static final float TEXT_SIZE_MEDIUM = 18;
	public static final float TEXT_SIZE_LARGE = 22;
	
	/**
	 * Request codes for EditMeasureText, which onActivityResult uses to tell a measure text result
	 * from a comment result.
	 */
	public static final int EDIT_MEASURETEXT_RESULT = 1;
	public static final int EDIT_MEASURECOMMENT_RESULT = 2;
	
	protected RelativeLayout mDrawButton;
	protected RelativeLayout mActionModeButton;
	protected RelativeLayout mExportButton;
	protected RelativeLayout mUndoButton;
	protected RelativeLayout mDoneButton;

	protected View mMainButtons;
	protected ImageView mDrawImage;
	protected ImageView mActionModeImage;
	protected TextView mActionModeText;
	protected ImageView mUndoImage;

	protected View mEditButtons;
	protected RelativeLayout mShapeButton;
	protected RelativeLayout mDimensionOrTextColorButton;
	protected RelativeLayout mColorButton;
	protected View mTextButton;
	protected ImageView mShapeImage;
	protected ImageView mDimensionImage;
	protected TextView mDimensionText;
	protected ImageView mColorImage;
	
	protected RelativeLayout mDoneEditButton;

	protected View mMainSubButtons;
	protected View mShapeTypeButtons;
	protected View mActionModeButtons;

	protected View mEditSubButtons;
	protected View mEditShapeButtons;
	protected View mEditArrowShapeButtons;
	protected View mEditFreehandButtons;
	protected View mEditTextSizeButtons;
	protected View mEditDimensionButtons;
	protected View mEditDimensionOrTextColorButtons;
	protected View mEditTextColorButtons;
	protected View mEditColorButtons;

	protected ImageButton mShapeTypeArrowButton;
	protected ImageButton mShapeTypeAngleButton;
	protected ImageButton mShapeTypeFreehandButton;
	protected ImageButton mShapeTypeTextboxButton;
	
	protected View mHelp;
	protected View mHelpDontShowAgain;

	protected View mKeyboard;
	protected View mKeyboardContainer;

	protected View mZoomControls;
	
	protected View mHistoryControls;
	protected View mUndoControlButton;
	protected ImageView mUndoControlImage;
	protected View mRedoControlButton;
	protected ImageView mRedoControlImage;

	protected View mTransparentColor;
	protected View mTransparentColorSpacer;

	// Shared preferences entries where we store the default value for some
	// measure preferences
	protected static final String PREF_SUBTYPE = "subtype";
	protected static final String PREF_DIMENSION = "dimension";
	protected static final String PREF_COLOR = "color";
	protected static final String PREF_TEXTCOLOR = "textcolor";

	/**
	 * Opened lazily by getMeasurePreferences from the private "measures" file and kept for later
	 * reads and writes.
	 */
	protected SharedPreferences mMeasureSharedPrefs = null;
	/**
	 * In-memory copy of the per-type settings, keyed as getMeasurePreferenceKey builds them, for
	 * example "color_0". Subtype entries hold an Integer or null; all others hold a String or
	 * null. It is filled at the start of initialize and written back in onPause.
	 */
	protected Map<String, Object> mMeasurePrefs = new HashMap<String, Object>();

	/**
	 * mLastEditMode keeps the mode from before the latest setEditMode call, so switchToMainButtons
	 * can return to it after editing. mLastActionMode keeps the last action mode chosen; the
	 * action mode button reapplies it and shows its icon.
	 */
	protected int mEditMode = EDITMODE_DRAW;
	protected int mLastEditMode = EDITMODE_DRAW;
	protected int mLastActionMode = EDITMODE_ERASE;

	/**
	 * Current measure settings, used for new measures and shown in the toolbar icons.
	 * updateIcons(Measure) replaces them with a selected measure's values.
	 */
	protected int mMeasureType = Measure.TYPE_ARROW;
	protected int mMeasureSubType = Measure.SUBTYPE_ARROW_START_END;
	protected String mMeasureDimension = "cm";
	protected String mMeasureColor = "ff0000";
	protected String mMeasureTextColor = "ffffff";
	
	protected View mProcesContainer = null;
	protected TextView mProcesText = null;
	
	protected DrawingView mDrawingImage;

	/**
	 * Stays -1 when the intent has no drawing id; only ids above 0 are handed to the drawing view.
	 */
	protected long mDrawingId = -1;
	/**
	 * mResultPath is set only from the RESULT_PATH extra; when it is present, leaving the editor
	 * exports the drawing and copies the file there. exiting marks that the running export is the
	 * final one, so onTaskExecuted closes the activity instead of showing a toast.
	 */
	protected Uri mResultPath = null;
	protected boolean exiting = false;

	/**
	 * Pixel size of the background image, set by setDrawingURI or setDrawingBitmap.
	 * setDrawingMatrix uses it to shift a rotated image back into view.
	 */
	protected int mImageWidth = 0;
	protected int mImageHeight = 0;

	/**
	 * getDisplayDensity replaces a 0 density with 1 on first use. getDisplayDensityDpi fills
	 * displayDensityDpi from the display metrics on first use.
	 */
	protected float displayDensity = 0;
	protected int displayDensityDpi = 0;
	
	/**
	 * RESULT_PATH names where the exported image is copied, and it is rewritten to the copy's file
	 * URI before the result is returned. ID_DRAWING selects the drawing. CANCEL_ONBACKPRESSED
	 * makes Back finish without exporting or setting a result.
	 */
	public static final String EXTRA_RESULT_PATH = "RESULT_PATH";
	public static final String EXTRA_ID_DRAWING = "ID_DRAWING";
	public static final String EXTRA_CANCEL_ONBACKPRESSED = "CANCEL_ONBACKPRESSED";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState);
	}

	protected void initialize(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws. The window
		// is also made full screen.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.drawing_edit);

		// Loads the per-type map first, because the getMeasurePreference calls further down read
		// from it.
		loadMeasurePreferences();

		// Every lookup and click registration below must follow setContentView. onClick dispatches
		// on the clicked view's id, so any button added here also needs a branch there.
		mProcesContainer = this.findViewById(R.id.procesContainer);
		mProcesText = (TextView)this.findViewById(R.id.procesText); 
		
		mMainButtons = this.findViewById(R.id.mainbuttons);
		mDrawButton = (RelativeLayout) this.findViewById(R.id.drawbutton);
		mDrawButton.setOnClickListener(this);
		mDrawImage = (ImageView) this.findViewById(R.id.drawbutton_image);
		mActionModeButton = (RelativeLayout) this.findViewById(R.id.actionmodebutton);
		mActionModeButton.setOnClickListener(this);
		mActionModeImage = (ImageView) this.findViewById(R.id.actionmodebutton_image);
		mActionModeText = (TextView) this.findViewById(R.id.actionmodebutton_text);
		mExportButton = (RelativeLayout) this.findViewById(R.id.exportbutton);
		mExportButton.setOnClickListener(this);
		mUndoButton = (RelativeLayout) this.findViewById(R.id.undobutton);
		mUndoButton.setOnClickListener(this);
		mDoneButton = (RelativeLayout) this.findViewById(R.id.donebutton);
		mDoneButton.setOnClickListener(this);

		mMainSubButtons = this.findViewById(R.id.mainsubbuttons);
		this.findViewById(R.id.helpbutton).setOnClickListener(this);
		mShapeTypeButtons = this.findViewById(R.id.typebuttons);
		mActionModeButtons = this.findViewById(R.id.actionmodebuttons);

		mEditButtons = this.findViewById(R.id.editbuttons);
		mShapeButton = (RelativeLayout) this.findViewById(R.id.typebutton);
		mShapeButton.setOnClickListener(this);
		mShapeImage = (ImageView) this.findViewById(R.id.typebutton_image);
		mDimensionOrTextColorButton = (RelativeLayout) this.findViewById(R.id.dimensionbutton);
		mDimensionOrTextColorButton.setOnClickListener(this);
		mDimensionImage = (ImageView) this.findViewById(R.id.dimensionbutton_image);
		mDimensionText = (TextView) this.findViewById(R.id.dimensionbutton_text);
		mColorButton = (RelativeLayout) this.findViewById(R.id.colorbutton);
		mColorButton.setOnClickListener(this);
		mColorImage = (ImageView) this.findViewById(R.id.colorbutton_image);
		mTextButton = this.findViewById(R.id.textbutton);
		mTextButton.setOnClickListener(this);
		
		mDoneEditButton = (RelativeLayout) this.findViewById(R.id.editdonebutton);
		mDoneEditButton.setOnClickListener(this);
		
		mEditSubButtons = this.findViewById(R.id.editsubbuttons);
		mEditShapeButtons = this.findViewById(R.id.editshapebuttons);
		mEditArrowShapeButtons = this.findViewById(R.id.arrowshapebuttons);
		mEditFreehandButtons = this.findViewById(R.id.freehandstylebuttons);
		mEditTextSizeButtons = this.findViewById(R.id.textsizebuttons);
		mEditDimensionButtons = this.findViewById(R.id.dimensionbuttons);
		mEditDimensionOrTextColorButtons = this.findViewById(R.id.editDimensionOrColorButtons);
		mEditTextColorButtons = this.findViewById(R.id.textcolorbuttons);
		mEditColorButtons = this.findViewById(R.id.colorbuttons);

		mShapeTypeArrowButton = (ImageButton) this.findViewById(R.id.type_arrow_button);
		mShapeTypeArrowButton.setOnClickListener(this);
		mShapeTypeAngleButton = (ImageButton) this.findViewById(R.id.type_angle_button);
		mShapeTypeAngleButton.setOnClickListener(this);
		mShapeTypeFreehandButton = (ImageButton) this.findViewById(R.id.type_freehand_button);
		mShapeTypeFreehandButton.setOnClickListener(this);
		mShapeTypeTextboxButton = (ImageButton) this.findViewById(R.id.type_textbox_button);
		mShapeTypeTextboxButton.setOnClickListener(this);

		this.findViewById(R.id.action_zoom_button).setOnClickListener(this);
		this.findViewById(R.id.action_erase_button).setOnClickListener(this);
		this.findViewById(R.id.action_move_button).setOnClickListener(this);
		this.findViewById(R.id.action_select_button).setOnClickListener(this);
		this.findViewById(R.id.action_block_button).setOnClickListener(this);

		this.mHelp = this.findViewById(R.id.help);
		this.mHelp.setOnClickListener(this);
		this.mHelpDontShowAgain = this.findViewById(R.id.dontshowagain);
		this.mHelpDontShowAgain.setOnClickListener(this);

		this.mKeyboardContainer = this.findViewById(R.id.keyboardcontainer);
		this.mKeyboard = this.findViewById(R.id.keyboard);

		this.mZoomControls = this.findViewById(R.id.zoomControls);
		this.findViewById(R.id.zoomDown).setOnClickListener(this);
		this.findViewById(R.id.zoomUp).setOnClickListener(this);

		this.mHistoryControls = this.findViewById(R.id.historyControls);
		
		this.mUndoControlButton = this.findViewById(R.id.undocontrolbutton);
		this.mUndoControlButton.setOnClickListener(this);
		this.mRedoControlButton = this.findViewById(R.id.redocontrolbutton);
		this.mRedoControlButton.setOnClickListener(this);
		
		this.mUndoImage = (ImageView) this.findViewById(R.id.undobutton_image);
		this.mUndoControlImage = (ImageView) this.findViewById(R.id.undocontrolbutton_image);
		this.mRedoControlImage = (ImageView) this.findViewById(R.id.redocontrolbutton_image);
		
		// Arrow shapebuttons
		this.findViewById(R.id.arrow1button).setOnClickListener(this);
		this.findViewById(R.id.arrow2button).setOnClickListener(this);
		this.findViewById(R.id.arrow3button).setOnClickListener(this);
		this.findViewById(R.id.arrow4button).setOnClickListener(this);
		this.findViewById(R.id.arrow5button).setOnClickListener(this);
		this.findViewById(R.id.arrow6button).setOnClickListener(this);
		this.findViewById(R.id.arrow7button).setOnClickListener(this);
		this.findViewById(R.id.arrow8button).setOnClickListener(this);

		this.mTransparentColor = this.findViewById(R.id.color_transparent_group);
		this.mTransparentColorSpacer = this.findViewById(R.id.color_transparent_spacer);
		
		// Freehand shapebuttons
		this.findViewById(R.id.freehand_thin_button).setOnClickListener(this);
		this.findViewById(R.id.freehand_medium_button).setOnClickListener(this);
		this.findViewById(R.id.freehand_thick_button).setOnClickListener(this);
		this.findViewById(R.id.freehand_dotted_button).setOnClickListener(this);

		// Text sizes
		this.findViewById(R.id.text_small_button).setOnClickListener(this);
		this.findViewById(R.id.text_medium_button).setOnClickListener(this);
		this.findViewById(R.id.text_large_button).setOnClickListener(this);

		// Dimensions
		this.findViewById(R.id.dim_m_button).setOnClickListener(this);
		this.findViewById(R.id.dim_cm_button).setOnClickListener(this);
		this.findViewById(R.id.dim_mm_button).setOnClickListener(this);
		this.findViewById(R.id.dim_yd_button).setOnClickListener(this);
		this.findViewById(R.id.dim_ft_button).setOnClickListener(this);
		this.findViewById(R.id.dim_in_button).setOnClickListener(this);
		this.findViewById(R.id.dim_ft_in_button).setOnClickListener(this);
		this.findViewById(R.id.dim_none_button).setOnClickListener(this);

		// Colors
		this.findViewById(R.id.color_transparent_button).setOnClickListener(this);
		this.findViewById(R.id.color_black_button).setOnClickListener(this);
		this.findViewById(R.id.color_red_button).setOnClickListener(this);
		this.findViewById(R.id.color_orange_button).setOnClickListener(this);
		this.findViewById(R.id.color_yellow_button).setOnClickListener(this);
		this.findViewById(R.id.color_green_button).setOnClickListener(this);
		this.findViewById(R.id.color_cyan_button).setOnClickListener(this);
		this.findViewById(R.id.color_blue_button).setOnClickListener(this);
		this.findViewById(R.id.color_magenta_button).setOnClickListener(this);
		this.findViewById(R.id.color_white_button).setOnClickListener(this);

		// Textcolors
		this.findViewById(R.id.textcolor_black_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_red_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_orange_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_yellow_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_green_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_cyan_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_blue_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_magenta_button).setOnClickListener(this);
		this.findViewById(R.id.textcolor_white_button).setOnClickListener(this);

		// Keyboard
		this.findViewById(R.id.keyboard_0).setOnClickListener(this);
		this.findViewById(R.id.keyboard_1).setOnClickListener(this);
		this.findViewById(R.id.keyboard_2).setOnClickListener(this);
		this.findViewById(R.id.keyboard_3).setOnClickListener(this);
		this.findViewById(R.id.keyboard_4).setOnClickListener(this);
		this.findViewById(R.id.keyboard_5).setOnClickListener(this);
		this.findViewById(R.id.keyboard_6).setOnClickListener(this);
		this.findViewById(R.id.keyboard_7).setOnClickListener(this);
		this.findViewById(R.id.keyboard_8).setOnClickListener(this);
		this.findViewById(R.id.keyboard_9).setOnClickListener(this);
		this.findViewById(R.id.keyboard_comma).setOnClickListener(this);
		this.findViewById(R.id.keyboard_del).setOnClickListener(this);
		this.findViewById(R.id.keyboard_dot).setOnClickListener(this);
		this.findViewById(R.id.keyboard_min).setOnClickListener(this);
		this.findViewById(R.id.keyboard_slash).setOnClickListener(this);
		this.findViewById(R.id.keyboard_space).setOnClickListener(this);
		this.findViewById(R.id.keyboard_singlequote).setOnClickListener(this);
		this.findViewById(R.id.keyboard_doublequote).setOnClickListener(this);
		
		//If multi-touch is supported, update the help for the drawing activity
		if (getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
			((TextView)this.findViewById(R.id.helptext)).setText(R.string.help_drawing_multitouch);
		}
		
		// The global default color and the "type_subtype" string come from the default
		// preferences, and per-type values saved earlier then override them. Example:
		// dimension_type "0_4" gives type 0 and subtype 4, and a stored "subtype_0" of 6 then
		// turns the subtype into 6.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.mMeasureColor = prefs.getString("dimension_color", "ff0000"); //This must be called before getMeasurePreference("color", ...)
		String[] parts = prefs.getString("dimension_type", "0_1" /* default arrow type */).split("_");
		try {
			this.mMeasureType = Integer.parseInt(parts[0]);
			this.mMeasureSubType = Integer.parseInt(parts[1]);
			this.mMeasureSubType = this.getMeasurePreference(PREF_SUBTYPE, this.mMeasureType, this.mMeasureSubType);
			this.mMeasureColor = this.getMeasurePreference(PREF_COLOR, this.mMeasureType, this.mMeasureColor);
			// The text color falls back to white for text boxes and to the measure color for every
			// other type.
			this.mMeasureTextColor = this.getMeasurePreference(PREF_TEXTCOLOR, this.mMeasureType, (this.mMeasureType==Measure.TYPE_TEXTBOX) ? "ffffff" : this.mMeasureColor);
		} catch (NumberFormatException nfEx) {
			this.mMeasureType = Measure.TYPE_ARROW;
			this.mMeasureSubType = Measure.SUBTYPE_ARROW_START_END;
			this.mMeasureTextColor = (this.mMeasureType==Measure.TYPE_TEXTBOX) ? "ffffff" : this.mMeasureColor;
		}
		
		// Any exception while parsing is only logged, and mResultPath stays null, so leaving later
		// skips the export and copy.
		if (this.getIntent().hasExtra(EXTRA_RESULT_PATH)) {
			try {
				this.mResultPath = Uri.parse(this.getIntent().getStringExtra(EXTRA_RESULT_PATH));
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), ex.getMessage(), ex);
			}
		}
		
		// The view gets its reference to this activity before any drawing id or undo history is
		// handed to it.
		mDrawingImage = (DrawingView)this.findViewById(R.id.drawingImage);
		mDrawingImage.setActivity(this);
		
		this.mDrawingId = this.getIntent().getLongExtra(EXTRA_ID_DRAWING, -1);
		
		// Undo and redo history is restored only when a drawing id above 0 is present and
		// onSaveInstanceState stored both lists.
		if (this.mDrawingId > 0) {
			this.mDrawingImage.setDrawingId(this.mDrawingId);
			if (savedInstanceState != null && savedInstanceState.containsKey("UndoPoints") && savedInstanceState.containsKey("RedoPoints")) {
				ArrayList undoPoints = savedInstanceState.getParcelableArrayList("UndoPoints");
				ArrayList redoPoints = savedInstanceState.getParcelableArrayList("RedoPoints");
				this.mDrawingImage.setUndoRedoPoints(undoPoints,redoPoints);
			}
		}
		
		// Starts in draw mode. Because mEditMode already starts as DRAW, mLastEditMode also
		// becomes DRAW, and the zoom controls are hidden.
		setEditMode(EDITMODE_DRAW);

		// Runs after the measure settings above are final, so the toolbar shows them from the
		// first frame.
		updateIcons();
		
		doLoadAds();

	}

	
	/**
	 * Reads only the bitmap bounds from the file to record the image size, then lets the ImageView
	 * load the URI. The URI must be one that java.net.URI and File accept, such as a file URI, or
	 * the File constructor throws.
	 */
	public void setDrawingURI(Uri uri) {
		File file = new File(URI.create(uri.toString()));
		Rect rect = ImageUtil.getBitmapSize(file);
		this.mImageWidth = rect.width();
		this.mImageHeight = rect.height();
		ImageView imagebitmap = (ImageView) this.findViewById(R.id.drawingBitmap);
		imagebitmap.setImageURI(uri);
	}

	/**
	 * Works like setDrawingURI for a bitmap already in memory, with the size taken from the bitmap
	 * itself.
	 */
	public void setDrawingBitmap(Bitmap bitmap) {
		this.mImageWidth = bitmap.getWidth();
		this.mImageHeight = bitmap.getHeight();
		ImageView imagebitmap = (ImageView) this.findViewById(R.id.drawingBitmap);
		imagebitmap.setImageBitmap(bitmap);
	}
	
	/**
	 * Reads the drawable back from the same background ImageView that the two setters fill.
	 */
	public Drawable getDrawingDrawable() {
		ImageView imagebitmap = (ImageView) this.findViewById(R.id.drawingBitmap);
		return imagebitmap.getDrawable();
	}
	
	/**
	 * Builds the background image matrix in three steps: rotate the raw image about its origin,
	 * shift it back into positive coordinates, then apply the view's matrix. Example at density 1
	 * with rotation 90 and an image 800 wide and 600 tall: the rotation maps y in 0..600 to x in
	 * -600..0, and translating by (600, 0) brings it back to 0..600. For -90 the shift is (0,
	 * width), and for any other non-zero value, such as 180, it is (width, height).
	 */
	public void setDrawingMatrix(Matrix matrix) {
		float[] v = new float[9];

		matrix.getValues(v);
		
		int imageRotation = mDrawingImage.getImageRotation();
		Matrix customOffsetRotationMatrix = new Matrix();
		if (imageRotation != 0) {
			customOffsetRotationMatrix.postRotate((float)imageRotation, 0, 0);
			float customOffsettX = 0;
			float customOffsettY = 0;
			if (imageRotation == -90 /* anti-clockwise */) {
				customOffsetRotationMatrix.postTranslate(customOffsettX / this.getDisplayDensity(), this.mImageWidth / this.getDisplayDensity());
			} else if (imageRotation == 90 /* clockwise */) {
				customOffsetRotationMatrix.postTranslate(this.mImageHeight / this.getDisplayDensity(), customOffsettY / this.getDisplayDensity());
			} else /* 180 */ {
				customOffsetRotationMatrix.postTranslate(this.mImageWidth / this.getDisplayDensity(), this.mImageHeight / this.getDisplayDensity());
			}
		}
		// postConcat applies the view's zoom and pan after the rotation and offset, so they act on
		// the already upright image.
		customOffsetRotationMatrix.postConcat(matrix);

		customOffsetRotationMatrix.getValues(v);
		
		ImageView imagebitmap = (ImageView) this.findViewById(R.id.drawingBitmap);
		imagebitmap.setImageMatrix(customOffsetRotationMatrix);
	}
	
	public Matrix getDrawingMatrix() {
		ImageView imagebitmap = (ImageView) this.findViewById(R.id.drawingBitmap);
		return imagebitmap.getImageMatrix();
	}
	
	public void editMeasureText(long measureId) {
		this.editMeasureText(measureId, null);
	}
	
	/**
	 * Disables the text button while the editor is open; onActivityResult re-enables it for every
	 * outcome. A call made while the window lacks focus does nothing, and the button stays
	 * enabled.
	 */
	public void editMeasureText(long measureId, String measureText) {
		if (this.hasWindowFocus()) {
			this.findViewById(R.id.textbutton).setEnabled(false);
			
			Intent i = new Intent();
			i.setClass(this, EditMeasureText.class);
			i.putExtra("measure", measureId);
			i.putExtra("defaulttext", measureText);
			this.startActivityForResult(i, EDIT_MEASURETEXT_RESULT);
		}
	}
	
	public void editMeasureComment(long measureId) {
		this.editMeasureComment(measureId, null);
	}
	
	/**
	 * Reuses EditMeasureText for the comment but allows an empty value and answers under
	 * EDIT_MEASURECOMMENT_RESULT. onActivityResult therefore stores the returned text as the
	 * comment instead of the measure text.
	 */
	public void editMeasureComment(long measureId, String measureComment) {
		if (this.hasWindowFocus()) {
			this.findViewById(R.id.textbutton).setEnabled(false);
			
			Intent i = new Intent();
			i.setClass(this, EditMeasureText.class);
			i.putExtra("measure", measureId);
			i.putExtra("defaulttext", measureComment);
			i.putExtra("ALLOW_EMPTY_VALUE", true);
			this.startActivityForResult(i, EDIT_MEASURECOMMENT_RESULT);
		}
	}

	/**
	 * Hides the drawing behind the processing text and generates the export in the background. The
	 * third task argument is true here and false in saveDrawingAndExit. exiting stays false, so
	 * onTaskExecuted reports with a toast and keeps the editor open.
	 */
	public void exportDrawing() {
		this.showProcessing();
		new GenerateDrawingsTask(this, this, true).execute(Long.toString(this.mDrawingId));
		
	}

	/**
	 * Completion callback of GenerateDrawingsTask. The code reads result as a map from drawing
	 * ids, as strings, to the URIs of the generated files.
	 */
	@Override
	public void onTaskExecuted(AsyncTask task, Object result) {
		//This is called once the drawing generation is completed
		this.hideProcessing();
		// A null result stops here. During an exit the activity still closes with RESULT_OK;
		// otherwise no message is shown.
		if (result == null) {
			if (this.exiting) {
				this.setResult(RESULT_OK, this.getIntent());
				this.finish();
			}
			return;
		}
		
		// Everything below sits in try/finally, so an exit always finishes the activity, including
		// after the early return for an empty map and after a failed copy.
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Uri> exportResult = (HashMap<String, Uri>)result;
			
			// An empty result while exporting goes on to the export error below.
			if (exportResult.size() == 0 && this.exiting)
				return;
		
			// A manual export only reports success or failure. During an exit, the file generated
			// for this drawing id replaces any file already at mResultPath, the generated file is
			// deleted, and the extra is rewritten to the copy's file URI.
			if (!this.exiting) {
				Toast toast = (exportResult != null && exportResult.size()>0) ? Toast.makeText(this, R.string.msg_export_done, Toast.LENGTH_LONG) : Toast.makeText(this, R.string.msg_export_error, Toast.LENGTH_LONG);
				toast.show();
			} else if (this.mResultPath!=null && exportResult!=null && exportResult.containsKey(Long.toString(this.mDrawingId))) {
				try {
					File file = FileUtil.getFileFromUri(this, exportResult.get(Long.toString(this.mDrawingId)));
					File resultFile = new File(this.mResultPath.getPath());
					if (resultFile.exists()) {
						resultFile.delete();
					}
					FileUtil.copyFile(file, resultFile);
					file.delete();
					this.getIntent().putExtra(EXTRA_RESULT_PATH, Uri.fromFile(resultFile).toString());
				} catch (Exception ex) {
					Log.e(ex.getClass().getName(), ex.getMessage(), ex);
				}
			}
		} finally {
			if (this.exiting) {
				this.setResult(RESULT_OK, this.getIntent());
				this.finish();
			}
		}
	}
	
	@Override
	public void onMaximumUpdate(int maximum) {
	}
	
	@Override
	public void onProgessUpdate(int progress) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are applied. A text result also switches to the edit toolbar and
		// zooms on the measure when the editor was not already in edit mode; a comment result only
		// updates the view.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case EDIT_MEASURETEXT_RESULT:
					if (data != null) {
						this.mDrawingImage.updateMeasureText(data.getExtras().getLong("measure"), data.getExtras().getString("text"));
						if (this.getEditMode()!=EDITMODE_EDIT) {
							this.switchToEditButtons();
							this.mDrawingImage.zoomInOnMeasure();
						}
					}
					break;
				case EDIT_MEASURECOMMENT_RESULT:
					if (data != null) {
						this.mDrawingImage.updateMeasureComment(data.getExtras().getLong("measure"), data.getExtras().getString("text"));
					}
				break;
			}
		}

		//Re-enable the edit-button
		this.findViewById(R.id.textbutton).setEnabled(true);
	}

	/**
	 * Back goes one step at a time. It first leaves edit mode, then closes the help overlay
	 * together with any open button rows. Only after that does it save the thumbnail and leave as
	 * cancelled, which finishes at once if CANCEL_ONBACKPRESSED was set.
	 */
	@Override
	public void onBackPressed() {
		if (mEditMode == EDITMODE_EDIT) {
			this.exitEditMode();
		} else if (this.mHelp.getVisibility() == View.VISIBLE) {
			this.showShapeTypeButtons(false);
			this.showActionModeButtons(false);
			this.toggleHelp();
		} else {
			updateThumbnail();
			this.saveDrawingAndExit(true);
		}
	}

	@Override
	protected void onPause() {
		// Writes the per-type measure settings on every pause, so they carry over to the next time
		// the editor opens.
		this.saveMeasurePreferences();

		System.gc();
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//Save the undo/redo points when changing rotation
		if (mDrawImage != null) {
			// Stored under the keys that initialize looks for when the activity is recreated, for
			// example after a rotation.
			outState.putParcelableArrayList("UndoPoints", mDrawingImage.getUndoPoints());
			outState.putParcelableArrayList("RedoPoints", mDrawingImage.getRedoPoints());
		}
		
		System.gc();
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// The default preferences are read once here for the arrow text and help branches below.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Only undo and redo set this flag; every other click hides the history controls at the
		// end of the method.
		boolean updateHistory = false;
		
		if (v.getId() == R.id.drawbutton) {
			this.setEditMode(EDITMODE_DRAW);
			this.toggleShapeTypeButtons();
			this.showActionModeButtons(false);
		} else if (v.getId() == R.id.actionmodebutton) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			if (mLastActionMode != EDITMODE_BLOCK)
				this.setEditMode(mLastActionMode);
			this.toggleActionModeButtons();
			this.showShapeTypeButtons(false);
		} else if (v.getId() == R.id.exportbutton) {
			this.showShapeTypeButtons(false);
			this.showActionModeButtons(false);
			this.exportDrawing();
		} else if (v.getId() == R.id.helpbutton) {
			Intent i = new Intent();
			i.setClass(this, HelpItemListActivity.class);
			this.startActivity(i);
		} else if (v.getId() == R.id.undobutton || v.getId() == R.id.undocontrolbutton) {
			updateHistory = true;
			this.mDrawingImage.undoAction();
		} else if (v.getId() == R.id.redocontrolbutton) {
			updateHistory = true;
			this.mDrawingImage.redoAction();
		} else if (v.getId() == R.id.donebutton) {
			//Update the thumbnail of the drawing
			this.updateThumbnail();
			this.saveDrawingAndExit(false);
		} else if (v.getId() == R.id.typebutton) {
			toggleEditShapeButtons();
		} else if (v.getId() == R.id.dimensionbutton) {
			toggleEditDimensionOrTextColorButtons();
		} else if (v.getId() == R.id.colorbutton) {
			toggleEditColorButtons();
		} else if (v.getId() == R.id.textbutton) {
			showEditColorButtons(false);
			showEditDimensionOrTextColorButtons(false);
			this.showEditShapeButtons(false);

			if (this.getMeasureType() == 2) {
				//If the current measure is a text measure, show the real edit measure dialog because it's the same
				this.editMeasureText(this.mDrawingImage.getSelectedMeasureId(), this.mDrawingImage.getSelectedMeasure().text);
			} else {
				//For other measures, only the comment can be changed.
				this.editMeasureComment(this.mDrawingImage.getSelectedMeasureId(), this.mDrawingImage.getSelectedMeasure().comment);
			}
		} else if (v.getId() == R.id.editdonebutton) {
			exitEditMode();
		} else if (v.getId() == R.id.type_freehand_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setMeasureType(Measure.TYPE_FREEHAND);
			//Update the sub type, color, textcolor and dimension of the drawingImage to show the icons for the last used type
			this.setMeasureSubType(this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_FREEHAND, Measure.SUBTYPE_FREEHAND_THIN));
			this.setMeasureColor(this.getMeasurePreference(PREF_COLOR, Measure.TYPE_FREEHAND, "ff0000"));
			this.setMeasureTextColor(this.getMeasurePreference(PREF_TEXTCOLOR, Measure.TYPE_FREEHAND, "ff0000"));
			this.setMeasureDimension(this.getMeasurePreference(PREF_DIMENSION, Measure.TYPE_FREEHAND, ""));
			//Hide the shape types
			this.showShapeTypeButtons(false);
		} else if (v.getId() == R.id.type_arrow_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setMeasureType(Measure.TYPE_ARROW);
			//Update the sub type, color, textcolor and dimension of the drawingImage to show the icons for the last used type
			this.setMeasureSubType(this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_ARROW, Measure.SUBTYPE_ARROW_START_END));
			this.setMeasureColor(this.getMeasurePreference(PREF_COLOR, Measure.TYPE_ARROW, "ff0000"));
			this.setMeasureTextColor(this.getMeasurePreference(PREF_TEXTCOLOR, Measure.TYPE_ARROW, "ff0000"));
			this.setMeasureDimension(this.getMeasurePreference(PREF_DIMENSION, Measure.TYPE_ARROW, ""));
			//Hide the shape types
			this.showShapeTypeButtons(false);
		} else if (v.getId() == R.id.type_angle_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setMeasureType(Measure.TYPE_ANGLE);
			//Update the sub type, color, textcolor and dimension of the drawingImage to show the icons for the last used type
			this.setMeasureSubType(Measure.SUBTYPE_NONE);
			this.setMeasureColor(this.getMeasurePreference(PREF_COLOR, Measure.TYPE_ANGLE, "ff0000"));
			this.setMeasureTextColor(this.getMeasurePreference(PREF_TEXTCOLOR, Measure.TYPE_ANGLE, "ff0000"));
			this.setMeasureDimension(this.getMeasurePreference(PREF_DIMENSION, Measure.TYPE_ANGLE, ""));
			//Hide the shape types
			this.showShapeTypeButtons(false);
		} else if (v.getId() == R.id.type_textbox_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setMeasureType(Measure.TYPE_TEXTBOX);
			//Update the sub type, color, textcolor and dimension of the drawingImage to show the icons for the last used type
			this.setMeasureSubType(this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_TEXTBOX, Measure.SUBTYPE_TEXT_MEDIUM));
			this.setMeasureColor(this.getMeasurePreference(PREF_COLOR, Measure.TYPE_TEXTBOX, "ff0000"));
			this.setMeasureTextColor(this.getMeasurePreference(PREF_TEXTCOLOR, Measure.TYPE_TEXTBOX, "ffffff"));
			this.setMeasureDimension(this.getMeasurePreference(PREF_DIMENSION, Measure.TYPE_TEXTBOX, ""));
			//Hide the shape types
			this.showShapeTypeButtons(false);
		} else if (v.getId() == R.id.action_zoom_button) {
			if (!ConfigurationUtil.hasProFeatures(this))
			{
				//Show the 'Upgrade' message
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.onlyinfullversion_title)
					.setMessage(R.string.onlyinfullversion_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.setNeutralButton(String.format(getResources().getString(R.string.apprater_buy), ConfigurationUtil.getAppTitle(this, false)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ConfigurationUtil.getAppPackage(EditDrawingActivity.this, false)));
								startActivity(i);
								dialog.dismiss();
							}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				this.mDrawingImage.setSelectedMeasureId(-1);
				this.setEditMode(EDITMODE_ZOOM);
				this.updateIcons();
				this.showActionModeButtons(false);
			}
		} else if (v.getId() == R.id.action_erase_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setEditMode(EDITMODE_ERASE);
			this.updateIcons();
			this.showActionModeButtons(false);
		} else if (v.getId() == R.id.action_select_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setEditMode(EDITMODE_SELECT);
			this.updateIcons();
			this.showActionModeButtons(false);
		} else if (v.getId() == R.id.action_move_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			this.setEditMode(EDITMODE_MOVE);
			this.updateIcons();
			this.showActionModeButtons(false);
		} else if (v.getId() == R.id.action_block_button) {
			this.mDrawingImage.setSelectedMeasureId(-1);
			if (this.getLastActionMode() != EDITMODE_BLOCK) {
				this.setEditMode(EDITMODE_DRAW);
				this.setLastActionMode(EDITMODE_BLOCK);
			} else {
				this.setEditMode(EDITMODE_ERASE);
				this.updateIcons();
				this.setEditMode(EDITMODE_DRAW);
			}
			this.updateIcons();
			this.showActionModeButtons(false);
		} else if (v.getId() == R.id.arrow1button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_START_END);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(true);
		} else if (v.getId() == R.id.arrow2button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_END);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(prefs.getBoolean("arrow_uni_dir_text", false));
		} else if (v.getId() == R.id.arrow3button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_MARK_OVERFLOW);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(true);
		} else if (v.getId() == R.id.arrow4button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_MARK);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(true);
		} else if (v.getId() == R.id.arrow5button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_SPLIT);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(true);
		} else if (v.getId() == R.id.arrow6button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_HALF_OPEN);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(true);
		} else if (v.getId() == R.id.arrow7button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(prefs.getBoolean("arrow_uni_dir_text", false));
		} else if (v.getId() == R.id.arrow8button) {
			this.setMeasureSubType(Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2);
			this.showEditShapeButtons(false);
			this.updateKeyboardVisibility(prefs.getBoolean("arrow_uni_dir_text", false));
		} else if (v.getId() == R.id.freehand_thin_button) {
			this.setMeasureSubType(Measure.SUBTYPE_FREEHAND_THIN);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.freehand_medium_button) {
			this.setMeasureSubType(Measure.SUBTYPE_FREEHAND_MEDIUM);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.freehand_thick_button) {
			this.setMeasureSubType(Measure.SUBTYPE_FREEHAND_THICK);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.freehand_dotted_button) {
			this.setMeasureSubType(Measure.SUBTYPE_FREEHAND_DOTTED);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.text_small_button) {
			this.setMeasureSubType(Measure.SUBTYPE_TEXT_SMALL);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.text_medium_button) {
			this.setMeasureSubType(Measure.SUBTYPE_TEXT_MEDIUM);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.text_large_button) {
			this.setMeasureSubType(Measure.SUBTYPE_TEXT_LARGE);
			this.showEditShapeButtons(false);
		} else if (v.getId() == R.id.color_transparent_button) {
			this.setMeasureColor("00000000");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_black_button) {
			this.setMeasureColor("000000");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_red_button) {
			this.setMeasureColor("ff0000");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_orange_button) {
			this.setMeasureColor("ff8000");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_yellow_button) {
			this.setMeasureColor("ffff00");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_green_button) {
			this.setMeasureColor("00ff00");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_cyan_button) {
			this.setMeasureColor("00ffff");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_blue_button) {
			this.setMeasureColor("0000ff");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_magenta_button) {
			this.setMeasureColor("ff00ff");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.color_white_button) {
			this.setMeasureColor("ffffff");
			this.showEditColorButtons(false);
		} else if (v.getId() == R.id.textcolor_black_button) {
			this.setMeasureTextColor("000000");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_red_button) {
			this.setMeasureTextColor("ff0000");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_orange_button) {
			this.setMeasureTextColor("ff8000");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_yellow_button) {
			this.setMeasureTextColor("ffff00");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_green_button) {
			this.setMeasureTextColor("00ff00");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_cyan_button) {
			this.setMeasureTextColor("00ffff");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_blue_button) {
			this.setMeasureTextColor("0000ff");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_magenta_button) {
			this.setMeasureTextColor("ff00ff");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.textcolor_white_button) {
			this.setMeasureTextColor("ffffff");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.dim_m_button || v.getId() == R.id.dim_cm_button || v.getId() == R.id.dim_mm_button || v.getId() == R.id.dim_yd_button || v.getId() == R.id.dim_ft_button || v.getId() == R.id.dim_in_button || v.getId() == R.id.dim_ft_in_button) {
			this.setMeasureDimension(((Button) v).getText().toString());
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.dim_none_button) {
			this.setMeasureDimension("");
			this.showEditDimensionOrTextColorButtons(false);
		} else if (v.getId() == R.id.keyboard_0 || v.getId() == R.id.keyboard_1 || v.getId() == R.id.keyboard_2 || v.getId() == R.id.keyboard_3 || v.getId() == R.id.keyboard_4 || v.getId() == R.id.keyboard_5 || v.getId() == R.id.keyboard_6 || v.getId() == R.id.keyboard_7 || v.getId() == R.id.keyboard_8 || v.getId() == R.id.keyboard_9 || v.getId() == R.id.keyboard_comma || v.getId() == R.id.keyboard_dot || v.getId() == R.id.keyboard_min || v.getId() == R.id.keyboard_slash || v.getId() == R.id.keyboard_singlequote || v.getId() == R.id.keyboard_doublequote) {
			this.mDrawingImage.addMeasureText(((Button) v).getText().toString());
		} else if (v.getId() == R.id.keyboard_del) {
			// The delete key sends a newline character; what that does to the text is up to
			// addMeasureText.
			this.mDrawingImage.addMeasureText(Character.toString('\n'));
		} else if (v.getId() == R.id.keyboard_space) {
			this.mDrawingImage.addMeasureText(" ");
		} else if (v.getId() == R.id.help) {
			this.hideHelp();
		} else if (v.getId() == R.id.dontshowagain) {
			//Save the preference
			SharedPreferences.Editor editor = prefs.edit();
			// Stores drawing_show_help as false in the default preferences and then hides the
			// overlay.
			editor.putBoolean("drawing_show_help", false);
			editor.commit();
			this.hideHelp();
		} else if (v.getId() == R.id.zoomDown) {
			this.mDrawingImage.zoomDown();
		} else if (v.getId() == R.id.zoomUp) {
			this.mDrawingImage.zoomUp();
		}
		
		//The history controls stay visible only after an undo or redo
		this.showHistoryControls(updateHistory);
	}

	/**
	 * Returns from the edit toolbar to the mode that was active before switchToEditButtons, which
	 * setEditMode saved in mLastEditMode. Example: in SELECT, a selection enters EDIT with
	 * mLastEditMode set to SELECT, and this call restores SELECT.
	 */
	public void switchToMainButtons() {
		this.showMainButtons(true);
		this.showEditButtons(false);
		this.setEditMode(mLastEditMode);
	}
	
	/**
	 * EDIT is set before the selection's settings are copied into the toolbar. The mode switch
	 * therefore happens even when no measure is selected, that is, when the id is below 0.
	 */
	public void switchToEditButtons() {
		this.setEditMode(EditDrawingActivity.EDITMODE_EDIT);

		//Update the last used sub-type, color, textcolor and dimension with the ones of the selected measure
		if (this.mDrawingImage.getSelectedMeasureId() >= 0)
			this.updateIcons(this.mDrawingImage.getSelectedMeasure());

		this.showMainButtons(false);
		this.showEditButtons(true);
	}
	
	/**
	 * Hiding the main toolbar also closes its two pop-up rows, so they cannot stay over the edit
	 * toolbar.
	 */
	protected void showMainButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		
		mMainButtons.setVisibility(visibility);
		mMainSubButtons.setVisibility(visibility);
		if (!visible) {
			this.showShapeTypeButtons(false);
			this.showActionModeButtons(false);
		}
	}

	/**
	 * The slide helpers only animate a view that is not already in the target state, so repeated
	 * calls do not replay the animation. The final visibility is set here after the animation
	 * starts.
	 */
	protected void showShapeTypeButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		if (visible) {
			this.slideInEditButtons(mShapeTypeButtons);
		} else {
			this.slideOutEditButtons(mShapeTypeButtons);
		}
		mShapeTypeButtons.setVisibility(visibility);
	}
	
	protected void toggleShapeTypeButtons() {
		this.showShapeTypeButtons(!(mShapeTypeButtons.getVisibility() == View.VISIBLE));
	}
	
	protected void showActionModeButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		if (visible) {
			this.slideInEditButtons(mActionModeButtons);
		} else {
			this.slideOutEditButtons(mActionModeButtons);
		}
		mActionModeButtons.setVisibility(visibility);
	}

	protected void toggleActionModeButtons() {
		this.showActionModeButtons(!(mActionModeButtons.getVisibility() == View.VISIBLE));
	}
	
	/**
	 * Hiding slides the three sub-rows out first and hides the containers 350 ms later, so the
	 * slide-out can play. Showing makes both containers visible at once. The keyboard follows the
	 * same flag, subject to the type checks in updateKeyboardVisibility.
	 */
	protected void showEditButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		if (!visible) {
			//Slide out the subs first
			this.slideOutEditButtons(mEditShapeButtons);
			this.slideOutEditButtons(mEditDimensionOrTextColorButtons);
			this.slideOutEditButtons(mEditColorButtons);

			mEditShapeButtons.setVisibility(visibility);
			mEditDimensionOrTextColorButtons.setVisibility(visibility);
			mEditColorButtons.setVisibility(visibility);

			//Hide the main buttons after the slide out has finished
			mEditButtons.postDelayed(new Runnable() {
				public void run() {
					mEditSubButtons.setVisibility(View.INVISIBLE);
					mEditButtons.setVisibility(View.INVISIBLE);
				}
			}, 350);
		} else {
			//Show the buttons right away
			mEditSubButtons.setVisibility(visibility);
			mEditButtons.setVisibility(visibility);
		}
		this.updateKeyboardVisibility(visible);
	}
	
	/**
	 * show is forced to false for types 2 and 3, and for arrow subtypes 2, 7 and 8 unless
	 * "arrow_uni_dir_text" is on. The container is animated only when its state changes. When
	 * hiding, it stays visible until the slide-out ends and the listener hides it.
	 */
	protected void updateKeyboardVisibility(boolean show) {
		if ( this.getMeasureType() == 2 || 
				this.getMeasureType() == 3 ||
			 (this.getMeasureType() == 0 && 
				(this.getMeasureSubType() == 2 || 
				 this.getMeasureSubType() == 7 || 
				 this.getMeasureSubType() == 8) && 
				 !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("arrow_uni_dir_text", false))
			) {
			show = false;
		}
		
		if (show && mKeyboardContainer.getVisibility() != View.VISIBLE)
		{
			mKeyboardContainer.setVisibility(View.VISIBLE);
			mKeyboard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidein_from_bottom));
		} else if (!show && mKeyboardContainer.getVisibility() == View.VISIBLE)
		{
			//Hide the keyboard container once the slide out has ended
			Animation a =  AnimationUtils.loadAnimation(this, R.anim.slideout_to_bottom);
			a.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					mKeyboardContainer.setVisibility(View.INVISIBLE);
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
			});
			mKeyboard.startAnimation(a);
		}
	}
	
	protected void toggleEditShapeButtons() {
		this.showEditShapeButtons(!(mEditShapeButtons.getVisibility() == View.VISIBLE));
	}
	
	/**
	 * Opening one edit row closes the other two, so after any show call at most one of the shape,
	 * dimension-or-text-color and color rows is open.
	 */
	protected void showEditShapeButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		
		//Slide in or slideout the edit-buttons
		if (visible) {
			this.slideInEditButtons(mEditShapeButtons);
		} else {
			this.slideOutEditButtons(mEditShapeButtons);
		}
		mEditShapeButtons.setVisibility(visibility);
		
		//Hide the others
		if (visible) {
			this.showEditDimensionOrTextColorButtons(false);
			this.showEditColorButtons(false);
		}
	}
	

	protected void toggleEditDimensionOrTextColorButtons() {
		this.showEditDimensionOrTextColorButtons(!(mEditDimensionOrTextColorButtons.getVisibility() == View.VISIBLE));
	}

	protected void showEditDimensionOrTextColorButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		
		//Slide in or slideout the edit-buttons
		if (visible) {
			this.slideInEditButtons(mEditDimensionOrTextColorButtons);
		} else {
			this.slideOutEditButtons(mEditDimensionOrTextColorButtons);
		}
		mEditDimensionOrTextColorButtons.setVisibility(visibility);

		//Hide the others
		if (visible) {
			this.showEditShapeButtons(false);
			this.showEditColorButtons(false);
		}
	}
	
	protected void toggleEditColorButtons() {
		this.showEditColorButtons(!(mEditColorButtons.getVisibility() == View.VISIBLE));
	}
	
	protected void showEditColorButtons(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		
		//Slide in or slideout the edit-buttons
		if (visible) {
			this.slideInEditButtons(mEditColorButtons);
		} else {
			this.slideOutEditButtons(mEditColorButtons);
		}
		mEditColorButtons.setVisibility(visibility);
		
		//Hide the others
		if (visible) {
			this.showEditShapeButtons(false);
			this.showEditDimensionOrTextColorButtons(false);
		}
	}
	
	protected void showZoomControls(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		mZoomControls.setVisibility(visibility);
	}

	/**
	 * onClick calls this after every click, and only undo and redo pass true.
	 */
	public void showHistoryControls(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.INVISIBLE;
		mHistoryControls.setVisibility(visibility);
	}
	
	public boolean isHistoryVisible() {
		return mHistoryControls.getVisibility() == View.VISIBLE;
	}

	/**
	 * Disables the undo or redo direction that is unavailable: its icon changes and its history
	 * control button stops taking clicks.
	 */
	public void updateHistoryControls(boolean canUndo, boolean canRedo) {
		this.mUndoControlButton.setClickable(canUndo);
		this.mRedoControlButton.setClickable(canRedo);
		this.mUndoImage.setImageResource((canUndo) ? R.drawable.ic_undo : R.drawable.ic_undo_disabled);
		this.mUndoControlImage.setImageResource((canUndo) ? R.drawable.ic_undo : R.drawable.ic_undo_disabled);
		this.mRedoControlImage.setImageResource((canRedo) ? R.drawable.ic_redo : R.drawable.ic_redo_disabled);
	}
	
	/**
	 * Sets the final visibility when a slide finishes, so the view ends in the intended state
	 * after the animation completes.
	 */
	protected class ViewAnimationListener implements Animation.AnimationListener {
		protected boolean mShowAfterAnimation;
		protected View mAnimView;
		
		public ViewAnimationListener(View animView, boolean showAfterAnimation) {
			this.mAnimView = animView;
			this.mShowAfterAnimation = showAfterAnimation;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimView.setVisibility((this.mShowAfterAnimation) ? View.VISIBLE : View.INVISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	}
	
	/**
	 * Only an INVISIBLE view slides in; a GONE or already visible view is left as it is. The view
	 * is made visible right away so the animation can be drawn.
	 */
	protected void slideInEditButtons(View v) {
		if (v.getVisibility() == View.INVISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slidein);
			anim.setAnimationListener(new ViewAnimationListener(v, true));
			v.startAnimation(anim);
			v.setVisibility(View.VISIBLE);
		}
	}
	
	protected void slideOutEditButtons(View v) {
		this.slideOutEditButtons(v, -1);
	}
	
	/**
	 * A negative duration keeps the duration from the slideout resource; 0 or more overrides it.
	 * Only a VISIBLE view is animated.
	 */
	protected void slideOutEditButtons(View v, int duration) {
		if (v.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slideout);
			if (duration >= 0)
				anim.setDuration(duration);
			anim.setAnimationListener(new ViewAnimationListener(v, false));
			v.startAnimation(anim);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Highlights either the draw button or the action mode button from the current mode. BLOCK and
	 * EDIT leave the highlight unchanged.
	 */
	protected void autoSelectMainButton() {
		int editMode = this.getEditMode();
		switch (editMode) {
		case EDITMODE_DRAW:
			mDrawButton.setSelected(true);
			mActionModeButton.setSelected(false);
			break;
		case EDITMODE_ERASE:
		case EDITMODE_MOVE:
		case EDITMODE_SELECT:
		case EDITMODE_ZOOM:
			mDrawButton.setSelected(false);
			mActionModeButton.setSelected(true);
			break;
		case EDITMODE_BLOCK:
			break;
		case EDITMODE_EDIT:
			break;
		}
	}
	
	/**
	 * Highlights the button of the current type and, among the eight arrow buttons, the one whose
	 * number equals the current subtype.
	 */
	protected void autoSelectShapeTypeButton() {
		findViewById(R.id.type_freehand_button).setSelected(this.getMeasureType() == 3);
		findViewById(R.id.type_arrow_button).setSelected(this.getMeasureType() == 0);
		findViewById(R.id.type_angle_button).setSelected(this.getMeasureType() == 1);
		findViewById(R.id.type_textbox_button).setSelected(this.getMeasureType() == 2);
		
		findViewById(R.id.arrow1button).setSelected(this.getMeasureSubType() == 1);
		findViewById(R.id.arrow2button).setSelected(this.getMeasureSubType() == 2);
		findViewById(R.id.arrow3button).setSelected(this.getMeasureSubType() == 3);
		findViewById(R.id.arrow4button).setSelected(this.getMeasureSubType() == 4);
		findViewById(R.id.arrow5button).setSelected(this.getMeasureSubType() == 5);
		findViewById(R.id.arrow6button).setSelected(this.getMeasureSubType() == 6);
		findViewById(R.id.arrow7button).setSelected(this.getMeasureSubType() == 7);
		findViewById(R.id.arrow8button).setSelected(this.getMeasureSubType() == 8);
	}
	
	/**
	 * The drawing view is hidden while help is shown and made visible again when help closes.
	 */
	public void showHelp() {
		this.mHelp.setVisibility(View.VISIBLE);
		this.mDrawingImage.setVisibility(View.INVISIBLE);
	}
	
	public void hideHelp() {
		this.mHelp.setVisibility(View.INVISIBLE);
		this.mDrawingImage.setVisibility(View.VISIBLE);
	}
	
	public void toggleHelp() {
		if (this.mHelp.getVisibility() == View.INVISIBLE)
			this.showHelp();
		else
			this.hideHelp();
	}
	
	public int getEditMode() {
		return this.mEditMode;
	}
	
	/**
	 * Each call moves the old mode into mLastEditMode, updates mLastActionMode only for action
	 * modes, refreshes the main button highlight and shows the zoom controls only in ZOOM. Icons
	 * are not refreshed here; callers run updateIcons when they need it.
	 */
	public void setEditMode(int mode) {
		this.mLastEditMode = this.mEditMode;
		this.mEditMode = mode;
		this.setLastActionMode(this.mEditMode);
		
		this.autoSelectMainButton();
		this.showZoomControls(mode == EDITMODE_ZOOM);
	}
	
	/**
	 * DRAW and EDIT are ignored, so the last action mode survives both drawing and editing.
	 */
	protected void setLastActionMode(int mode) {
		switch (mode) {
			case EDITMODE_BLOCK:
			case EDITMODE_ZOOM:
			case EDITMODE_ERASE:
			case EDITMODE_MOVE:
			case EDITMODE_SELECT:
				this.mLastActionMode = mode;
			default:
				break;
		}
	}
	
	public int getLastActionMode() {
		return this.mLastActionMode;
	}
	
	/**
	 * Zooms back out from the selected measure before restoring the main toolbar and the previous
	 * mode.
	 */
	protected void exitEditMode() {
		this.mDrawingImage.zoomOutMeasure();
		this.switchToMainButtons();
	}
	
	protected SharedPreferences getMeasurePreferences() {
		if (this.mMeasureSharedPrefs == null)
			this.mMeasureSharedPrefs = this.getSharedPreferences("measures", MODE_PRIVATE);
		return this.mMeasureSharedPrefs;
	}
	
	/**
	 * Copies the stored file into mMeasurePrefs. Keys starting with "subtype_" become Integer:
	 * string values are parsed, and null is stored when parsing fails. All other values are kept
	 * as strings. Example: "subtype_3" = "2" becomes Integer 2, while "x" becomes null, which
	 * getMeasurePreference later replaces with its default.
	 */
	protected void loadMeasurePreferences() {
		Map<String, ?> prefs = this.getMeasurePreferences().getAll();
		String[] keys = prefs.keySet().toArray(new String[0]);
		for (int i=0;i<keys.length;++i) {
			Object obj = prefs.get(keys[i]);
			if (keys[i].startsWith(PREF_SUBTYPE + "_")) {
				if (obj instanceof Integer) {
					this.mMeasurePrefs.put(keys[i], (Integer)obj);					
				} else {
					if (obj == null) {
						this.mMeasurePrefs.put(keys[i], null);
						continue;
					}
					Integer value;
					try {
						value = Integer.parseInt(obj.toString());
					} catch (NumberFormatException ex) {
						value = null;
					}
					this.mMeasurePrefs.put(keys[i], value);
				}
			} else {
				this.mMeasurePrefs.put(keys[i], (obj == null) ? null : obj.toString());
			}
		}
	}
	
	/**
	 * Writes every cached entry back, using putInt for Integer values and putString for everything
	 * else. Per SharedPreferences.Editor, a null string removes the key. commit writes
	 * synchronously before onPause continues.
	 */
	protected void saveMeasurePreferences() {
		SharedPreferences.Editor editor = this.getMeasurePreferences().edit();
		String[] keys = this.mMeasurePrefs.keySet().toArray(new String[0]);
		for (int i=0;i<keys.length;++i) {
			Object obj = this.mMeasurePrefs.get(keys[i]);
			if (obj instanceof Integer) {
				editor.putInt(keys[i], (Integer)obj);
			} else {
				editor.putString(keys[i], (obj == null) ? null : obj.toString());
			}
		}
		editor.commit();
	}
	
	/**
	 * Builds per-type keys; for example, key "color" and type 3 give "color_3".
	 */
	protected String getMeasurePreferenceKey(String key, int type) {
		return key + "_" + type;
	}

	/**
	 * A missing or null entry returns defaultValue; any other entry is returned as its string.
	 */
	protected String getMeasurePreference(String key, int type, String defaultValue) {
		Object obj = this.mMeasurePrefs.get(getMeasurePreferenceKey(key, type));
		return (obj == null) ? defaultValue : obj.toString();
	}

	/**
	 * Integer entries are returned directly and string entries are parsed. A null or unparseable
	 * entry returns defaultValue.
	 */
	protected int getMeasurePreference(String key, int type, int defaultValue) {
		Object obj = this.mMeasurePrefs.get(getMeasurePreferenceKey(key, type));
		if (obj == null)
			return defaultValue;
		if (obj instanceof Integer)
			return (Integer)obj;
		try {
			return Integer.parseInt(obj.toString());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	protected void updateMeasurePreferenceString(String key, int type, String value) {
		this.mMeasurePrefs.put(getMeasurePreferenceKey(key, type), value);
	}

	protected void updateMeasurePreferenceInt(String key, int type, int value) {
		this.mMeasurePrefs.put(getMeasurePreferenceKey(key, type), new Integer(value));
	}
	
	public int getMeasureType() {
		return this.mMeasureType;
	}
	
	/**
	 * Changes only the type and refreshes the icons. The subtype, colors and dimension must be set
	 * afterwards, as the type buttons in onClick do.
	 */
	public void setMeasureType(int measureType) {
		this.mMeasureType = measureType;
		this.updateIcons();
	}
	
	public int getMeasureSubType() {
		return this.mMeasureSubType;
	}
	
	/**
	 * Stores the subtype under the current type's key and refreshes the icons. When a measure is
	 * selected, it also applies the subtype in the view and writes it to the database.
	 */
	public void setMeasureSubType(int subType) {
		int oldSubType = this.mMeasureSubType;
		this.mMeasureSubType = subType;
		this.updateMeasurePreferenceInt(PREF_SUBTYPE, this.mMeasureType, subType);
		this.updateIcons();
		
		if (this.mDrawingImage.getSelectedMeasureId() >= 0) {
        	this.mDrawingImage.updateMeasureSubType(this.mDrawingImage.getSelectedMeasureId(), subType);
        	ContentValues values = new ContentValues();
        	values.put("subtype", subType);
        	
        	Measure selectedMeasure = this.mDrawingImage.getSelectedMeasure();
        	// If refreshOnChangeSubType(oldSubType) returns true, the selected measure's x3 and y3
        	// are written in the same database update as the subtype.
        	if (selectedMeasure.refreshOnChangeSubType(oldSubType)) {
        		values.put("x3", selectedMeasure.x3);
        		values.put("y3", selectedMeasure.y3);
        	}

        	Measures.updateMeasure(this, this.mDrawingImage.getSelectedMeasureId(), values);
		}
	}

	public String getMeasureDimension() {
		return this.mMeasureDimension;
	}
	
	/**
	 * Follows the same steps as setMeasureSubType: per-type preference, icon refresh, then view
	 * and database update of the "dimension" column for a selected measure.
	 */
	public void setMeasureDimension(String dimension) {
		this.mMeasureDimension = dimension;
		this.updateMeasurePreferenceString(PREF_DIMENSION, this.mMeasureType, dimension);
		this.updateIcons();
		
		if (this.mDrawingImage.getSelectedMeasureId() >= 0) {
        	this.mDrawingImage.updateMeasureDimension(this.mDrawingImage.getSelectedMeasureId(), dimension);
        	ContentValues values = new ContentValues();
        	values.put("dimension", dimension);
			Measures.updateMeasure(this, this.mDrawingImage.getSelectedMeasureId(), values);
		}
	}

	public String getMeasureColor() {
		return this.mMeasureColor;
	}
	
	/**
	 * Follows the same steps for the measure color, writing the "color" column when a measure is
	 * selected.
	 */
	public void setMeasureColor(String color) {
		this.mMeasureColor = color;
		this.updateMeasurePreferenceString(PREF_COLOR, this.mMeasureType, color);
		this.updateIcons();
		
		if (this.mDrawingImage.getSelectedMeasureId() >= 0) {
        	this.mDrawingImage.updateMeasureColor(this.mDrawingImage.getSelectedMeasureId(), color);
        	ContentValues values = new ContentValues();
        	values.put("color", color);
			Measures.updateMeasure(this, this.mDrawingImage.getSelectedMeasureId(), values);
		}
	}

	public String getMeasureTextColor() {
		return this.mMeasureTextColor;
	}
	
	/**
	 * Follows the same steps for the text color, writing the "textcolor" column when a measure is
	 * selected.
	 */
	public void setMeasureTextColor(String color) {
		this.mMeasureTextColor = color;
		this.updateMeasurePreferenceString(PREF_TEXTCOLOR, this.mMeasureType, color);
		this.updateIcons();
		
		if (this.mDrawingImage.getSelectedMeasureId() >= 0) {
        	this.mDrawingImage.updateMeasureTextColor(this.mDrawingImage.getSelectedMeasureId(), color);
        	ContentValues values = new ContentValues();
        	values.put("textcolor", color);
			Measures.updateMeasure(this, this.mDrawingImage.getSelectedMeasureId(), values);
		}
	}
	
	//Sets the icons from a selected measure
	protected void updateIcons(Measure measure) {
		// Adopts a selected measure's settings as the current ones and as the last-used values for
		// its type, so the type buttons restore them later. Only fields and the map change here,
		// not the database.
		this.mMeasureType = measure.type;
		this.mMeasureSubType = measure.subtype;
		this.mMeasureDimension = measure.dimension;
		this.mMeasureColor = measure.color;
		this.mMeasureTextColor = measure.textColor;
		
		//Update the "collected" preferences
		this.updateMeasurePreferenceInt(PREF_SUBTYPE, this.mMeasureType, measure.subtype);
		this.updateMeasurePreferenceString(PREF_DIMENSION, this.mMeasureType, measure.dimension);
		this.updateMeasurePreferenceString(PREF_COLOR, this.mMeasureType, measure.color);
		this.updateMeasurePreferenceString(PREF_TEXTCOLOR, this.mMeasureType, measure.textColor);
		
		this.updateIcons();
	}
	
	/**
	 * Rebuilds the toolbar from the current type, subtype, colors, dimension and mLastActionMode.
	 * It reads only fields and preferences, so it can run after any change.
	 */
	protected void updateIcons() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// These flags decide which controls apply to the current type; the transparent color entry
		// starts hidden and only the type 2 branch shows it.
		boolean shapeEnabled = false;
		boolean editTextSizeVisible = false;
		boolean showDimensionTextView = false;
		boolean showTextColorTextView = false;

		//Show transparent color if available
		this.mTransparentColor.setVisibility(View.GONE);
		this.mTransparentColorSpacer.setVisibility(View.GONE);
		
		//Default values
		int subTypeIcon = this.getIcon(this.getMeasureType(), this.getMeasureSubType());

		//Other specifics for the different types
		switch (this.getMeasureType()) {
		// Type 1 has no subtype row and leaves the shape button disabled. A type with no case here
		// leaves the three rows as they were.
		case 1:
			this.mEditArrowShapeButtons.setVisibility(View.GONE);
			this.mEditFreehandButtons.setVisibility(View.GONE);
			this.mEditTextSizeButtons.setVisibility(View.GONE);
			break;
		// For type 0, subtypes 2, 7 and 8 show a dimension only when "arrow_uni_dir_text" is on;
		// every other arrow subtype always shows one.
		case 0:
			switch (this.getMeasureSubType()) {
			case 2:
				showDimensionTextView = prefs.getBoolean("arrow_uni_dir_text", false);
				break;
			case 7:
			case 8:
				showDimensionTextView = prefs.getBoolean("arrow_uni_dir_text", false);
				break;
			default:
				showDimensionTextView = true;
				break;
			}
			this.mEditArrowShapeButtons.setVisibility(View.VISIBLE);
			this.mEditFreehandButtons.setVisibility(View.GONE);
			this.mEditTextSizeButtons.setVisibility(View.GONE);
			shapeEnabled = true;
			break;
		case 3:
			this.mEditArrowShapeButtons.setVisibility(View.GONE);
			this.mEditFreehandButtons.setVisibility(View.VISIBLE);
			this.mEditTextSizeButtons.setVisibility(View.GONE);
			shapeEnabled = true;
			break;
		// Type 2 shows the text size row, the transparent color and a text color choice instead of
		// a dimension.
		case 2:
			this.mEditArrowShapeButtons.setVisibility(View.GONE);
			this.mEditFreehandButtons.setVisibility(View.GONE);
			this.mEditTextSizeButtons.setVisibility(View.VISIBLE);
			this.mTransparentColor.setVisibility(View.VISIBLE);
			this.mTransparentColorSpacer.setVisibility(View.VISIBLE);
			shapeEnabled = true;
			showTextColorTextView = true;
			break;
		}
		this.mDrawImage.setImageResource(subTypeIcon);
		this.mShapeImage.setImageResource(subTypeIcon);
		this.mShapeButton.setEnabled(shapeEnabled);
		this.autoSelectShapeTypeButton();
		
		//Shape type buttons show the last used subtype of their type
		this.mShapeTypeArrowButton.setImageResource(this.getIcon(Measure.TYPE_ARROW, this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_ARROW, Measure.SUBTYPE_ARROW_START_END)));
		this.mShapeTypeFreehandButton.setImageResource(this.getIcon(Measure.TYPE_FREEHAND, this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_FREEHAND, Measure.SUBTYPE_FREEHAND_THIN)));
		this.mShapeTypeTextboxButton.setImageResource(this.getIcon(Measure.TYPE_TEXTBOX, this.getMeasurePreference(PREF_SUBTYPE, Measure.TYPE_TEXTBOX, Measure.SUBTYPE_TEXT_MEDIUM)));
		
		//Update the sub type icon of the shape buton
		switch (this.getMeasureType()) {
		// Each type button was first given the icon of its last stored subtype; the current type's
		// button now gets the live subtype icon. The angle button is not changed in this method.
		case 0:
			this.mShapeTypeArrowButton.setImageResource(subTypeIcon);
			break;
		case 3:
			this.mShapeTypeFreehandButton.setImageResource(subTypeIcon);
			break;
		case 2:
			this.mShapeTypeTextboxButton.setImageResource(subTypeIcon);
			break;
		}
		
		//Action mode icon
		if (mLastActionMode == EDITMODE_BLOCK) {
			// BLOCK takes priority over the current mode for the action icon. In DRAW or EDIT
			// without BLOCK, the icon keeps whatever it showed before.
			mActionModeImage.setImageResource(R.drawable.ic_block);
			mActionModeText.setText(R.string.button_block);
		} else {
			switch (this.mEditMode) {
			case EDITMODE_ERASE:
				mActionModeImage.setImageResource(R.drawable.ic_erase);
				mActionModeText.setText(R.string.button_erase);
				break;
			case EDITMODE_MOVE:
				mActionModeImage.setImageResource(R.drawable.ic_move);
				mActionModeText.setText(R.string.button_move);
				break;
			case EDITMODE_SELECT:
				mActionModeImage.setImageResource(R.drawable.ic_edit);
				mActionModeText.setText(R.string.button_select);
				break;
			case EDITMODE_ZOOM:
				mActionModeImage.setImageResource(R.drawable.ic_zoom);
				mActionModeText.setText(R.string.button_zoom);
				break;
			}
		}

		//Only show the dimension button if a dimension or a text color can be chosen
		this.mDimensionOrTextColorButton.setVisibility((!showDimensionTextView && !showTextColorTextView) ? View.INVISIBLE : View.VISIBLE);
		// The button is hidden and disabled when neither a dimension nor a text color applies.
		// Both option rows start hidden, and at most one of them is shown below.
		this.mDimensionOrTextColorButton.setEnabled(showDimensionTextView || showTextColorTextView);
		this.mDimensionImage.setImageResource(R.drawable.transparent);
		this.mEditDimensionButtons.setVisibility(View.INVISIBLE);
		this.mEditTextColorButtons.setVisibility(View.INVISIBLE); 
		if (showDimensionTextView) {
			// A null or empty dimension shows the none label instead of a unit.
			if (this.getMeasureDimension()==null || this.getMeasureDimension().length()==0) {
				mDimensionText.setText(R.string.button_dim_none);
			} else {
				mDimensionText.setText(this.getMeasureDimension());
			}
			
			//Show the dimension options
			this.mEditDimensionButtons.setVisibility(View.VISIBLE);
		} else if (showTextColorTextView) {
			mDimensionText.setText(R.string.button_textcolor);
			
			int color = 0;
			
			//Get the color icon depending on the value
			if (this.getMeasureTextColor().equals("00000000")) {
				// Maps the fixed text color strings to icons. Any other string leaves color at 0
				// when it is passed to setImageResource.
				color = R.drawable.ic_color_transparent;
			} else if (this.getMeasureTextColor().equals("000000")) {
				color = R.drawable.ic_color_black;
			} else if (this.getMeasureTextColor().equals("ff0000")) {
				color = R.drawable.ic_color_red;
			} else if (this.getMeasureTextColor().equals("ff8000")) {
				color = R.drawable.ic_color_orange;
			} else if (this.getMeasureTextColor().equals("ffff00")) {
				color = R.drawable.ic_color_yellow;
			} else if (this.getMeasureTextColor().equals("00ff00")) {
				color = R.drawable.ic_color_green;
			} else if (this.getMeasureTextColor().equals("00ffff")) {
				color = R.drawable.ic_color_cyan;
			} else if (this.getMeasureTextColor().equals("0000ff")) {
				color = R.drawable.ic_color_blue;
			} else if (this.getMeasureTextColor().equals("ff00ff")) {
				color = R.drawable.ic_color_magenta;
			} else if (this.getMeasureTextColor().equals("ffffff")) {
				color = R.drawable.ic_color_white;
			} 
			mDimensionImage.setImageResource(color);

			//Show the color options
			this.mEditTextColorButtons.setVisibility(View.VISIBLE);
		}
		
		// Maps the measure color the same way, including the transparent entry.
		int color = 0;
		//Get the color icon depending on the value
		if (this.getMeasureColor().equals("00000000")) {
			color = R.drawable.ic_color_transparent;
		} else if (this.getMeasureColor().equals("000000")) {
			color = R.drawable.ic_color_black;
		} else if (this.getMeasureColor().equals("ff0000")) {
			color = R.drawable.ic_color_red;
		} else if (this.getMeasureColor().equals("ff8000")) {
			color = R.drawable.ic_color_orange;
		} else if (this.getMeasureColor().equals("ffff00")) {
			color = R.drawable.ic_color_yellow;
		} else if (this.getMeasureColor().equals("00ff00")) {
			color = R.drawable.ic_color_green;
		} else if (this.getMeasureColor().equals("00ffff")) {
			color = R.drawable.ic_color_cyan;
		} else if (this.getMeasureColor().equals("0000ff")) {
			color = R.drawable.ic_color_blue;
		} else if (this.getMeasureColor().equals("ff00ff")) {
			color = R.drawable.ic_color_magenta;
		} else if (this.getMeasureColor().equals("ffffff")) {
			color = R.drawable.ic_color_white;
		} 

		mColorImage.setImageResource(color);
		
		// The text button follows the same rules as the dimension. For arrow subtypes 2, 7 and 8
		// it shows only with "arrow_uni_dir_text"; for other arrows and for type 2 it always
		// shows; for every other type it never shows.
		if (this.getMeasureType() == 0) {
			if (this.getMeasureSubType() == 2 || this.getMeasureSubType() == 7 || this.getMeasureSubType() == 8) {
				this.mTextButton.setVisibility((prefs.getBoolean("arrow_uni_dir_text", false)) ? View.VISIBLE : View.INVISIBLE); 
			} else {
				this.mTextButton.setVisibility(View.VISIBLE); 
			}
		} else if (this.getMeasureType() == 2) {
			//For text types, directly show the mTextButton (because this textbutton opens the edit textbox view). 
			this.mTextButton.setVisibility(View.VISIBLE);
		} else {
			this.mTextButton.setVisibility(View.INVISIBLE); //If the shape is not an arrow, only the color buttons will be visible
		}
	}
	
	/**
	 * Returns 0 for an unknown type and for arrow subtypes without a case. Unlisted freehand and
	 * text box subtypes, including thin and medium, fall back to ic_freehand and ic_text.
	 */
	protected int getIcon(int measureType, int measureSubType) {
		int subTypeIcon = 0;
		switch (measureType) {
		case Measure.TYPE_ARROW:
			switch (measureSubType) {
			case Measure.SUBTYPE_ARROW_START_END:
				subTypeIcon = R.drawable.ic_arrow1;
				break;
			case Measure.SUBTYPE_ARROW_END:
				subTypeIcon = R.drawable.ic_arrow2;
				break;
			case Measure.SUBTYPE_ARROW_MARK_OVERFLOW:
				subTypeIcon = R.drawable.ic_arrow3;
				break;
			case Measure.SUBTYPE_ARROW_MARK:
				subTypeIcon = R.drawable.ic_arrow4;
				break;
			case Measure.SUBTYPE_ARROW_SPLIT:
				subTypeIcon = R.drawable.ic_arrow5;
				break;
			case Measure.SUBTYPE_ARROW_HALF_OPEN:
				subTypeIcon = R.drawable.ic_arrow6;
				break;
			case Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE:
				subTypeIcon = R.drawable.ic_arrow7;
				break;
			case Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2:
				subTypeIcon = R.drawable.ic_arrow8;
				break;
			}
			break;
		case Measure.TYPE_ANGLE:
			subTypeIcon = R.drawable.ic_angle;
			break;
		case Measure.TYPE_FREEHAND:
			switch (measureSubType) {
			case Measure.SUBTYPE_FREEHAND_MEDIUM:
				subTypeIcon = R.drawable.ic_freehand2;
				break;
			case Measure.SUBTYPE_FREEHAND_THICK:
				subTypeIcon = R.drawable.ic_freehand3;
				break;
			case Measure.SUBTYPE_FREEHAND_DOTTED:
				subTypeIcon = R.drawable.ic_freehand4;
				break;
			default:
				subTypeIcon = R.drawable.ic_freehand;
				break;
			}
			break;
		case Measure.TYPE_TEXTBOX:
			switch (measureSubType) {
			case Measure.SUBTYPE_TEXT_SMALL:
				subTypeIcon = R.drawable.ic_text_small;
				break;
			case Measure.SUBTYPE_TEXT_LARGE:
				subTypeIcon = R.drawable.ic_text_large;
				break;
			default:
				subTypeIcon = R.drawable.ic_text;
				break;
			}
		}

		return subTypeIcon;
	}

	/**
	 * Reverses showProcessing once an export task has reported back.
	 */
	public void hideProcessing() {
		//Show the drawing
		mDrawingImage.setVisibility(View.VISIBLE);
		
		//Hide the processing text
		mProcesContainer.setVisibility(View.GONE);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the drawing takes no layout space while the processing text
	 * is shown.
	 */
	public void showProcessing() {
		//Hide the drawing
		mDrawingImage.setVisibility(View.GONE);

		//Show the processing text
		this.mProcesText.setText(R.string.processing);
		mProcesContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike showProcessing, leaves the drawing view's visibility as it is.
	 */
	public void showLoading() {
		//Show the loading container
		this.mProcesText.setText(R.string.loading);
		mProcesContainer.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Delegates rendering to DrawingFactory; updateThumbnail calls it with withGrid false and
	 * onlyMeasures true.
	 */
	protected Bitmap generateDrawing(Drawing drawing, boolean withGrid, boolean onlyMeasures) {
		return DrawingFactory.generateDrawing(this, drawing, withGrid, onlyMeasures);
	}
	
	/**
	 * Renders the drawing again and writes a thumbnail named "<id>_thumb.jpg" into the app's
	 * private files, for example "42_thumb.jpg". File only builds the name, because openFileOutput
	 * takes a bare name in the same directory. It runs for any id of 0 or more, and a drawing not
	 * found in the database writes nothing. Failures are logged.
	 */
	protected void updateThumbnail() {
		//Update the thumbnail of the drawing
		if (this.mDrawingId >= 0) {
			try {
				Cursor cursor = Drawings.getDrawingCursor(this, this.mDrawingId);
				if (cursor.moveToFirst()) {
					File f = new File(this.getFilesDir(), Long.toString(this.mDrawingId)+"_thumb.jpg");
					FileOutputStream out = this.openFileOutput(f.getName(), Context.MODE_PRIVATE);
					Drawing drawing = new Drawing(cursor);
					Bitmap bitmap = this.generateDrawing(drawing, false, true);
					out.write(ImageUtil.getBitmapBytes(ImageUtil.getThumbnail(bitmap, this)));
					out.close();
				}
				cursor.close();
			} catch (FileNotFoundException ex) {
		    	ex.printStackTrace();
		    	Log.e("EditDrawingActivity", ex);
		    }catch (IOException ex){
		    	ex.printStackTrace();
		    	Log.e("EditDrawingActivity", ex);
		    }catch (Exception ex) {
		    	ex.printStackTrace();
		    	Log.e("EditDrawingActivity", ex);
		    }
		}
	}
	
	/**
	 * Has three exits. A cancelled exit with CANCEL_ONBACKPRESSED finishes without setting a
	 * result. With a result path, the drawing is exported and onTaskExecuted finishes later.
	 * Otherwise RESULT_OK is returned at once with the incoming intent.
	 */
	public void saveDrawingAndExit(boolean cancelled) {
		if (cancelled && this.getIntent().getBooleanExtra(EXTRA_CANCEL_ONBACKPRESSED, false)) {
			this.finish();
		} else if (this.mResultPath != null) {
			System.gc();
			this.showProcessing();
			// exiting must be true before the task starts, so onTaskExecuted closes the activity
			// instead of showing a toast.
			this.exiting = true;
			new GenerateDrawingsTask(this, this, false).execute(Long.toString(this.mDrawingId));
		} else {
			this.setResult(RESULT_OK, this.getIntent());
			this.finish();
		}
	}
	
	/**
	 * Enables/Disables the zoom down button
	 * @param enabled
	 */
	public void enableZoomDownButton(boolean enabled) {
		((ImageButton) this.findViewById(R.id.zoomDown)).setEnabled(enabled);
		((ImageButton) this.findViewById(R.id.zoomDown)).setClickable(enabled);
	}
	
	/**
	 * Enables/Disables the zoom up button
	 * @param enabled
	 */
	public void enableZoomUpButton(boolean enabled) {
		((ImageButton) this.findViewById(R.id.zoomUp)).setEnabled(enabled);
		((ImageButton) this.findViewById(R.id.zoomUp)).setClickable(enabled);
	}
	
	/**
	 * Load the advertisement
	 */
	protected void doLoadAds() {
		//Check if the ads should be shown
		if ("true".equals(this.getString(R.string.show_adds)) && !ConfigurationUtil.hasProFeatures(this)) {
			// Ads are added only when the show_adds string resource equals "true" and the app
			// lacks pro features.
			AdMobUtil.addAdView(this);
		}
	}
	
	
	/**
	 * Never returns 0: an unset density becomes 1, which leaves the offsets in setDrawingMatrix in
	 * raw pixels and avoids dividing by zero.
	 */
	public float getDisplayDensity() {
		if (this.displayDensity == 0) {
			this.displayDensity = 1;
		}
		return this.displayDensity;
	}
	
	/**
	 * Read from the display metrics on first use and cached; a stored value of 0 is read again on
	 * the next call.
	 */
	public int getDisplayDensityDpi() {
		if (this.displayDensityDpi == 0) {
			this. displayDensityDpi = this.getResources().getDisplayMetrics().densityDpi;
		}
		return this.displayDensityDpi;
	}
}
