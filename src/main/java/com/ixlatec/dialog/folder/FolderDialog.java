/*
 * Lets the user walk the file system one folder at a time and returns the folder being shown.
 * onCreate opens the nearest existing directory of START_PATH. showFolder builds the rows and,
 * through addRow, records each row's target path in mPaths at the same index, so onListItemClick
 * maps a tapped position straight back to a path. mCurrentPath is both what Select returns and
 * where Create makes a new folder. New and Cancel switch between the create panel and the select
 * panel.
 */
package com.ixlatec.dialog.folder;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatec.filedialog.R;
import com.ixlatec.folder.util.FolderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Browses the folders of the device from START_PATH and returns the chosen one as RESULT_PATH.
 * Folders that cannot be written are listed only with SHOW_UNWRITABLE_FOLDERS; EXTRA_PREF_KEY is
 * handed back as given.
 */
public class FolderDialog extends ListActivity implements View.OnClickListener {
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SHOW_UNWRITABLE_FOLDERS = "SHOW_UNWRITABLE_FOLDERS";
	public static final String EXTRA_PREF_KEY = "EXTRA_PREF_KEY";
	private static final String ROOT = "/";

	private String mCurrentPath = ROOT;
	private ArrayList<String> mPaths = new ArrayList<String>();
	private boolean mShowUnwritable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled is set first, so Back or any exit other than Select reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.folder_dialog_main);
		findViewById(R.id.fdButtonNew).setOnClickListener(this);
		findViewById(R.id.fdButtonSelect).setOnClickListener(this);
		findViewById(R.id.fdButtonCancel).setOnClickListener(this);
		findViewById(R.id.fdButtonCreate).setOnClickListener(this);

		mShowUnwritable = getIntent().getBooleanExtra(SHOW_UNWRITABLE_FOLDERS, false);
		String startPath = getIntent().getStringExtra(START_PATH);
		// a start folder that does not exist (yet) opens at its nearest existing parent
		File start = startPath != null ? new File(startPath) : new File(ROOT);
		// Climbs to the parent while the path is no directory; "/a/b/c" with only "/a" existing
		// opens "/a". It stops at the root, whose getParentFile is null, even if the root is no
		// directory.
		while (start.getParentFile() != null && !start.isDirectory()) {
			start = start.getParentFile();
		}
		showFolder(start.getAbsolutePath());
	}

	private void showFolder(String path) {
		File folder = new File(path);
		// listFiles returns null when the folder can't be read. The folder is then shown empty
		// with a toast, but it still becomes the current path.
		File[] files = folder.listFiles();
		if (files == null) {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			files = new File[0];
		}
		mCurrentPath = path;
		((TextView) findViewById(R.id.path)).setText(getString(R.string.location) + ": " + path);

		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// mPaths is rebuilt together with rows through addRow, and both must grow in step so that
		// list positions match paths.
		mPaths.clear();
		// Root and up rows appear only when there is a parent, so the root itself shows neither.
		if (folder.getParent() != null) {
			addRow(rows, ROOT, getString(R.string.root), R.drawable.root);
			addRow(rows, folder.getParent(), "../ (" + getString(R.string.up) + ")", R.drawable.level_up);
		}
		for (String storage : FolderUtil.getStorageDirectories()) {
			// Storage directories are offered as shortcuts, except the one that is the folder
			// being shown.
			if (!storage.equals(path)) {
				addRow(rows, storage, getString(R.string.sdcard) + " " + storage, R.drawable.sdcard);
			}
		}
		// File compares by path name, so folders are listed in path order.
		Arrays.sort(files);
		for (File file : files) {
			// Only directories are listed. Unwritable ones appear only with
			// SHOW_UNWRITABLE_FOLDERS, and then with the no-access icon.
			if (file.isDirectory() && (mShowUnwritable || file.canWrite())) {
				addRow(rows, file.getAbsolutePath(), file.getName() + "/",
						file.canWrite() ? R.drawable.folder : R.drawable.folder_noaccess);
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.folder_dialog_row,
				new String[] { "text", "image" }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	/**
	 * Appends one adapter row, whose keys "text" and "image" match the SimpleAdapter's from array,
	 * and appends its path to mPaths at the same index.
	 */
	private void addRow(ArrayList<HashMap<String, Object>> rows, String path, String text, int image) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("text", text);
		row.put("image", image);
		rows.add(row);
		mPaths.add(path);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File folder = new File(mPaths.get(position));
		// An unreadable target leaves the current folder shown and only toasts.
		if (folder.canRead()) {
			showFolder(folder.getAbsolutePath());
		} else {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows either the create panel or the select panel, never both.
	 */
	private void showCreate(boolean create) {
		findViewById(R.id.fdLinearLayoutCreate).setVisibility(create ? View.VISIBLE : View.GONE);
		findViewById(R.id.fdLinearLayoutSelect).setVisibility(create ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fdButtonNew) {
			((EditText) findViewById(R.id.fdEditTextFile)).setText("");
			showCreate(true);
		} else if (v.getId() == R.id.fdButtonCancel) {
			showCreate(false);
		} else if (v.getId() == R.id.fdButtonCreate) {
			// The name is trimmed, and an empty name does nothing at all, with no message.
			String name = ((EditText) findViewById(R.id.fdEditTextFile)).getText().toString().trim();
			if (name.length() == 0) {
				return;
			}
			File folder = new File(mCurrentPath, name);
			// An existing name is refused, whether it is a file or a folder. On success the dialog
			// moves into the new folder, so Select would return it.
			if (folder.exists()) {
				Toast.makeText(this, R.string.folder_already_exists, Toast.LENGTH_SHORT).show();
			} else if (folder.mkdir()) {
				showCreate(false);
				showFolder(folder.getAbsolutePath());
			} else {
				Toast.makeText(this, R.string.folder_creation_failed, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.fdButtonSelect) {
			Intent result = new Intent();
			result.putExtra(RESULT_PATH, mCurrentPath);
			// SettingsActivity uses this extra as the preference key under which it stores the
			// returned path.
			result.putExtra(EXTRA_PREF_KEY, getIntent().getStringExtra(EXTRA_PREF_KEY));
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
