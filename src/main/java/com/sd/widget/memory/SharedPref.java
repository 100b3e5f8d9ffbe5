/*
 * Wraps one private SharedPreferences file, "WidgetPref", which holds widget configurations as
 * Gson JSON keyed by widget id, with further string and int values stored beside them. The handle
 * is static, so the file opened by the first instance is reused by all later ones. Writes use
 * commit, which saves synchronously.
 */
package com.sd.widget.memory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.gson.Gson;

public class SharedPref {
	public static final String WIDGET_PREFERENCES = "WidgetPref";
	public String LOG_TAG = "AppWidget";
	/**
	 * Opened by the first constructor call and shared by every instance.
	 */
	private static SharedPreferences pref;
	private Context context;


	public SharedPref(Context context) {
		this.context = context;
		if (pref == null) {
			pref = context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		}
	}

	public void editPreference(String widgetID, WidgetConfiguration widget) {
		Log.i(LOG_TAG, widgetID + " " + widget.toString());
		if (pref != null) {
			Editor edit = pref.edit();
			Gson gson = new Gson();
			String json = gson.toJson(widget);
			edit.putString(widgetID, json);
			edit.commit();
		}
	}


	public void editPreference(String ID, String value) {
		Log.i(LOG_TAG, ID + " " + value);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.putString(ID, value);
			edit.commit();
		}
	}

	public void editPreference(String ID, int i) {
		Log.i(LOG_TAG, ID + " " + i);
		if (pref != null) {
			Editor edit = pref.edit();
			edit.putInt(ID, i);
			edit.commit();
		}
	}

	public WidgetConfiguration getPreference(String id) {
		Gson gson = new Gson();
		// A missing id yields the empty string, which Gson turns into null, so callers get null
		// for widgets with no saved configuration.
		String json = pref.getString(id, "");
		WidgetConfiguration widget = gson.fromJson(json, WidgetConfiguration.class);

		return widget;
	}

	public String getStringPreference(String ID) {
		return pref.getString(ID, "");
	}

	/**
	 * Returns 0 for a missing key, which callers treat as not set.
	 */
	public int getIntegerPreference(String ID) {
		return pref.getInt(ID, 0);
	}

	public void removePreference(String widgetID) {
		if (pref != null) {
			Editor edit = pref.edit();
			edit.remove(widgetID);
			edit.commit();
		}
	}

}
