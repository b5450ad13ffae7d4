/*
 * Wraps the platform BitmapRegionDecoder through reflection, so this class loads even where that
 * class cannot be found. A static block looks up the class and its four methods once, and any
 * failure logs and clears them all. Each instance holds a decoder made by newInstance. Every call
 * falls back to null or -1 when the decoder or a method is missing, or when the invoked call
 * throws.
 */
package com.ixlatec.dmeasures.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ixlatec.dmeasures.Log;

import java.io.InputStream;
import java.lang.reflect.Method;

public class BitmapRegionDecoder
{
	private static Class mClass = null;
	private static Method mNewInstance = null;
	private static Method mDecodeRegion = null;
	private static Method mGetWidth = null;
	private static Method mGetHeight = null;

	/**
	 * Clearing every reference on failure means a partial lookup never leaves only some methods
	 * usable.
	 */
	static
	{
		try
		{
			mClass = Class.forName("android.graphics.BitmapRegionDecoder");

			mNewInstance = mClass.getMethod("newInstance", new Class[] { InputStream.class, boolean.class });
			mDecodeRegion = mClass.getMethod("decodeRegion", new Class[] { Rect.class, BitmapFactory.Options.class });
			mGetWidth = mClass.getMethod("getWidth");
			mGetHeight = mClass.getMethod("getHeight");
		}
		catch (Exception e)
		{
			Log.e("BitmapRegionDecoder", e);
			mClass = null;
			mNewInstance = null;
			mDecodeRegion = null;
			mGetWidth = null;
			mGetHeight = null;
		}
	}
	/**
	 * Stays null when reflection was unavailable or newInstance threw; every getter checks it
	 * first.
	 */
	Object mBitmapRegionDecoder = null;

	public BitmapRegionDecoder(InputStream is, boolean shareable)
	{
		if (mNewInstance != null)
		{
			try
			{
				// newInstance is static, so it is invoked with a null receiver; the stream and
				// shareable flag are passed through unchanged.
				mBitmapRegionDecoder = mNewInstance.invoke(null, is, shareable);
			}
			catch (Exception e)
			{
				Log.e("BitmapRegionDecoder", e);
				mBitmapRegionDecoder = null;
			}
		}
	}

	public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options)
	{
		if ((mBitmapRegionDecoder != null) && (mDecodeRegion != null))
		{
			try
			{
				// Options go straight to the platform call; a thrown error is logged and leads to
				// the null below.
				return ((Bitmap) mDecodeRegion.invoke(mBitmapRegionDecoder, rect, options));
			}
			catch (Exception e)
			{
				Log.e("BitmapRegionDecoder", e);
			}
		}
		return (null);
	}

	public int getWidth()
	{
		if ((mBitmapRegionDecoder != null) && (mGetWidth != null))
		{
			try
			{
				// The reflective result arrives boxed and is unboxed from Integer; -1 below means
				// no width could be read.
				return ((Integer) mGetWidth.invoke(mBitmapRegionDecoder));
			}
			catch (Exception e)
			{
				Log.e("BitmapRegionDecoder", e);
			}
		}
		return (-1);
	}

	public int getHeight()
	{
		if ((mBitmapRegionDecoder != null) && (mGetHeight != null))
		{
			try
			{
				// Works like getWidth, returning -1 when the height cannot be read.
				return ((Integer) mGetHeight.invoke(mBitmapRegionDecoder));
			}
			catch (Exception e)
			{
				Log.e("BitmapRegionDecoder", e);
			}
		}
		return (-1);
	}
}
