/*
 * Static shortcuts to the default SharedPreferences, keyed either by a string or by a string
 * resource id that is first resolved to its text. Getters taking a string key return the default
 * when the context is null, and setters taking a string key then do nothing; the resource-id
 * overloads read the key through the context first, so they need a non-null one. Every write calls
 * commit, which saves synchronously, and its result is not checked.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
	public static void clearPref(Context context, int resId) {
		clearPref(context, context.getString(resId));
	}

	public static void clearPref(Context context, String pref) {
		// Removing a key that is not stored leaves the preferences unchanged.
		getPreferenceManager(context).edit().remove(pref).commit();
	}

	public static boolean getBoolean(Context context, int resKey, boolean def) {
		return getBoolean(context, context.getResources()
				.getString(resKey), def);
	}
	
	public static boolean getBoolean(Context context, String pref, boolean def) {
		return context==null?def:getPreferenceManager(context).getBoolean(pref, def);
	}

	public static int getInt(Context context, int resKey, int def) {
		return getInt(context, context.getResources()
				.getString(resKey), def);
	}

	public static int getInt(Context context, String pref, int def) {
		return context==null?def:getPreferenceManager(context).getInt(pref, def);
	}

	public static long getLong(Context context, String pref, long def) {
		return context==null?def:getPreferenceManager(context).getLong(pref, def);
	}

	private static SharedPreferences getPreferenceManager(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads an int stored as a string: "42" gives 42, while text that does not parse, or a value
	 * stored under another type, falls back to def.
	 */
	public static int getStr2Int(Context context, int resKey, int def) {
		try {
			return Integer.parseInt(getString(context, resKey, String.valueOf(def)));
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		return def;
	}
	
	/**
	 * Same as getStr2Int for long values, including the fallback to def.
	 */
	public static long getStr2Long(Context context, int resKey, long def) {
		try {
			return Long.parseLong(getString(context, resKey, String.valueOf(def)));
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		return def;
	}

	public static String getString(Context context, int resKey, String def) {
		return getString(context,  context.getResources()
				.getString(resKey), def);
	}

	public static String getString(Context context, String pref, String def) {
		return context==null?def:getPreferenceManager(context).getString(pref, def);
	}

	public static void setBoolean(Context context, int resKey, boolean val) {
		setBoolean(context, context.getString(resKey), val);
	}
	
	public static void setBoolean(Context context, String pref, boolean val) {
		if(context !=null)
			getPreferenceManager(context).edit().putBoolean(pref, val).commit();
	}
	public static void setInt(Context context, int resKey, int val) {
		setInt(context, context.getString(resKey), val);
	}
	
	public static void setInt(Context context, String pref, int val) {
		
		if(context !=null)
			getPreferenceManager(context).edit().putInt(pref, val).commit();
	}
	public static void setLong(Context context, String pref, long val) {
		
		if(context !=null)
			getPreferenceManager(context).edit().putLong(pref, val).commit();
	}
	public static void setString(Context context, int resKey, String val) {
		setString(context, context.getString(resKey), val);
	}
	public static void setString(Context context, String pref, String val) {
		
		if(context !=null)
			getPreferenceManager(context).edit().putString(pref, val).commit();
	}
}
