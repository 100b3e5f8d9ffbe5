/*
 * Acts as the widget's configuration screen but offers no choices: on creation it records the
 * external storage path, saves a default WidgetConfiguration for the new widget, pushes a first
 * view and finishes at once with RESULT_OK. The widget's kind comes from the provider label the
 * host reports, compared against three string resources. The provider later loads the saved
 * configuration under the same id string.
 */
package com.sd.widget.memory;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

public class GraphConfigurationActivity extends Activity {
	private ComponentName provider;
	private SharedPref sharedPref;
	private Context context;
	public String LOG_TAG = "AppWidget";
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String label = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph_configuration);

		context = this;

		sharedPref = new SharedPref(context);

		// Tries the storage-directory lookup first and falls back to getLocation when it returns
		// an empty string; the result, possibly empty, is saved under the external path key.
		String location = CalculateMemory.getExternalSdCardPathStorageDirectories();
		
		if (location.equals(""))
			location = CalculateMemory.getLocation();
		
		if (location.equals(""))
			sharedPref.editPreference(
					context.getString(R.string.str_externalSdCardPath), "");
		else
			sharedPref.editPreference(
					context.getString(R.string.str_externalSdCardPath),
					location);

		PackageManager packageManager = getPackageManager();

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// With no extras, or no id in them, the id stays INVALID_APPWIDGET_ID and the defaults
			// are stored under that value's string.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager
					.getAppWidgetInfo(mAppWidgetId);
			if (appWidgetInfo != null) {
				provider = appWidgetInfo.provider;
				label = appWidgetInfo.loadLabel(packageManager);
			}
		
		}
		
		WidgetConfiguration configuration=new WidgetConfiguration();
		configuration.setWidgetId(mAppWidgetId);
		
		// A null or empty label becomes the RAM name and so marks the widget as RAM; any other
		// label that matches none of the three names sets none of the flags.
		if (label == null || label.equals(""))
			label = getResources().getString(R.string.graph_app_name_RAM);
		if (label.equals(getResources().getString(R.string.graph_app_name_RAM)))
			configuration.setIsRAM(true);
		else
			configuration.setIsRAM(false);
		if (label.equals(getResources().getString(
				R.string.graph_app_name_Internal)))
			configuration.setIsInternal(true);
		else
			configuration.setIsInternal(false);
		if (label.equals(getResources().getString(
				R.string.graph_app_name_External)))
			configuration.setIsSD(true);
		else
			configuration.setIsSD(false);
		
		//Save default values
		configuration.setSelectedOptions(1);
		configuration.setIsSmall(true);
		configuration.setIsRed(false);
		// None of the three GB flags is set, so displayViews uses the calculated values without
		// the 1024 scaling.
		configuration.setIsGBRAM(false);
		configuration.setIsGBInternal(false);
		configuration.setIsGBSD(false);
		
		
		if (sharedPref == null)
			sharedPref = new SharedPref(context);

		// Keyed by the widget id's decimal string, the same key ExternalGraphAppWidget reads on
		// every redraw.
		sharedPref.editPreference(Integer.toString(mAppWidgetId),
				configuration);
		
		//Update Widget View
		Intent settingsIntent = new Intent();
		settingsIntent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);
		
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getBaseContext());
		RemoteViews views = new RemoteViews(getBaseContext().getPackageName(),
				R.layout.graph_widget_layout);
		views.setOnClickPendingIntent(R.id.graphBasiclayout, pendingIntent);
		// Gives only the new widget the click-only layout; the provider's other widgets keep theirs.
		appWidgetManager.updateAppWidget(mAppWidgetId, views);
		
		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The result carries the widget id back; returning RESULT_OK tells the host to keep the
		// new widget.
		resultValue.setAction(context.getString(R.string.config_action));
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
}
