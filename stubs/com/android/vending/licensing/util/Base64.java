package com.android.vending.licensing.util;

/**
 * Stand-in for the licensing library's Base64 helper; hands on to the platform's android.util.Base64.
 */
public class Base64
{
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
