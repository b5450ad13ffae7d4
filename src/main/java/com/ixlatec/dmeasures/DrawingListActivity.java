/*
 * Lists the drawings of folder mFolderId through the content provider and refreshes the list in
 * onResume and after each task. mFolderId starts at -1. findDefaultFolder resolves it whenever it
 * names no existing folder, and a folder picked from the menu replaces it. An expired trial sets
 * mExpired, which leaves the list unloaded and the menu empty. New drawing picks an image, builds
 * the drawing off the main thread and opens it. Backup and restore tasks report back through
 * onTaskExecuted.
 */
package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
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

import com.ixlatec.dmeasures.backup.DMeasuresXmlExporter;
import com.ixlatec.dmeasures.backup.DMeasuresXmlExporterTask;
import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Setup;
import com.ixlatec.dmeasures.restore.DMeasuresXmlImporterTask;
import com.ixlatec.dmeasures.restore.ImportDataXmlTask;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.task.ImportTrialDataTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.util.AppRater;
import com.ixlatec.dmeasures.util.ConfigurationUtil;
import com.ixlatec.util.drupal.DrupalException;
import com.ixlatec.util.drupal.DrupalUtil;

import java.io.File;

/**
 * The launcher: lists the drawings of a folder, the default folder at first, through the content
 * provider. A tap opens the drawing in the editor; "New drawing" makes one from a picked image.
 * Its menu starts the other screens and the backup tasks.
 */
public class DrawingListActivity extends ListActivity implements TaskListener
{
	/**
	 * Request codes for startActivityForResult; they are compared in onActivityResult.
	 */
	public static final int PICK_IMAGE_RESULT = 1;
	private static final int PICK_FOLDER_RESULT = 6;
	private static final int MENU_NEW_DRAWING = 1;
	private static final int MENU_SHARE = 5;
	private static final int MENU_FOLDER = 6;
	private static final int MENU_SETTINGS = 7;
	private static final int MENU_BACKUP = 80;
	private static final int MENU_VERIFY_BACKUP = 81;
	private static final int MENU_RESTORE_MERGE = 82;
	private static final int MENU_RESTORE_REPLACE = 83;
	private static final int MENU_IMPORT_TRIAL = 84;

	/**
	 * -1 means no folder, and then the menu hides New drawing.
	 */
	private long mFolderId = -1;
	private boolean mExpired;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRater.app_launched(this);
		// Usage is logged only when the configuration asks for it.
		if (ConfigurationUtil.logAppUsage(this))
			logAppUsage(getApplicationContext());

