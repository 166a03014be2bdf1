package com.valsazo.callforwarding.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valsazo.callforwarding.R;

/**
 * Checks whether the phone can reach its operator to dial forwarding codes.
 */
public class NetworkUtil {

	public static boolean isAirplaneModeOn(Context context) {
		// Fully qualified, since this package has its own Settings class. A missing value reads as
		// 0, meaning off.
		return android.provider.Settings.Global.getInt(context.getContentResolver(),
				android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * @return null when a SIM is ready and the phone is on a mobile network, otherwise the
	 *         message to show
	 */
	public static String isGSMOk(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is checked first, so a phone without a SIM gets that message even with no
		// network.
		if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY)
			return context.getString(R.string.gsm_no_sim);
		String operator = telephony.getNetworkOperator();
		// An empty operator code is taken as no mobile network.
		if (operator == null || operator.isEmpty())
			return context.getString(R.string.gsm_no_network);
		return null;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		// No active network yields null here, and so false.
		return active != null && active.isConnected();
	}
}
