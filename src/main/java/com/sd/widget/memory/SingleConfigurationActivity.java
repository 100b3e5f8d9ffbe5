/*
 * Configures a newly placed memory widget: it reads the widget id from the launching intent and
 * picks RAM, internal-storage or SD-card mode by comparing the provider's label with string
 * resources. It saves a default WidgetConfiguration under that id and pushes a first RemoteViews
 * layout whose tap opens the system app-management settings. When OK is pressed, it turns the
 * chosen font option into a size and saves it under a per-widget key. It then returns RESULT_OK
 * with the widget id and finishes. Each step reads and writes the shared fields mAppWidgetId,
 * provider, label and size.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SingleConfigurationActivity extends Activity {

    public String LOG_TAG = "AppWidget";

    private SharedPref sharedPref;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras, and the configuration is then
     * still saved under that value's string.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set only when the manager returns provider info for the id; the updateAppWidget call below
     * runs only when this is non-null.
     */
    private ComponentName provider;
    private Context context;
    private String label = "";

    private RadioButton extraSmallRadioButton, smallRadioButton, mediumRadioButton, largeRadioButton, customRadioButton;
    private EditText customEditText;
    private Button okButton;
    /**
     * A text size in density-independent units: the pixel dimension divided by the screen density,
     * truncated by the int cast. For example, 25 px at density 2.0 gives 12.5, which becomes 12.
     */
    private int size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_configuration);
        context = SingleConfigurationActivity.this;
        sharedPref = new SharedPref(context);

        extraSmallRadioButton = findViewById(R.id.radioButtonFontExtraSmall);
        smallRadioButton = findViewById(R.id.radioButtonFontSmall);
        mediumRadioButton = findViewById(R.id.radioButtonFontMedium);
        largeRadioButton = findViewById(R.id.radioButtonFontLarge);
        customRadioButton = findViewById(R.id.radioButtonFontCustom);

        customEditText = findViewById(R.id.customTextEditText);
        okButton = findViewById(R.id.okButton);

        CalculateMemory.getExternalSdCardPath(context);

        PackageManager packageManager = getPackageManager();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(context)
                    .getAppWidgetInfo(mAppWidgetId);
            if (appWidgetInfo != null) {
                provider = appWidgetInfo.provider;
                // loadLabel returns a CharSequence; its string form is what the comparisons below
                // match against resource names.
                label = appWidgetInfo.loadLabel(packageManager);
            }
        }

        WidgetConfiguration widgetConfig = new WidgetConfiguration();
        widgetConfig.setWidgetId(mAppWidgetId);
        // A missing or empty label falls back to the RAM name, so the RAM branch below then
        // matches.
        if (label == null || label.equals("")) {
            label = getResources().getString(R.string.app_name_RAM);
        }
        // Each flag comes from its own comparison. A label that matches none of the three names
        // leaves all flags false, and that case later selects the RAM layout.
        if (label.equals(getResources().getString(R.string.app_name_RAM)))
            widgetConfig.setIsRAM(true);
        else
            widgetConfig.setIsRAM(false);
        if (label.equals(getResources().getString(R.string.app_name_Internal)))
            widgetConfig.setIsInternal(true);
        else
            widgetConfig.setIsInternal(false);
        if (label.equals(getResources().getString(R.string.app_name_External)))
            widgetConfig.setIsSD(true);
        else
            widgetConfig.setIsSD(false);
        // Defaults for a new widget. The GBTotal and per-kind Red flags are not set here and keep
        // their field default of false.
        widgetConfig.setSelectedOptions(1);
        widgetConfig.setIsSmall(true);
        widgetConfig.setIsRed(false);
        widgetConfig.setIsGBRAM(false);
        widgetConfig.setIsGBInternal(false);
        widgetConfig.setIsGBSD(false);

        if (sharedPref == null)
            sharedPref = new SharedPref(context);
        // Keyed by the decimal id, so widget 42 is stored as "42", and any earlier entry for that
        // id is replaced.
        sharedPref.editPreference(Integer.toString(mAppWidgetId), widgetConfig);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());

        RemoteViews views;
        // Internal is tested before SD; when neither flag is true, the RAM layout is used.
        if (widgetConfig.isInternal())
            views = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_layout_internal);
        else if (widgetConfig.isSD())
            views = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_layout_external);
        else
            views = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_layout_ram);

        // Tapping the widget's root view fires the settings PendingIntent built above.
        views.setOnClickPendingIntent(R.id.basiclayout, pendingIntent);
        // The update goes only to mAppWidgetId; the provider's other widgets keep their views.
        if (provider != null)
            appWidgetManager.updateAppWidget(mAppWidgetId, views);

        customRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the button's own state rather than the isChecked argument; either way the
                // custom field appears only while the custom option is selected.
                if (customRadioButton.isChecked())
                    customEditText.setVisibility(View.VISIBLE);
                else
                    customEditText.setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are separate ifs, not else-ifs. If no option is checked, size keeps its
                // previous value, which is 0 on the first click.
                if (extraSmallRadioButton.isChecked()) {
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
                if (customRadioButton.isChecked()) {
                    customEditText.setVisibility(View.VISIBLE);
                    String sizeString = customEditText.getText().toString();
                    // Empty custom text shows a toast and returns without saving or finishing, so
                    // the user can correct it and press OK again.
                    if (TextUtils.isEmpty(sizeString)) {
                        Toast.makeText(context, R.string.str_size_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // Text that is not an integer, or that overflows int, falls back to the
                        // medium size. Zero and negative numbers are accepted as typed.
                        size = Integer.parseInt(sizeString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        size = (int) (context.getResources().getDimension(R.dimen.valueTextSize_medium) / context.getResources().getDisplayMetrics().density);
                    }
                }

                if (sharedPref == null)
                    sharedPref = new SharedPref(context);
                // The size resource string, an underscore and the id, so widget 42 gets
                // "<str_size>_42". This keeps it separate from the configuration stored under
                // "42".
                String key = context.getString(R.string.str_size) + "_" + mAppWidgetId;
                sharedPref.editPreference(key, size);

                Intent resultValue = new Intent();
                // The widget id extra tells the host which widget this result belongs to, and
                // RESULT_OK lets it keep that widget.
                resultValue.setAction(context.getString(R.string.config_action));
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

    }

}
