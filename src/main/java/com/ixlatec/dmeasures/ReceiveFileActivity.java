/*
 * Captures a photo into a caller-supplied URI, lets the user mark it up, and then writes the
 * rendered result back to that URI. onCreate starts the camera with the intent's data URI as
 * output. A successful capture runs CreateTask, which makes a working drawing in the default
 * folder and opens the editor. A successful edit runs GenerateDrawingsTask, whose result reaches
 * onTaskExecuted and is moved onto the output path. Each outcome ends in exit, which deletes the
 * working drawing, removes the output file when cancelled, and finishes with the original intent
 * as the result.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.task.GenerateDrawingsTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.folder.util.FolderUtil;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ReceiveFileActivity extends Activity implements TaskListener {

	private static final String STATE_OUTPUTFILE_URI = "OUTPUTFILE_URI";

	private static final String STATE_INTENT_ACTION = "INTENT_ACTION";

	private static final String STATE_DRAWING_ID = "DRAWING_ID";

	protected String intentAction;

	protected Uri outputFileUri;

	protected long drawingId;

	/**
	 * These are request codes for startActivityForResult, matched in onActivityResult; they are
	 * not result codes.
	 */
	public static final int RESULT_CAMERA = 1;
	public static final int RESULT_EDIT_IMAGE = 2;

	public ReceiveFileActivity() {
		// default intent-filter action


		intentAction = "com.ixlatec.dmeasures.ACTION_SEND_FILE";
		// -1 means no working drawing exists yet, so exit skips deletion until CreateTask stores
		// an id.
		drawingId = -1;
		outputFileUri = null;
	}

	// ---------------------------------------------------
	// Activity methods
	// ---------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* load state */
		initialize(savedInstanceState);
	}

	private void initialize(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_edit);


		// A fresh start reads the intent and launches the camera. A recreated activity only
		// restores its fields and waits for the pending camera or editor result. Without a data
		// URI, the activity finishes as cancelled.
		if (savedInstanceState == null
				|| !savedInstanceState.containsKey(STATE_INTENT_ACTION)) {
			/* get intent informations */

			final Intent intent = getIntent();

			intentAction = intent.getAction();

			if (intent.getData() != null) {
				// uri included in intent
				outputFileUri = intent.getData();

			} else {
				// uri not included in intent

				exit(true);
			}


			if (outputFileUri != null) {

				Intent cameraAhtivity = new Intent("android.media.action.IMAGE_CAPTURE");

				// The camera writes the full image to outputFileUri instead of returning a
				// thumbnail, so the file at that URI is the capture that CreateTask reads.
				cameraAhtivity.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				cameraAhtivity.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

				startActivityForResult(cameraAhtivity, RESULT_CAMERA);
			} else {
				exit(true);
			}

		} else {
            /* restore state */
			intentAction = savedInstanceState.getString(STATE_INTENT_ACTION);

			if (savedInstanceState.containsKey(STATE_DRAWING_ID)) {
				drawingId = savedInstanceState.getLong(STATE_DRAWING_ID);
			}

			if (savedInstanceState.containsKey(STATE_OUTPUTFILE_URI)) {
				// uri included in S.I.Bundle
				outputFileUri = Uri.parse(savedInstanceState
						.getString(STATE_OUTPUTFILE_URI));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/* save state */
		outState.putString(STATE_INTENT_ACTION, intentAction);
		outState.putString(STATE_OUTPUTFILE_URI, outputFileUri.toString());

		outState.putLong(STATE_DRAWING_ID, drawingId);

	}

	// ---------------------------------------------------
	// Activity logic methods
	// ---------------------------------------------------

	/**
	 * Exit routine.
	 *
	 * @param canceled
	 *            true if the edition was aborted by the user or its file was not saved, false
	 *            otherwise.
	 */
	protected void exit(boolean canceled) {

		if (drawingId > 0) {
			Drawings.deleteDrawing(this, drawingId);
		}


		Intent result;
		int resultCode;

		if (canceled) {
			// canceled, delete file
			if (outputFileUri != null) {
				// getPath treats the URI as a plain file path, so only file-style URIs map to a
				// real file here.
				File f = new File(outputFileUri.getPath());

				if (f.exists()) {
					f.delete();
				}
			}

			result = getIntent();
			resultCode = RESULT_CANCELED;
		} else {
			result = getIntent();
			resultCode = RESULT_OK;
		}

		setResult(resultCode, result);

		finish();
	}

	// ---------------------------------------------------
	// android.app.Activity methods
	// ---------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		switch (requestCode) {
			case RESULT_CAMERA: {
				// back from camera

				if (resultCode == RESULT_OK) {

					new CreateTask().execute(outputFileUri);

				} else {
					// not modified, e.g. canceled
					exit(true);

				}
				break;
			}

			case RESULT_EDIT_IMAGE: {
				// back from edit image

				if (resultCode == RESULT_OK) {
					generateFile();
				} else {
					// not modified, e.g. canceled
					exit(true);
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		exit(true);
	}

	private class CreateTask extends AsyncTask<Uri, Void, Long> {

		@Override
		protected Long doInBackground(Uri... params) {

			Uri inputUri = params[0];

			// find default folder id

			long folder_id = 2;

			// Looks up the folder named by default_folder_name and takes column 0 of its first row
			// as the id. If the cursor is null or empty, the initial folder_id of 2 stays.
			Cursor folders = Folders.getFolderCursor(ReceiveFileActivity.this,
					getResources().getString(R.string.default_folder_name));

			if (folders != null) {
				if (folders.moveToFirst()) {

					folder_id = folders.getLong(0);

				}
				folders.close();
			}

			if (inputUri == null && getIntent().getData() != null) {
				inputUri = getIntent().getData();
			}

			// Create Drawing from inputUri

			return new CreateDrawingTask(ReceiveFileActivity.this, folder_id)
					.execute(inputUri, -1L);
		}

		@Override
		protected void onPostExecute(Long result) {

			// Stored so that exit can delete the working drawing and generateFile can pass its id.
			// The editor receives the same id and is told to cancel on back press.
			drawingId = result.longValue();

			Intent editDrawing = new Intent();
			editDrawing.setClass(ReceiveFileActivity.this,
					EditExternalPictureActivity.class);
			editDrawing.putExtra("ID_DRAWING", result);
			editDrawing.putExtra("CANCEL_ONBACKPRESSED", true);

			startActivityForResult(editDrawing, RESULT_EDIT_IMAGE);
		}
	}

	protected void generateFile() {

		try {
			// Requests a garbage collection and pauses 50 ms before generation starts; an
			// interruption only shortens the pause.
			System.gc();
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			// ignore interruption
		}

		new GenerateDrawingsTask(this, this).execute(
				// pass drawing id
				new String[]{Long.toString(drawingId)});
	}
	@Override
	public void onTaskExecuted(AsyncTask sender, Object result) {

		if (result == null) {
			// error
			exit(true);
			return;
		}

		// The result maps names to URIs of generated files. A null result or an empty map ends as
		// cancelled.
		HashMap<String, Uri> tempfiles = (HashMap<String, Uri>) result;

		if (tempfiles.size() == 0) {
			exit(true);
			return;
		}

		List<String> list = FolderUtil.getStorageDirectoriesList();

		boolean error = false;

		// only the first file is used
		Set<String> keys = tempfiles.keySet();
		// The loop breaks after one entry, so with several entries the one used depends on HashMap
		// iteration order.
		for (String key : keys) {
			Uri uri = tempfiles.get(key);

			try {
				File temp = FileUtil.getFileFromUri(this, uri);

				File dest = new File(outputFileUri.getPath());

				// Any existing file at the output path is removed first, so the move or copy
				// replaces it.
				if (dest.exists()) {
					dest.delete();
				}

				boolean inStorage = false;

				for (String f : list) {
					if (dest.getAbsolutePath().startsWith(f)) {
						inStorage = true;
						break;
					}

				}

				// If the destination lies under a storage directory from the list, the file is
				// copied and the temporary file deleted. Otherwise renameTo moves it, and a failed
				// rename counts as an error.
				if (inStorage) {
					FileUtil.copyFile(temp, dest); // copy file and delete
					// original
					temp.delete();
				} else {
					if (temp.renameTo(dest)) {
						// File moved
					} else {
						error = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}

			break;
		}

		String msg;

		if (error) {
			msg = String.format(getResources()
							.getString(R.string.msg_save_error),
					outputFileUri.getPath());
		} else {
			msg = String.format(getResources().getString(R.string.msg_save_done),
					outputFileUri.getPath());
		}

		Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG).show();

		// On error, exit treats the run as cancelled: it deletes the output file and returns
		// RESULT_CANCELED.
		exit(error);
	}

	/**
	 * Progress callbacks from the generation task are ignored.
	 */
	@Override
	public void onProgessUpdate(int progress) {
	}

	@Override
	public void onMaximumUpdate(int max) {
	}

}
