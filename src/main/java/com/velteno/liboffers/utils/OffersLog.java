package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * The library's logging over android.util.Log. The forms with a boolean log only when it is true.
 */
public class OffersLog {

	private OffersLog() {}

	/** Logs a call into the public API. */
	public static void publicAPI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, boolean enabled) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg, boolean enabled) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
