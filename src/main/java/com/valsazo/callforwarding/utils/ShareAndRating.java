/*
 * Decides when to ask the user to rate the app, and opens store and share intents. onStart must
 * run first. It stores the install time on the first launch, increments a launch counter in
 * SharedPref, and copies the install date, count and opt-out flag into static fields that
 * shouldShowRateDialog reads. The dialog's buttons either send the user to the store and opt out,
 * opt out alone, or erase the date and counter so the countdown starts again at the next onStart.
 * Each choice is reported as an analytics event through the application object.
 */
package com.valsazo.callforwarding.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.valsazo.callforwarding.CallForwarding;
import com.valsazo.callforwarding.R;

import java.util.ArrayList;
import java.util.Date;

public class ShareAndRating
{

	public static final int INSTALL_DAYS = 7; // default
	public static final int LAUNCH_TIMES = 10; // default
	public static final boolean DEBUG = false;

	private final String DEV_NAME = "Example Studio";
	private static final String TAG = ShareAndRating.class.getSimpleName();

	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date_1";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times_1";
	private static final String KEY_OPT_OUT = "rta_opt_out_1";
	/**
	 * Static, so shared by every instance and kept until the next onStart or dialog choice.
	 */
	private static Date mInstallDate = new Date();
	private static int mLaunchTimes = 0;
	private static boolean mOptOut = false;
	private Context mContext;

	public ShareAndRating(Context context)
	{

		mContext = context;
	}

	public void onStart()
	{
		// 0 marks a missing entry, and only then is the current time stored, so later launches
		// keep the first value.
		long firstTime = SharedPref.getInstance(mContext).getLongValue(KEY_INSTALL_DATE, 0);
		if (firstTime == 0)
		{
			Date now = new Date();
			SharedPref.getInstance(mContext).setLongValue(KEY_INSTALL_DATE, now.getTime());

			log("First install: " + now.toString());
		}

		// Increment launch times
		int launchTimes = SharedPref.getInstance(mContext).getIntValue(KEY_LAUNCH_TIMES, 0);
		// Incremented before storing, so the first launch records 1.
		launchTimes++;
		SharedPref.getInstance(mContext).setIntValue(KEY_LAUNCH_TIMES, launchTimes);

		log("Launch times; " + launchTimes);

		// Get date of first launch
		mInstallDate = new Date(SharedPref.getInstance(mContext).getLongValue(KEY_INSTALL_DATE, 0));
		mLaunchTimes = SharedPref.getInstance(mContext).getIntValue(KEY_LAUNCH_TIMES, 0);
		mOptOut = SharedPref.getInstance(mContext).getBooleanValue(KEY_OPT_OUT, false);

		printStatus(mContext);
	}

	public void showRateDialogIfNeeded(final Context context)
	{
		if (shouldShowRateDialog())
		{
			showRateDialog(context);
		}
	}

	private boolean shouldShowRateDialog()
	{
		boolean showDialog = false;
		// An opt-out suppresses the dialog whatever the counters say.
		if (mOptOut)
		{
		}
		else
		{
			// Either condition is enough: the tenth recorded launch, or seven days since the
			// stored install time.
			if (mLaunchTimes >= LAUNCH_TIMES)
			{
				showDialog = true;
			}
			else
			{
				// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the L suffix makes the product a long.
				long threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L; // msec
				if (new Date().getTime() - mInstallDate.getTime() >= threshold)
				{
					showDialog = true;
				}
			}
		}
		return showDialog;
	}

	public void showRateDialog(final Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
		builder.setTitle(R.string.rta_dialog_title);
		builder.setMessage(R.string.rta_dialog_message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				setPlayIntent();
				setOptOut(context, true);
				sendEvent("User Rate App");
			}
		});
		builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Removing both keys makes the next onStart treat the app as newly installed,
				// which restarts the ten-launch and seven-day countdown.
				clearSharedPreferences(context);
				sendEvent("User Will rate later");
			}
		});
		builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				setOptOut(context, true);
				sendEvent("User Don't want to rate");
			}
		});
		// Dismissing the dialog without a button, for example with back, is handled the same as
		// "later".
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
				clearSharedPreferences(context);
				sendEvent("User Will rate later");
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	private void clearSharedPreferences(Context context)
	{
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_INSTALL_DATE);
		keys.add(KEY_LAUNCH_TIMES);
		SharedPref.getInstance(context).removePref(keys);
		mLaunchTimes = 0;
		mOptOut = false;

	}

	private void setOptOut(final Context context, boolean optOut)
	{

		// Persisted so that later onStart calls reload the flag.
		SharedPref.getInstance(context).setBooleanValue(KEY_OPT_OUT, optOut);
		mOptOut = true;
	}

	private void printStatus(final Context context)
	{
		log("*** RateThisApp Status ***");
		log("Install Date: " + new Date(SharedPref.getInstance(context).getLongValue(KEY_INSTALL_DATE, 0)));
		log("Launch Times: " + SharedPref.getInstance(context).getIntValue(KEY_LAUNCH_TIMES, 0));
		log("Opt out: " + SharedPref.getInstance(context).getBooleanValue(KEY_OPT_OUT, false));
	}

	private void log(String message)
	{
		if (DEBUG)
		{
			Log.v(TAG, message);
		}
	}

	private static void sendEvent(String eventLable)
	{
		// Category and action are fixed; only the label changes from button to button.
		CallForwarding.getInstance().sendGoogleAnalyticsEvent("Rate US", "Dialog Show", eventLable);
	}

	public void setShareView()
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.share_des));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getPlayStorLink());
		// The chooser lists the apps that accept plain-text sends, and the subject and text carry
		// the description and the store page address.
		mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.send_to)));
	}

	private String getPlayStorLink()
	{
		return "http://play.google.com/store/apps/details?id=" + mContext.getPackageName();
	}

	public void setPlayIntent()
	{
		String appPackageName = mContext.getPackageName();
		String uriLink;
		
		// The market scheme opens a store app if one is installed; if none handles it,
		// ActivityNotFoundException leads to the web address instead.
		try
		{
			uriLink = "market://details?id=" + appPackageName;
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink)));
		}
		catch (ActivityNotFoundException anfe)
		{
			uriLink = "http://play.google.com/store/apps/details?id=" + appPackageName;
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink)));
		}
		
	}

	public void setDeveloperPlayIntent()
	{
		try
		{
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + DEV_NAME)));
		}
		catch (ActivityNotFoundException anfe)
		{
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + DEV_NAME)));
		}
	}

	public String getAppVersion()
	{
		// Stays null when the package lookup fails.
		String versionName = null;

		try
		{
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pInfo.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

}
