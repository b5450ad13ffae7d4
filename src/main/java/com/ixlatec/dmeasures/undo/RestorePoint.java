package com.ixlatec.dmeasures.undo;

import android.os.Parcelable;

/**
 * One undoable change; kept in the activity's saved state, hence Parcelable.
 */
public interface RestorePoint extends Parcelable
{
	/**
	 * @param undo true to undo the change, false to redo it
	 */
	public void restore(boolean undo);
}
