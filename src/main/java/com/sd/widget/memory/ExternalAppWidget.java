/*
 * Drives a home-screen widget that shows used and total external (SD) storage for each placed
 * instance. A repeating inexact RTC alarm, set in onEnabled or on the first onUpdate of a provider
 * instance, broadcasts APPWIDGET_UPDATE back to this class. onReceive also reacts to package
 * changes, a custom refresh action, two kinds of resize broadcast and widget deletion. Each
 * refresh loads the widget's WidgetConfiguration from SharedPref by id, attaches the tap intent,
 * lets calculateMemory fill memorySD and totalMemorySD, then lets displayViews copy those fields
 * and the stored text size into RemoteViews before the manager pushes them. Those two fields are
 * shared instance state, so calculateMemory must run right before displayViews for each widget.
 */
package com.sd.widget.memory;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * 
 * Implementation of App Widget functionality for external memory display.
 * 
 */

public class ExternalAppWidget extends AppWidgetProvider {

	/**
	 * Built on the first setIntent call and reused for every widget this instance draws.
	 */
	private PendingIntent pendingIntent;

	public String LOG_TAG = "AppWidget";

	private SharedPref sharedPref;

	/**
	 * Carries widgetId, widgetspanx and widgetspany extras, which handleTouchWiz reads.
	 */
	public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";

	public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";

	public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

	/**
	 * Custom action that makes onReceive refresh every widget of this provider.
	 */
	public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";

	public static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";

	public static String PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";

	public static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

	private String memorySD = "";

	private String totalMemorySD = "";

	/**
	 * 1 * 60 * 1000 = 60,000 ms, one refresh a minute.
	 */
	public static int INTERVAL = 1 * 60 * 1000;

