package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Setup;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.util.AppRater;
import com.ixlatec.dmeasures.util.ConfigurationUtil;

/**
 * The launcher: lists the drawings of a folder, the default folder at first, through the content
 * provider. A tap opens the drawing in the editor; "New drawing" makes one from a picked image.
 */
public class DrawingListActivity extends ListActivity
{
	public static final int PICK_IMAGE_RESULT = 1;
	private static final int MENU_NEW_DRAWING = 1;
	private static final int MENU_SHARE = 5;
	private static final int MENU_SETTINGS = 7;

	private long mFolderId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRater.app_launched(this);

		if (isTrialExpired()) {
			showExpired();
			return;
		}
		Cursor folder = Folders.getFolderCursor(this, getString(R.string.default_folder_name));
		if (folder.moveToFirst())
			mFolderId = folder.getLong(0);
		folder.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFolderId >= 0)
			showFolder();
	}

	private boolean isTrialExpired() {
		if (!ConfigurationUtil.isTrialVersion(this))
			return false;
		Setup setup = Setup.getInstance(this);
		return setup.expired || setup.expiredate.getTime() < System.currentTimeMillis();
	}

	private void showExpired() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.trial_expired_title)
			.setMessage(R.string.trial_expired_message)
			.setPositiveButton(android.R.string.ok, null)
			.setNeutralButton(String.format(getString(R.string.apprater_buy), ConfigurationUtil.getAppTitle(this, false)),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ ConfigurationUtil.getAppPackage(DrawingListActivity.this, false))));
						}
					})
			.show();
	}

	private void showFolder() {
		Cursor drawings = getContentResolver().query(DrawingColumns.CONTENT_URI, DrawingColumns.QUERY_COLUMNS,
				"folderId=?", new String[] { Long.toString(mFolderId) }, "name ASC");
		if (getListAdapter() == null)
			setListAdapter(new SimpleCursorAdapter(this, android.R.layout.activity_list_item, drawings,
					new String[] { "name", "thumbnail" }, new int[] { android.R.id.text1, android.R.id.icon }));
		else
			((SimpleCursorAdapter) getListAdapter()).changeCursor(drawings);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		openDrawing(id);
	}

	private void openDrawing(long drawingId) {
		Intent edit = new Intent(this, EditDrawingActivity.class);
		edit.putExtra(EditDrawingActivity.EXTRA_ID_DRAWING, drawingId);
		startActivity(edit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mFolderId < 0)
			return false;
		menu.add(0, MENU_NEW_DRAWING, 0, R.string.new_drawing);
		menu.add(0, MENU_SHARE, 0, R.string.menu_share);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW_DRAWING:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_IMAGE_RESULT);
			return true;
		case MENU_SHARE:
			startActivity(new Intent(SharePicker.PICK_ACTION));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_IMAGE_RESULT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new AsyncTask<Uri, Void, Long>() {
				@Override
				protected Long doInBackground(Uri... uris) {
					return new CreateDrawingTask(DrawingListActivity.this, mFolderId).execute(uris[0], -1L);
				}

				@Override
				protected void onPostExecute(Long drawingId) {
					if (drawingId > 0)
						openDrawing(drawingId);
				}
			}.execute(data.getData());
		}
	}
}
