package com.ixlatec.dmeasures;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.provider.FolderContentProvider;
import com.ixlatec.dmeasures.task.CreateDrawingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: photos to start from, drawings made of them as the app makes them, and a
 * fresh database for each test (the app keeps its database helpers in static fields).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * The device's storage: mounted, its public folders inside FileProvider's root, as on a phone
	 * (the host puts them apart). FileProvider keeps the roots it found in a static map: this
	 * test's storage is new.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new java.util.HashMap<>());
	}

	@After
	public void closeDatabases() {
		DatabaseEntities.closeDatabase();
		FolderContentProvider.closeDatabase();
	}

	/** Writes a JPEG photo: a grey field with a dark square in its middle. */
	public static File writeJpeg(File file, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(200, 200, 200));
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(Color.rgb(40, 40, 40));
		canvas.drawRect(width / 3f, height / 3f, 2 * width / 3f, 2 * height / 3f, paint);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	public static long defaultFolderId(Context context) {
		Cursor c = Folders.getFolderCursor(context, context.getString(R.string.default_folder_name));
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Makes a drawing of a new photo in the given folder, as the launcher does. */
	public static long createDrawing(Context context, long folderId, String photoName) throws IOException {
		File photo = writeJpeg(new File(context.getCacheDir(), photoName + ".jpg"), 400, 300);
		return new CreateDrawingTask(context, folderId).execute(Uri.fromFile(photo), -1L);
	}

	/** Draws a window's views as the screen shows them, which also runs their onDraw. */
	public static Bitmap screenshot(android.view.View root) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Answers a FolderDialog request as the user would: a new folder made where it starts, and chosen. */
	public static FolderDialog chooseNewFolder(android.content.Intent pick, String name) {
		FolderDialog dialog = org.robolectric.Robolectric.buildActivity(FolderDialog.class, pick).setup().get();
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonNew).performClick();
		((android.widget.EditText) dialog.findViewById(com.ixlatec.filedialog.R.id.fdEditTextFile)).setText(name);
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonCreate).performClick();
		dialog.findViewById(com.ixlatec.filedialog.R.id.fdButtonSelect).performClick();
		return dialog;
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			Thread.sleep(20);
		}
	}
}
