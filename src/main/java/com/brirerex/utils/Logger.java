package com.brirerex.utils;

import android.util.Log;

/**
 * Writes the SDKs' error and information messages to the Android log.
 */
public class Logger
{
	private static final String TAG = "brirerex";
	private static final Logger s_instance = new Logger();

	private Logger()
	{
	}

	public static Logger getInstance()
	{
		return s_instance;
	}

	public void logError(String message)
	{
		Log.e(TAG, message);
	}

	public void logError(String where, String message)
	{
		Log.e(TAG, where + " " + message);
	}

	public void logInfo(String where, String message)
	{
		Log.i(TAG, where + " " + message);
	}
}
