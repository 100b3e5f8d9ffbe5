/*
 * Keeps home-screen memory widgets showing used and total RAM, internal storage and SD card,
 * refreshed by a repeating alarm and by package and resize broadcasts. Each refresh reads the
 * widget's stored WidgetConfiguration from SharedPref, fills the six memory string fields through
 * calculateMemory, then has displayViews push them into a RemoteViews and hand it to
 * AppWidgetManager. The string fields are shared scratch state, so calculateMemory must run right
 * before displayViews for the same widget. Resize events flip the stored small flag, which later
 * caps the text size.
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

public class AppWidget extends AppWidgetProvider {
	/**
	 * Tag for the Log.d calls that trace updates and received actions.
	 */
	public String LOG_TAG = AppWidget.class.getSimpleName();

	public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
	/**
	 * Samsung launcher resize action, answered by handleTouchWiz rather than the platform options
	 * callback.
	 */
	public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
	public static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	public static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static String PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";

	/**
	 * Scratch strings filled by calculateMemory and read by displayViews. They are reset at each
	 * use, so they carry no state between widgets.
	 */
	private String memoryInternal = "";
	private String memorySD = "";
	private String memoryRAM = "";
	private String totalMemoryInternal = "";
	private String totalMemorySD = "";
	private String totalMemoryRAM = "";

	/**
	 * Custom broadcast action, treated the same as the package and update actions in onReceive.
	 */
	public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";
	/**
	 * Alarm repeat period in milliseconds, so 15000 means one refresh about every 15 seconds.
	 */
	public static int INTERVAL = 15000;

	/**
	 * Built once per instance by setIntent and reused for every widget drawn by that instance.
	 */
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager = null;
	private SharedPref sharedPref;

	// schedules the periodic refresh alarm if needed and redraws the given widgets
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Schedules the repeating alarm only when this instance has no AlarmManager yet, so
		// repeated onUpdate calls on one instance don't reschedule it.
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The first alarm fires one second from now. RTC alarms don't wake a sleeping device
			// and are delivered when it next wakes, and the inexact form lets the system batch
			// them.
			calendar.add(Calendar.SECOND, 1);
			alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL,
					createDroidSpaceIntent(context));
		}

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		final int N = appWidgetIds.length;
		WidgetConfiguration preference;
		Log.d(LOG_TAG, "Updating widgets " + N);

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			preference = sharedPref.getPreference(Integer.toString(appWidgetId));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			// Picks the low-memory card background when the stored configuration flags the widget
			// as red, and the plain card otherwise. This includes the case where there is no
			// stored configuration.
			if (preference != null && preference.isRed()) {
				views.setInt(R.id.basiclayout, "setBackgroundResource",
						context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
			} else {
				views.setInt(R.id.basiclayout, "setBackgroundResource",
						context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
			}

			setIntent(views, context);
			// Must come before displayViews, which only copies whatever calculateMemory left in
			// the shared string fields.
			calculateMemory(context, preference);
			displayViews(views, context, appWidgetId, preference);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Builds the alarm's broadcast back to this provider.
	 */
	private PendingIntent createDroidSpaceIntent(Context context) {
		Intent intent = new Intent(context, AppWidget.class);
		intent.setAction(WIDGET_UPDATE);
		// Request code 0 with the same component and action gives an equal PendingIntent every
		// time. That equality is what lets onDisabled cancel the alarm scheduled in onUpdate or
		// onEnabled.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Runs when the first widget of this provider is placed, and starts the same repeating
		// alarm that onUpdate schedules.
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 1);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL,
				createDroidSpaceIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Cancels by rebuilding an equal PendingIntent, so the alarm stops once the last widget is
		// removed.
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = createDroidSpaceIntent(context);
		manager.cancel(sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget actions to onUpdate, onDeleted and
		// the other callbacks before the checks below run.
		super.onReceive(context, intent);

		// get action name and extras
		String action = intent.getAction();
		Log.d(LOG_TAG, "in onReceive " + action);
		Bundle extras = intent.getExtras();

		// The alarm intent carries no widget ids. For the listed actions, every id of this
		// provider is looked up from AppWidgetManager and each widget is redrawn.
		if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED)
				|| action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE)) {

			// The provider is named from the runtime class, so ids are fetched for whichever
			// provider class received the broadcast.
			ComponentName widget = new ComponentName(context.getPackageName(), this.getClass().getName());

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}

		// Uses contentEquals, so a null action would throw here just as equals does in the checks
		// above.
		if (action.contentEquals(SAM_WIDGET_RESIZE)) {
			handleTouchWiz(context, intent);
		}

		if (action.equals(WIDGET_RESIZE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The options are fetched from the manager instead of taken from the intent.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// Missing id extra falls back to 0.
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
		}

		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			// Only a delete broadcast that carries a widget id removes that widget's stored
			// configuration. Other delete broadcasts are ignored.
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				if (sharedPref == null) {
					sharedPref = new SharedPref(context);
				}
				sharedPref.removePreference(Integer.toString(appWidgetId));
			}

		}
	}

	/**
	 * Single-widget refresh used for the broadcast-driven updates. It follows the same read,
	 * calculate, display and push order as onUpdate.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		WidgetConfiguration preference = sharedPref.getPreference(Integer.toString(appWidgetId));
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		setIntent(views, context);
		calculateMemory(context, preference);
		displayViews(views, context, appWidgetId, preference);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	// Samsung TouchWiz launchers report resizes in grid cells; convert them to size options
	private void handleTouchWiz(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The Samsung extras use their own names. An absent value reads as 0 and is rejected by
		// the check below.
		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int spanX = intent.getIntExtra("widgetspanx", 0);
		int spanY = intent.getIntExtra("widgetspany", 0);
		if (appWidgetId > 0 && spanX > 0 && spanY > 0) {
			Bundle newOptions = new Bundle();
			// Turns the cell span into dp options at 74 per cell. For example, spanX 4 and spanY 1
			// give minimum and maximum width 296 and minimum height 74.
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (74 * spanY));
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (74 * spanX));
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (74 * spanX));
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Width options are reported in dp. The portrait case reads the minimum width and the
		// landscape case reads the maximum width.
		int currentOrientation = context.getResources().getConfiguration().orientation;
		int minWidthPortrait = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minWidthLandscape = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

		// Dimension resources come back in pixels, and dividing by density gives dp to compare
		// with the options. For example, 220 px at density 2.0 becomes 110 dp.
		int widgetWidth = (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources()
				.getDisplayMetrics().density);
		int widgetMinWidthSamsung = (int) (context.getResources().getDimension(R.dimen.widget_min_width_samsung) / context
				.getResources().getDisplayMetrics().density);

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			minWidthPortrait = minWidthLandscape;
		}
		WidgetConfiguration preference = sharedPref.getPreference(Integer.toString(appWidgetId));
		// The widget counts as small when it is narrower than widget_width or no wider than the
		// Samsung minimum. For example, with widget_width at 110 dp, a 100 dp width sets the small
		// flag.
		if (minWidthPortrait < widgetWidth || minWidthPortrait <= widgetMinWidthSamsung) {
			if (preference != null) {
				preference.setIsSmall(true);
				sharedPref.editPreference(Integer.toString(appWidgetId), preference);
			}
		} else {
			// The flag is only stored when a configuration exists. A widget with no stored
			// configuration is redrawn without being marked small or large.
			if (minWidthPortrait >= widgetWidth && preference != null) {
				preference.setIsSmall(false);
				sharedPref.editPreference(Integer.toString(appWidgetId), preference);
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		setIntent(views, context);
		calculateMemory(context, preference);
		displayViews(views, context, appWidgetId, preference);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private void setIntent(RemoteViews views, Context context) {
		// The tap target opens the system manage-applications settings screen. It is built lazily,
		// and the flags are 0.
		if (pendingIntent == null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		}
		views.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);
	}

	private void displayViews(RemoteViews views, Context context, int appWidgetId, WidgetConfiguration preference) {
		if (preference != null && preference.isRed()) {
			views.setInt(R.id.basiclayout, "setBackgroundResource",
					context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
		} else {
			views.setInt(R.id.basiclayout, "setBackgroundResource",
					context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
		}

		views.setTextViewText(R.id.textRAM, memoryRAM);
		views.setTextViewText(R.id.textInternal, memoryInternal);
		views.setTextViewText(R.id.textExternal, memorySD);
		views.setTextViewText(R.id.textTotalRAM, "/ " + totalMemoryRAM);
		views.setTextViewText(R.id.textTotalInternal, "/ " + totalMemoryInternal);
		views.setTextViewText(R.id.textTotalExternal, "/ " + totalMemorySD);

		// Lazily created like in the other entry points, because any of them may be the first to
		// run on this instance.
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		if (preference != null) {
			// The per-widget text size is stored under the str_size string plus the widget id. For
			// example, id 42 gives "<str_size>_42".
			String key = context.getString(R.string.str_size) + "_" + appWidgetId;
			int textSize = sharedPref.getIntegerPreference(key);
			// A stored value of 0 means no size was chosen, so the medium text size converted to
			// dp is used.
			if (textSize == 0) {
				textSize = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context
						.getResources().getDisplayMetrics().density);
			}

			// Small widgets cap the size but never enlarge it. For example, a stored 18 with a
			// small size of 12 draws at 12, while a stored 10 stays 10.
			if (preference.isSmall()) {
				int smallSize = (int) (context.getResources().getDimension(R.dimen.valueTextSize_small) / context
						.getResources().getDisplayMetrics().density);
				if (textSize > smallSize) {
					textSize = smallSize;
				}
			}

			views.setTextViewTextSize(R.id.labelRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.labelInternal, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.labelExternal, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textInternal, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textExternal, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textTotalRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textTotalInternal, TypedValue.COMPLEX_UNIT_DIP, textSize);
			views.setTextViewTextSize(R.id.textTotalExternal, TypedValue.COMPLEX_UNIT_DIP, textSize);

			// Each memory row is shown or removed with GONE, not INVISIBLE, so hidden rows take no
			// space.
			if (preference.isRAM()) {
				views.setViewVisibility(R.id.layoutRAM, View.VISIBLE);
				views.setViewVisibility(R.id.textRAM, View.VISIBLE);
				views.setViewVisibility(R.id.textTotalRAM, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.layoutRAM, View.GONE);
				views.setViewVisibility(R.id.textRAM, View.GONE);
				views.setViewVisibility(R.id.textTotalRAM, View.GONE);
			}

			if (preference.isInternal()) {
				views.setViewVisibility(R.id.layoutInternal, View.VISIBLE);
				views.setViewVisibility(R.id.textInternal, View.VISIBLE);
				views.setViewVisibility(R.id.textTotalInternal, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.layoutInternal, View.GONE);
				views.setViewVisibility(R.id.textInternal, View.GONE);
				views.setViewVisibility(R.id.textTotalInternal, View.GONE);
			}

			if (preference.isSD()) {
				views.setViewVisibility(R.id.layoutExternal, View.VISIBLE);
				views.setViewVisibility(R.id.textExternal, View.VISIBLE);
				views.setViewVisibility(R.id.textTotalExternal, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.layoutExternal, View.GONE);
				views.setViewVisibility(R.id.textExternal, View.GONE);
				views.setViewVisibility(R.id.textTotalExternal, View.GONE);
			}

			// Swaps the loading text for the grid once values are in place.
			views.setViewVisibility(R.id.loadingTextView, View.GONE);
			views.setViewVisibility(R.id.gridLayout, View.VISIBLE);

		} else {
			// With no stored configuration all rows are shown, but calculateMemory leaves every
			// value empty. Only the "/ " prefixes of the totals appear.
			views.setViewVisibility(R.id.layoutRAM, View.VISIBLE);
			views.setViewVisibility(R.id.textRAM, View.VISIBLE);
			views.setViewVisibility(R.id.textTotalRAM, View.VISIBLE);
			views.setViewVisibility(R.id.layoutInternal, View.VISIBLE);
			views.setViewVisibility(R.id.textInternal, View.VISIBLE);
			views.setViewVisibility(R.id.textTotalInternal, View.VISIBLE);
			views.setViewVisibility(R.id.layoutExternal, View.VISIBLE);
			views.setViewVisibility(R.id.textExternal, View.VISIBLE);
			views.setViewVisibility(R.id.textTotalExternal, View.VISIBLE);
			views.setViewVisibility(R.id.loadingTextView, View.GONE);
			views.setViewVisibility(R.id.gridLayout, View.VISIBLE);
		}
	}

	/**
	 * Each memory field is cleared, then recomputed only when its flag in preference is set, and
	 * not at all when preference is null, so a widget never shows numbers from another widget.
	 */
	private void calculateMemory(Context context, WidgetConfiguration preference) {
		memoryInternal = memoryRAM = memorySD = "";
		totalMemoryInternal = totalMemoryRAM = totalMemorySD = "";
		// The internal and SD values use the same calculateString helper, with selector 0 for
		// internal and 1 for SD. Each total is formatted using that source's own GB flag from the
		// configuration.
		if (preference != null) {
			if (preference.isInternal()) {
				memoryInternal = CalculateMemory.calculateString(context, 0, preference);
				Double totalInternal = CalculateMemory.calculateTotalInternal(context, preference);
				totalMemoryInternal = CalculateMemory.formatMemoryString(totalInternal,
						preference.isGBTotalInternal());
			}
			if (preference.isRAM()) {
				memoryRAM = CalculateMemory.calculateRAMString(context, preference);
				Double totalRAM = CalculateMemory.calculateTotalRAM(context, preference);
				totalMemoryRAM = CalculateMemory.formatMemoryString(totalRAM, preference.isGBTotalRAM());
			}
			if (preference.isSD()) {
				memorySD = CalculateMemory.calculateString(context, 1, preference);
				Double totalSD = CalculateMemory.calculateTotalExternal(context, preference);
				totalMemorySD = CalculateMemory.formatMemoryString(totalSD, preference.isGBTotalSD());
			}
		}

	}
}
