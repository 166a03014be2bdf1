/*
 * Base list activity that wraps runtime permission requests. On devices below API 23 each request
 * method calls the listener's Granted callback at once. Otherwise it checks the permission and, if
 * it is missing, stores the listener under the permission name and asks the system. The system's
 * answer arrives in onRequestPermissionsResult, which looks up the listener by the first
 * permission name and calls Granted or Denied. mListenersList is created in onCreate, so requests
 * that reach setPermission must come after it. The class also offers a toast, a dialog and a
 * settings-screen intent for explaining a refusal.
 */
package com.valsazo.callforwarding.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.valsazo.callforwarding.R;

import java.util.HashMap;

public class PermissionManager extends ListActivity
{

	/**
	 * Passed with every request; the result handler does not compare it, so any permission result
	 * reaching this activity is matched against the stored listeners.
	 */
	private final int REQUEST_CODE = 99999;

	private static final String SCHEME = "package";

	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	private static final String APP_PKG_NAME_22 = "pkg";

	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	/**
	 * Keyed by permission name, so a second pending request for the same permission replaces the
	 * first listener, and only the second one is notified.
	 */
	private HashMap<String, onPermissionRequest> mListenersList;

	public interface onPermissionRequest
	{
		/**
		 * GRANTED equals the platform's granted value (0) and DENIED is 2, which keeps the two
		 * switch cases in performListenerAction distinct.
		 */
		int GRANTED = PackageManager.PERMISSION_GRANTED;
		int DENIED = 2;

		void Granted();

		void Denied();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mListenersList = new HashMap<String, onPermissionRequest>();
	}

	/**
	 * return if the phone supports runtime permission
	 * 
	 * @return
	 */
	private boolean shouldRequestPermission()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * request for contacts access
	 * 
	 * @param listener
	 */
	protected void requestContactsPermission(onPermissionRequest listener)
	{

		if (!shouldRequestPermission())
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
			setPermission(Manifest.permission.READ_CONTACTS, listener);
	}

	/**
	 * request for read_phone_state access
	 * 
	 * @param listener
	 */
	protected void requestReadPhoneStatePermission(onPermissionRequest listener)
	{
		if (!shouldRequestPermission())
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
			setPermission(Manifest.permission.READ_PHONE_STATE, listener);
	}

	/**
	 * request for calls access
	 * 
	 * @param listener
	 */
	protected void requestCallPermission(onPermissionRequest listener)
	{
		if (!shouldRequestPermission())
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
			setPermission(Manifest.permission.CALL_PHONE, listener);
	}

	/**
	 * request for fine location access
	 * 
	 * @param listener
	 */
	protected void requestFineLocationPermission(onPermissionRequest listener)
	{
		if (!shouldRequestPermission())
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
			setPermission(Manifest.permission.ACCESS_FINE_LOCATION, listener);
	}

	/**
	 * request for coarse location access
	 * 
	 * @param listener
	 */
	protected void requestCoarseLocationPermission(onPermissionRequest listener)
	{
		if (!shouldRequestPermission())
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
			setPermission(Manifest.permission.ACCESS_COARSE_LOCATION, listener);
	}

	/**
	 * a method to trigger the user for a specific permission
	 * 
	 * @param type
	 * @param listener
	 */

	private void setPermission(String type, onPermissionRequest listener)
	{

		// checkSelfPermission exists only from API 23, which every caller ensures by testing
		// shouldRequestPermission first.
		if (checkSelfPermission(type) == PackageManager.PERMISSION_GRANTED)
			performListenerAction(onPermissionRequest.GRANTED, listener);
		else
		{
			mListenersList.put(type, listener);
			requestPermission(new String[] { type });
		}
	}

	/**
	 * request the given permissions from the user
	 * 
	 * @param permissions
	 */
	protected void requestPermission(String[] permissions)
	{
		// A null or empty array is ignored, and any listener already stored is then never called.
		if (permissions != null && permissions.length > 0)
			this.requestPermissions(permissions, REQUEST_CODE);
	}

	/**
	 * notify the listener about the permission result
	 * 
	 * @param type
	 * @param listener
	 */
	private void performListenerAction(int type, onPermissionRequest listener)
	{
		// With a null listener the result is dropped, and type values other than the two constants
		// match no case.
		if (listener != null)
		{
			switch (type)
			{
			case onPermissionRequest.GRANTED:
				listener.Granted();
				break;
			case onPermissionRequest.DENIED:
				listener.Denied();
				break;
			}
		}
	}

	protected void showExplainToast(String msg)
	{
		// Falls back to the generic no-permission text when msg is null or empty.
		String msToShow = getString(R.string.no_permission);
		if (msg != null && !msg.isEmpty())
			msToShow = msg;
		Toast.makeText(this, msToShow, Toast.LENGTH_LONG).show();
	}

	protected void showExplainDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
		builder.setTitle(R.string.no_permission);
		builder.setMessage(msg);
		builder.setIcon(R.drawable.ic_launcher);
		// The positive button opens this app's system details page, where the user can grant the
		// permission by hand.
		builder.setPositiveButton(R.string.open_app_settings, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				showInstalledAppDetails(PermissionManager.this, "com.valsazo.callforwarding");
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first permission and result are read, matching setPermission, which always asks
		// for a single permission. Empty arrays, as when the request is interrupted, call no
		// listener.
		if (permissions.length > 0 && grantResults.length > 0)
		{
			// The listener stays in the map after the callback, and a null lookup makes
			// performListenerAction do nothing.
			onPermissionRequest listener = mListenersList.get(permissions[0]);
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				performListenerAction(onPermissionRequest.GRANTED, listener);
			}
			else
			{
				performListenerAction(onPermissionRequest.DENIED, listener);
			}
		}
	}

	public static void showInstalledAppDetails(Context context, String packageName)
	{
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		// From API 9 the standard details action with a "package" URI is used. Older levels target
		// the settings component directly and pass the package under an extra whose key depends on
		// the level: "pkg" on 8, the longer key below that.
		if (apiLevel >= 9)
		{ // 2.3 and above
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		}
		else
		{ // below 2.3
			final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		// Throws ActivityNotFoundException if no activity handles the intent.
		context.startActivity(intent);
	}

}
