/*
 * Builds a name field and an OK button in code. onClick checks the name and passes it to save,
 * which subclasses override (RenameFolder updates instead of inserting), then finishes.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlatec.dmeasures.db.Folders;

/**
 * Asks for a folder's name and makes the folder; returns its id as "folder_id". An empty name is
 * refused.
 */
public class CreateFolder extends Activity implements View.OnClickListener
{
	/**
	 * Package-private so that RenameFolder can prefill the field.
	 */
	EditText mName;
	Button mOkay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mName = new EditText(this);
		mName.setSingleLine();
		mName.setHint(R.string.folder_name);
		layout.addView(mName);
		mOkay = new Button(this);
		mOkay.setText(R.string.okay);
		mOkay.setOnClickListener(this);
		layout.addView(mOkay);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed, so a name of only spaces counts as empty and the stored name has no
		// outer spaces.
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			mName.setError(getString(R.string.error_empty_text));
			return;
		}
		ContentValues values = new ContentValues(1);
		values.put("name", name);
		save(values);
		finish();
	}

	/**
	 * Inserts the folder through Folders.insertFolder and returns that call's result as
	 * "folder_id". This is the hook that subclasses replace.
	 */
	void save(ContentValues values) {
		setResult(RESULT_OK, new Intent().putExtra("folder_id", Folders.insertFolder(this, values)));
	}
}
