/*
 * Process-wide singleton that reads and writes typed values in one private preferences file named
 * after the app package. getInstance keeps the context from its first call and ignores the
 * contexts passed later, so every caller shares the same file. Each method fetches the
 * SharedPreferences object again instead of caching it.
 */
package com.valsazo.callforwarding.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SharedPref
{
	private static SharedPref SHARED_PREF;
	private final Context mContext;

	public static SharedPref getInstance(Context activity)
	{
		if (SHARED_PREF == null)
			SHARED_PREF = new SharedPref(activity);
		return SHARED_PREF;

	}

	private SharedPref(Context callingActivity)
	{
		mContext = callingActivity;
	}

	/**
	 * Each getter returns startValue when the key is absent, and throws ClassCastException if the
	 * key holds a value of another type.
	 */
	public boolean getBooleanValue(String valueKey, boolean startValue)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(valueKey, startValue);
	}

	public void setBooleanValue(String valueKey, boolean valueToSave)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// following get already sees the new value.
		prefs.edit().putBoolean(valueKey, valueToSave).apply();
	}

	public String getStringValue(String valueKey, String startValue)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(valueKey, startValue);
	}

	public void setStringValue(String valueKey, String valueToSave)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putString(valueKey, valueToSave).apply();
	}

	public long getLongValue(String valueKey, long startValue)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

		return prefs.getLong(valueKey, startValue);
	}

	public void setLongValue(String valueKey, long valueToSave)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putLong(valueKey, valueToSave).apply();
	}

	public Integer getIntValue(String valueKey, int startValue)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getInt(valueKey, startValue);
	}

	public void setIntValue(String valueKey, int valueToSave)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putInt(valueKey, valueToSave).apply();
	}

	public void removePref(ArrayList<String> keysToRemove)
	{
		// A null or empty list does nothing; keys that are not present are simply skipped by
		// remove.
		if (keysToRemove != null && !keysToRemove.isEmpty())
		{
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ref = prefs.edit();
			for (String key : keysToRemove)
				ref.remove(key);

			// commit() writes synchronously, unlike the setters' apply(), and its boolean success
			// result is discarded.
			ref.commit();
		}
	}

}
