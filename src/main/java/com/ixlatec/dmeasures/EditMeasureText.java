/*
 * Builds a multi-line text field and an OK button in code. onClick checks the text and returns it
 * together with the measure id.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the text or the comment of a measure. Takes "measure", "defaulttext" and
 * "ALLOW_EMPTY_VALUE"; returns "measure" and "text". An empty text is refused unless allowed.
 */
public class EditMeasureText extends Activity implements View.OnClickListener
{
	private EditText mText;
	private Button mOkay;
	private long mMeasureId;
	private boolean mAllowEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id defaults to -1 when it is missing. It is only echoed back, so the caller knows
		// which measure the text belongs to.
		mMeasureId = getIntent().getLongExtra("measure", -1);
		mAllowEmpty = getIntent().getBooleanExtra("ALLOW_EMPTY_VALUE", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mText = new EditText(this);
		mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The default text is applied only on first creation, so after a recreation the field
		// keeps what the user typed.
		if (savedInstanceState == null && getIntent().getStringExtra("defaulttext") != null)
			mText.setText(getIntent().getStringExtra("defaulttext"));
		layout.addView(mText);
		mOkay = new Button(this);
		mOkay.setText(android.R.string.ok);
		mOkay.setOnClickListener(this);
		layout.addView(mOkay);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		String text = mText.getText().toString();
		// Text of only spaces counts as empty, but the text is returned untrimmed.
		if (text.trim().length() == 0 && !mAllowEmpty) {
			mText.setError(getString(R.string.error_empty_text));
			return;
		}
		Intent result = new Intent();
		result.putExtra("measure", mMeasureId);
		result.putExtra("text", text);
		setResult(RESULT_OK, result);
		finish();
	}
}
