/*
 * Keeps a home-screen widget that shows internal memory as a ring gauge bitmap with a percentage
 * and a label, one bitmap per configured instance. Refreshes come from onUpdate, from the
 * broadcasts handled in onReceive, and from option changes. Each one runs calculateMemory, which
 * stores two Double values in shared fields, and then displayViews, which brings both values to
 * one unit, turns them into a percentage and draws the gauge through getWidgetBitmap. The same
 * one-minute inexact alarm as in the text widget is set in onEnabled or onUpdate and cancelled in
 * onDisabled, and deleted widgets lose their stored configuration.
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

public class InternalGraphAppWidget extends AppWidgetProvider
{

    public String LOG_TAG = "AppWidget";
    public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
    public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
    public static String PACKAGE_ADDED = Intent.ACTION_PACKAGE_ADDED;
    public static String PACKAGE_INSTALL = Intent.ACTION_PACKAGE_INSTALL;
    public static String PACKAGE_REMOVED = Intent.ACTION_PACKAGE_REMOVED;
    // we will update the widget every minute
    public static int INTERVAL = 1 * 60 * 1000;
    public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";

    /**
     * Shared between calculateMemory and displayViews. displayViews may scale them in place by
     * 1024, so they must be recalculated before each display, and they keep earlier values when
     * the configuration is null.
     */
    Double megAvailableInternal = 0.0;
    Double megTotalInternal = 0.0;

    private SharedPref sharedPref;

    private PendingIntent pendingIntent;

    // update method
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;

        // Registered again whenever this receiver object's field is null; the identical
        // PendingIntent replaces any existing alarm rather than stacking a second one.
        if(alarmManager == null) {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 1);

            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    calendar.getTimeInMillis(),
                    INTERVAL,
                    createDroidSpaceIntent(context));
        }
        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        int N = appWidgetIds.length;
        Log.i(LOG_TAG, "Updating widgets " + N);
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Null for an unconfigured widget, in which case nothing is drawn and only the click
            // intent is set.
            widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);
            setIntent(remoteViews, context);
            // calculateMemory must run first, because displayViews reads and scales the fields it
            // sets.
            calculateMemory(remoteViews, context, widgetConfiguration);
            displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }

    /**
     * Addressed to this provider, so its alarm is its own; request code 0 and a fixed action give
     * the same PendingIntent each time, which lets onDisabled cancel it.
     */
    private PendingIntent createDroidSpaceIntent(Context context){
        Intent intent = new Intent(context, InternalGraphAppWidget.class);
        intent.setAction(WIDGET_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onEnabled(Context context)
    {
        // Runs when the first instance is placed, so ticks start without waiting for onUpdate.
        super.onEnabled(context);
        // start updating widgets
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 1);

        alarmManager.setInexactRepeating(AlarmManager.RTC,
                calendar.getTimeInMillis(),
                INTERVAL,
                createDroidSpaceIntent(context));
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
        // stop updating widgets
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(createDroidSpaceIntent(context));
    }

    /**
     * Also tells onUpdate whether this receiver object has already scheduled the alarm.
     */
    private AlarmManager alarmManager = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        super.onReceive(context, intent);

        String action = intent.getAction();
        // Every listed action redraws every instance of this provider, found by component name.
        if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED) || action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE))
        {
            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] appIds = mgr.getAppWidgetIds(cn);
            for (int appWidgetID : appIds)
            {
                updateAppWidget(context, mgr, appWidgetID);
            }
        }
        if (action.contentEquals(SAM_WIDGET_RESIZE))
            handleTouchWiz(context, intent);
        if (action.equals(WIDGET_RESIZE))
        {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // The id defaults to 0 when the extra is absent; sizes are taken from the manager's
            // stored options.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onAppWidgetOptionsChanged(context, mgr, widgetId, mgr.getAppWidgetOptions(widgetId));

        }

        // Removes the deleted widget's configuration so a later widget given the same id starts
        // unconfigured.
        if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)){
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
            {
                int appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                if (sharedPref == null)
                {
                    sharedPref = new SharedPref(context);
                }
                sharedPref.removePreference(Integer.toString(appWidgetID));
            }

        }
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;
        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);

        setIntent(remoteViews, context);
        calculateMemory(remoteViews, context, widgetConfiguration);
        displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);


    }

    /**
     * Builds min width and height from spans at 74 dp per cell, for example a 4x3 span gives 296
     * by 222. onAppWidgetOptionsChanged here does not read the bundle, so only the id affects the
     * result.
     */
    private void handleTouchWiz(Context context, Intent intent)
    {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int widgetId = intent.getIntExtra("widgetId", 0);
        int spanX = intent.getIntExtra("widgetspanx", 0);
        int spanY = intent.getIntExtra("widgetspany", 0);
        int cellSize = 74;
        if (widgetId > 0 && spanX > 0 && spanY > 0)
        {
            Bundle bundle = new Bundle();
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, spanY * cellSize);
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, spanX * cellSize);
            onAppWidgetOptionsChanged(context, mgr, widgetId, bundle);
        }
    }

    /**
     * Sizes are ignored; configured widgets are simply redrawn and unconfigured ones keep their
     * current views.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {

        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;
        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));
        if (widgetConfiguration != null)
        {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.graph_widget_layout);
            setIntent(remoteViews, context);
            calculateMemory(remoteViews, context, widgetConfiguration);
            displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    private void setIntent(RemoteViews remoteViews, Context context)
    {
        Intent intent;
        if(pendingIntent == null) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            pendingIntent =  PendingIntent.getActivity(context, 0, intent, 0);
        }
        // A tap on the graph layout opens the system screen for managing applications.
        remoteViews.setOnClickPendingIntent(R.id.graphBasiclayout, pendingIntent);
    }

    private void calculateMemory(RemoteViews remoteViews, Context context, WidgetConfiguration widgetConfiguration)
    {
        if (widgetConfiguration != null)
        {
            // The 0 argument is passed through to CalculateMemory unchanged.
            megAvailableInternal = CalculateMemory.calculate(context, 0, widgetConfiguration);
            megTotalInternal = CalculateMemory.calculateTotalInternal(context, widgetConfiguration);
        }
    }

    /**
     * Draws only when a configuration exists and isInternal is set; otherwise the views stay as
     * built, loading text included.
     */
    private void displayViews(RemoteViews remoteViews, Context context, int appWidgetId, WidgetConfiguration widgetConfiguration)
    {
        if (widgetConfiguration != null)
        {
            if(widgetConfiguration.isInternal()){
                // Each flag scales only its own value by 1024, so a value flagged as GB is brought
                // to the same unit as an unflagged one. For example, 12.5 flagged and 65536
                // unflagged become 12800 and 65536, giving about 19.53%.
                if(widgetConfiguration.isGBInternal())
                    megAvailableInternal = megAvailableInternal * 1024;
                if(widgetConfiguration.isGBTotalInternal())
                    megTotalInternal = megTotalInternal * 1024;
                Double internalPer = 0.0;
                // A zero total leaves the percentage at 0 instead of dividing by zero.
                if(megTotalInternal != 0)
                    internalPer = (megAvailableInternal * 100d) / megTotalInternal;

                Log.d(LOG_TAG, "megAvailableInternal: " + megAvailableInternal + " megTotalInternal: " + megTotalInternal + " per: " + internalPer);
                // The gauge is drawn red when isRedInternal is set, otherwise white, and a mutable
                // ARGB_8888 copy is handed to the image view.
                remoteViews.setImageViewBitmap(R.id.imageView, getWidgetBitmap(context,internalPer, context.getResources().getString(R.string.IntLabel),widgetConfiguration.isRedInternal()).copy(Bitmap.Config.ARGB_8888, true));
                remoteViews.setViewVisibility(R.id.imageView, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);

            }

        }

    }
    /**
     * Draws a 500 by 400 bitmap: a faint full ring, a coloured arc whose sweep comes from
     * calculateEndAngle, the whole percentage and a label below it.
     */
    private Bitmap getWidgetBitmap(Context context,Double percentage, String label,boolean red) {

        // Rounding first keeps the arc and the printed number in step, for example 19.53 becomes
        // 20 for both.
        percentage = (double) Math.round(percentage);
        float angle = CalculateMemory.calculateEndAngle(percentage, 90f);
        int percentageNumber = percentage.intValue();

        int color = red ? Color.RED : Color.WHITE;
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        float strokeWidth = 10;
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.widget_text_large_value));
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The oval spans x 60 to 410 and y 10 to 350; its top edge is inset by the stroke width so
        // the 10 px stroke is not clipped.
        RectF rect = new RectF(60, strokeWidth, 410, 350);

        Bitmap widgetBitmap = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(widgetBitmap);

        // Alpha 75 of 255 makes the background ring a faint white track under the usage arc.
        strokePaint.setColor(Color.argb(75, 255, 255, 255));
        tempCanvas.drawArc(rect, 90, 360, false, strokePaint);

        // Draw usage arc
        strokePaint.setColor(color);
        // Android measures angles clockwise from three o'clock, so a start of 90 puts the arc's
        // origin at the bottom of the ring.
        tempCanvas.drawArc(rect, 90, angle, false, strokePaint);
        // Draw text on canvas
        tempCanvas.drawText(percentageNumber + "%", 242, 195, textPaint);

        // The label is drawn with the smaller title size and normal weight, 100 px below the
        // number.
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.widget_text_large_title));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
        tempCanvas.drawText(label, 235, 295, textPaint);
        return widgetBitmap;
    }
}
