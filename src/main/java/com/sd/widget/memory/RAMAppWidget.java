/*
 * Home-screen widget provider that shows a RAM value and the total RAM as text for each placed
 * instance, using per-widget settings that SharedPref stores as JSON keyed by widget id. A
 * repeating inexact alarm, set up in onEnabled or on this instance's first onUpdate, sends this
 * class an APPWIDGET_UPDATE broadcast every INTERVAL milliseconds, and onReceive then redraws
 * every placed instance. Every redraw follows the same order: load the configuration, attach the
 * click intent, fill memoryRAM and totalMemoryRAM through calculateMemory, then let displayViews
 * copy those fields into the views. Resize broadcasts, including a Samsung launcher variant, go
 * through onAppWidgetOptionsChanged, which stores a small/large flag before redrawing. Deleting a
 * widget drops its stored configuration.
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

public class RAMAppWidget extends AppWidgetProvider {


	public static String LOG_TAG = "AppWidget";

	/**
	 * Text of the RAM value and the total for the widget being drawn. calculateMemory writes these
	 * fields and displayViews reads them, so they only have meaning between those two calls.
	 */
	private String memoryRAM = "";
	private String totalMemoryRAM = "";
	/**
	 * Click intent that setIntent builds once per instance and reuses for every widget this
	 * instance redraws.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Non-null only after this instance has scheduled the alarm; onUpdate checks it so it does not
	 * schedule again.
	 */
	private AlarmManager alarmManager = null;
	/**
	 * Alarm period in milliseconds, which is 15 seconds.
	 */
	public static int INTERVAL = 15000;

	/**
	 * Action carried by the alarm's intent, and one of the actions that onReceive answers with a
	 * full redraw.
	 */
	public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	public static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static String PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
	public static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	/**
	 * Resize broadcast from Samsung launchers, which carries cell spans instead of an options
	 * bundle; handleTouchWiz converts it.
	 */
	public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
	/**
	 * Standard options-changed action. onReceive reads the widget's current options and runs the
	 * size check again.
	 */
	public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
	public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";

	/**
	 * Created on first use because it needs a Context; each method that reads it checks for null
	 * first.
	 */
	private SharedPref sharedPref;


	/**
	 * Schedules the repeating alarm unless this instance already did, then draws each id the
	 * framework asked to refresh.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The first alarm fires one second from now and then repeats about every INTERVAL ms.
			// RTC alarms do not wake a sleeping device, and inexact repeating lets the system
			// batch them.
			Calendar alarmStartTime = Calendar.getInstance();
			alarmStartTime.setTimeInMillis(System.currentTimeMillis());
			alarmStartTime.add(Calendar.SECOND, 1);
			alarmManager.setInexactRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), INTERVAL, createDroidSpaceIntent(context));
		}
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		final int N = appWidgetIds.length;
		Log.d(LOG_TAG, "Updating widgets " + N);
		for (int i = 0; i < N; i++) {

			int widgetId = appWidgetIds[i];
			// Returns null when no configuration was saved for this id; each step below accepts
			// null.
			WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(widgetId));
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_ram);
			// Widgets flagged red get the red card background and all others get the default card;
			// the drawable is looked up by name at run time.
			if (widget != null && widget.isRed()) {
				remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
			} else {
				remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
			}
			setIntent(remoteViews, context);
			// Must run before displayViews, which copies the fields this call fills.
			calculateMemory(context, widget);
			displayViews(remoteViews, context, widgetId, widget);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	/**
	 * Explicit broadcast back to this provider. Request code 0 and FLAG_UPDATE_CURRENT produce an
	 * equal PendingIntent on every call, which lets onDisabled cancel the alarm that onEnabled or
	 * onUpdate set.
	 */
	private PendingIntent createDroidSpaceIntent(Context context) {
		Intent updateIntent = new Intent(context, RAMAppWidget.class);
		updateIntent.setAction(WIDGET_UPDATE);
		return PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	/**
	 * Runs when the first instance of this widget is placed and schedules the same alarm that
	 * onUpdate schedules.
	 */
	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar alarmStartTime = Calendar.getInstance();
		alarmStartTime.setTimeInMillis(System.currentTimeMillis());
		alarmStartTime.add(Calendar.SECOND, 1);
		alarmManager.setInexactRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), INTERVAL, createDroidSpaceIntent(context));

	}

	/**
	 * Runs when the last instance is removed. It cancels the alarm by building an equal
	 * PendingIntent.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createDroidSpaceIntent(context));
	}

	/**
	 * Acts on the action after the base class has handled the standard widget broadcasts. More
	 * than one branch can apply to one broadcast: a framework APPWIDGET_UPDATE that carries ids
	 * can reach onUpdate through super and also redraw here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		String action = intent.getAction();

		if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED) || action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE)) {
			// Looks up every placed instance of this provider, so one broadcast refreshes all of
			// them rather than one id.
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}

		if (action.contentEquals(SAM_WIDGET_RESIZE)) {
			handleTouchWiz(context, intent);
		}

		if (action.equals(WIDGET_RESIZE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			/* Get the widget id from the intent. */
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// When the id extra is missing, the id is INVALID_APPWIDGET_ID and the options come
			// from that id.
			Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, extras);
		}

		// Removes the stored configuration of a deleted widget. An intent without extras, or
		// without the id, is ignored.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			Bundle extras = intent.getExtras();
			if (null != extras) {
				if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
					int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
					if (sharedPref == null) {
						sharedPref = new SharedPref(context);
					}
					sharedPref.removePreference(Integer.toString(widgetId));
				}
			}
		}
	}

	/**
	 * The same per-widget redraw as the loop in onUpdate, used for the alarm and package
	 * broadcasts.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(widgetId));

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_ram);
		setIntent(remoteViews, context);
		calculateMemory(context, widget);
		displayViews(remoteViews, context, widgetId, widget);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}


	/**
	 * Converts the Samsung resize extras into the option keys that onAppWidgetOptionsChanged
	 * reads. It does nothing unless the id and both spans are positive.
	 */
	private void handleTouchWiz(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		/* Get the necessary info based on which we will decide the layout. Also, we
		 * will render the widget based on TouchWiz values. */
		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int spanX = intent.getIntExtra("widgetspanx", 0);
		int spanY = intent.getIntExtra("widgetspany", 0);

		/* API call is onAppWidgetOptionsChanged with TouchWiz supported key values */
		if ((appWidgetId > 0) && (spanX > 0) && (spanY > 0)) {
			Bundle bundle = new Bundle();
			/* For TouchWiz devices, we get the spanX and spanY instead of a bundle
			 * of height and width values which is what other launchers pass. */
			final int cellSize = 74;
			// Each span is multiplied by a fixed cell size. For example, 3 x 2 cells give a width
			// of 222 and a height of 148.
			final int appWidgetMinHeight = spanY * cellSize;
			final int appWidgetMinWidth = spanX * cellSize;
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, appWidgetMinHeight);
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, appWidgetMinWidth);
			// The max width is set equal to the min width because the landscape branch of
			// onAppWidgetOptionsChanged reads the max width.
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, appWidgetMinWidth);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, bundle);
		}
	}

	/**
	 * Decides whether the widget is small by comparing its reported width in dp with two dimension
	 * resources. It saves that flag into the widget's configuration, then redraws.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		/* Get the resolution. Are we small or large? */
		Configuration configuration = context.getResources().getConfiguration();
		int orientation = configuration.orientation;
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

		// In landscape the maximum width is used as the current width.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			minWidth = maxWidth;
		}

		// getDimension returns pixels, and dividing by density converts them to dp, the unit of
		// the option widths. For example, 220 px at density 2.0 gives 110.
		int widgetWidth = (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density);

		int widgetMinWidth = (int) (context.getResources().getDimension(R.dimen.widget_min_width) / context.getResources().getDisplayMetrics().density);

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(appWidgetId));


		// A widget is small when it is narrower than widget_width or no wider than
		// widget_min_width. With widget_width 110 and widget_min_width 80, a width of 100 is small
		// and 120 is large. Without a stored configuration nothing is saved, but the redraw below
		// still happens.
		if (minWidth < widgetWidth || minWidth <= widgetMinWidth) {
			/* So this is a small widget... */
			if (widget != null) {

				widget.setIsSmall(true);
				sharedPref.editPreference(Integer.toString(appWidgetId), widget);
			}
		} else if (minWidth >= widgetWidth) {
			if (widget != null) {
				widget.setIsSmall(false);
				sharedPref.editPreference(Integer.toString(appWidgetId), widget);
			}
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_ram);
		setIntent(remoteViews, context);
		calculateMemory(context, widget);
		displayViews(remoteViews, context, appWidgetId, widget);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}

	/**
	 * Tapping the card opens the system screen for managing installed applications.
	 */
	private void setIntent(RemoteViews remoteViews, Context context) {
		if (pendingIntent == null) {
			// Set click intent
			Intent intent = new Intent();
			intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		remoteViews.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);
	}

	/**
	 * Sets the background, texts, text size and visibility from the fields that calculateMemory
	 * filled and from the configuration.
	 */
	private void displayViews(RemoteViews remoteViews, Context context, int widgetID, WidgetConfiguration widget) {
		if (widget != null && widget.isRed()) {
			remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
		} else {
			remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card", "drawable", context.getPackageName()));
		}
		remoteViews.setTextViewText(R.id.textRAM, memoryRAM);
		remoteViews.setTextViewText(R.id.textTotalRAM, "/ " + totalMemoryRAM);

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		if (widget != null) {

			// Text size is kept as a separate int preference, keyed by the str_size string plus
			// the widget id, not inside the JSON configuration.
			String widgetSharedPrefName = context.getString(R.string.str_size) + "_" + widgetID;
			int size = sharedPref.getIntegerPreference(widgetSharedPrefName);
			float textSize;

			// getIntegerPreference returns 0 for a missing key, so 0 means no size was saved and
			// the medium dimension, converted to dp, is used instead. A saved 14 gives 14 dp on
			// all three text views.
			if (size == 0) {
				textSize = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
			} else {
				textSize = size;
			}

			remoteViews.setTextViewTextSize(R.id.labelRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);

			remoteViews.setTextViewTextSize(R.id.textRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);
			remoteViews.setTextViewTextSize(R.id.textTotalRAM, TypedValue.COMPLEX_UNIT_DIP, textSize);


			// Configurations that are not RAM widgets hide the whole RAM row.
			if (widget.isRAM()) {
				remoteViews.setViewVisibility(R.id.layoutRAM, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.textRAM, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.textTotalRAM, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.layoutRAM, View.GONE);
				remoteViews.setViewVisibility(R.id.textRAM, View.GONE);
				remoteViews.setViewVisibility(R.id.textTotalRAM, View.GONE);
			}

			// Once content is set, the loading text is hidden and the grid is shown.
			remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);
			remoteViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
		} else {
			// With no stored configuration, the RAM views are shown with the empty values that
			// calculateMemory left.
			remoteViews.setViewVisibility(R.id.layoutRAM, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.textRAM, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.textTotalRAM, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);
			remoteViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
		}
	}

	/**
	 * Fills the two text fields for one widget: the RAM string comes from CalculateMemory, and the
	 * total is formatted according to the configuration's total-RAM GB flag.
	 */
	private void calculateMemory(Context context, WidgetConfiguration widget) {

		// Cleared first: when the widget is missing or not a RAM widget, the fields stay empty
		// rather than keep values from another widget in the same loop.
		this.memoryRAM = "";
		this.totalMemoryRAM = "";
		if (widget != null && widget.isRAM()) {
			this.memoryRAM = CalculateMemory.calculateRAMString(context, widget);
			final double totalRAM = CalculateMemory.calculateTotalRAM(context, widget);
			this.totalMemoryRAM = CalculateMemory.formatMemoryString(totalRAM, widget.isGBTotalRAM());
		}
	}

}
