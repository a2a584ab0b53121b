/*
 * Thin string-only view over one private SharedPreferences file, opened by name in the
 * constructor. Two helpers made with the same name read and write the same values.
 */
package com.GalbeBex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file of strings.
 */
public class SharedPreferencesHelper {
	private SharedPreferences sp;

	public SharedPreferencesHelper(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The stored value, or null when unset. */
	public String getValue(String key) {
		return sp.getString(key, null);
	}

	/** Stores the value at once. */
	public void putValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
