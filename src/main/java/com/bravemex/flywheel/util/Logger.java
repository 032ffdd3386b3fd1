package com.bravemex.flywheel.util;

import android.util.Log;

import com.bravemex.flywheel.MyApplication;

/**
 * Debug log, written only while MyApplication.isLogcatAllow is set. Levels 1 to 5 are verbose,
 * debug, info, warn and error.
 */
public class Logger {
	public static void printLog(int level, String msg) {
		if (MyApplication.isLogcatAllow) {
			Log.println(Log.VERBOSE + level - 1, "BraveMex", msg);
		}
	}
}
