/*
 * Home-screen widget provider that draws RAM as a ring chart: the percentage of megAvailableRAM
 * over megTotalRAM is rendered into a bitmap and shown in an ImageView. Scheduling and broadcast
 * handling match the text RAM widget: a repeating inexact alarm sends APPWIDGET_UPDATE to this
 * class, onReceive redraws every placed instance, package changes also trigger a redraw, and
 * deletion removes the stored configuration. Each redraw loads the widget's JSON configuration
 * through SharedPref, runs calculateMemory to fill the two RAM fields, and then displayViews
 * converts units, computes the percentage and calls getWidgetBitmap. Resize broadcasts only cause
 * a redraw; the reported sizes are not used.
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
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class RAMGraphAppWidget extends AppWidgetProvider {

	public String LOG_TAG = "AppWidget";

	/**
	 * Values from the last calculateMemory call on this instance. displayViews reads them and may
	 * scale them in place, so calculateMemory has to run right before it.
	 */
	Double megAvailableRAM = 0.0;
	Double megTotalRAM = 0.0;
	/**
	 * Click intent built once per instance by setIntent and reused afterwards.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Non-null only after this instance has scheduled the alarm, which lets onUpdate skip
	 * scheduling it again.
	 */
	private AlarmManager alarmManager = null;
	public static int INTERVAL = 15000;

	/**
	 * The same set of actions as the text widget; the alarm intent carries WIDGET_UPDATE.
	 */
	public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	public static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static String PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
	public static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
	public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
	public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";

	private SharedPref sharedPref;


	/**
	 * Schedules the alarm unless this instance already did, then draws each requested id with the
	 * graph layout.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The first alarm fires one second from now and then about every INTERVAL ms, in RTC
			// time.
			Calendar alarmStartTime = Calendar.getInstance();
			alarmStartTime.setTimeInMillis(System.currentTimeMillis());
			alarmStartTime.add(Calendar.SECOND, 1);
			alarmManager.setInexactRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), INTERVAL, createDroidSpaceIntent(context));
		}
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		final int N = appWidgetIds.length;
		Log.i(LOG_TAG, "Updating widgets " + N);
		for (int i = 0; i < N; i++) {

			int widgetId = appWidgetIds[i];
			WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(widgetId));
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);
			setIntent(remoteViews, context);
			calculateMemory(remoteViews, context, widget);
			displayViews(remoteViews, context, widgetId, widget);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	/**
	 * Explicit broadcast to this class. Request code 0 and FLAG_UPDATE_CURRENT produce an equal
	 * PendingIntent each time, so the cancel in onDisabled matches the alarm that was scheduled.
	 */
	private PendingIntent createDroidSpaceIntent(Context context) {
		Intent updateIntent = new Intent(context, RAMGraphAppWidget.class);
		updateIntent.setAction(WIDGET_UPDATE);
		return PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	/**
	 * Runs when the first instance is placed and schedules the repeating alarm.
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
	 * Runs when the last instance is removed and cancels the alarm through an equal PendingIntent.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createDroidSpaceIntent(context));
	}

	/**
	 * Acts on the action after the base class has handled the standard widget broadcasts; a single
	 * broadcast can match more than one branch.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();

		if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED) || action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE)) {
			// Every placed instance of this provider is redrawn, not only one id.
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
			Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, extras);
		}

		// Removes the stored configuration of a deleted widget when the intent carries its id.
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
	 * Redraws one widget in the same order as onUpdate.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}

		WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(widgetId));

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);
		setIntent(remoteViews, context);
		calculateMemory(remoteViews, context, widget);
		displayViews(remoteViews, context, widgetId, widget);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}


	/**
	 * Converts Samsung span extras into min height and width options. No max width is added,
	 * because onAppWidgetOptionsChanged here reads no sizes.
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
			// For example, spans of 4 x 2 give a width of 296 and a height of 148.
			final int appWidgetMinHeight = spanY * cellSize;
			final int appWidgetMinWidth = spanX * cellSize;
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, appWidgetMinHeight);
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, appWidgetMinWidth);
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, bundle);
		}
	}

	/**
	 * Ignores the new sizes and only redraws, and only when a configuration exists for the id.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		if (sharedPref == null) {
			sharedPref = new SharedPref(context);
		}
		WidgetConfiguration widget = sharedPref.getPreference(Integer.toString(appWidgetId));
		if (widget != null) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);
			setIntent(remoteViews, context);
			calculateMemory(remoteViews, context, widget);
			displayViews(remoteViews, context, appWidgetId, widget);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		}
	}

	/**
	 * Tapping the graph opens the system screen for managing installed applications.
	 */
	private void setIntent(RemoteViews remoteViews, Context context) {
		if (pendingIntent == null) {
			// Set click intent
			Intent intent = new Intent();
			intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		remoteViews.setOnClickPendingIntent(R.id.graphBasiclayout, pendingIntent);
	}

	/**
	 * Fills both fields from CalculateMemory only when a configuration exists; without one,
	 * displayViews draws nothing.
	 */
	private void calculateMemory(RemoteViews remoteViews, Context context, WidgetConfiguration widget) {
		if (widget != null) {
			this.megAvailableRAM = CalculateMemory.calculateRAM(context, widget);
			this.megTotalRAM = CalculateMemory.calculateTotalRAM(context, widget);
		}
	}

	private void displayViews(RemoteViews remoteViews, Context context, int widgetID, WidgetConfiguration widget) {
		// Draws only for RAM configurations; otherwise the views keep what the layout defines.
		if (widget != null && widget.isRAM()) {

			try {
				Double percent;
				// Values flagged as GB are multiplied by 1024 so both sides share a unit before
				// the division. For example, 2 GB over a total of 4096 gives 2048 / 4096, which is
				// 50%.
				if (widget.isGBRAM()) {
					megAvailableRAM = megAvailableRAM * 1024;
				}
				if (widget.isGBTotalRAM()) {
					megTotalRAM = megTotalRAM * 1024;
				}

				// A total of zero gives 0% instead of dividing by zero.
				if (megTotalRAM != 0) {
					percent = (megAvailableRAM * 100) / megTotalRAM;
				} else {
					percent = 0.0;
				}

				Log.d(LOG_TAG, "megAvailableRAM: " + megAvailableRAM + " megTotalRAM: " + megTotalRAM + " per: " + percent);

				// The drawn bitmap is copied as a mutable ARGB_8888 bitmap before it is handed to
				// RemoteViews.
				Bitmap bitmap = getWidgetBitmap(context, percent, context.getResources().getString(R.string.RAMLable), widget.isRedRAM()).copy(Bitmap.Config.ARGB_8888, true);

				remoteViews.setImageViewBitmap(R.id.imageView, bitmap);

				remoteViews.setViewVisibility(R.id.imageView, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Renders a 500 x 400 bitmap containing a faint full ring, an arc in the text colour whose
	 * sweep comes from CalculateMemory.calculateEndAngle, the rounded percentage in bold at the
	 * centre, and the label below it.
	 */
	private Bitmap getWidgetBitmap(Context context, Double per, String text, boolean isColorRed) {

		// Rounded once so the arc and the text agree; for example, 49.6 becomes 50 and is drawn as
		// "50%".
		Double roundedPercent = (double) Math.round(per);
		float lineRun = CalculateMemory.calculateEndAngle(roundedPercent, 90);
		int n = roundedPercent.intValue();

		int defaultTextColour;
		// Red for configurations flagged red and white otherwise; the colour is used for both the
		// arc and the text.
		if (isColorRed) {
			defaultTextColour = Color.RED;
		} else {
			defaultTextColour = Color.WHITE;
		}
		int lineWidth = 10;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.widget_text_large_value));
		textPaint.setColor(defaultTextColour);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Bounds of the ring. The top sits at y = lineWidth, so half of the 10-px stroke still
		// falls inside the bitmap.
		RectF rect = new RectF(60, lineWidth, 410, 350);

		Bitmap bitmap = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Background ring in white at alpha 75 of 255, drawn through a full 360 degrees.
		paint.setColor(Color.argb(75, 255, 255, 255));
		canvas.drawArc(rect, 90, 360, false, paint);

		paint.setColor(defaultTextColour);
		// A start angle of 90 is the bottom of the oval, because Canvas angles run clockwise from
		// the 3 o'clock position.
		canvas.drawArc(rect, 90, lineRun, false, paint);

		// Horizontal centre of the bitmap. The text is centre-aligned and shifted left by small
		// fixed offsets.
		int xPos = 500 / 2;
		int yPos = 195;

		canvas.drawText(n + "%", xPos - 8, yPos, textPaint);

		textPaint.setTextSize(context.getResources().getDimension(R.dimen.widget_text_large_title));
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		// The label is drawn 100 px below the percentage, in the title size and normal weight.
		canvas.drawText(text, xPos - 15, yPos + 100, textPaint);

		return bitmap;
	}

}
