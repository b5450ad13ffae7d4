/*
 * Checks that starting the app posts one usage node to a local Drupal Services server, and that
 * the rate prompt behaves as expected. Each server test starts a `DrupalServer` through
 * `startServer` and reads the nodes it stored through `field`; `stopServer` shuts it down after
 * every test. The rate-prompt test drives repeated launches with `launch`, finds prompt buttons by
 * their formatted label with `button` and `find`, and moves the stored first-launch time with
 * `firstLaunchDaysAgo`.
 */
package com.ixlatec.dmeasures;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlatec.util.drupal.DrupalException;
import com.ixlatec.util.drupal.DrupalUtil;

import drupal.DrupalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UsageLogTest extends AppTestCase
{
	/** the user and password the app logs in with */
	static final String USER = "mobile", PASSWORD = "PASSWORD_PLACEHOLDER";

	/**
	 * Set only by `startServer`; it stays null in tests that start none, or once a test has
	 * stopped it itself.
	 */
	DrupalServer server;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The server checks logins against this password, so passing another one makes the app's login
	 * fail with 401.
	 */
	void startServer(String password) throws Exception {
		server = new DrupalServer(8765, USER, password, "rest/");
		server.start();
	}

	@After
	public void stopServer() {
		// Skips tests that never started a server or already stopped and cleared it, so no server
		// is stopped twice.
		if (server != null)
			server.stop();
	}

	/**
	 * Reads the value in the layout the node is posted in, node[name]["und"][0]["value"]; a
	 * missing field ends in an exception rather than null.
	 */
	static String field(JsonObject node, String name) {
		return node.getAsJsonObject(name).getAsJsonArray("und").get(0).getAsJsonObject().get("value").getAsString();
	}

	@Test
	public void startingTheAppStoresOneUsageNode() throws Exception {
		startServer(PASSWORD);
		DrawingListActivity launcher = Robolectric.setupActivity(DrawingListActivity.class);
		// The node is posted off the main thread while the launcher starts, so the test idles
		// until the server holds it.
		idleUntil(() -> server.nodes.size() == 1);
		JsonObject node = server.nodes.get(0);
		assertEquals("app_usage_log", node.get("type").getAsString());
		assertEquals(launcher.getString(R.string.app_name), node.get("title").getAsString());
		assertEquals(Build.BOARD, field(node, "field_android_build_board"));
		assertEquals(Build.DISPLAY, field(node, "field_android_build_display"));
		assertEquals("demo", field(node, "field_license_client"));
		assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName, field(node, "field_app_version_name"));
		assertNotNull(launcher.getListAdapter());

		// The server's nid is the node count after storing, so this second node answers "2".
		assertEquals("2", DrupalUtil.logAppUsage(app(), "demo"));
		assertEquals(2, server.nodes.size());
	}

	@Test
	public void testScreenShowsTheNodesAnswer() throws Exception {
		startServer(PASSWORD);
		test.demo.Test screen = Robolectric.setupActivity(test.demo.Test.class);
		TextView text = (TextView) screen.findViewById(test.demo.R.id.text);
		// Waits until the screen's text becomes the server's JSON answer; before that it does not
		// start with "{".
		idleUntil(() -> text.getText().toString().startsWith("{"));
		// The nid is "1" because this is the first node stored.
		assertEquals("1", new JSONObject(text.getText().toString()).getString("nid"));
		assertEquals(Build.DISPLAY, field(server.nodes.get(0), "field_android_build_display"));
	}

	@Test
	public void wrongPasswordOrNoServerThrowsAndTheAppStillStarts() throws Exception {
		startServer("another password");
		// A login rejected with 401 must come back as a `DrupalException`, and the launcher must
		// still build its list.
		assertThrows(DrupalException.class, () -> DrupalUtil.logAppUsage(app(), "demo"));
		assertNotNull(Robolectric.setupActivity(DrawingListActivity.class).getListAdapter());
		assertEquals(0, server.nodes.size());

		server.stop();
		// Cleared so `stopServer` does not stop it a second time; the next call then finds nothing
		// listening on the port.
		server = null;
		assertThrows(DrupalException.class, () -> DrupalUtil.logAppUsage(app(), "demo"));
		assertNotNull(Robolectric.setupActivity(DrawingListActivity.class).getListAdapter());
	}

	/** Starts the launcher and gives the rate prompt it shows, or null. */
	static Dialog launch() {
		// Clears earlier dialogs so `getLatestDialog` can only give one shown by this launch.
		ShadowDialog.reset();
		Robolectric.setupActivity(DrawingListActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static Button button(Dialog dialog, int text) {
		// Button labels are format strings filled with the app's name, so the text to look for is
		// built the same way.
		return find(dialog.getWindow().getDecorView(), String.format(app().getString(text), app().getString(R.string.app_name)));
	}

	/**
	 * Depth-first search of the view tree for a button with exactly this text; a leaf that doesn't
	 * match ends the loop at once and gives null.
	 */
	static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (find(((ViewGroup) view).getChildAt(i), text) != null)
				return find(((ViewGroup) view).getChildAt(i), text);
		return null;
	}

	/** Clicks the button of the prompt and gives the activity it starts, or null. */
	static Intent click(Dialog dialog, int text) {
		button(dialog, text).performClick();
		// Every prompt button must dismiss the dialog.
		assertFalse(dialog.isShowing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Moves the first launch back (the app reads the real clock here). */
	static void firstLaunchDaysAgo(int days) {
		// `commit` writes synchronously, so the next launch already sees the earlier first-launch
		// time.
		app().getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(days).toMillis()).commit();
	}

	@Test
	public void ratePromptShowsAfterTheSeventhLaunchThreeDaysAfterTheFirst() throws Exception {
		// Launches one to six show no prompt.
		for (int launch = 1; launch <= 6; launch++)
			assertNull(launch());
		firstLaunchDaysAgo(2);
		assertNull("the seventh launch, two days after the first", launch());
		// The eighth launch, with the first launch now three days back, shows the prompt.
		firstLaunchDaysAgo(3);

		Dialog prompt = launch();
		// "Remind" starts no activity, so the next launch prompts again.
		assertNull(click(prompt, R.string.apprater_remind));
		prompt = launch();
		// "Buy" opens the store page of the full package and stops further prompts.
		assertEquals("market://details?id=com.ixlatec.dmeasures", click(prompt, R.string.apprater_buy).getDataString());
		assertNull(launch());

		// Clearing the flag brings the prompt back; "rate" then opens the store page of the demo
		// package.
		app().getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", false).commit();
		assertEquals("market://details?id=com.ixlatec.dmeasures.demo", click(launch(), R.string.apprater_rate).getDataString());
		assertNull(launch());

		app().getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", false).commit();
		// "Stop" starts no activity and also ends the prompts.
		assertNull(click(launch(), R.string.apprater_stop));
		assertNull(launch());
	}
}
