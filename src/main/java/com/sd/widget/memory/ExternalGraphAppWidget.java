/*
 * Draws a home-screen widget that shows an available-to-total ratio as a percentage ring, and
 * redraws it on a repeating alarm, on package added, install or removal broadcasts, and on resize.
 * Every redraw path (onUpdate, updateAppWidget, onAppWidgetOptionsChanged) loads the widget's
 * WidgetConfiguration from SharedPref under the widget id's decimal string and attaches the
 * settings click intent. It then calls calculateMemory and displayViews in that order and pushes
 * the RemoteViews. calculateMemory leaves its results in the megAvailableSD and megTotalSD fields,
 * which displayViews reads and scales, so the two must run as a pair. Deleting a widget removes
 * its stored configuration.
 */
package com.sd.widget.memory;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class ExternalGraphAppWidget extends AppWidgetProvider {
	/**
	 * Filled by calculateMemory and read by displayViews during the same redraw; they start at 0.0
	 * and keep the last computed values between redraws on this instance.
	 */
	Double megAvailableSD, megTotalSD;
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent;
	private SharedPref sharedPref;
	public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";
	public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
	public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
	public static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	public static String PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
	/**
	 * Repeat period of the update alarm in milliseconds, so 60000 is one minute; it goes to
	 * setInexactRepeating, so the system may shift deliveries.
	 */
	public static int INTERVAL = 60000;
	public String LOG_TAG = "AppWidget";

	public ExternalGraphAppWidget() {
		megAvailableSD = 0.0;
		megTotalSD = 0.0;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Schedules the update alarm only while this instance has no AlarmManager yet; the first
		// firing is one second after the current time, then every INTERVAL.
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Calendar interval = Calendar.getInstance();
			interval.setTimeInMillis(System.currentTimeMillis());
			interval.add(Calendar.SECOND, 1);

			alarmManager
					.setInexactRepeating(AlarmManager.RTC,
							interval.getTimeInMillis(), INTERVAL,
							createDroidSpaceIntent(context));
		}
		if (sharedPref == null)
			sharedPref = new SharedPref(context);
		final int N = appWidgetIds.length;

		Log.i(LOG_TAG, "Updating widgets " + N);

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			WidgetConfiguration configuration = sharedPref
					.getPreference(Integer.toString(appWidgetId));
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.graph_widget_layout);
			setIntent(views, context);
			calculateMemory(views, context, configuration);
			displayViews(views, context, appWidgetId, configuration);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Builds the broadcast that the alarm sends back to this provider with the WIDGET_UPDATE
	 * action. Request code 0 and the same action on every call give an equal PendingIntent each
	 * time, which lets onDisabled cancel the alarm scheduled in onEnabled or onUpdate.
	 */
	private PendingIntent createDroidSpaceIntent(Context context) {
		Intent intent = new Intent(context, ExternalGraphAppWidget.class);
		intent.setAction(WIDGET_UPDATE);
		return PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created
		super.onEnabled(context);

		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Calendar interval = Calendar.getInstance();
		interval.setTimeInMillis(System.currentTimeMillis());
		interval.add(Calendar.SECOND, 1);

		alarmManager.setInexactRepeating(AlarmManager.RTC,
				interval.getTimeInMillis(), INTERVAL,
				createDroidSpaceIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancels the repeating alarm when the last widget goes away; the cancel matches because
		// createDroidSpaceIntent yields an equal PendingIntent.
		alarmManager.cancel(createDroidSpaceIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		final String action = intent.getAction();
		// The alarm broadcast carries no widget ids, so for these actions every id bound to this
		// provider is looked up from the component name and each one is redrawn.
		if (action.equals(DROID_SPACE_WIDGET_UPDATE)
				|| action.equals(PACKAGE_ADDED)
				|| action.equals(PACKAGE_INSTALL)
				|| action.equals(PACKAGE_REMOVED)
				|| action.equals(WIDGET_UPDATE)) {
			ComponentName componentName = new ComponentName(
					context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(componentName);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
		if (action.contentEquals(SAM_WIDGET_RESIZE)) {
			handleTouchWiz(context, intent);
		}
		if (action.equals(WIDGET_RESIZE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Reads the id with 0 as the default, then asks the manager for that widget's current
			// options instead of reading them from the intent.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			onAppWidgetOptionsChanged(context, appWidgetManager,
					appWidgetId, newOptions);
		}
		// Drops the deleted widget's stored configuration, keyed by its id string, only when the
		// extras carry an id.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
					int appWidgetId = extras
							.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

					if (sharedPref == null)
						sharedPref = new SharedPref(context);
					sharedPref.removePreference(Integer.toString(appWidgetId));
				}
			}
		}
	}

	/**
	 * Unlike onAppWidgetOptionsChanged, this still pushes views when no configuration is stored;
	 * calculateMemory and displayViews then do nothing, so the widget gets only the layout and its
	 * click intent.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		if (sharedPref == null)
			sharedPref = new SharedPref(context);
		WidgetConfiguration configuration = sharedPref
				.getPreference(Integer.toString(appWidgetId));
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.graph_widget_layout);
		setIntent(views, context);

		calculateMemory(views, context, configuration);
		displayViews(views, context, appWidgetId, configuration);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Turns resize extras into minimum-size options at 74 per cell; for example, spans of 4 by 2
	 * give width 296 and height 148. Nothing happens unless the id and both spans are above zero,
	 * and each extra defaults to 0.
	 */
	private void handleTouchWiz(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int spanX = intent.getIntExtra("widgetspanx", 0);
		int spanY = intent.getIntExtra("widgetspany", 0);

		if (appWidgetId > 0 && spanX > 0 && spanY > 0) {
			Bundle newOptions = new Bundle();
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
					spanY * 74);
			newOptions
					.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
							spanX * 74);
			onAppWidgetOptionsChanged(context, appWidgetManager,
					appWidgetId, newOptions);
		}
	}

	/**
	 * Redraws from the stored configuration alone, since newOptions is not read; a widget with no
	 * stored configuration is left as it is.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		if (sharedPref == null)
			sharedPref = new SharedPref(context);
		WidgetConfiguration configuration = sharedPref
				.getPreference(Integer.toString(appWidgetId));
		if (configuration != null) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.graph_widget_layout);
			setIntent(views, context);

			calculateMemory(views, context, configuration);
			displayViews(views, context, appWidgetId, configuration);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Builds the click intent that opens the system's app management settings once per instance
	 * and then reuses it; every redraw must attach it again because each RemoteViews is new.
	 */
	private void setIntent(RemoteViews views, Context context) {
		if (pendingIntent == null) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		views.setOnClickPendingIntent(R.id.graphBasiclayout, pendingIntent);
	}

	/**
	 * Stores the results in the fields instead of returning them; with a null configuration the
	 * fields keep their previous values.
	 */
	private void calculateMemory(RemoteViews views, Context context,
			WidgetConfiguration configuration) {
		if (configuration != null) {
			megAvailableSD = CalculateMemory.calculate(context, 1,
					configuration);
			megTotalSD = CalculateMemory.calculateTotalExternal(context,
					configuration);
		}
	}

	private void displayViews(RemoteViews views, Context context,
			int appWidgetId, WidgetConfiguration configuration) {
		if (configuration != null) {
			Double percentSD = 0.0;
			// Only a configuration flagged as SD draws anything; otherwise the views keep just the
			// click intent.
			if (configuration.isSD()) {
				// Each value is multiplied by 1024 only when its own flag is set. The fields are
				// scaled in place, so this must follow a fresh calculateMemory or the values would
				// be scaled twice.
				if (configuration.isGBSD())
					megAvailableSD = megAvailableSD * 1024;
				if (configuration.isGBTotalSD())
					megTotalSD = megTotalSD * 1024;
				// A zero total leaves the percentage at 0 instead of dividing by zero; otherwise,
				// for example, 256 available of 1024 gives 25.0.
				if (megTotalSD != 0) {
					percentSD = (megAvailableSD * 100) / megTotalSD;
				}
				Log.d(LOG_TAG, "megAvailableSD: " + megAvailableSD
						+ " megTotalSD: " + megTotalSD + " per: "
						+ percentSD);
				// The drawn ring is copied into a mutable ARGB_8888 bitmap before it is set, then
				// the image is shown and the loading text hidden.
				views.setImageViewBitmap(
						R.id.imageView,
						getWidgetBitmap(
								context,
								percentSD,
								context.getResources().getString(
										R.string.SDLabel),
								configuration.isRedSD()).copy(
								Bitmap.Config.ARGB_8888, true));
				views.setViewVisibility(R.id.imageView, View.VISIBLE);
				views.setViewVisibility(R.id.loadingTextView, View.GONE);
			}
		}
	}

	private Bitmap getWidgetBitmap(Context context, Double per,
			String deviceType, boolean redColor) {
		// Rounds to the nearest whole percent first so the arc and the printed number agree; for
		// example, 37.6 becomes 38 and prints 38%.
		per = (double) Math.round(per);
		float endAngle = CalculateMemory.calculateEndAngle(per, 90F);
		int percentage = per.intValue();
		int color;
		if (redColor) {
			color = Color.RED;
		} else {
			color = Color.WHITE;
		}
		int imgWidth = 500;
		int imgHeight = 400;
		int paddingX = 60;
		int arcRadius = 175;
		int x = 242;
		int y = 195;
		int strokeWidth = 10;

		Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		circle.setStrokeWidth(strokeWidth);
		circle.setStyle(Paint.Style.STROKE);
		circle.setStrokeCap(Paint.Cap.ROUND);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.widget_text_large_value));
		textPaint.setColor(color);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);

		// The arc bounds are left 60, top 10, right 410 and bottom 350, so the ring is centred
		// near (235, 180) in the 500 by 400 bitmap; the text x of 242 is a centre anchor because
		// alignment is CENTER.
		RectF rectf = new RectF(paddingX, strokeWidth, paddingX
				+ arcRadius * 2, arcRadius * 2);
		Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A faint full ring of white at alpha 75 is drawn first as the track, then the coloured
		// arc on top from 90 degrees, the bottom of the circle on a Canvas, sweeping endAngle
		// clockwise.
		circle.setColor(Color.argb(75, 255, 255, 255));
		canvas.drawArc(rectf, 90F, 360F, false, circle);
		circle.setColor(color);
		canvas.drawArc(rectf, 90F, endAngle, false, circle);
		canvas.drawText(percentage + "%", x, y, textPaint);
		// The label is drawn after the number, in the title size and normal weight, 100 pixels
		// lower and 7 to the left.
		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.widget_text_large_title));
		textPaint.setTypeface(Typeface
				.create(Typeface.DEFAULT, Typeface.NORMAL));
		canvas.drawText(deviceType, x - 7, y + 100, textPaint);
		return bitmap;
	}

}
