package com.valsazo.callforwarding.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil
{

	/**
	 * return the last known location, trying the passive, network and GPS
	 * providers in that order
	 * 
	 * @param thisactivity
	 * 
	 * @return
	 */
	public static Location getLocation(Context thisactivity)
	{
		Location location = null;
		try
		{
			// Any failure, including a missing location permission, is caught below and leaves the
			// result null.
			LocationManager locationManager = (LocationManager) thisactivity.getSystemService(Context.LOCATION_SERVICE);
			// getting GPS status from location manager
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// getting network status from location manager
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Providers are tried in the order passive, network, GPS, and a later one is asked
			// only while the result is still null.
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
			{
				if (locationManager != null)
				{
					location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
			}

			if (isNetworkEnabled && location == null)
			{
				if (locationManager != null)
				{
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

			}
			if (isGPSEnabled && location == null)
			{
				if (locationManager != null)
				{
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Null when no provider is enabled or none has a cached fix; this never waits for a fresh
		// fix.
		return location;
	}
}
