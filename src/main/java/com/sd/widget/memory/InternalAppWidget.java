/*
 * Keeps a home-screen widget showing free and total internal memory as text for each placed
 * instance, styled by a per-widget configuration that SharedPref stores under the widget id. Each
 * refresh path (onUpdate, the broadcasts in onReceive, and size changes) follows the same steps:
 * build fresh RemoteViews, attach the click intent, call calculateMemory to fill the two shared
 * string fields, call displayViews to copy them into the views, then push them with
 * updateAppWidget. A repeating inexact alarm, set in onEnabled or from onUpdate, sends the update
 * action back to this provider about once a minute, and onDisabled cancels it. Deleting a widget
 * removes its stored configuration.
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
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class InternalAppWidget  extends AppWidgetProvider
{

    public String LOG_TAG = "AppWidget";
    /**
     * Launcher resize broadcast that reports the new size as cell spans rather than dp;
     * handleTouchWiz turns it into an options bundle.
     */
    public static String SAM_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
    public static String WIDGET_RESIZE = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
    public static String PACKAGE_ADDED = Intent.ACTION_PACKAGE_ADDED;
    public static String PACKAGE_INSTALL = Intent.ACTION_PACKAGE_INSTALL;
    public static String PACKAGE_REMOVED = Intent.ACTION_PACKAGE_REMOVED;
    // we will update the widget every minute
    public static int INTERVAL = 1 * 60 * 1000;
    /**
     * Same string as the framework update action. The alarm's intent carries no widget ids, so the
     * refresh for alarm ticks comes from the onReceive branch that looks up every id of this
     * provider.
     */
    public static String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * A further action that triggers the same full refresh of every instance in onReceive.
     */
    public static String DROID_SPACE_WIDGET_UPDATE = "com.sd.widget.memory.MEMORY_WIDGET_UPDATE";
    /**
     * Scratch values shared by calculateMemory (which writes them) and displayViews (which reads
     * them), reused across widgets, so they must be recalculated right before each display.
     */
    private String memoryInternal = "";
    private String totalMemoryInternal = "";

    private SharedPref sharedPref;

    /**
     * Click intent cached on this receiver object after the first setIntent call and reused for
     * every widget it renders.
     */
    private PendingIntent pendingIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;
        // The field lives only as long as this receiver object, so the alarm is registered again
        // whenever it is null. Rebuilding the same PendingIntent makes AlarmManager replace the
        // earlier alarm rather than add a second one.
        if(alarmManager == null) {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // First tick is one second from now, then every INTERVAL (60 000 ms).
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 1);

            // RTC does not wake a sleeping device, and the inexact variant lets the system batch
            // ticks, so the one-minute spacing is approximate.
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
        Log.d(LOG_TAG, "Updating widgets " + N);
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // A null configuration means the widget has not been configured; the null checks below
            // fall back to the plain card background and default views.
            widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_internal);
            // The low-memory card is used only when a configuration exists and flags red.
            if(widgetConfiguration != null && widgetConfiguration.isRed())
                remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem", "drawable", context.getPackageName()));
            else
                remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card", "drawable", context.getPackageName()));

            setIntent(remoteViews, context);
            // calculateMemory must run before displayViews, because displayViews reads the fields
            // that calculateMemory has just set for this widget.
            calculateMemory(context, widgetConfiguration);
            displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }

    private PendingIntent createDroidSpaceIntent(Context context){
        Intent intent = new Intent(context, InternalAppWidget.class);
        intent.setAction(WIDGET_UPDATE);
        // Request code 0, a fixed action and an explicit target give the same PendingIntent on
        // every call, which is how onDisabled can cancel the alarm without keeping a reference.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onEnabled(Context context)
    {
        // Runs when the first instance of this provider is placed; it starts the refresh alarm at
        // once, before any onUpdate.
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
        // Runs after the last instance is removed; the freshly built PendingIntent matches the
        // scheduled one, so the alarm stops.
        super.onDisabled(context);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(createDroidSpaceIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Any of these actions refreshes every instance of this provider, not just the widget
        // named in the intent.
        if (action.equals(DROID_SPACE_WIDGET_UPDATE) || action.equals(PACKAGE_ADDED) || action.equals(PACKAGE_INSTALL) || action.equals(PACKAGE_REMOVED) || action.equals(WIDGET_UPDATE))
        {
            // The component is built from the runtime class, so only ids bound to this provider
            // are returned.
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
            // The standard options broadcast carries its id as EXTRA_APPWIDGET_ID.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // Sizes are read from the manager's stored options rather than from the intent's
            // extras.
            onAppWidgetOptionsChanged(context, mgr, widgetId, mgr.getAppWidgetOptions(widgetId));

        }

        // Drops the configuration kept under this widget's id so a reused id does not inherit old
        // settings.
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

    /**
     * Single-widget refresh used by the broadcast branch. It performs the same steps as one pass
     * of onUpdate, and displayViews picks the background itself.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;
        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_internal);

        setIntent(remoteViews, context);
        calculateMemory(context, widgetConfiguration);
        displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Converts the span extras into dp using 74 per cell, for example a 3x2 span becomes min width
     * 222, max width 222 and min height 148. Missing or zero extras default to 0 and skip the
     * update.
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
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, spanX * cellSize);
            onAppWidgetOptionsChanged(context, mgr, widgetId, bundle);
        }
    }

    /**
     * Stores whether the widget is small, then re-renders it. Landscape uses the max width, other
     * orientations the min width. For example, with widgetWidth 160 and widgetMinWidth 110, a
     * width of 222 clears isSmall and a width of 148 sets it.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {

        WidgetConfiguration widgetConfiguration;
        RemoteViews remoteViews;

        Configuration config = context.getResources().getConfiguration();
        int currentWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        // The dimension comes back in pixels and is divided by density to compare in dp, for
        // example 320 px at density 2.0 gives 160.
        int widgetWidth = (int)(context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density);

        int widgetMinWidth = (int)(context.getResources().getDimension(R.dimen.widget_min_width) / context.getResources().getDisplayMetrics().density);

        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            currentWidth = maxWidth;
        }

        widgetConfiguration = sharedPref.getPreference(Integer.toString(appWidgetId));
        // Not small requires the width to reach widgetWidth and also exceed widgetMinWidth; every
        // other width counts as small. The flag is saved only when a configuration exists.
        if (currentWidth >= widgetWidth && currentWidth > widgetMinWidth)
        {
            if (currentWidth >= widgetWidth)
            {
                if (widgetConfiguration != null)
                {
                    widgetConfiguration.setIsSmall(false);
                    sharedPref.editPreference(Integer.toString(appWidgetId), widgetConfiguration);
                }
            }
        }
        else
        {
            if (widgetConfiguration != null)
            {
                widgetConfiguration.setIsSmall(true);
                sharedPref.editPreference(Integer.toString(appWidgetId), widgetConfiguration);
            }
        }
        // Renders even when the configuration is null, showing the default visible layout with
        // empty values.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_internal);
        setIntent(remoteViews, context);
        calculateMemory(context, widgetConfiguration);
        displayViews(remoteViews, context, appWidgetId, widgetConfiguration);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * A tap anywhere on the card opens the system screen for managing applications. The
     * PendingIntent is built with flags 0 and request code 0.
     */
    private void setIntent(RemoteViews remoteViews, Context context)
    {
        Intent intent;
        if(pendingIntent == null) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        remoteViews.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);
    }


    /**
     * Applies the background, the text values and the per-widget text size, and sets which rows
     * are visible.
     */
    private void displayViews(RemoteViews remoteViews, Context context, int appWidgetId, WidgetConfiguration widgetConfiguration)
    {

        if(widgetConfiguration != null && widgetConfiguration.isRed())
            remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card_low_mem","drawable", context.getPackageName()));
        else
            remoteViews.setInt(R.id.basiclayout, "setBackgroundResource", context.getResources().getIdentifier("card","drawable", context.getPackageName() ));
        remoteViews.setTextViewText(R.id.textInternal, memoryInternal);
        // With no calculated total this shows just "/ ", because calculateMemory cleared the
        // field.
        remoteViews.setTextViewText(R.id.textTotalInternal, "/ " + totalMemoryInternal);

        int textSizeInt = 0;
        float textSizeFloat = 0;

        // Also created here because displayViews reads the text-size preference directly.
        if (sharedPref == null)
        {
            sharedPref = new SharedPref(context);
        }
        String textSizeKeyName;

        if (widgetConfiguration != null)
        {
            // Text size is stored under a separate key, the str_size resource plus "_" plus the
            // widget id (for example "<str_size>_42"), not inside the WidgetConfiguration.
            textSizeKeyName = context.getString(R.string.str_size) + "_" + appWidgetId;
            textSizeInt = sharedPref.getIntegerPreference(textSizeKeyName);
            // A stored 0 means no size was chosen, so the medium dimension is used, converted from
            // px to dp, for example 36 px at density 2.0 gives 18.
            if(textSizeInt == 0)
                textSizeFloat = (int)(context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
            else
                textSizeFloat = textSizeInt;

            // The sizes are applied in dip units, so the same number scales with screen density.
            remoteViews.setTextViewTextSize(R.id.labelInternal, TypedValue.COMPLEX_UNIT_DIP, textSizeFloat);
            remoteViews.setTextViewTextSize(R.id.textInternal, TypedValue.COMPLEX_UNIT_DIP, textSizeFloat);
            remoteViews.setTextViewTextSize(R.id.textTotalInternal, TypedValue.COMPLEX_UNIT_DIP, textSizeFloat);

            // The internal rows follow the isInternal flag. In both branches the loading text is
            // hidden and the grid is shown, so the first render replaces the placeholder.
            if (widgetConfiguration.isInternal())
            {
                remoteViews.setViewVisibility(R.id.layoutInternal, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.textInternal, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.textTotalInternal, View.VISIBLE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.layoutInternal, View.GONE);
                remoteViews.setViewVisibility(R.id.textInternal, View.GONE);
                remoteViews.setViewVisibility(R.id.textTotalInternal, View.GONE);
            }
            remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);
            remoteViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
        }

        else
        {
            // Without a configuration the rows stay visible but hold the empty strings cleared by
            // calculateMemory.
            remoteViews.setViewVisibility(R.id.layoutInternal, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.textInternal, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.textTotalInternal, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.loadingTextView, View.GONE);
            remoteViews.setViewVisibility(R.id.gridLayout, View.VISIBLE);
        }

    }

    /**
     * Fills memoryInternal with the formatted free value and totalMemoryInternal with the
     * formatted total, using GB or not for the total according to isGBTotalInternal. Nothing is
     * filled unless a configuration exists and isInternal is set.
     */
    private void calculateMemory(Context context, WidgetConfiguration widgetConfiguration)
    {

        // Cleared first, so a widget with no configuration shows no values calculated for another
        // widget.
        memoryInternal = "";
        totalMemoryInternal = "";
        if (widgetConfiguration != null)
        {
            if(widgetConfiguration.isInternal()){
                // Internal Memory
                memoryInternal =  CalculateMemory.calculateString(context, 0, widgetConfiguration);
                Double totalInternal = CalculateMemory.calculateTotalInternal(context, widgetConfiguration);
                totalMemoryInternal  = CalculateMemory.formatMemoryString(totalInternal, widgetConfiguration.isGBTotalInternal());
            }
        }

    }

    /**
     * Besides holding the service, a non-null value tells onUpdate that this receiver object has
     * already scheduled the alarm.
     */
    private AlarmManager alarmManager = null;

}
