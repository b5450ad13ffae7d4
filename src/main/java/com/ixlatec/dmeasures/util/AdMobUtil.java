/*
 * Shows and fills the banner ad view of an activity's layout, requesting an ad with a fixed set of
 * test devices registered.
 */
package com.ixlatec.dmeasures.util;

import android.app.Activity;
import android.view.View;

import com.ixlatec.dmeasures.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdMobUtil {
	
	public static void addAdView(Activity activity) {
		AdView adView = (AdView) activity.findViewById(R.id.ad_view);
		// Layouts without the ad_view leave nothing to do.
		if (adView != null){
			adView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					"B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(
					"393261B6805964DB7DE29A2A7720CBEE")
					.addTestDevice("64ED1C93491B2F85D9F4D94BA6DC66AD")
					.build();
			adView.loadAd(adRequest);
		}
	}
}
