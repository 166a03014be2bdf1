/*
 * Robolectric tests of ads on the main and settings screens: banner placement, interstitial timing
 * across resumes, the remote switch that turns ads off, and the remove-ads purchase through the
 * bound store. Each test starts from AppTestSupport's reset, so neither the remove-ads flag nor
 * preferences carry over between tests.
 */
package com.valsazo.callforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.LinearLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valsazo.callforwarding.screens.SettingsActivity;
import com.valsazo.callforwarding.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestSupport {

	/**
	 * Returns 1 when a banner was placed and 0 when none was.
	 */
	private static int banners(Activity activity) {
		return ((LinearLayout) activity.findViewById(R.id.ads)).getChildCount();
	}

	/** The menu as the host creates it. */
	private static Menu menu(Activity activity) {
		// A RoboMenu lets the tests read item visibility without any action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void bannersShowAndTheInterstitialOnTheResumeTheCounterPicks() {
		ActivityController<Activity> controller = launchController();
		assertTrue(((LinearLayout) controller.get().findViewById(R.id.ads)).getChildAt(0).isShown());
		// The settings screen gets its own banner as well.
		assertEquals(1, banners(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

		// Holds the latest dialog before any resume; only the third pause and resume after launch
		// brings up a new one, which must be showing.
		Dialog before = dialog();
		controller.pause().resume();
		assertSame(before, dialog());
		controller.pause().resume();
		assertSame(before, dialog());
		controller.pause().resume();
		assertNotSame(before, dialog());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void noBannerWhileTheRemoteSettingTurnsAdsOff() {
		// The fetched value is written straight into the remote-config preference file, and
		// Settings.init runs again so the value is read before launch.
		app.getSharedPreferences(FirebaseRemoteConfig.FETCHED_PREFS, Context.MODE_PRIVATE).edit()
				.putString("admob_ads_enable", "false").commit();
		Settings.init();
		assertEquals(0, banners(launch()));
	}

	@Test
	public void removeAdsPurchaseCancelledThenPaidIsRemembered() {
		Activity activity = launch();
		assertEquals(1, banners(activity));
		Menu menu = menu(activity);
		assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
		// Clicking the menu item starts the purchase with request code 1001.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// A cancelled purchase keeps the banner and is logged under the "Analytics" tag. An
		// unrelated permission result with an unknown request code comes in between and must not
		// disturb it.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		activity.onRequestPermissionsResult(99999, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(log -> log.msg.contains("user canceled app purchase")));
		assertEquals(1, banners(activity));

		// RESULT_OK with an empty intent counts as paid: the banner goes, the menu item hides, and
		// a success toast appears.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
		assertEquals(0, banners(activity));
		assertFalse(menu.findItem(R.id.action_remove_ads).isVisible());
		assertEquals(app.getString(R.string.success_remove_ads), ShadowToast.getTextOfLatestToast());
		// A fresh launch proves the purchase was remembered.
		Activity next = launch();
		assertEquals(0, banners(next));
		assertFalse(menu(next).findItem(R.id.action_remove_ads).isVisible());
	}

	@Test
	public void withoutAStoreTheMenuSaysSoAndAnOwnedItemRemovesAdsAtStart() {
		// Binding null means no billing service, so the menu item only shows a toast.
		bindStore(app, null);
		shadowOf(launch()).clickMenuItem(R.id.action_remove_ads);
		assertEquals(app.getString(R.string.IInAppBillingService_null), ShadowToast.getTextOfLatestToast());

		// An item the store already owns removes the ads at start-up, with no purchase.
		store.setOwned("remove_ads");
		bindStore(app, store);
		assertEquals(0, banners(launch()));
	}
}
