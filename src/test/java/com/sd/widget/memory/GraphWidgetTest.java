/*
 * Checks the ring widgets, which draw a ring bitmap into an ImageView rather than showing text.
 * Native graphics mode is needed so the drawn pixels can actually be read back. The card test
 * shows that this configuration screen finishes by itself, with no OK click, and stores only the
 * SD source. After an update, the loading text is hidden and the arc ends at the free share. The
 * static helpers ring and assertArcEndsAt are also used by LowMemoryTest and
 * ProviderBroadcastTest.
 */
package com.sd.widget.memory;

import static com.sd.widget.memory.WidgetHost.GB;
import static com.sd.widget.memory.WidgetHost.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.PhoneWithCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphWidgetTest {

	@Before
	public void setUp() {
		WidgetHost.reset();
	}

	@Test
	public void configuredCardRingShowsTheFreeShare() throws Exception {
		// 4 GB free of 8 GB gives the 50 percent checked below.
		WidgetHost.card(8 * GB, 4 * GB);
		int id = WidgetHost.bind(ExternalGraphAppWidget.class);

		// No OK click: configure alone must finish the screen and report the result.
		Activity screen = WidgetHost.configure(id);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		WidgetConfiguration stored = new SharedPref(screen).getPreference(Integer.toString(id));
		assertTrue(stored.isSD() && !stored.isRAM() && !stored.isInternal());

		WidgetHost.update(new ExternalGraphAppWidget(), id);
		// Once drawn, the loading text must be gone.
		assertEquals(View.GONE, WidgetHost.view(id).findViewById(R.id.loadingTextView).getVisibility());
		assertArcEndsAt(ring(id), 50, Color.WHITE);
	}

	@Test
	public void freeMegabytesAreComparedWithTotalGigabytesInMegabytes() throws Exception {
		// 512 of 2048 MB is 25 percent; comparing free megabytes with a total left in gigabytes
		// would put the arc somewhere else entirely.
		WidgetHost.ram(2 * GB, 512 * MB);
		int id = WidgetHost.bind(RAMGraphAppWidget.class);
		WidgetHost.configure(id);

		WidgetHost.update(new RAMGraphAppWidget(), id);
		assertArcEndsAt(ring(id), 25, Color.WHITE);
	}

	/**
	 * The image must be visible before its bitmap is taken; the cast expects a BitmapDrawable.
	 */
	static Bitmap ring(int id) {
		ImageView image = WidgetHost.view(id).findViewById(R.id.imageView);
		assertEquals(View.VISIBLE, image.getVisibility());
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The arc runs clockwise from the bottom of the ring: in colour up to the share, faint beyond. */
	static void assertArcEndsAt(Bitmap ring, int percent, int colour) {
		// At 90 degrees the y offset is +170, the bottom of the ring. Each percent is 3.6 degrees,
		// and the checks sample 10 degrees either side of the arc's end. For 50 percent the end is
		// at 270 degrees, the top: 260 must be in colour and 280 must be faint white at alpha 75.
		assertEquals(colour, pixelAt(ring, 90 + 3.6 * percent - 10));
		assertEquals(Color.argb(75, 255, 255, 255), pixelAt(ring, 90 + 3.6 * percent + 10));
	}

	/** The ring's oval spans x 60 to 410 and y 10 to 350 of the bitmap. */
	private static int pixelAt(Bitmap ring, double degrees) {
		double angle = Math.toRadians(degrees);
		// The centre (235, 180) and radii 175 and 170 come from the oval's spans: (60+410)/2,
		// (410−60)/2, (10+350)/2 and (350−10)/2.
		return ring.getPixel((int) Math.round(235 + 175 * Math.cos(angle)), (int) Math.round(180 + 170 * Math.sin(angle)));
	}
}
