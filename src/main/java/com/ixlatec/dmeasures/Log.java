/*
 * Wraps android.util.Log in static methods that take an optional tag, which defaults to LOGTAG.
 * Verbose, warning and info output pass through isEnabled, which returns the compile-time constant
 * logEnabled. Error output passes through the separate errorLogEnabled constant. A diagnostic-mode
 * flag, flipped by toggleDiagnosticMode, also gates the memory report and clears a log file in
 * external storage that getDiagnosticLogFile creates once and caches.
 */
package com.ixlatec.dmeasures;

import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class Log {

	static boolean diagnosticMode = false;

	public static final String LOGTAG = "IMAGinE Measures";

	static final boolean logEnabled = false;

	static final boolean errorLogEnabled = true;

	public static void v(String message) {
		v(LOGTAG, message);
	}

	public static void v(String tag, String message) {
		if (isEnabled()) {
			android.util.Log.v(tag, message);
		}
	}

	public static void w(String message) {
		w(LOGTAG, message);
	}

	public static void w(String tag, String message) {
		if (isEnabled()) {
			android.util.Log.w(tag, message);
		}
	}

	public static void i(String message) {
		i(LOGTAG, message);
	}

	public static void i(String tag, String message) {
		if (isEnabled()) {
			android.util.Log.i(tag, message);
		}
	}

	public static void e(String message) {
		e(LOGTAG, message);
	}

	public static void e(String tag, String message) {
		if (isErrorEnabled()) {
			android.util.Log.e(tag, message);
		}
	}

	/**
	 * The first argument is sent as the message text, with LOGTAG as the tag, through the
	 * three-argument overload.
	 */
	public static void e(String tag, Exception exception) {
		e(LOGTAG, tag, exception);
	}

	public static void e(String tag, String message, Exception exception) {
		if (isErrorEnabled()) {
			android.util.Log.e(tag, message, exception);
		}
	}

	public static void printAvailableMemory() {

		// Prints only when verbose logging is on and diagnostic mode is off. With logEnabled
		// false, diagnostic mode alone computes the figures but prints nothing.
		if (isEnabled() || isDiagnosticMode()) {
			Double MEGABYTE = 1024d * 1024.0;

			Double allocated = Double.valueOf(android.os.Debug
					.getNativeHeapAllocatedSize()) / MEGABYTE;

			Double total = Double.valueOf(android.os.Debug.getNativeHeapSize())
					/ MEGABYTE;

			Double free = Double.valueOf(android.os.Debug
					.getNativeHeapFreeSize()) / MEGABYTE;

			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			if (isDiagnosticMode()) {
				// nothing is printed in diagnostic mode
			} else if (isEnabled()) {
				v("Memory", "heap native: allocated " + df.format(allocated)
						+ "MB of " + df.format(total) + "MB (" + df.format(free)
						+ "MB free)");

				// Runtime values are divided as longs before conversion, so they come out as whole
				// megabytes: 3,670,016 bytes gives 3 and prints as 3.00.
				v("Memory",
						"memory: allocated: "
								+ df.format(Double.valueOf(Runtime.getRuntime()
										.totalMemory() / 1048576L))
								+ "MB of "
								+ df.format(Double.valueOf(Runtime.getRuntime()
										.maxMemory() / 1048576L))
								+ "MB ("
								+ df.format(Double.valueOf(Runtime.getRuntime()
										.freeMemory() / 1048576L)) + "MB free)");
			}
		}

	}

	public static boolean isEnabled() {
		return logEnabled;
	}

	public static boolean isErrorEnabled() {
		return errorLogEnabled;
	}

	private static File logFile;

	public static void toggleDiagnosticMode() {
		diagnosticMode = !diagnosticMode;

		// Turning the mode on deletes any previous log, and turning it off leaves the file alone.
		// The cached File is not recreated on disk afterwards, because getDiagnosticLogFile only
		// creates it on its first call.
		if (diagnosticMode) {
			if (getDiagnosticLogFile().exists()) {
				getDiagnosticLogFile().delete();
			}
		}

	}

	public static boolean isDiagnosticMode() {
		return diagnosticMode;
	}

	public static File getDiagnosticLogFile() {
		// Resolved once against the external storage root. An empty file is created if none
		// exists, and an IOException is only printed, which leaves a File that may not exist.
		if (logFile == null) {
			logFile = new File(Environment.getExternalStorageDirectory(),
					"dmeasures.log");

			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return logFile;
	}
}