		if (isTrialExpired()) {
			mExpired = true;
			showExpired();
		}
	}

	/** The default folder by its name, else folder 2; -1 when neither is there. */
	private void findDefaultFolder() {
		// Set to 2 before the lookup, so that folderExists, which reads mFolderId, tests folder 2
		// when no folder has the default name.
		mFolderId = 2;
		Cursor folder = Folders.getFolderCursor(this, getString(R.string.default_folder_name));
		if (folder.moveToFirst())
			mFolderId = folder.getLong(0);
		else if (!folderExists())
			mFolderId = -1;
		folder.close();
	}

	/**
	 * Queries Folders for mFolderId and reports whether a row came back, closing the cursor either
	 * way.
	 */
	private boolean folderExists() {
		Cursor folder = Folders.getFolderCursor(this, mFolderId);
		boolean exists = folder.moveToFirst();
		folder.close();
		return exists;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the trial has expired, the list stays unloaded and the dialog from onCreate is all
		// that shows.
		if (mExpired)
			return;
		// Runs on every resume, so the list falls back to the default folder whenever mFolderId
		// names no existing folder.
		if (!folderExists())
			findDefaultFolder();
		showFolder();
	}

	private static void logAppUsage(final android.content.Context context) {
		// The network call runs on its own thread, off the main thread; a failure is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					DrupalUtil.logAppUsage(context, context.getString(R.string.check_license));
				} catch (DrupalException e) {
					Log.e("Usage log failed: " + e.getMessage(), e);
				}
			}
		}.start();
	}

	private boolean isTrialExpired() {
		if (!ConfigurationUtil.isTrialVersion(this))
			return false;
		Setup setup = Setup.getInstance(this);
		// The trial counts as expired when the Setup flag is set or when expiredate lies in the
		// past.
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
		// Selects the drawings of mFolderId, sorted by name. The first call creates the adapter;
		// later calls swap the cursor with changeCursor, which closes the old one.
		// invalidateOptionsMenu rebuilds the menu, so New drawing follows mFolderId.
		Cursor drawings = getContentResolver().query(DrawingColumns.CONTENT_URI, DrawingColumns.QUERY_COLUMNS,
				"folderId=?", new String[] { Long.toString(mFolderId) }, "name ASC");
		if (getListAdapter() == null)
			setListAdapter(new SimpleCursorAdapter(this, android.R.layout.activity_list_item, drawings,
					new String[] { "name", "thumbnail" }, new int[] { android.R.id.text1, android.R.id.icon }));
		else
			((SimpleCursorAdapter) getListAdapter()).changeCursor(drawings);
		invalidateOptionsMenu();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With a cursor adapter, id is the drawing's _id.
		openDrawing(id);
	}

	private void openDrawing(long drawingId) {
		Intent edit = new Intent(this, EditDrawingActivity.class);
		edit.putExtra(EditDrawingActivity.EXTRA_ID_DRAWING, drawingId);
		startActivity(edit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu at all.
		if (mExpired)
			return false;
		// New drawing needs a folder to put the drawing in.
		if (mFolderId >= 0)
			menu.add(0, MENU_NEW_DRAWING, 0, R.string.new_drawing);
		menu.add(0, MENU_FOLDER, 0, R.string.menu_folder);
		menu.add(0, MENU_BACKUP, 0, R.string.menu_backup);
		menu.add(0, MENU_VERIFY_BACKUP, 0, R.string.menu_verify_backup);
		menu.add(0, MENU_RESTORE_MERGE, 0, R.string.menu_restore_merge);
		menu.add(0, MENU_RESTORE_REPLACE, 0, R.string.menu_restore_replace);
		// Importing trial data is offered only outside the trial version.
		if (!ConfigurationUtil.isTrialVersion(this))
			menu.add(0, MENU_IMPORT_TRIAL, 0, R.string.menu_import_trial);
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
		case MENU_FOLDER:
			// The folder's URI comes back in onActivityResult, which parses its id.
			startActivityForResult(new Intent(FolderPicker.PICK_ACTION, FolderColumns.CONTENT_URI), PICK_FOLDER_RESULT);
			return true;
		case MENU_BACKUP:
			// The backup is written into getBackupFile's folder, the same file that verify and
			// restore read.
			new DMeasuresXmlExporterTask(this).execute(DatabaseHelper.DATABASE_NAME, DMeasuresXmlExporter.XML_FILENAME,
					getBackupFile().getParent(), "true", "true");
			return true;
		case MENU_VERIFY_BACKUP:
		case MENU_RESTORE_MERGE:
		case MENU_RESTORE_REPLACE:
			// The three items share one task. Verify uses MODE_VERIFY, merge and replace use
			// MODE_PROCESS, and the last argument is true only for replace.
			new DMeasuresXmlImporterTask(DatabaseEntities.getDatabaseHelper(this).getWritableDatabase(), this, this,
					item.getItemId() == MENU_VERIFY_BACKUP ? ImportDataXmlTask.MODE_VERIFY : ImportDataXmlTask.MODE_PROCESS,
					item.getItemId() == MENU_RESTORE_REPLACE).execute(getBackupFile().getAbsolutePath());
			return true;
		case MENU_IMPORT_TRIAL:
			new ImportTrialDataTask(this, this).execute();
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
		// A picked folder becomes mFolderId. onResume, which Android calls after this, then lists
		// it.
		if (requestCode == PICK_FOLDER_RESULT && resultCode == RESULT_OK)
			mFolderId = ContentUris.parseId(data.getData());
		if (requestCode == PICK_IMAGE_RESULT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// CreateDrawingTask runs inside doInBackground, so the image work stays off the main
			// thread. Only a positive drawing id opens the editor.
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

	/** The backup's zip, in the app's folder "backup" on external storage. */
	public File getBackupFile() {
		return new File(getExternalFilesDir("backup"), DMeasuresXmlExporter.XML_FILENAME + ".zip");
	}

	/**
	 * A null result means success; any other result's toString becomes the error message. The
	 * default folder is looked up again and listed afterwards, because a restore may have changed
	 * the folders.
	 */
	public void onTaskExecuted(AsyncTask task, Object result) {
		new AlertDialog.Builder(this)
			.setTitle(result == null ? R.string.title_done : R.string.title_error)
			.setMessage(result == null ? getString(R.string.task_success) : result.toString())
			.setPositiveButton(android.R.string.ok, null)
			.show();
		findDefaultFolder();
		showFolder();
	}

	/**
	 * Progress is not shown.
	 */
	public void onProgessUpdate(int progress) {
	}

	public void onMaximumUpdate(int max) {
	}
}
