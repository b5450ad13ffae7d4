/*
 * Drives the folder-browsing dialog through Robolectric: it starts at a folder that does not
 * exist, climbs up, refuses a new folder whose name is taken, then picks a subfolder and checks
 * what the dialog returns.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlatec.dialog.folder.FolderDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FolderDialogTest extends AppTestCase
{
	@Test
	public void browsesUpAndDownRefusesAnExistingNameAndReturnsTheFolder() {
		// The tree lives in the app's cache folder; only base/plans is made, so the start path
		// plans/not yet does not exist.
		File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "base");
		new File(base, "plans").mkdirs();
		Intent intent = new Intent().putExtra("START_PATH", new File(base, "plans/not yet").getPath())
				.putExtra(FolderPreference.EXTRA_PREF_KEY, "export_folder");
		FolderDialog dialog = Robolectric.buildActivity(FolderDialog.class, intent).setup().get();
		// a missing start folder opens at its nearest parent
		assertEquals("Location: " + new File(base, "plans"), text(dialog, com.ixlatec.filedialog.R.id.path));

		ListView list = dialog.getListView();
		// Rows are maps whose "text" entry is the label shown; row 1 is the way up.
		assertEquals("../ (Up)", ((Map<?, ?>) list.getItemAtPosition(1)).get("text"));
		shadowOf(list).performItemClick(1);
		assertEquals("Location: " + base, text(dialog, com.ixlatec.filedialog.R.id.path));
		// Once at base, the last row is its one child, plans, shown with a trailing slash.
		assertEquals("plans/", ((Map<?, ?>) list.getItemAtPosition(list.getCount() - 1)).get("text"));

		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonNew).performClick();
		((EditText) dialog.findViewById(com.ixlatec.filedialog.R.id.fdEditTextFile)).setText("plans");
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonCreate).performClick();
		// A taken name gives this toast and leaves the create panel open, so Cancel must close it
		// before browsing on.
		assertEquals("Folder already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, dialog.findViewById(com.ixlatec.filedialog.R.id.fdLinearLayoutCreate).getVisibility());
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonCancel).performClick();

		shadowOf(list).performItemClick(list.getCount() - 1);
		// After clicking the plans row, Select returns that folder's path and echoes the
		// preference key sent in the intent.
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(new File(base, "plans").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
		assertEquals("export_folder", shadowOf(dialog).getResultIntent().getStringExtra(FolderPreference.EXTRA_PREF_KEY));
	}

	/**
	 * Reads a TextView's text by id; the tests use it for the location label.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
