/*
 * Static wrapper over android.util.Log with a single tag and separate switches for debug and error
 * output, both off until set; debug writes at verbose level.
 */
package com.telrovik.android.utils;

import android.util.Log;

public class TelroVikLogger
{

	private static final String TAG = "telroVik";

	private static boolean enabled = false;
	private static boolean errorEnabled = false;

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean enabled)
	{
		TelroVikLogger.enabled = enabled;
	}

	public static boolean isErrorEnabled()
	{
		return errorEnabled;
	}

	public static void setErrorEnabled(boolean errorEnabled)
	{
		TelroVikLogger.errorEnabled = errorEnabled;
	}

	public static void debug(String message)
	{
		if (enabled)
		{
			Log.v(TAG, message);
		}
	}

	public static void error(String message, Throwable e)
	{
		if (errorEnabled)
		{
			// A null throwable logs only the message, with no stack trace.
			if (e == null)
			{
				Log.e(TAG, "Error: " + message);
			}
			else {
				Log.e(TAG, "Error: " + message, e);
			}
		}
	}

}
