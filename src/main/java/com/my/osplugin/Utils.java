/*
 * Wraps the app's private SharedPreferences file "osplugin" in typed getters and setters, and adds
 * external storage checks and a market intent lookup. Each setter commits synchronously and
 * returns whether the write reached storage.
 */
package com.my.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

public class Utils {

	static final String PREFS_NAME = "osplugin";

	static SharedPreferences getPrefs(Context context) {
		// Every getter and setter goes through this one file, so a key must be read with the same
		// type it was stored with; SharedPreferences throws ClassCastException otherwise.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getByKey(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static int getByKey(Context context, String key, int def) {
		return getPrefs(context).getInt(key, def);
	}

	public static long getByKey(Context context, String key, long def) {
		return getPrefs(context).getLong(key, def);
	}

	public static boolean putAndCommitKey(Context context, String key, String value) {
		return getPrefs(context).edit().putString(key, value).commit();
	}

	public static boolean putAndCommitKey(Context context, String key, int value) {
		return getPrefs(context).edit().putInt(key, value).commit();
	}

	public static boolean putAndCommitKey(Context context, String key, long value) {
		return getPrefs(context).edit().putLong(key, value).commit();
	}

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The market page of pack as a view intent, or null when no activity answers it.
	 */
	public static Intent openAppInMarket(Context context, String pack) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack));
		// An empty result means no installed activity handles the market URI, so the caller gets
		// null instead of an intent that could not start.
		if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			return null;
		}
		return intent;
	}
}
