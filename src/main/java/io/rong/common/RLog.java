/*
 * Thin logging helpers that pass tag and message to android.util.Log at info, debug or error
 * level; the caller argument is ignored.
 */
package io.rong.common;

import android.util.Log;

public class RLog {

	public static void i(Object caller, String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(Object caller, String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(Object caller, String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(Object caller, String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
