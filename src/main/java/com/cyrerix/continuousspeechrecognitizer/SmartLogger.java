/*
 * Sends debug log lines, gated by one shared static flag.
 */
package com.cyrerix.continuousspeechrecognitizer;

import android.util.Log;

public class SmartLogger {

	static boolean logEnabled = true;

	public static void log(String tag, String msg)
	{
		// A tag "Net" is logged as "SmartLog:Net".
		if (logEnabled)Log.d("SmartLog:" + tag, msg);
	}

	public static void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

}
