/*
 * Shared set-up for the Robolectric tests. Before each test it clears static state that would
 * otherwise survive between tests in one process, binds a billing service, makes the phone report
 * a ready SIM and a network operator, and writes the "explainview" preference. The helpers launch
 * the main screen the way the launcher would and drive its add dialogs by view id.
 */
package com.valsazo.callforwarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.valsazo.callforwarding.screens.ActivityPhoneList;
import com.valsazo.callforwarding.utils.SharedPref;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a fresh app on a phone with a SIM and a network, the store bound. */
public abstract class AppTestSupport {
	protected Application app;
	protected StandInBillingService store;

	@Before
	public void resetApp() {
		// Static fields outlive a single test in one process; clearing these two keeps one test's
		// state out of the next.
		ReflectionHelpers.setStaticField(SharedPref.class, "SHARED_PREF", null);
		ReflectionHelpers.setStaticField(ActivityPhoneList.class, "mRemoveAds", false);
		app = RuntimeEnvironment.getApplication();
		store = new StandInBillingService(app);
		bindStore(app, store);
		// A ready SIM plus a non-empty operator make NetworkUtil.isGSMOk return null.
		shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony()).setNetworkOperator("42501");
		// Committed before any activity starts, so the first launch already reads it.
		prefs().edit().putBoolean("explainview", false).commit();
	}

	/** Binds the store's billing service (null: no store) as the host would. */
	public static void bindStore(Application app, IBinder store) {
		// The billing service's component is bound to the given binder; passing null makes binding
		// yield no service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	protected TelephonyManager telephony() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	protected android.content.SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	protected void grant(String... permissions) {
		shadowOf(app).grantPermissions(permissions);
	}

	/** Starts the launcher activity that the manifest names, as the host does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launchController() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so the tests follow whatever
		// activity it names.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
			// setup drives the activity through create, start and resume until it is visible.
			return Robolectric.buildActivity(type, launch).setup();
		} catch (ClassNotFoundException e) {
			// A launcher class that cannot be found fails the test.
			throw new AssertionError(e);
		}
	}

	protected ActivityPhoneList launch() {
		// Throws ClassCastException if the launcher is not ActivityPhoneList.
		return (ActivityPhoneList) launchController().get();
	}

	protected static Dialog dialog() {
		// This may be a dialog that was already dismissed, which is why tests check isShowing.
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the dialog shown last. */
	protected static String message() {
		return ((TextView) dialog().findViewById(R.id.dialog_msg)).getText().toString();
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	protected static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	/** Add, "new", name and number, OK. */
	protected static void addByHand(Activity activity, String name, String phone) {
		// button2 opens the dialog with the add options.
		activity.findViewById(android.R.id.button2).performClick();
		click(dialog(), R.id.dialog_add_options_new);
		// After "new" is clicked, the latest dialog is the name-and-number form.
		Dialog form = dialog();
		((EditText) form.findViewById(R.id.dialog_new_phone_name)).setText(name);
		((EditText) form.findViewById(R.id.dialog_new_phone_phone)).setText(phone);
		click(form, R.id.dialog_new_phone_ok);
	}
}
