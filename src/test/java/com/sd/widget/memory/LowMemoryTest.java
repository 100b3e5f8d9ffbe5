/*
 * Checks the low-memory warning. RAM at or under 500 MB, or storage under 1024 MB, should turn the
 * combined widget's card background to card_low_mem and draw the RAM ring in red. The warning
 * should clear again once memory recovers. The second test calls formatMemory and
 * formatMemoryString directly. It checks that each reading sets or clears the overall red flag and
 * its own source's flag, and leaves the other sources' flags alone.
 */
package com.sd.widget.memory;

import static com.sd.widget.memory.WidgetHost.GB;
import static com.sd.widget.memory.WidgetHost.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.PhoneWithCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LowMemoryTest {

	/** formatMemory and formatMemoryString share the flag rule. */
	interface Measurement {
		/**
		 * Both CalculateMemory methods fit this shape as method references; the tests pass -1 as
		 * which with RAM readings, 0 with the internal reading and 1 with the other storage
		 * reading.
		 */
		Object measure(Context context, long bytes, boolean ram, int which, WidgetConfiguration configuration);
	}

	@Before
	public void setUp() {
		WidgetHost.reset();
	}

	@Test
	public void cardAndRingWarnWhileASourceIsLow() throws Exception {
		// 400 MB is under the 500 MB RAM limit. 400 of 2048 MB is about 19.5 percent, and the ring
		// check below accepts 20 because it samples 10 degrees either side of the end.
		WidgetHost.ram(2 * GB, 400 * MB);
		WidgetHost.internal(32 * GB, 8 * GB);
		WidgetHost.card(64 * GB, 16 * GB);
		int id = WidgetHost.bind(AppWidget.class);
		WidgetHost.configure(id).findViewById(R.id.okButton).performClick();

		WidgetHost.update(new AppWidget(), id);
		assertEquals(R.drawable.card_low_mem, card(id));
		int ring = WidgetHost.bind(RAMGraphAppWidget.class);
		WidgetHost.configure(ring);
		WidgetHost.update(new RAMGraphAppWidget(), ring);
		GraphWidgetTest.assertArcEndsAt(GraphWidgetTest.ring(ring), 20, Color.RED);

		// Raising free RAM and redrawing must bring back the plain card, so the warning is
		// recalculated on each update rather than kept.
		WidgetHost.ram(2 * GB, 1536 * MB);
		WidgetHost.update(new AppWidget(), id);
		assertEquals(R.drawable.card, card(id));
	}

	@Test
	public void eachMeasurementSetsOnlyItsOwnSourcesFlags() {
		Context context = WidgetHost.context();
		// The same sequence runs against both methods, since they must keep the same flag rule.
		for (Measurement method : new Measurement[] { CalculateMemory::formatMemory, CalculateMemory::formatMemoryString }) {
			WidgetConfiguration configuration = new WidgetConfiguration();
			// Exactly 500 MB still counts as low RAM, and 501 MB clears it: the RAM limit is
			// inclusive.
			method.measure(context, 500 * MB, true, -1, configuration);
			assertTrue("RAM at 500 MB", configuration.isRed() && configuration.isRedRAM());
			method.measure(context, 501 * MB, true, -1, configuration);
			assertFalse("RAM above 500 MB", configuration.isRed() || configuration.isRedRAM());

			// 1023 MB of storage is low and 1024 MB is not: the storage limit is strict.
			method.measure(context, 1023 * MB, false, 0, configuration);
			assertTrue("storage under 1024 MB", configuration.isRed() && configuration.isRedInternal());
			method.measure(context, 4 * GB, true, -1, configuration);
			assertTrue("a RAM reading leaves storage alone", configuration.isRedInternal());
			method.measure(context, 1024 * MB, false, 0, configuration);
			assertFalse("storage at 1024 MB", configuration.isRed() || configuration.isRedInternal());

			// RAM is left low before a healthy storage reading, so the overall red flag must
			// survive that reading while the card flag stays clear.
			method.measure(context, 100 * MB, true, -1, configuration);
			method.measure(context, 2 * GB, false, 1, configuration);
			assertTrue("a storage reading leaves RAM alone", configuration.isRed() && configuration.isRedRAM());
			assertFalse(configuration.isRedSD());
		}
	}

	private static int card(int id) {
		// The background's resource id tells which card drawable the widget was drawn with.
		return shadowOf(WidgetHost.view(id).findViewById(R.id.basiclayout).getBackground()).getCreatedFromResId();
	}
}