	/**
	 * Null until onUpdate or onEnabled sets it; onUpdate schedules the alarm only while it is
	 * still null.
	 */
	private AlarmManager alarmManager = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 1);
			// The first run is one second from now, and inexact RTC lets the system batch the
			// alarm without waking the device.
			alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL, createDroidSpaceIntent(context));

		}

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		// N is only logged.
		final int N = appWidgetIds.length;

		Log.d(LOG_TAG, "Updating widgets " + N);

		for (int widgetId : appWidgetIds) {

			WidgetConfiguration config = sharedPref.getPreference(Integer.toString(widgetId));
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_external);

			if (config != null && config.isRed()) {
				updateViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
			} else {
				updateViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
			}

			// setIntent and calculateMemory come before displayViews, which reads the tap intent's
			// target layout and the memory strings they prepare.
			setIntent(updateViews, context);
			calculateMemory(context, config);

			displayViews(updateViews, context, widgetId, config);
			appWidgetManager.updateAppWidget(widgetId, updateViews);

		}
	}

	/**
	 * An explicit intent with a fixed action and request code 0 gives a matching PendingIntent on
	 * every call, which is what lets onDisabled cancel the alarm set elsewhere;
	 * FLAG_UPDATE_CURRENT updates that existing one instead of creating another.
	 */
	private PendingIntent createDroidSpaceIntent(Context context) {

		Intent intent = new Intent(context, ExternalAppWidget.class);

		intent.setAction(WIDGET_UPDATE);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 1);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL, createDroidSpaceIntent(context));

	}

	/**
	 * Runs when the last widget of this provider is removed, stopping the minute alarm.
	 */
	@Override
	public void onDisabled(final Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createDroidSpaceIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		final String action = intent.getAction();

		// Each of these actions redraws every widget id the manager holds for this provider.
		if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED) || action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE)) {
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int widgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, widgetId);
			}
		}

		if (action.contentEquals(SAM_WIDGET_RESIZE)) {
			handleTouchWiz(context, intent);
		}

		if (action.equals(WIDGET_RESIZE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// A missing extra gives id 0, and options are then read for that id.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		}

		// Drops the stored configuration of a deleted widget so its id key no longer holds
		// settings.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				int id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				if (sharedPref == null) {
					sharedPref = new SharedPref(context);
				}
				sharedPref.removePreference(Integer.toString(id));
			}
		}

	}

	/**
	 * Same refresh path as the onUpdate loop; displayViews sets the background, so no separate
	 * background step is needed here.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		WidgetConfiguration config = sharedPref.getPreference(Integer.toString(appWidgetId));

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_external);

		setIntent(updateViews, context);
		calculateMemory(context, config);

		displayViews(updateViews, context, appWidgetId, config);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

	}

	private void handleTouchWiz(Context context, Intent intent) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int spanX = intent.getIntExtra("widgetspanx", 0);
		int spanY = intent.getIntExtra("widgetspany", 0);

		// All three values must be positive; otherwise the broadcast is ignored.
		if (appWidgetId > 0 && spanX > 0 && spanY > 0) {
			Bundle newOptions = new Bundle();
			// Each span cell is counted as 74, so a 3×2 widget gets min width 222, max width 222
			// and min height 148.
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, spanY * 74);
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, spanX * 74);
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, spanX * 74);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

		int orientation = context.getResources().getConfiguration().orientation;

		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

		// Both thresholds are turned from pixels into dp to compare with the option widths.
		int widgetWidth = (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density);

		int widgetMinWidth = (int) (context.getResources().getDimension(R.dimen.widget_min_width) / context.getResources().getDisplayMetrics().density);

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		// In landscape the maximum width is the one compared against the thresholds.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			minWidth = maxWidth;
		}

		WidgetConfiguration config = sharedPref.getPreference(Integer.toString(appWidgetId));

		// Small when the width is below widget_width or at most widget_min_width; with 250 and 110
		// as thresholds, 200 is small and 250 is not.
		if (minWidth < widgetWidth || minWidth <= widgetMinWidth) {
			// With no stored configuration nothing is saved, but the widget is still redrawn
			// below.
			if (config != null) {
				config.setIsSmall(true);
				sharedPref.editPreference(Integer.toString(appWidgetId), config);
			}

		} else if (minWidth >= widgetWidth) {
			if (config != null) {
				config.setIsSmall(false);
				sharedPref.editPreference(Integer.toString(appWidgetId), config);
			}
		}

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_external);

		setIntent(updateViews, context);
		calculateMemory(context, config);

		displayViews(updateViews, context, appWidgetId, config);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

	}

	/**
	 * Tapping the widget's basic layout opens the application management settings.
	 */
	private void setIntent(RemoteViews updateViews, Context context) {
		if (pendingIntent == null) {
			Intent settingsIntent = new Intent();
			settingsIntent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);
		}

		updateViews.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);

	}

	/**
	 * With no configuration the SD views are shown at the layout's own text sizes; with one, the
	 * stored size and the isSD flag decide.
	 */
	private void displayViews(RemoteViews updateViews, Context context, int appWidgetId, WidgetConfiguration config) {
		if (config != null && config.isRed()) {
			updateViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
		} else {
			updateViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
		}

		updateViews.setTextViewText(R.id.textExternal, memorySD);
		updateViews.setTextViewText(R.id.textTotalExternal, "/ " + totalMemorySD);

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		float size = 0;
		if (config != null) {
			String sizeKey = context.getString(R.string.str_size) + "_" + appWidgetId;
			// A size of 0 falls back to the medium dimension converted to dp.
			size = sharedPref.getIntegerPreference(sizeKey);
			if (size == 0) {
				size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
			}
			// DIP units match the dp integer ConfigurationActivity stores.
			updateViews.setTextViewTextSize(R.id.labelExternal, TypedValue.COMPLEX_UNIT_DIP, size);
			updateViews.setTextViewTextSize(R.id.textExternal, TypedValue.COMPLEX_UNIT_DIP, size);
			updateViews.setTextViewTextSize(R.id.textTotalExternal, TypedValue.COMPLEX_UNIT_DIP, size);

			if (config.isSD()) {
				updateViews.setViewVisibility(R.id.layoutExternal, View.VISIBLE);
				updateViews.setViewVisibility(R.id.textExternal, View.VISIBLE);
				updateViews.setViewVisibility(R.id.textTotalExternal, View.VISIBLE);
			} else {
				updateViews.setViewVisibility(R.id.layoutExternal, View.GONE);
				updateViews.setViewVisibility(R.id.textExternal, View.GONE);
				updateViews.setViewVisibility(R.id.textTotalExternal, View.GONE);
			}
			// Hides the loading text and shows the grid once the values are in place.
			updateViews.setViewVisibility(R.id.loadingTextView, View.GONE);
			updateViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.layoutExternal, View.VISIBLE);
			updateViews.setViewVisibility(R.id.textExternal, View.VISIBLE);
			updateViews.setViewVisibility(R.id.textTotalExternal, View.VISIBLE);
			updateViews.setViewVisibility(R.id.loadingTextView, View.GONE);
			updateViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
		}

	}

	/**
	 * Resets both strings on every call, so a widget whose configuration is null or has SD off
	 * shows empty text.
	 */
	private void calculateMemory(Context context, WidgetConfiguration config) {

		// Values are computed only when the SD option is on. Otherwise the fields stay "" rather
		// than keep another widget's text.
		memorySD = "";
		totalMemorySD = "";
		if (config != null && config.isSD()) {
			// Both strings come from CalculateMemory using this widget's configuration;
			// isGBTotalSD is passed to the formatting of the total.
			memorySD = CalculateMemory.calculateString(context, 1, config);
			Double totalExternal = CalculateMemory.calculateTotalExternal(context, config);
			totalMemorySD = CalculateMemory.formatMemoryString(totalExternal, config.isGBTotalSD());
		}

	}

}
