// Stand-in for the GD runtime's native log: writes to the Android log.
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

public final class GTLog {

	public static void log(int level, String tag, String message) {
		Log.println(level >= 16 ? Log.DEBUG : Log.INFO, tag, message);
	}
}
