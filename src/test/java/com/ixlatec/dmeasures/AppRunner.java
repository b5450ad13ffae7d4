package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: launches an activity of the manifest (the launcher unless
 * -Dapp.activity names another, with -Dapp.action and -Dapp.data) on a device with its storage
 * mounted, saves a PNG of its screen under target/ and prints the text it shows.
 */
public class AppRunner extends AppTestCase
{
	@Test
	public void run() throws Exception {
		Intent intent = new Intent(System.getProperty("app.action", Intent.ACTION_MAIN));
		if (System.getProperty("app.data") != null)
			intent.setData(Uri.parse(System.getProperty("app.data")));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(
				System.getProperty("app.activity", DrawingListActivity.class.getName()));
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// the screen's background tasks get two seconds to show their results
		for (int i = 0; i < 40; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			root = dialog.getWindow().getDecorView();
		File png = new File("target/screen.png");
		Bitmap bitmap = AppTestCase.screenshot(root);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activityClass.getSimpleName() + " saved to " + png.getAbsolutePath());
		printText(activity.getWindow().getDecorView());
		if (root != activity.getWindow().getDecorView())
			printText(root);
	}

	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
