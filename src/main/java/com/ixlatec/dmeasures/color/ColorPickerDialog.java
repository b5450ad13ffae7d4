/*
 * Shows a color picker as a dialog: a hue selection view, a hue gradient square, a box for the
 * selected color, six history boxes, and OK and Cancel buttons. The dialog listens to both hue
 * views and routes their colorChanged calls. A hue change rebases the gradient and copies the
 * gradient's resulting color into the selected box. A gradient change updates the selected box
 * and, once a drag ends, pushes the color onto the history. OK sends the selected color to the
 * listener given in the constructor.
 */
package com.ixlatec.dmeasures.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixlatec.dmeasures.R;

public class ColorPickerDialog extends Dialog implements OnColorChangedListener, View.OnClickListener {

	//Hue gradient/selection view
	private HueSelectionView hueSelection;
	private HueGradientView hueGradient;
	
	//Box views
	private ColorBoxView selectedColor;
	
	//Action buttons
	private View mOkayButton;
	private View mCancelButton;

	//History color boxes
	private ColorBoxView historyColor1;
	private ColorBoxView historyColor2;
	private ColorBoxView historyColor3;
	private ColorBoxView historyColor4;
	private ColorBoxView historyColor5;
	private ColorBoxView historyColor6;
	
	private OnColorChangedListener mListener;
	/**
	 * Kept until initializeView has found the views, then applied to all three of them.
	 */
	private int mInitialColor;
	
	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		
		super(context);
		
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Inflate view
		this.initializeView();	

		setTitle("Pick a Color");
	}

	private void initializeView() {
		
		// The layout must hold every id looked up below; a missing view leaves a null field and
		// the next call on it fails.
		setContentView(R.layout.color_picker);     

		hueGradient = (HueGradientView) findViewById(R.id.hueGradient);
		hueGradient.setOnColorChangedListener(this);
		
		hueSelection = (HueSelectionView) findViewById(R.id.hueSelection);
		hueSelection.setOnColorChangedListener(this);
		
		selectedColor = (ColorBoxView) findViewById(R.id.selectedColor);
		
		//History colors
		historyColor1 = (ColorBoxView) findViewById(R.id.historyColor1);
		historyColor1.setOnClickListener(this);
		
		historyColor2 = (ColorBoxView) findViewById(R.id.historyColor2);
		historyColor2.setOnClickListener(this);
		
		historyColor3 = (ColorBoxView) findViewById(R.id.historyColor3);
		historyColor3.setOnClickListener(this);
		
		historyColor4 = (ColorBoxView) findViewById(R.id.historyColor4);
		historyColor4.setOnClickListener(this);
		
		historyColor5 = (ColorBoxView) findViewById(R.id.historyColor5);
		historyColor5.setOnClickListener(this);
		
		historyColor6 = (ColorBoxView) findViewById(R.id.historyColor6);
		historyColor6.setOnClickListener(this);
		
		//Action buttons
		mOkayButton = findViewById(R.id.okayButton);
        mOkayButton.setOnClickListener(this);
        
        mCancelButton = findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(this);

		selectedColor.setColor(mInitialColor);
		hueSelection.setColor(mInitialColor);
		// HueGradientView.setColor also derives the base hue and moves its cursor to match this
		// color.
		hueGradient.setColor(mInitialColor);
	}
	
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A failure to set the window format is only logged, and the dialog stays open.
        try {
        	this.getWindow().setFormat(PixelFormat.RGBA_8888);
        } catch (Exception ex) {
        	Log.e(this.getClass().getName(), ex.getMessage());
        }
    }

	public void colorChanged(int viewId, int color, boolean shifted) {

		if (viewId == R.id.hueSelection) {
		//Want to adjust base value for hue gradient view
			hueGradient.setBaseColor(color);
			selectedColor.setColor(hueGradient.getColor());
		} 
		else if (viewId == R.id.hueGradient) {

			//Show selected color
			selectedColor.setColor(color);
			
			// HueGradientView reports shifted as true only on ACTION_UP, so history records
			// finished drags and not every move.
			if (shifted) {
				
				// The copies run from the oldest box toward the newest, so each box takes its
				// neighbour's value before that value is replaced; the color in the sixth box is
				// dropped.
				historyColor6.setColor(historyColor5.getColor());
				historyColor5.setColor(historyColor4.getColor());
				historyColor4.setColor(historyColor3.getColor());
				historyColor3.setColor(historyColor2.getColor());
				historyColor2.setColor(historyColor1.getColor());
				
				//Add new color to history
				historyColor1.setColor(color);				
			}
		}
	}

	@Override
	public void onClick(View view) {
		
		if (view instanceof ColorBoxView) {
			
			ColorBoxView box = (ColorBoxView) view;
			int color = box.getColor();

			selectedColor.setColor(color);
			hueSelection.setColor(color);
			hueGradient.setColor(color);
			
		} else if (view.getId() == R.id.okayButton) {
            
			// OK reports the selected color and closes. Cancel goes through cancel(), so a cancel
			// listener on the dialog is also notified.
			if (mListener != null) {
				// The listener receives the OK button's id as viewId, with shifted false.
				mListener.colorChanged(view.getId(), selectedColor.getColor(), false);
			}
			dismiss();
			
        } else if (view.getId() == R.id.cancelButton) {
            
        	cancel();
        }
	}

}
