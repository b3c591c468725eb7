package com.teltarix.instavideo.util;

import android.util.Log;

import com.zalsario.instavine.BuildConfig;

/**
 * Debug log; silent in release builds.
 */
public class MyLog {

	private static final String TAG = "InstaVine";

	public static void e(String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, msg);
		}
	}
}
