/*
 * Configures one app widget instance. On launch it reads the widget id from the launching intent
 * and saves a default WidgetConfiguration for that id in SharedPref. It then pushes a first
 * RemoteViews whose tap opens the application management settings. The user picks a text size from
 * radio buttons or types a custom value. Pressing OK turns the choice into a dp integer, stores it
 * under a per-widget key, and returns RESULT_OK with the widget id. The default configuration is
 * written in onCreate, before any button is pressed.
 */
package com.sd.widget.memory;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 *
 * Activity for widget configuration. Stores the default widget settings and
 * the chosen text size.
 *
 */
public class ConfigurationActivity extends Activity {

	public String LOG_TAG = "AppWidget";
	private Context context;
	private ComponentName provider;

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no extras, and that value is then still
	 * used as the preference key and the result extra.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private SharedPref sharedPref;

	private RadioButton extraSmallRadioButton;
	private RadioButton smallRadioButton;
	private RadioButton mediumRadioButton;
	private RadioButton largeRadioButton;
	private RadioButton customRadioButton;

	private Button okButton;

	private EditText customEditText;

	/**
	 * Kept across clicks, so if no radio button is checked the value left from before (0 at first)
	 * is what gets stored.
	 */
	private int size;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration);

		context = this;

		sharedPref = new SharedPref(context);

		extraSmallRadioButton = findViewById(R.id.radioButtonFontExtraSmall);
		smallRadioButton = findViewById(R.id.radioButtonFontSmall);
		mediumRadioButton = findViewById(R.id.radioButtonFontMedium);
		largeRadioButton = findViewById(R.id.radioButtonFontLarge);
		customRadioButton = findViewById(R.id.radioButtonFontCustom);

		customEditText = findViewById(R.id.customTextEditText);

		okButton = findViewById(R.id.okButton);

		boolean hasSD = CalculateMemory.isSDPresent(context);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(mAppWidgetId);
			// getAppWidgetInfo gives null for an id the manager does not know, which leaves
			// provider null and skips the first widget update below.
			if (appWidgetInfo != null) {
				provider = appWidgetInfo.provider;
			}

		}

		// Defaults: RAM and internal shown, SD shown only when a card is present, normal rather
		// than small layout, normal background, and every GB flag off.
		WidgetConfiguration widgetConfig = new WidgetConfiguration();

		widgetConfig.setWidgetId(mAppWidgetId);
		widgetConfig.setIsRAM(true);

		widgetConfig.setIsInternal(true);

		if (hasSD) {
			widgetConfig.setIsSD(true);
			widgetConfig.setSelectedOptions(3); // RAM+Internal+SD => 3
		} else {
			widgetConfig.setIsSD(false);
			widgetConfig.setSelectedOptions(2); // RAM+Internal => 2
		}

		widgetConfig.setIsSmall(false);
		widgetConfig.setIsRed(false);

		// GB
		widgetConfig.setIsGBRAM(false);
		widgetConfig.setIsGBInternal(false);
		widgetConfig.setIsGBSD(false);

		// Keyed by the widget id as text (id 42 gives key "42"), the same key ExternalAppWidget
		// reads with Integer.toString.
		sharedPref.editPreference(Integer.toString(mAppWidgetId), widgetConfig);

		// Update main
		Intent settingsIntent = new Intent();
		settingsIntent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
		RemoteViews updateViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_layout);
		updateViews.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);
		if (provider != null) {
			appWidgetManager.updateAppWidget(mAppWidgetId, updateViews);
		}

		customRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (customRadioButton.isChecked()) {
					customEditText.setVisibility(View.VISIBLE);
				} else {
					customEditText.setVisibility(View.GONE);
				}

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (extraSmallRadioButton.isChecked()) {
					// getDimension returns pixels, so dividing by density yields dp; for example
					// 24 px at density 1.5 gives 16.
					size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_extra_small) / context.getResources().getDisplayMetrics().density);
				}

				if (smallRadioButton.isChecked()) {
					size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_small) / context.getResources().getDisplayMetrics().density);
				}

				if (mediumRadioButton.isChecked()) {
					size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
				}

				if (largeRadioButton.isChecked()) {
					size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_large) / context.getResources().getDisplayMetrics().density);

				}

				// An empty field shows a toast and returns without saving or finishing, so the
				// activity stays open for another try.
				if (customRadioButton.isChecked()) {
					customEditText.setVisibility(View.VISIBLE);
					String customSize = customEditText.getText().toString();
					if (TextUtils.isEmpty(customSize)) {
						Toast.makeText(context, R.string.str_size_error, Toast.LENGTH_SHORT).show();
						return;
					} else {
						try {
							// Text that is not an integer falls back to the medium size instead of
							// failing, e.g. "18" stores 18 but "abc" stores the medium dp value.
							size = Integer.parseInt(customSize);
						} catch (Exception e) {
							e.printStackTrace();
							size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
						}

					}

				}

				if (sharedPref == null) {
					sharedPref = new SharedPref(context);
				}

				// ExternalAppWidget.displayViews builds the same str_size + "_" + id key to read
				// this value back.
				String sizeKey = context.getString(R.string.str_size) + "_" + mAppWidgetId;
				sharedPref.editPreference(sizeKey, size);

				Intent resultValue = new Intent();
				resultValue.setAction(context.getString(R.string.config_action));
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

				// RESULT_OK with the widget id tells the host that configuration finished;
				// finish() then closes the screen.
				setResult(RESULT_OK, resultValue);
				finish();

			}
		});

	}

}
