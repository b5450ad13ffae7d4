/*
 * Starts without a cursor. Each cursor given to changeCursor is bound row by row in bindView, and
 * the adapter then asks the activity to show the list. Typed filter text reaches
 * runQueryOnBackgroundThread, which queries through the activity. mLoading keeps isEmpty false
 * until setLoading(false).
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;

/**
 * The rows of FolderPicker: each folder's name, checked when it is the selected one. Typed filter
 * text is queried through the activity.
 */
public class FolderListAdapter extends SimpleCursorAdapter
{
	private final ASyncQueryActivity mActivity;
	/**
	 * True until setLoading(false) is called, so no empty text shows before the first query ends.
	 */
	private boolean mLoading = true;
	private long mSelectedId = -1;

	public FolderListAdapter(Context context, ASyncQueryActivity activity, int layout, String[] from, int[] to) {
		super(context, layout, null, from, to, 0);
		mActivity = activity;
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	public void setSelectedId(long id) {
		mSelectedId = id;
	}

	/** No empty text while a query runs. */
	@Override
	public boolean isEmpty() {
		return !mLoading && super.isEmpty();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		String name = cursor.getString(cursor.getColumnIndex("name"));
		CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
		// A row named "$UP$" is shown as the localized "up" text.
		text.setText("$UP$".equals(name) ? context.getString(R.string.up) : name);
		// A row is checked when its _id equals mSelectedId; with the default -1 none is checked.
		text.setChecked(cursor.getLong(cursor.getColumnIndex("_id")) == mSelectedId);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// This runs for every new cursor, including those produced by filtering.
		mActivity.makeListShown();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// sync is true so that doQuery returns the cursor directly, since this method must return
		// a result.
		return mActivity.doQuery(true, 0, constraint == null ? null : constraint.toString());
	}
}
