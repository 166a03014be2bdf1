package com.valsazo.callforwarding;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app in Robolectric, its Android host, as the launcher does (the
 * manifest's launcher activity in the CallForwarding application, the stand-in store bound as
 * the store app would be), and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppTestSupport.bindStore(RuntimeEnvironment.getApplication(),
				new StandInBillingService(RuntimeEnvironment.getApplication()));
		Activity activity = AppTestSupport.launchController().get();
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		print(activity.getWindow().getDecorView(), "");
		// A showing dialog, such as the first-run explanation, has its own window and is printed
		// separately.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog ===");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		// Hidden or gone views are skipped along with all their children, matching what the screen
		// shows.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id print no name.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
