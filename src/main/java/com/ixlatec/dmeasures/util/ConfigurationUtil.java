/*
 * Reads build-time switches from string resources (trial build, license check mode, usage logging)
 * and derives package names, the app title and whether pro features are unlocked. hasProFeatures
 * unlocks them for the full build or for a trial installed within the app-of-the-day window, whose
 * outcome isAppOfTheDay computes once and caches in its own private preferences.
 */
package com.ixlatec.dmeasures.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ConfigurationUtil {
	
	/**
	 * Check if this is the trial version. 
	 * This method queries the strings.xml for the string "trial_version"
	 * 
	 * @return yes if this is the trial version.
	 */
	public static boolean isTrialVersion(Context context){
		// Only the exact string true counts; any other value, including empty, means the full
		// build.
		boolean trialVersion = "true".equals(context.getString(R.string.trial_version));
		
		return trialVersion;
	}
	
	public static boolean hasProFeatures(Context context){
		return !isTrialVersion(context) || isAppOfTheDay(context);
	}	
	
	/**
	 * App of the day unlocks all features for installs made within a fixed
	 * time window; the result is cached in the preferences
	 */
	@TargetApi(9)
	public static boolean isAppOfTheDay(Context context){
		SharedPreferences prefs = getAppOfTheDayPreferences(context);
		// Once stored, the cached value is returned without checking the install time again.
		if (prefs.contains("isAppOfTheDay"))
			return prefs.getBoolean("isAppOfTheDay", false);
		
		// The window opens 13 hours before midnight of a fixed day in GMT+1 and, after adding 56
		// hours, closes 43 hours after that midnight.
		Calendar aod = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"));
		aod.set(Calendar.YEAR, 2014);
		aod.set(Calendar.MONTH, 11);
		aod.set(Calendar.DAY_OF_MONTH, 4);
		aod.set(Calendar.HOUR_OF_DAY, 0);
		aod.set(Calendar.MINUTE, 0);
		aod.set(Calendar.SECOND, 0);
		aod.set(Calendar.MILLISECOND, 0);
		aod.add(Calendar.HOUR_OF_DAY, -13);
		
		long minTime = aod.getTimeInMillis();
		Log.v(String.format("Min time is %td-%tm-%tY %tH:%tM:%tS", new Date(minTime), new Date(minTime), new Date(minTime), new Date(minTime), new Date(minTime), new Date(minTime)));
		aod.add(Calendar.HOUR_OF_DAY, 56);
		long maxTime = aod.getTimeInMillis();
		Log.v(String.format("Max time is %td-%tm-%tY %tH:%tM:%tS", new Date(maxTime), new Date(maxTime), new Date(maxTime), new Date(maxTime), new Date(maxTime), new Date(maxTime)));
		
		boolean isAod = false;
		try {		
			// Before API 9 no install time is available, so the current time is used and the
			// result depends on when this first runs.
			long firstInstallTime = Build.VERSION.SDK_INT >= 9 ? context.getPackageManager().getPackageInfo(ConfigurationUtil.getAppPackage(context), 0).firstInstallTime : System.currentTimeMillis();
			Log.v(String.format("First install on %td-%tm-%tY %tH:%tM:%tS", new Date(firstInstallTime), new Date(firstInstallTime), new Date(firstInstallTime), new Date(firstInstallTime), new Date(firstInstallTime), new Date(firstInstallTime)));
			Log.v("ConfigurationUtil", "App of the day between "+minTime+" and "+maxTime+" (first install on "+firstInstallTime+")");		
					
			// Both bounds are inclusive.
			if (minTime <= firstInstallTime && maxTime >= firstInstallTime)
				isAod = true;
		} catch (PackageManager.NameNotFoundException e) {
			//nop
		}
		
		// The result is cached even when the package lookup failed, so a false outcome then
		// sticks.
		prefs.edit().putBoolean("isAppOfTheDay", isAod).commit();
		
		return isAod;
	}

	public static boolean checkLicenseGoogle(Context context) {
		boolean checkLicense = "google".equals(context.getString(R.string.check_license));
		
		return checkLicense;
	}
	
	public static boolean checkLicenseAndroidPit(Context context) {
		boolean checkLicense = "androidpit".equals(context.getString(R.string.check_license));
		
		return checkLicense;
	}
	
	public static boolean checkLicenseTStore(Context context) {
		boolean checkLicense = "t-store".equals(context.getString(R.string.check_license));
		
		return checkLicense;
	}
	
	public static boolean checkLicenseNone(Context context) {
		String checkLicense = context.getString(R.string.check_license);
		
		// True when check_license is null or empty, a value that none of the named license checks
		// match.
		return (checkLicense == null || checkLicense.length() == 0);
	}
	public static boolean logAppUsage(Context context) {
		boolean logUsage = "true".equals(context.getString(R.string.log_usage));
		
		return logUsage;
	}
	
	public static String getAppPackage(Context context){
		// Package and title follow the trial flag unless the caller asks for the other build, as
		// the buy button does.
		return getAppPackage(context, isTrialVersion(context));
	}
	
	public static String getAppPackage(Context context, boolean wantsTrial){
		// The trial build's package adds the .demo suffix to the base package name.
		return (wantsTrial)? "com.ixlatec.dmeasures"+".demo" : "com.ixlatec.dmeasures";
	}

	public static String getAppTitle(Context context){
		return getAppTitle(context, isTrialVersion(context));
	}
	
	public static String getAppTitle(Context context, boolean wantsTrial){
		return context.getResources().getString(R.string.app_name);
	}

	public static SharedPreferences getAppOfTheDayPreferences(Context context) {
		// Uses the application context so every caller reaches the same preferences file.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("appoftheday", Context.MODE_PRIVATE);

		return prefs;
	}
}
