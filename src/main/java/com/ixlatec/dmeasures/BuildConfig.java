package com.ixlatec.dmeasures;

/**
 * What the Android build generates for this build type.
 */
public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
