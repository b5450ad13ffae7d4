/*
 * Hands out one lazily created, shared formatter for compact timestamps.
 */
package com.ixlatec.dmeasures.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class DateUtil {
	private static SimpleDateFormat timestampDateFormat = null;
	
	public static SimpleDateFormat getTimestampDateFormat(){
		// Created on the first call; later calls return the same instance.
		if (timestampDateFormat == null)
			timestampDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		return timestampDateFormat;
	}
}
