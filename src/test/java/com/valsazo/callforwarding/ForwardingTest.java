/*
 * Robolectric tests that drive the phone list screen through starting and stopping call
 * forwarding, the fallback codes, custom codes, the network and permission checks, and the
 * notification at boot and on a tap. Most tests call launchWithContact first. It fills the
 * controller and activity fields that dialled, indicator and marked read, so those helpers fail
 * before it runs. Each dialled call takes the next started activity, so the calls must follow the
 * order in which the app dials.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valsazo.callforwarding.screens.ActivityPhoneList;
import com.valsazo.callforwarding.screens.SettingsActivity;
import com.valsazo.callforwarding.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest extends AppTestSupport {
	/**
	 * The number of the one contact added by hand; the default activation code wraps it as
	 * *21*0501234567#.
	 */
	private static final String PHONE = "0501234567";

	private ActivityController<Activity> controller;
	private ActivityPhoneList activity;

	private void launchWithContact() {
		controller = launchController();
		activity = (ActivityPhoneList) controller.get();
		addByHand(activity, "Dana", PHONE);
	}

	/**
	 * Consumes one started intent, asserts it is a call, and returns the URI part after its
	 * scheme, for example *21*0501234567#. If nothing was started, the intent is null and this
	 * throws.
	 */
	private String dialled() {
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	/** Back from the dialler, after the delay the network reports the forwarding indicator. */
	private void indicator(boolean on) {
		// Pausing then resuming plays leaving for the dialler and coming back. The 4000 ms idle
		// lets delayed work run before the registered telephony listener gets the indicator, and
		// the last idle runs what that callback posts.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		shadowOf(telephony()).getListener().onCallForwardingIndicatorChanged(on);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean marked() {
		// Idles first so pending list updates reach the row; isShown is false if the mark or any
		// of its parents is not visible.
		shadowOf(Looper.getMainLooper()).idle();
		return list(activity).getChildAt(0).findViewById(R.id.item_mark).isShown();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int notifications() {
		return shadowOf(notificationManager()).getAllNotifications().size();
	}

	/**
	 * Shared setup: confirming the first dialog must dial the default code, and then the network
	 * reports forwarding on.
	 */
	private void forwardOn() {
		launchWithContact();
		click(dialog(), R.id.dialog_ok);
		assertEquals("*21*" + PHONE + "#", dialled());
		indicator(true);
	}

	@Test
	public void startForwardingMarksTheRowPostsTheNotificationAndEnablesStop() {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		forwardOn();
		assertTrue(marked());
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		// The ongoing flag bit must be set so the notification cannot be swiped away; button1 is
		// the stop button.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(activity.findViewById(android.R.id.button1).isEnabled());
	}

	@Test
	public void whenNoCodeWorksEachNextCodeIsTriedThenTheSettingsOpenInCustomMode() {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		launchWithContact();
		click(dialog(), R.id.dialog_ok);
		dialled();
		indicator(false);
		assertEquals(app.getString(R.string.dialog_code_mmi), message());
		click(dialog(), R.id.dialog_ok);

		assertEquals("*72" + PHONE, dialled());
		// The row is already marked after the first fallback dial, before any indicator arrives.
		assertTrue(marked());
		assertEquals(app.getString(R.string.dialog_code_normal), message());
		// Counting the earlier dials, the codes go *21*, *72, *72, *721, 114. Only the first ends
		// with #, and each OK dials the next one with no indicator in between.
		for (String next : new String[] { "*72", "*721", "114" }) {
			click(dialog(), R.id.dialog_ok);
			assertEquals(next + PHONE, dialled());
		}
		click(dialog(), R.id.dialog_ok);
		// After 114 no code is left: this message shows, and OK opens SettingsActivity flagged as
		// coming from the dialog.
		assertEquals(app.getString(R.string.dialog_cant_find_code), message());
		click(dialog(), R.id.dialog_ok);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra(SettingsActivity.IS_FROM_DIALOG, false));
	}

	@Test
	public void stopForwardingClearsTheMarkTheNotificationAndTheStopButton() {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		forwardOn();
		list(activity).performItemClick(null, 0, 0);
		// Tapping the marked row while forwarding is on shows the stop prompt; trim drops any
		// whitespace around the message.
		assertEquals(app.getString(R.string.dialog_stop_msg), message().trim());

		activity.findViewById(android.R.id.button1).performClick();
		click(dialog(), R.id.dialog_ok);
		assertEquals("#21#", dialled());
		indicator(false);
		assertFalse(marked());
		assertEquals(0, notifications());
		assertFalse(activity.findViewById(android.R.id.button1).isEnabled());
	}

	@Test
	public void airplaneModeNoNetworkOrARefusedPermissionEachOfferTheirSettings() {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		launchWithContact();
		// The flag is written after launch but before OK, so it is checked when the dialog is
		// confirmed.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		click(dialog(), R.id.dialog_ok);
		assertEquals(app.getString(R.string.airplane_mode_on_msg), message());
		click(dialog(), R.id.dialog_ok);
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		shadowOf(telephony()).setNetworkOperator("");
		list(activity).performItemClick(null, 0, 0);
		click(dialog(), R.id.dialog_ok);
		assertEquals(app.getString(R.string.gsm_no_network), message());
		click(dialog(), R.id.dialog_ok);
		assertEquals("com.android.phone.NetworkSetting",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With CALL_PHONE denied, OK makes the app ask for it. The refusal is then handed to the
		// activity directly, which brings up the explanation dialog.
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		list(activity).performItemClick(null, 0, 0);
		click(dialog(), R.id.dialog_ok);
		activity.onRequestPermissionsResult(99999, new String[] { Manifest.permission.CALL_PHONE },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A permission request is recorded as a started ACTION_REQUEST_PERMISSIONS intent, so
		// those are skipped to reach the app details settings. If nothing else was started, the
		// loop throws.
		Intent started;
		do
			started = shadowOf(activity).getNextStartedActivity();
		while (started.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
	}

	@Test
	public void customCodesAreCheckedStoredAndThenDialled() {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		launchWithContact();
		shadowOf(activity).clickMenuItem(R.id.action_forward_settings);
		Intent open = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		EditText prefix = (EditText) settings.findViewById(R.id.custom_prefix_et);
		EditText deactivation = (EditText) settings.findViewById(R.id.custom_deactivation_et);
		assertTrue(((RadioButton) settings.findViewById(R.id.radio_btn_default)).isChecked());
		assertFalse(prefix.isEnabled());

		// Choosing custom mode enables both fields. Cancelling then shows a dialog whose cancel
		// button reads "stay", and that button keeps the screen open.
		settings.findViewById(R.id.radio_btn_custom).performClick();
		assertTrue(prefix.isEnabled() && deactivation.isEnabled());
		settings.onClickCancel(null);
		assertEquals(app.getString(R.string.stay), ((TextView) dialog().findViewById(R.id.dialog_cancel)).getText());
		click(dialog(), R.id.dialog_cancel);
		assertFalse(settings.isFinishing());

		// Each empty field is refused with its own toast, and neither the mode nor the prefix is
		// stored. Only with both fields filled does saving finish the screen.
		prefix.setText("");
		settings.onClickSave(null);
		assertEquals(app.getString(R.string.prefix_empty), ShadowToast.getTextOfLatestToast());
		prefix.setText("*61*");
		deactivation.setText("");
		settings.onClickSave(null);
		assertEquals(app.getString(R.string.deactivation_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getAll().keySet().stream().noneMatch(k -> k.equals("isdefault") || k.equals("prefix")));
		deactivation.setText("#61#");
		settings.onClickSave(null);
		assertTrue(settings.isFinishing());

		list(activity).performItemClick(null, 0, 0);
		click(dialog(), R.id.dialog_ok);
		// The stored prefix is used like the default one (prefix, number, then #), and stop dials
		// the stored deactivation code exactly as written.
		assertEquals("*61*" + PHONE + "#", dialled());
		assertTrue(marked());
		activity.findViewById(android.R.id.button1).performClick();
		click(dialog(), R.id.dialog_ok);
		assertEquals("#61#", dialled());
		assertFalse(marked());
	}

	@Test
	public void afterARestartTheNotificationComesBackOnlyWhileANumberIsStored() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications());
		prefs().edit().putString("currentphone", PHONE).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications());
	}

	@Test
	public void tappingTheNotificationDialsTheDeactivationCodeAndClearsForwarding() throws Exception {
		prefs().edit().putString("currentphone", PHONE).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		notificationManager().getActiveNotifications()[0].getNotification().contentIntent.send();
		Intent start = shadowOf(app).getNextStartedService();
		NotificationService service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1).get();
		assertEquals("#21#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
		assertEquals("-1", prefs().getString("currentphone", null));
		assertEquals(0, notifications());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// With isdefault false, the stored custom deactivation code is dialled instead; each run
		// gets a new start id.
		prefs().edit().putBoolean("isdefault", false).putString("deactivation", "##002#").commit();
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 2);
		assertEquals("##002#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());

		// In airplane mode the service only shows a toast and starts no dialler.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 3);
		assertEquals(app.getString(R.string.airplane_mode_on_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
