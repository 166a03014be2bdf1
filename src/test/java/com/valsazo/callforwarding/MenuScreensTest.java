/*
 * Tests the menu actions and the rate dialog. menu clicks an item and takes the intent it started,
 * and both the share and the rate checks end in STORE_PAGE. The rate dialog is driven by three
 * stored keys: the launch count, the install date and the opt-out.
 */
package com.valsazo.callforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.valsazo.callforwarding.screens.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTestSupport {
	private static final String STORE_PAGE = "details?id=com.valsazo.callforwarding";

	/**
	 * Returns null when the item started nothing; each call consumes one started intent.
	 */
	private static Intent menu(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shareSendsTheStoreLinkAndRateOpensTheStorePage() {
		Activity activity = launch();
		Intent chooser = menu(activity, R.id.action_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://play.google.com/store/apps/" + STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("market://" + STORE_PAGE, menu(activity, R.id.action_rate).getDataString());
	}

	/** Launches with the given launch count stored; returns the rate dialog if one shows. */
	private AlertDialog launchAfter(int launches) {
		// Resetting first means a null or hidden latest dialog proves this launch showed none. The
		// launch itself adds one to the stored count, so storing 9 makes this the tenth launch.
		ShadowAlertDialog.reset();
		prefs().edit().putInt("rta_launch_times_1", launches).commit();
		launch();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		return rate != null && rate.isShowing() ? rate : null;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so that what the button posts runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theRateDialogShowsAtTheTenthLaunchOrAWeekAfterTheFirstUntilRatedOrRefused() {
		grant(Manifest.permission.CALL_PHONE);
		// Storing 8 gives the ninth launch, with no dialog. Storing 9 gives the tenth, where the
		// dialog shows and its neutral button removes the count.
		assertNull(launchAfter(8));
		press(launchAfter(9), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs().contains("rta_launch_times_1"));

		// 8 * 24 * 3600 * 1000 = 691,200,000 ms, eight days before now, so the dialog shows even
		// with a count of 0. The negative button then keeps it away at 20.
		prefs().edit().putLong("rta_install_date_1", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
		press(launchAfter(0), AlertDialog.BUTTON_NEGATIVE);
		assertNull(launchAfter(20));

		// Writing the opt-out back to false lets the dialog show again. The positive button opens
		// the store page and sets the opt-out to true.
		prefs().edit().putBoolean("rta_opt_out_1", false).commit();
		Activity activity = launch();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://" + STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs().getBoolean("rta_opt_out_1", false));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheDeveloperPageAndTheArticle() {
		Activity activity = launch();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(activity, R.id.action_about))
				.setup().get();
		// The version line is the version string, a colon and the version name 1.0, and the window
		// background must be a bitmap.
		assertEquals(app.getString(R.string.version) + ": 1.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertTrue(about.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
		about.findViewById(R.id.about_logo).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://developer?id="));
		assertEquals("https://en.wikipedia.org/wiki/Call_forwarding",
				menu(activity, R.id.action_about_call_forwarding).getDataString());
	}
}
