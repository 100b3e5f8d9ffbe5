/*
 * Walks the combined widget through its configuration screen and then a launcher update, using
 * WidgetHost to give the phone RAM, internal storage and an SD card. The first test picks the
 * large font and checks three things: the screen finishes with RESULT_OK and the widget id, the
 * size stored for that id is the large dimension, and every source then shows its free and total
 * amounts at that size. The second test covers the custom size field: an empty field is refused,
 * and text that is not a number falls back to medium.
 */
package com.sd.widget.memory;

import static com.sd.widget.memory.WidgetHost.GB;
import static com.sd.widget.memory.WidgetHost.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.PhoneWithCard.class)
public class CombinedWidgetTest {

	@Before
	public void setUp() {
		// SharedPref and CalculateMemory keep static state that would otherwise carry one test's
		// preferences and paths into the next.
		WidgetHost.reset();
	}

	@Test
	public void configuredWidgetShowsEverySourceAtTheChosenSize() throws Exception {
		// 1536 MB is expected back as "1.5 GB", while the card's 512 MB below stays in megabytes
		// because it is under a gigabyte.
		WidgetHost.ram(4 * GB, 1536 * MB);
		WidgetHost.internal(32 * GB, 1536 * MB);
		WidgetHost.card(64 * GB, 512 * MB);
		// Binding comes first because configure looks up the provider info that bind registers for
		// this id.
		int id = WidgetHost.bind(AppWidget.class);

		Activity screen = WidgetHost.configure(id);
		((RadioButton) screen.findViewById(R.id.radioButtonFontLarge)).setChecked(true);
		screen.findViewById(R.id.okButton).performClick();

		// Finishing shows that the OK click was accepted and closed the screen.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		float large = screen.getResources().getDimension(R.dimen.valueTextSize_large);
		// The size is stored as an int, so the dimension is truncated here, while the rendered
		// text size is compared as a float with a tolerance.
		assertEquals((int) large, WidgetHost.sizeStored(id));

		// The widget's views only exist once the provider handles an update; configuring alone
		// draws nothing here.
		WidgetHost.update(new AppWidget(), id);
		assertEquals("1.5 GB", WidgetHost.text(id, R.id.textRAM));
		assertEquals("/ 4 GB", WidgetHost.text(id, R.id.textTotalRAM));
		assertEquals("1.5 GB", WidgetHost.text(id, R.id.textInternal));
		assertEquals("/ 32 GB", WidgetHost.text(id, R.id.textTotalInternal));
		assertEquals("512 MB", WidgetHost.text(id, R.id.textExternal));
		assertEquals("/ 64 GB", WidgetHost.text(id, R.id.textTotalExternal));
		// The card row is expected to show because card() gave the phone an SD card.
		assertEquals(View.VISIBLE, WidgetHost.view(id).findViewById(R.id.layoutExternal).getVisibility());
		assertEquals(large, WidgetHost.textSize(id, R.id.textInternal), 0.01f);
	}

	@Test
	public void customSizeMustBeGivenAndFallsBackToMediumWhenNotANumber() throws Exception {
		int id = WidgetHost.bind(AppWidget.class);
		Activity screen = WidgetHost.configure(id);
		EditText custom = screen.findViewById(R.id.customTextEditText);
		((RadioButton) screen.findViewById(R.id.radioButtonFontCustom)).setChecked(true);
		// Choosing the custom option is expected to reveal the input field.
		assertEquals(View.VISIBLE, custom.getVisibility());

		// With the field still empty, the click must raise the size error toast, keep the screen
		// open and leave the stored size at 0.
		screen.findViewById(R.id.okButton).performClick();
		assertEquals(screen.getString(R.string.str_size_error), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, WidgetHost.sizeStored(id));

		// "12a" does not parse as a number, yet the screen accepts it and stores the medium size
		// instead.
		custom.setText("12a");
		screen.findViewById(R.id.okButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals((int) screen.getResources().getDimension(R.dimen.valueTextSize_medium), WidgetHost.sizeStored(id));
	}
}
