/*
 * Checks NetworkUtil first on Robolectric's defaults, then after each change; the changes pile up
 * because nothing is reset. isGSMOk gives null when the SIM and network are fine, and otherwise
 * the message to show.
 */
package com.valsazo.callforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valsazo.callforwarding.utils.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest extends AppTestSupport {

	@Test
	public void reportsAirplaneModeNoSimNoMobileNetworkAndNoConnection() {
		assertFalse(NetworkUtil.isAirplaneModeOn(app));
		assertNull(NetworkUtil.isGSMOk(app));
		assertTrue(NetworkUtil.isNetworkAvailable(app));

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertTrue(NetworkUtil.isAirplaneModeOn(app));

		// An absent SIM gives gsm_no_sim; with the SIM ready, an empty operator code gives
		// gsm_no_network.
		shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(app.getString(R.string.gsm_no_sim), NetworkUtil.isGSMOk(app));
		shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony()).setNetworkOperator("");
		assertEquals(app.getString(R.string.gsm_no_network), NetworkUtil.isGSMOk(app));

		// A null active network info counts as no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkUtil.isNetworkAvailable(app));
	}
}
