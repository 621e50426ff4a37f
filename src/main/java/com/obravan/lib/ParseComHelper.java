/*
 * Static wrapper for Parse remote config: init stores the activity, handler and logging settings,
 * loadConfig starts a background fetch, and getConfigString reads a key from the most recently
 * cached config.
 */
package com.obravan.lib;

import android.app.Activity;
import android.os.Handler;

import com.parse.ParseConfig;

public class ParseComHelper {
	private static Activity mActivity = null;
	private static Handler mHandler = null;
	
	private static boolean mDebug = false;
	private static String mDebugLogTag = "[EBLog]";
	
	public static void init(Activity activity, boolean debug, String debugLogTag) {
		mDebug = debug;
		mDebugLogTag = debugLogTag;
		mActivity = activity;
		mHandler = new Handler();
	}
	
	public static void loadConfig() {
		ParseConfig.getInBackground();
	}
	
	public static String getConfigString(String configKey) {
		// Stays empty if reading the config throws.
		String ret = "";
		try {
			ParseConfig config = ParseConfig.getCurrentConfig();
			ret = config.getString(configKey);
		} 
		catch (Exception e) 
		{
		}
		
		return ret;
	}

		
}
