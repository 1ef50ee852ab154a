/*
 * Static wrappers that pass each call unchanged to the android.util.Log method of the same level.
 * The variants that take a Throwable hand it to Log, so the exception's stack trace is printed
 * together with the message.
 */
package com.galnevan.android.mtk;

import android.util.Log;

/**
 * Logging of the library, through android.util.Log.
 */
public class PBLog {

	public static void logV(String tag, String message) {
		Log.v(tag, message);
	}

	public static void logD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logD(String tag, String message, Throwable t) {
		Log.d(tag, message, t);
	}

	public static void logI(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logW(String tag, String message, Throwable t) {
		Log.w(tag, message, t);
	}

	public static void logE(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logE(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
