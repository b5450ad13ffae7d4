package com.ixlatec.dmeasures.color;

public interface OnColorChangedListener
{
	/**
	 * @param viewId the view whose colour changed
	 * @param shifted true while the colour is still being moved
	 */
	public void colorChanged(int viewId, int color, boolean shifted);
}
