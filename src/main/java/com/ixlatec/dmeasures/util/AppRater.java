/*
 * Counts app launches in the apprater preferences and, once enough launches and days have passed
 * since the first one, offers a dialog to rate the app, buy the full version in the trial build,
 * postpone, or stop asking. app_launched updates the counters through one editor and passes that
 * editor to showRateDialog, whose buttons later set the dontshowagain flag that makes app_launched
 * return early.
 */
package com.ixlatec.dmeasures.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatec.dmeasures.R;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// The counter keeps growing past the threshold, so once both conditions hold the dialog
		// appears on every launch until dontshowagain is set.
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is stored yet; the current time is saved on this first run
		// only.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Three days are 3*24*60*60*1000 = 259,200,000 ms, which still fits in int arithmetic
			// before being added to the long.
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}

		// Commits the launch counter and first-launch time; dialog.show returns at once, so this
		// runs before any button is pressed.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
 		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
 		// The message text takes 70% of the screen width, and paddings turn dp into pixels through
 		// density, e.g. 4 dp at density 2 gives 8 px.
 		final int DIALOG_WIDTH = Math.round(metrics.widthPixels * 0.7f);
 		final int PADDING_SIDES = Math.round(4 * metrics.density);
 		final int PADDING_BOTTOM = Math.round(10* metrics.density);
		
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(String.format(mContext.getResources().getString(R.string.apprater_title), ConfigurationUtil.getAppTitle(mContext)));

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(mContext);
		tv.setText(String.format(mContext.getResources().getString(R.string.apprater_message), ConfigurationUtil.getAppTitle(mContext)));
		tv.setWidth(DIALOG_WIDTH);
		tv.setPadding(PADDING_SIDES, 0, PADDING_SIDES, PADDING_BOTTOM);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText(String.format(mContext.getResources().getString(R.string.apprater_rate), ConfigurationUtil.getAppTitle(mContext)));
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ ConfigurationUtil.getAppPackage(mContext))));
				// With a null editor the store page still opens, but the prompt returns on later
				// launches.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		if (ConfigurationUtil.isTrialVersion(mContext)){
			Button b1_noads = new Button(mContext);
			b1_noads.setText(String.format(mContext.getResources().getString(R.string.apprater_buy), ConfigurationUtil.getAppTitle(mContext, false)));
			b1_noads.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ ConfigurationUtil.getAppPackage(mContext, false))));
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
				}
			});
			ll.addView(b1_noads);
		}
	
		Button b2 = new Button(mContext);
		// Remind later only dismisses and leaves the counters as they are, so the next launch past
		// the thresholds prompts again.
		b2.setText(R.string.apprater_remind);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText(R.string.apprater_stop);
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}
}
