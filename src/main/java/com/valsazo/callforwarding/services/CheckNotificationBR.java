/*
 * Posts an ongoing "cancel call forwarding" notification naming the forwarded number whenever its
 * broadcast arrives and a number is stored. Tapping the notification starts NotificationService,
 * which dials the deactivation code and cancels this notification by the same id 0.
 */
package com.valsazo.callforwarding.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.utils.Const;
import com.valsazo.callforwarding.utils.SharedPref;

public class CheckNotificationBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// "-1" is both the default here and the value NotificationService writes when forwarding
		// stops; either way, no notification is posted.
		String phone = SharedPref.getInstance(context).getStringValue(Const.CURRENT_PHONE_KEY, "-1");
		if (phone != null && !phone.equals("-1")) {
			createNotification(context, phone);
		}
	}

	public void createNotification(Context context, String phone) {
		// Prepare intent which is triggered if the
		// notification is selected

		// Build notification
		int id = R.drawable.notification_icon;
		// Before Lollipop, the launcher icon is used as the small icon instead of
		// notification_icon.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			id = R.drawable.ic_launcher;
		Intent intent = new Intent(context, NotificationService.class);
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

		// An ongoing notification cannot be swiped away. It has high priority and a red light
		// pattern of 2 s on and 10 s off.
		Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.cancel_call_forwarding) + " " + phone).setSmallIcon(id)
				.setContentIntent(pIntent).setPriority(Notification.PRIORITY_HIGH).setOngoing(true)
				.setLights(Color.RED, 2000, 10000).build();
		// The fixed id 0 means a new broadcast replaces the shown notification rather than adding
		// another.
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Issue the notification with the notification manager.
		mNotifyMgr.notify(0, noti);
	}
}
