/*
 * Turns call forwarding off when started, for example by tapping the notification built by
 * CheckNotificationBR. onStartCommand calls stopCallForwarding, which checks airplane mode and the
 * GSM state. It then dials the deactivation code, taken either from the selected default code set
 * or from the stored custom code. After that it clears the stored forwarded number and the
 * cancel-button flag, removes notification 0 and stops itself. If a check fails, it shows a toast
 * and stops without dialing.
 */
package com.valsazo.callforwarding.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.objects.ForwardingItem;
import com.valsazo.callforwarding.utils.CallForwardingHelpers;
import com.valsazo.callforwarding.utils.Const;
import com.valsazo.callforwarding.utils.NetworkUtil;
import com.valsazo.callforwarding.utils.SharedPref;

public class NotificationService extends Service {

	private String GSM_MSG;
	private boolean isStarted = false;
	private CallForwardingHelpers mHelpers;

	public NotificationService() {
		super();
		mHelpers = new CallForwardingHelpers(this);
	}

	public void stopCallForwarding() {
		if (!NetworkUtil.isAirplaneModeOn(this)) {
			// isGSMOk returns null when the network is usable; otherwise the text it returns is
			// shown to the user.
			GSM_MSG = NetworkUtil.isGSMOk(this);
			if (GSM_MSG == null) {
				isStarted = true;
				if (mHelpers.isDefault()) {
					stopDefualtForwardCall();
				} else {
					stopCostumeForwardCall();
				}
			} else {
				showToastMsg(GSM_MSG, Toast.LENGTH_SHORT);
				stopSelf();
			}
		} else {
			showToastMsg(getString(R.string.airplane_mode_on_msg), Toast.LENGTH_SHORT);
			stopSelf();
		}
	}

	private void stopDefualtForwardCall() {

		// Index of the default code set; EUROP_INDEX when none has been stored.
		int codeIndex = SharedPref.getInstance(this).getIntValue(Const.SP_CODE_INDEX, Const.EUROP_INDEX);
		// Takes the deactivation code from the selected default code set.
		ForwardingItem forwardingItem = mHelpers.getItem(codeIndex);

		callforward(forwardingItem.getmDeactivation(), -Const.FORWARDING_OFF);
		setForwardingStatus();
	}

	private void stopCostumeForwardCall() {
		String deactivation = mHelpers.getDeactivation();
		callforward(deactivation, -Const.FORWARDING_OFF);
		setForwardingStatus();
	}

	private void callforward(String callForwardString, int requestCode) {

		Intent intentCallForward = new Intent(Intent.ACTION_CALL);

		// Needed to start an activity from a service
		intentCallForward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Placing the code in a tel: URI lets the dialer send it as a call. ACTION_CALL dials
		// without asking the user and needs the call permission.
		Uri forwardingData = Uri.fromParts("tel", callForwardString, "");
		intentCallForward.setData(forwardingData);
		startActivity(intentCallForward);
	}

	private void setForwardingStatus() {
		// The status is reset right after the dial activity is started, not after the network
		// confirms. The order is: clear state, remove the notification, then stop the service.
		updateStatus();
		closeNotification(); // close the notification (the forwarding cancel one)
		stopSelf();
	}

	/**
	 * Writing "-1" matches the value CheckNotificationBR treats as no forwarding, so a later
	 * broadcast will not post the notification again.
	 */
	public void updateStatus() {
		// Clear the forwarded number shown in the notification
		SharedPref.getInstance(this).setStringValue(Const.CURRENT_PHONE_KEY, "-1");
		// Hide the cancel button
		SharedPref.getInstance(this).setBooleanValue(Const.SP_CANCEL_BTN, false);
	}

	public void closeNotification() {
		// Close notification
		NotificationManager systemService = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		try {
			// Id 0 is the id CheckNotificationBR posts with.
			systemService.cancel(0);
		} catch (NullPointerException e) {
			return;
		}
	}

	private void showToastMsg(String MSG, int showTime) {
		Toast.makeText(this, MSG, showTime).show();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		stopCallForwarding();
		// START_STICKY lets the system recreate the service after killing it, which calls
		// onStartCommand and runs stopCallForwarding again.
		return Service.START_STICKY;
	}
}
