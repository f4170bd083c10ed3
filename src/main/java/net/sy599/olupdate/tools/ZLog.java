package net.sy599.olupdate.tools;

import android.util.Log;

/**
 * Logs under the calling class's name.
 */
public class ZLog {
	public static void i(Class<?> cls, String msg) {
		Log.i(cls.getSimpleName(), msg);
	}

	/**
	 * The exception's text becomes the message, and its stack trace is logged with it.
	 */
	public static void e(Class<?> cls, Exception e) {
		Log.e(cls.getSimpleName(), e.toString(), e);
	}
}
