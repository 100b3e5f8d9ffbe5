/*
 * Test helpers that stand in for the launcher and the phone. Figures go into the ActivityManager
 * shadow and into StatFs stats for the primary external files directory or the card root. bind
 * registers a widget id with the AppWidgetManager shadow. configure reads the provider's XML to
 * find and start its configuration activity. update sends the launcher's update broadcast, and
 * view, text and textSize read back what the provider last pushed for an id. Tests call reset
 * first, then set figures and bind, then configure and update, because each step reads what the
 * one before it registered.
 */
package com.sd.widget.memory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the launcher and the phone for the tests: gives the phone its RAM and storage figures and
 * an SD card, binds widgets from the manifest and opens their configuration screens.
 */
final class WidgetHost {
	/**
	 * Binary units: one MB is 1,048,576 bytes and one GB is 1024 of those.
	 */
	static final long MB = 1024L * 1024L;
	static final long GB = 1024L * MB;
	/**
	 * Namespace used to read android: attributes from the provider XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Incremented before use, so the first id is 1; reset leaves it alone, so ids keep rising
	 * across tests.
	 */
	private static int nextId = 0;

	/** Gives the phone an SD card: Robolectric lists only the primary volume. */
	@Implements(className = "android.app.ContextImpl")
	public static class PhoneWithCard extends ShadowContextImpl {
		/**
		 * Null means the phone has no card; card() sets it.
		 */
		static File cardRoot;
		/** Android lists an unmounted volume's directory as null. */
		static boolean primaryUnmounted, cardUnmounted;

		@Implementation
		@Override
		protected File getExternalFilesDir(String type) {
			// A null return stands for an unmounted primary volume.
			return primaryUnmounted ? null : super.getExternalFilesDir(type);
		}

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			// The primary volume always comes first in the array, as null when unmounted.
			File primary = primaryUnmounted ? null : super.getExternalFilesDirs(type)[0];
			if (cardRoot == null) {
				// With no card, only the primary entry is listed.
				return new File[] { primary };
			}
			// The card's entry follows the Android/data/<package>/files form of a per-app
			// directory under cardRoot, or is null when the card is unmounted.
			return new File[] { primary, cardUnmounted ? null : new File(cardRoot, "Android/data/" + context().getPackageName() + "/files") };
		}
	}

	private WidgetHost() {
	}

	/** Clears what outlives one test's application: the static preferences and paths. */
	static void reset() {
		// Nulling these statics drops instances left over from an earlier test's application.
		ReflectionHelpers.setStaticField(SharedPref.class, "pref", null);
		ReflectionHelpers.setStaticField(CalculateMemory.class, "sharedPref", null);
		CalculateMemory.pathInternal = "";
		CalculateMemory.sdCardPath = "";
		CalculateMemory.internalSdCardPath = "";
		CalculateMemory.externalSdCardPath = "";
		PhoneWithCard.cardRoot = null;
		PhoneWithCard.primaryUnmounted = false;
		PhoneWithCard.cardUnmounted = false;
		// The primary storage is reported as mounted unless a test changes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void ram(long total, long available) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = total;
		info.availMem = available;
		// The shadow hands this info back to the code under test when it asks the ActivityManager
		// for memory info.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	static void internal(long total, long available) {
		// Internal figures are registered for the primary external files directory, so they are
		// read back only at that path.
		storage(context().getExternalFilesDir(null), total, available);
	}

	static void card(long total, long available) {
		// The card sits beside the primary external storage directory, in a folder named "card".
		PhoneWithCard.cardRoot = new File(Environment.getExternalStorageDirectory().getParentFile(), "card");
		// The directory is created so that it exists on disk.
		PhoneWithCard.cardRoot.mkdirs();
		storage(PhoneWithCard.cardRoot, total, available);
	}

	private static void storage(File root, long total, long available) {
		// Stats use 4096-byte blocks, with free and available counts set equal. For example, 64 GB
		// is 16,777,216 blocks, which fits in an int; totals from 8 TB up no longer fit.
		int blocks = (int) (available / 4096);
		ShadowStatFs.registerStats(root, (int) (total / 4096), blocks, blocks);
	}

	/** Binds a new widget id to a provider as the launcher does, with its info from the manifest. */
	static int bind(Class<? extends AppWidgetProvider> provider) throws Exception {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context(), provider);
		// GET_META_DATA is requested so configure can load the provider XML from this receiver
		// info.
		info.providerInfo = context().getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
		int id = ++nextId;
		// Registering the id makes getAppWidgetInfo and getViewFor work for it.
		shadowOf(AppWidgetManager.getInstance(context())).addBoundWidget(id, info);
		return id;
	}

	/** Opens the configuration screen that the widget's provider file names, for that widget. */
	@SuppressWarnings("unchecked")
	static Activity configure(int id) throws Exception {
		ActivityInfo receiver = AppWidgetManager.getInstance(context()).getAppWidgetInfo(id).providerInfo;
		XmlResourceParser xml = receiver.loadXmlMetaData(context().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips ahead to the first start tag, the provider element that holds the configure
		// attribute.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		// The configure attribute must be a fully qualified class name for Class.forName to load
		// it.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(xml.getAttributeValue(ANDROID, "configure"));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup takes the activity through its creation and resume steps, so the screen already
		// has its intent and views when it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Sends the provider the update that the launcher sends for these widgets. */
	static void update(AppWidgetProvider provider, int... ids) {
		// All given ids go into one update broadcast.
		provider.onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	static View view(int id) {
		// Returns the view built from the remote views the provider last pushed for this id.
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id);
	}

	static String text(int id, int viewId) {
		return ((TextView) view(id).findViewById(viewId)).getText().toString();
	}

	static float textSize(int id, int viewId) {
		return ((TextView) view(id).findViewById(viewId)).getTextSize();
	}

	static int sizeStored(int id) {
		// The size is stored under the str_size string, an underscore and the widget id.
		return new SharedPref(context()).getIntegerPreference(context().getString(R.string.str_size) + "_" + id);
	}
}
