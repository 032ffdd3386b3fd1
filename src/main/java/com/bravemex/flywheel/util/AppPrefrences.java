package com.bravemex.flywheel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed reads and writes over the "share" preferences file. Writes are held in one editor and
 * reach the file only on commit().
 */
public class AppPrefrences {
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	public AppPrefrences(Context context) {
		pref = context.getSharedPreferences("share", Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public String getString(String key, String defValue) {
		return pref.getString(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return pref.getLong(key, defValue);
	}

	public int getInteger(String key, int defValue) {
		return pref.getInt(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public void putInteger(String key, int value) {
		editor.putInt(key, value);
	}

	public void commit() {
		editor.commit();
	}
}
