/*
 * Writes SDK log lines: debug logs at debug level under the given tag or the default one, and
 * level4 logs at error level.
 */
package com.meltatia.sdk.util;

import android.util.Log;

public class Debug {
	private static final String TAG = "MeltatiaSDK";

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void level4(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
