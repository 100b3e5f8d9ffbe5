/*
 * Checks the single-source widgets for RAM, internal storage and the card. The card test confirms
 * that the small font size reaches the drawn text. assertSource binds, configures and updates each
 * provider in turn. It checks that only that provider's source flag is stored, that its layout
 * lacks the other source's view, and that it shows its own free amount. The last test shows that
 * the card lookup skips a volume whose directory is listed as null, whether that is the card or
 * the primary volume.
 */
package com.sd.widget.memory;

import static com.sd.widget.memory.WidgetHost.GB;
import static com.sd.widget.memory.WidgetHost.MB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.PhoneWithCard.class)
public class SingleWidgetTest {

	@Before
	public void setUp() {
		WidgetHost.reset();
	}

	@Test
	public void configuredCardWidgetShowsTheCardAtTheChosenSize() throws Exception {
		// 512 MB of free card space is expected back in megabytes.
		WidgetHost.card(64 * GB, 512 * MB);
		int id = WidgetHost.bind(ExternalAppWidget.class);

		Activity screen = WidgetHost.configure(id);
		((RadioButton) screen.findViewById(R.id.radioButtonFontSmall)).setChecked(true);
		screen.findViewById(R.id.okButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		WidgetHost.update(new ExternalAppWidget(), id);
		assertEquals("512 MB", WidgetHost.text(id, R.id.textExternal));
		assertEquals("/ 64 GB", WidgetHost.text(id, R.id.textTotalExternal));
		assertEquals(screen.getResources().getDimension(R.dimen.valueTextSize_small), WidgetHost.textSize(id, R.id.textExternal), 0.01f);
	}

	@Test
	public void providerLabelPicksTheSourceAndItsLayout() throws Exception {
		// Each source has a different free amount (2, 4 and 3 GB), so a provider reading the wrong
		// source fails the text check.
		WidgetHost.ram(4 * GB, 2 * GB);
		WidgetHost.internal(16 * GB, 4 * GB);
		WidgetHost.card(8 * GB, 3 * GB);
		assertSource(new RAMAppWidget(), R.id.textRAM, "2 GB", true, false, false);
		assertSource(new InternalAppWidget(), R.id.textInternal, "4 GB", false, true, false);
		assertSource(new ExternalAppWidget(), R.id.textExternal, "3 GB", false, false, true);
	}

	@Test
	public void anUnmountedVolumeIsSkippedWhenTheCardIsLookedFor() throws Exception {
		WidgetHost.card(8 * GB, 3 * GB);
		SharedPref stored = new SharedPref(WidgetHost.context());
		String path = WidgetHost.context().getString(R.string.str_externalSdCardPath);
		// The flag must be set before configure, because configuring is what looks up the card and
		// stores its path.
		WidgetHost.PhoneWithCard.cardUnmounted = true;
		WidgetHost.configure(WidgetHost.bind(ExternalAppWidget.class));
		// With the card's directory listed as null, no card path is stored and the stored value
		// reads as an empty string.
		assertEquals("", stored.getStringPreference(path));

		WidgetHost.PhoneWithCard.cardUnmounted = false;
		WidgetHost.PhoneWithCard.primaryUnmounted = true;
		WidgetHost.configure(WidgetHost.bind(ExternalAppWidget.class));
		// The shadow reports the card's per-app files directory inside cardRoot, yet the stored
		// path is cardRoot itself.
		assertEquals(WidgetHost.PhoneWithCard.cardRoot.getAbsolutePath(), stored.getStringPreference(path));
		int id = WidgetHost.bind(AppWidget.class);
		WidgetHost.configure(id);
		// Once a card path is found, configuring the combined widget is expected to store the SD
		// source as well.
		assertTrue(stored.getPreference(Integer.toString(id)).isSD());
	}

	private void assertSource(AppWidgetProvider provider, int textId, String free, boolean ram, boolean internal, boolean sd) throws Exception {
		// The id is bound to the provider's class, and the same instance then receives the update.
		int id = WidgetHost.bind(provider.getClass());
		WidgetHost.configure(id).findViewById(R.id.okButton).performClick();
		WidgetConfiguration stored = new SharedPref(WidgetHost.context()).getPreference(Integer.toString(id));
		// Comparing all three flags as arrays shows the whole set at once when any flag is wrong.
		assertArrayEquals(new boolean[] { ram, internal, sd }, new boolean[] { stored.isRAM(), stored.isInternal(), stored.isSD() });

		WidgetHost.update(provider, id);
		assertNotNull(WidgetHost.view(id).findViewById(textId));
		// The RAM layout must lack the internal text view, and the other layouts must lack the RAM
		// view, so each provider is seen to pick its own layout.
		assertNull(WidgetHost.view(id).findViewById(ram ? R.id.textInternal : R.id.textRAM));
		assertEquals(free, WidgetHost.text(id, textId));
	}
}
