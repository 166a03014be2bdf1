/*
 * Checks the first launch with the explainview key removed. The screen starts with an empty list,
 * the custom action bar view, one ad in the ads container and a launch count of 1. The explanation
 * dialog keeps the hint and the add button invisible until a touch on its image dismisses it.
 */
package com.valsazo.callforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.valsazo.callforwarding.screens.ActivityPhoneList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

	@Test
	public void firstLaunchShowsEmptyListExplanationActionBarAndAds() {
		prefs().edit().remove("explainview").commit();
		ActivityPhoneList activity = launch();

		assertEquals(0, list(activity).getAdapter().getCount());
		assertNotNull(activity.getActionBar().getCustomView());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.ads)).getChildCount());
		assertEquals(1, prefs().getInt("rta_launch_times_1", 0));

		Dialog explain = dialog();
		assertTrue(explain.isShowing());
		View hint = activity.findViewById(R.id.main_explain_text);
		View add = activity.findViewById(android.R.id.button2);
		assertEquals(View.INVISIBLE, hint.getVisibility());
		assertEquals(View.INVISIBLE, add.getVisibility());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) with no meta state is enough to dismiss the dialog.
		explain.findViewById(R.id.explain_image)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(explain.isShowing());
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(View.VISIBLE, add.getVisibility());

		// After a second launch, dialog() must still return the same dialog, so no new explanation
		// appears.
		launch();
		assertSame(explain, dialog());
	}
}
