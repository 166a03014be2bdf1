/*
 * Configures Firebase Remote Config and reads two ad-related values from it.
 */
package com.valsazo.callforwarding.utils;

import com.valsazo.callforwarding.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class Settings
{

	/**
	 * set the first settings of the remote database
	 */
	public static void init()
	{
		FirebaseRemoteConfig fbRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
		fbRemoteConfig.setConfigSettings(configSettings);
		fbRemoteConfig.setDefaults(R.xml.remote_config_defaults);
		// Activates the values from an earlier fetch before starting a new one, so this fetch's
		// results apply only at a later activation, such as the next init.
		fbRemoteConfig.activateFetched();
		fbRemoteConfig.fetch();
	}

	public static boolean isAdMobAds()
	{
		return FirebaseRemoteConfig.getInstance().getBoolean("admob_ads_enable");
	}

	public static int getAdsCounter()
	{
		// The cast truncates, e.g. 3.9 becomes 3.
		return ((int) FirebaseRemoteConfig.getInstance().getDouble("ads_counter"));
	}
}
