/*
 * Runs once per process: it keeps itself in a static field for getInstance, initializes Firebase
 * and then Settings.init, and opens the single analytics tracker that both send methods use.
 */
package com.valsazo.callforwarding;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.valsazo.callforwarding.utils.Settings;

/**
 * The application: starts the remote settings and sends the analytics hits of every screen.
 */
public class CallForwarding extends Application {

	/**
	 * Stays null until onCreate runs, so getInstance returns null before that point.
	 */
	private static CallForwarding sInstance;

	private Tracker mTracker;

	public static CallForwarding getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		FirebaseApp.initializeApp(this);
		Settings.init();
		// mTracker is null until this line runs, so calling either send method earlier throws.
		mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
	}

	public void sendGoogleAnalyticsEvent(String category, String action, String label) {
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}

	public void sendGoogleAnalyticsPageView(String screen) {
		// The screen name stays set on the tracker, so later event hits also carry it.
		mTracker.setScreenName(screen);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
