/*
 * Gives the same picker as the dialog, but embedded inline in a layout and without OK or Cancel
 * buttons. A host reads and sets the choice through getSelectedColor and setSelectedColor. All
 * child views are looked up in onFinishInflate, so the layout must provide every id. Until
 * inflation has finished, the view fields are null and those two methods cannot be used.
 */
package com.ixlatec.dmeasures.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlatec.dmeasures.R;

public class ColorPickerView extends LinearLayout implements OnColorChangedListener, View.OnClickListener {
	
	//Hue gradient/selection view
	private HueSelectionView hueSelection;
	private HueGradientView hueGradient;
	
	//Box views
	private ColorBoxView selectedColor;
	
	//History color boxes
	private ColorBoxView historyColor1;
	private ColorBoxView historyColor2;
	private ColorBoxView historyColor3;
	private ColorBoxView historyColor4;
	private ColorBoxView historyColor5;
	private ColorBoxView historyColor6;
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		// No child view exists yet at this point, so wiring waits for onFinishInflate.
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {

		// Runs once the XML children are inflated, which is the earliest time findViewById can
		// find them.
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
	}
	
	@Override
	public void colorChanged(int viewId, int color, boolean shifted) {

		if (viewId == R.id.hueSelection) {
		//Want to adjust base value for hue gradient view
			hueGradient.setBaseColor(color);
			// The selected box shows the gradient's color after rebasing, that is the new hue with
			// the old saturation and value.
			selectedColor.setColor(hueGradient.getColor());
		} 
		else if (viewId == R.id.hueGradient) {
			
			selectedColor.setColor(color);
			
			// shifted marks the end of a drag on the gradient; the history moves one place and the
			// sixth color is dropped.
			if (shifted) {
				//Shift history colors by one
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
		// Only history or color boxes react to a click; any other view is ignored.
		if (view instanceof ColorBoxView) {
			
			ColorBoxView box = (ColorBoxView) view;
			int color = box.getColor();

			selectedColor.setColor(color);
			hueSelection.setColor(color);
			hueGradient.setColor(color);
		}
	}

	public int getSelectedColor() {
		// Returns what the selected box shows, which can differ from the gradient's color after a
		// history click or a hue change.
		return selectedColor.getColor();
	}

	public void setSelectedColor(int color) {
		// All three views are set so the box, the hue strip and the gradient cursor agree.
		selectedColor.setColor(color);
		hueSelection.setColor(color);
		hueGradient.setColor(color);
	}

}
