/*
 * A single activity switches its content between the list of help titles and a WebView. onCreate
 * builds both views and shows the list, whose cursor follows the activity's lifecycle through
 * startManagingCursor. A tap loads the item's asset page and shows it, and Back shows the list
 * again.
 */
package com.ixlatec.dmeasures.help;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixlatec.dmeasures.db.HelpItem;
import com.ixlatec.dmeasures.db.HelpItems;

/**
 * Lists the help items of the helpitems table; a tap shows the item's page from the assets.
 */
public class HelpItemListActivity extends Activity implements AdapterView.OnItemClickListener
{
	private ListView mList;
	private WebView mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = HelpItems.getHelpItemsCursor(this);
		startManagingCursor(cursor);
		mList = new ListView(this);
		mList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] {"title"}, new int[] {android.R.id.text1}));
		mList.setOnItemClickListener(this);
		mPage = new WebView(this);
		setContentView(mList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition returns the cursor moved to the tapped row, so HelpItem reads that
		// item.
		HelpItem item = new HelpItem((Cursor) parent.getItemAtPosition(position));
		mPage.loadUrl("file:///android_asset/" + item.filename);
		setContentView(mPage);
	}

	@Override
	public void onBackPressed() {
		// From a page back to the list, from the list out
		if (mPage.getParent() != null) {
			// The WebView has a parent only while it is the content view.
			setContentView(mList);
		} else {
			super.onBackPressed();
		}
	}
}
