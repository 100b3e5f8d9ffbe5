/*
 * Drives the text and graph providers through the broadcasts a launcher and the system send,
 * without the SD card shadow. It covers five behaviours. Enabling schedules a repeating refresh
 * alarm for each provider, and disabling cancels only that provider's alarm. The alarm and package
 * broadcasts redraw with fresh RAM figures. Resizes change the stored small flag and the text
 * size, and deleting a widget drops its stored configuration. Tapping a widget opens the app
 * management settings. The context and alarm shadow are fetched after reset in each test.
 */
package com.sd.widget.memory;

import static com.sd.widget.memory.WidgetHost.GB;
import static com.sd.widget.memory.WidgetHost.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.Color;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderBroadcastTest {
	private Context context;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		WidgetHost.reset();
		context = WidgetHost.context();
		// The shadow shows the alarms the providers schedule and can fire them.
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void alarmAndPackageBroadcastsRedrawUntilTheLastWidgetGoes() throws Exception {
		WidgetHost.ram(4 * GB, 1 * GB);
		int id = WidgetHost.bind(RAMAppWidget.class);
		WidgetHost.configure(id).findViewById(R.id.okButton).performClick();
		new RAMAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		// Enabling the RAM provider must schedule a repeating alarm every 15 seconds.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(15000, alarm.interval);

		WidgetHost.ram(4 * GB, 2 * GB);
		// Firing delivers the alarm's broadcast, but it is only handled once the main looper runs.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2 GB", WidgetHost.text(id, R.id.textRAM));

		// Free RAM rises by a gigabyte for each action (3, 4, 5, 6 GB), so each assertion proves
		// that action caused its own redraw rather than showing an earlier value.
		int free = 3;
		for (String action : new String[] { RAMAppWidget.DROID_SPACE_WIDGET_UPDATE, Intent.ACTION_PACKAGE_ADDED,
				Intent.ACTION_PACKAGE_INSTALL, Intent.ACTION_PACKAGE_REMOVED }) {
			WidgetHost.ram(8 * GB, free * GB);
			// Robolectric registers a manifest receiver's actions without their data scheme, so the
			// package broadcasts go out without the package's name.
			context.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(action, free++ + " GB", WidgetHost.text(id, R.id.textRAM));
		}

		// The card provider schedules a 60 second refresh. After the RAM provider is disabled, the
		// first remaining alarm must be the card provider's, so disabling removes only its own
		// alarm.
		new ExternalAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		new RAMAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals("another provider keeps its own refresh", 60000, alarms.getScheduledAlarms().get(0).interval);
		new ExternalAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Once the last provider is disabled, no alarm may remain.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void narrowStandardResizeCapsTheCombinedWidgetsText() throws Exception {
		int id = WidgetHost.bind(AppWidget.class);
		Activity screen = WidgetHost.configure(id);
		((RadioButton) screen.findViewById(R.id.radioButtonFontLarge)).setChecked(true);
		screen.findViewById(R.id.okButton).performClick();

		// A 150 dp wide widget counts as narrow, and the small size then overrides the large font
		// chosen above.
		resize(new AppWidget(), id, 150);
		assertTrue(stored(id).isSmall());
		assertEquals(context.getResources().getDimension(R.dimen.valueTextSize_small), WidgetHost.textSize(id, R.id.textRAM), 0.01f);
	}

	@Test
	public void resizeRule() throws Exception {
		int id = WidgetHost.bind(InternalAppWidget.class);
		WidgetHost.configure(id).findViewById(R.id.okButton).performClick();
		resize(new InternalAppWidget(), id, 150);
		assertTrue("narrower than widget_width", stored(id).isSmall());
		// The assertion messages rely only on 150 dp being under widget_width and 300 dp being at
		// or over it.
		resize(new InternalAppWidget(), id, 300);
		assertFalse("at least widget_width", stored(id).isSmall());

		// Two cells of 74 dp give 148 dp, under the narrow limit.
		samsungResize(new InternalAppWidget(), id, 2, 1);
		assertTrue("2 cells of 74 dp", stored(id).isSmall());
		// The span y extra is left out, so even a wide span x of 4 must leave the stored flag
		// unchanged.
		Intent missingSpan = new Intent(InternalAppWidget.SAM_WIDGET_RESIZE).putExtra("widgetId", id).putExtra("widgetspanx", 4);
		new InternalAppWidget().onReceive(context, missingSpan);
		assertTrue("a missing extra changes nothing", stored(id).isSmall());

		WidgetHost.ram(4 * GB, 1 * GB);
		int graph = WidgetHost.bind(RAMGraphAppWidget.class);
		WidgetHost.configure(graph);
		// 1 GB free of 4 GB is 25 percent, and the ring must still show it after a resize redraw.
		resize(new RAMGraphAppWidget(), graph, 150);
		GraphWidgetTest.assertArcEndsAt(GraphWidgetTest.ring(graph), 25, Color.WHITE);
	}

	@Test
	public void deletingAWidgetDropsItsConfiguration() throws Exception {
		int id = WidgetHost.bind(ExternalAppWidget.class);
		WidgetHost.configure(id).findViewById(R.id.okButton).performClick();
		assertNotNull(stored(id));

		// The deleted broadcast carries the id, and the configuration stored under it must be gone
		// afterwards.
		new ExternalAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertNull(stored(id));
	}

	@Test
	public void tappingAWidgetOpensManageApplications() throws Exception {
		int text = WidgetHost.bind(AppWidget.class);
		WidgetHost.configure(text).findViewById(R.id.okButton).performClick();
		WidgetHost.update(new AppWidget(), text);
		int graph = WidgetHost.bind(InternalGraphAppWidget.class);
		WidgetHost.configure(graph);
		WidgetHost.update(new InternalGraphAppWidget(), graph);

		// Each pair is a widget id and the root layout that receives the tap.
		for (int[] widget : new int[][] { { text, R.id.basiclayout }, { graph, R.id.graphBasiclayout } }) {
			WidgetHost.view(widget[0]).findViewById(widget[1]).performClick();
			// Taking the next started activity consumes it, so each loop pass sees only the intent
			// its own click started.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started.getAction());
		}
	}

	private WidgetConfiguration stored(int id) {
		// Configurations are keyed by the widget id written as a decimal string.
		return new SharedPref(context).getPreference(Integer.toString(id));
	}

	/** The launcher stores the new size, then tells the provider. */
	private void resize(AppWidgetProvider provider, int id, int minWidth) {
		// Min and max widths are set equal, so any reading of the new size gets the same width.
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
		AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
		provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
	}

	private void samsungResize(AppWidgetProvider provider, int id, int spanX, int spanY) {
		// This resize broadcast carries the widget id and cell spans under plain extra names
		// rather than AppWidgetManager's keys.
		provider.onReceive(context, new Intent(AppWidget.SAM_WIDGET_RESIZE).putExtra("widgetId", id)
				.putExtra("widgetspanx", spanX).putExtra("widgetspany", spanY));
	}
}
