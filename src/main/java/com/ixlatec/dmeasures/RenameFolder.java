/*
 * Reuses CreateFolder's form and name check, prefills the current name, and overrides save to
 * update the folder instead of inserting one.
 */
package com.ixlatec.dmeasures;

import android.content.ContentValues;
import android.os.Bundle;

import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.Folders;

/**
 * Renames the folder whose id is the long extra "rename".
 */
public class RenameFolder extends CreateFolder
{
	private long mFolderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFolderId = getIntent().getLongExtra("rename", -1);
		// The name is prefilled only on first creation, so text edited before a recreation is
		// kept.
		if (savedInstanceState == null)
			mName.setText(Folder.getFolderName(this, mFolderId));
	}

	@Override
	void save(ContentValues values) {
		Folders.updateFolder(this, mFolderId, values);
		// The result carries no folder_id, only RESULT_OK.
		setResult(RESULT_OK);
	}
}
