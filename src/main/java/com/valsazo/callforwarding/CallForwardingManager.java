package com.valsazo.callforwarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valsazo.callforwarding.listeners.IForwardingManager;
import com.valsazo.callforwarding.objects.ForwardingItem;
import com.valsazo.callforwarding.screens.SettingsActivity;
import com.valsazo.callforwarding.utils.CallForwardingHelpers;
import com.valsazo.callforwarding.utils.Const;
import com.valsazo.callforwarding.utils.NetworkUtil;
import com.valsazo.callforwarding.utils.SharedPref;

/**
 * Drives starting and stopping call forwarding by dialing forwarding codes through the system
 * dialer, and shows the dialogs that guide the user when a code fails. It needs an Activity
 * context because the dialer is started for result and the dialogs attach to it.
 */
public class CallForwardingManager {

	// in this Class we are doing the Process of CallForwarding we operate all the methods
	/**
	 * static Strings
	 */
	public static final String IS_FIRST_TIME = "isfirsttime";
	/**
	 * Preference key: while true, a non-MMI activation is followed by the dialog asking whether
	 * forwarding works; the "works" button sets it to false so that dialog stops appearing.
	 */
	private final String SHOW_NEXT_CODE_DIALOG = "shownextdialogcode";

	private Context mContext;
	private IForwardingManager mForwardingListener;
	// instance of telephone manager
	private TelephonyManager telephonyManager;
	// save the result from the gsm check that pre call setcallforwarding method
	private String GSM_MSG = "";
	// current phone
	private String mCurrentPhone;
	// help for get Constant and set for the items
	private CallForwardingHelpers mHelper;
	// dialog of mmi code
	private Dialog mDialogMmi;
	// check if the activity of main screen onForground
	private boolean mIsActivityVisible;

	/**
	 * C'tor for this class
	 */
	public CallForwardingManager(Context context) {
		this.mContext = context;
		this.mHelper = new CallForwardingHelpers(context);
	}

	/**
	 * this method set the listener that indicate if the call forwarding work
	 * successfully we sign the the Listener in special forwarding in main
	 * screen
	 */
	public void initForwardingListener(IForwardingManager listener) {
		mForwardingListener = listener;
	}

	/**
	 * Registers a PhoneStateListener for the call-forwarding indicator. Each call registers a new
	 * listener and none is ever removed, so calling it repeatedly stacks listeners. Only when
	 * isMainScreen is true does an indicator change update the stored status and the listener.
	 */
	public void checkIsForwarding(final boolean isMainScreen) {
		this.telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = new PhoneStateListener() {

			@Override
			public void onCallForwardingIndicatorChanged(boolean cfi) {
				if (isMainScreen) {
					setForwardingStatus(cfi);
				}
				super.onCallForwardingIndicatorChanged(cfi);
			}

		};

		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
	}

	/**
	 * Method that check if the Call Forwarding success set the status of the return
	 * result and run the listener for indicate that the special forwarding set
	 * success pattern
	 * 
	 * @param isForwarding
	 */
	private void setForwardingStatus(boolean isForwarding) {
		if (isForwarding) {
			SharedPref.getInstance(mContext).setBooleanValue(IS_FIRST_TIME, false);
			if (mForwardingListener != null) {
				mForwardingListener.setCurrentItem();
				mForwardingListener.setForwardOn();
			}
			// If Next Code Dialog MMi is open and success close it 
			if (mDialogMmi != null) {
				if (mDialogMmi.isShowing()) {
					mDialogMmi.dismiss();
				}
			}
		} else {
			// check if set need to be set forwarding that for the first time
			// call that do forwarding
			if (SharedPref.getInstance(mContext).getBooleanValue(IS_FIRST_TIME, true)) {
				setNextCodeDialogMmi();
			} else {
				if (mForwardingListener != null) {
					mForwardingListener.setForwardingOff();
				}
			}
		}
	}

	/**
	 * method that call the default forward calls on the phone after checking if GSM corrected, no flight mode
	 * call other methods to start the call forwarding
	 * 
	 * @param phoneNumber
	 */
	public void startCallForwarding(String phoneNumber) {
		// Airplane mode is checked first; with it on, the GSM check is never run.
		if (!NetworkUtil.isAirplaneModeOn(mContext)) {
			GSM_MSG = NetworkUtil.isGSMOk(mContext);
			// isGSMOk returns null when the network is usable; otherwise the returned text is kept
			// in GSM_MSG and shown as the dialog message.
			if (GSM_MSG == null) {
				// Remembered so tryNextCode can redial the same number with the next stored code.
				mCurrentPhone = phoneNumber;
				if (mHelper.isDefault()) {
					startDefaultForwardCall(phoneNumber);
				} else {
					startCostumeForwardCall(phoneNumber);
				}
			} else {
				// we need to present alert that ask to open GM setings for user
				// because the sim not supporting in Call forwarding
				setGSMDialog();
			}

		} else {
			// we need to present alert that ask to exit from flight mode, and
			// offer link to flight set
			setAirplaneONDialog();
		}
	}

	/**
	 * method that stop the call forwarding on the phone after checking if GSM corrected, no flight mode
	 * call other methods to stop the call forwarding
	 */
	public void stopCallForwarding() {
		if (!NetworkUtil.isAirplaneModeOn(mContext)) {
			GSM_MSG = NetworkUtil.isGSMOk(mContext);
			if (GSM_MSG == null) {
				if (mHelper.isDefault()) {
					stopDefualtForwardCall();
				} else {
					stopCostumeForwardCall();
				}
			} else {
				// we need to present alert that ask to open GSM setings for
				// user because the sim not supporting in Call forwarding
				setGSMDialog();
			}

		} else {
			// we need to present alert that ask to exit from flight mode, and
			// offer link to flight set
			setAirplaneONDialog();
		}
	}

	/**
	 * Method to activate a forwarding on the phone 
	 * @param forwardString - forwarding string 
	 * @param requestCode - request code for activity result. Negative if the string is an mmi code.
	 */
	private void callforward(String forwardString, int requestCode) {
		Intent intentCallForward = new Intent(Intent.ACTION_CALL);
		Uri uri = Uri.fromParts("tel", forwardString, "");
		intentCallForward.setData(uri);
		((Activity) mContext).startActivityForResult(intentCallForward, requestCode);
	}

	/**
	 * Method that open the airplane mode leaf flight settings
	 */
	private void OpenFlightSettings() {
		// API 17 to 20 use the wireless settings screen; other versions open the airplane mode
		// screen directly.
		if (Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT <= 20) {
			openFilghtActivity(Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			openFilghtActivity(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		}
	}

	/**
	 * Method to open the flight setting
	 * @param type - action of the intent to start 
	 */
	private void openFilghtActivity(String type) {
		Intent i = new Intent(type);
		// NEW_TASK lets startActivity work from a non-Activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Stays "fail" unless startActivity returns normally; the result goes to analytics either
		// way.
		String success = "fail";
		try {
			mContext.startActivity(i);
			success = "success";
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(mContext,
					mContext.getString(R.string.cant_open_flight_settings),
					Toast.LENGTH_LONG);
			toast.show();
		}
		sendEvent("openFilghtActivity", success + ": " + type);
	}

	/**
	 * Opens the phone's network settings screen
	 */
	private void OpenGSMSettings() {
		// Targets a component by class name inside the phone app; when that screen does not exist
		// on a device, ActivityNotFoundException is caught and a toast shown.
		Intent in = new Intent("android.intent.action.MAIN");
		in.setClassName("com.android.phone",
				"com.android.phone.NetworkSetting");
		String success = "fail";
		try {
			mContext.startActivity(in);
			success = "success";
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(mContext,
					mContext.getString(R.string.cant_open_flight_settings),
					Toast.LENGTH_LONG);
			toast.show();
		}
		sendEvent("OpenGSMSettings", success);
	}

	/**
	 * we need to present alert that ask to turn off airplane mode and offer to open the flight settings
	 */
	private void setAirplaneONDialog() {
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(),
				"OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_question);
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_msg);
		txt.setTypeface(font);
		txt.setText(Html.fromHtml(mContext
				.getString(R.string.airplane_mode_on_msg)));

		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(mContext.getString(android.R.string.cancel));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(mContext.getString(R.string.airplane_mode_set_off));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				OpenFlightSettings();
			}
		});
		
		// Dialogs are built every time but shown only while the activity is marked visible;
		// otherwise the request is silently dropped.
		if(mIsActivityVisible){
			dialog.show();
		}

	}

	/**
	 * we need to present alert that ask to activate GSM settings for user because the sim not supporting in Call forwarding
	 */
	private void setGSMDialog() {
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(),
				"OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_question);
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_msg);
		txt.setTypeface(font);
		txt.setText(Html.fromHtml(GSM_MSG));

		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(mContext.getString(android.R.string.cancel));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(mContext.getString(R.string.gsm_open_settings));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				OpenGSMSettings();
			}
		});
		
		if(mIsActivityVisible){
			dialog.show();
		}
	}

	/**
	 * The method responible for code alternate 
	 */
	private void tryNextCode() {
		int index = SharedPref.getInstance(mContext).getIntValue(Const.SP_CODE_INDEX, Const.EUROP_INDEX) + 1;
		if (index <= mHelper.getCodesSize()) {
			// Without a number from an earlier startCallForwarding nothing is dialed and nothing
			// is reported, though the index is still not saved.
			if (mCurrentPhone != null) {
				SharedPref.getInstance(mContext).setIntValue(Const.SP_CODE_INDEX, index);
				startDefaultForwardCall(mCurrentPhone);
				// Analytics label by new index; any index not listed keeps the first label.
				String label = "EUROP_INDEX";
				switch (index) {
				case Const.US_MAIN:
					label = "US_MAIN";
					break;
				case Const.NORTH_US_1_INDEX:
					label = "NORTH_US_1_INDEX";
					break;
				case Const.NORTH_US_2_INDEX:
					label = "NORTH_US_2_INDEX";
					break;
				case Const.NORTH_US_3_INDEX:
					label = "NORTH_US_3_INDEX";
					break;
				}
				sendEvent("tryNextCode", label);
			}
		} else {
			setNoCodeDialog();
			sendEvent("tryNextCode", "Non working");
		}
	}
	/**
	 *  Always returns null
	 */
	public String getCode() {
		return null;
	}

	/**
	 * if all the codes were tried and none succeeded, show a dialog that starts the setting activity 
	 *  that ask to set the call forwarding manually
	 */
	private void setNoCodeDialog() {
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(), "OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_dynamic);
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_msg);
		txt.setTypeface(font);
		txt.setText(Html.fromHtml(mContext.getString(R.string.dialog_cant_find_code)));

		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(mContext.getString(R.string.dialog_forward_cancle));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(mContext.getString(R.string.open_settings_screen));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mContext.startActivity(new Intent(mContext, SettingsActivity.class)
						.putExtra(SettingsActivity.IS_FROM_DIALOG, true));
			}
		});
		
		if(mIsActivityVisible){
			dialog.show();	
		}
	}

	/**
	 * Request the user to try another setting 
	 */
	private void setNextCodeDialogMmi() {
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(),
				"OpenSansHebrew-Regular.ttf");
		mDialogMmi = new Dialog(mContext);
		mDialogMmi.setCancelable(false);
		mDialogMmi.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogMmi.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialogMmi.setContentView(R.layout.dialog_dynamic);
		TextView txt = (TextView) mDialogMmi.findViewById(R.id.dialog_msg);
		txt.setTypeface(font);
		txt.setText(Html.fromHtml(mContext
				.getString(R.string.dialog_code_mmi)));

		Button cancle = (Button) mDialogMmi.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(mContext.getString(R.string.dialog_forward_cancle));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogMmi.dismiss();
			}
		});

		Button ok = (Button) mDialogMmi.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(mContext.getString(R.string.try_another_mmi));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogMmi.dismiss();
				tryNextCode();
			}
		});
		
		if(mIsActivityVisible){
			mDialogMmi.show();
		}
	}

	/**
	 * Indicates if the activity is in foreground; dialogs are shown only then
	 * @param visible
	 */
	public void setActivityVisible(boolean visible) {
		this.mIsActivityVisible = visible;
	}
	
	/**
	 * Asks the user whether forwarding works or another code should be tried
	 */
	private void setNextCodeDialog() {
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(), "OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_dynamic);
		TextView txt = (TextView) dialog.findViewById(R.id.dialog_msg);
		txt.setTypeface(font);
		txt.setText(Html.fromHtml(mContext.getString(R.string.dialog_code_normal)));

		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(mContext.getString(R.string.dialog_stop_ok));
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPref.getInstance(mContext).setBooleanValue(SHOW_NEXT_CODE_DIALOG, false);
				dialog.dismiss();
			}
		});

		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(mContext.getString(R.string.try_another_normal));
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mForwardingListener != null) {
					mForwardingListener.setForwardingOff();
				}
				tryNextCode();
			}
		});
		
		if(mIsActivityVisible){
			dialog.show();
		}
	}

	/**
	 * Method that is used with the default call forwarding 
	 */
	private void startDefaultForwardCall(String phone) {
		// The first code, EUROP_INDEX, is used when none has been tried yet; the same index is later
		// used by stop, so start and stop use the same item.
		int index = SharedPref.getInstance(mContext).getIntValue(Const.SP_CODE_INDEX, Const.EUROP_INDEX);
		ForwardingItem item = mHelper.getItem(index);
		String forwarCall = item.getmPrefix() + phone + item.getmPostfix();
		// MMI codes get their outcome from the forwarding indicator callback. Other codes are
		// assumed to work at once, so status is set to on right away and the user is asked to
		// confirm.
		if (mHelper.isMmiCode(forwarCall)) {
			callforward(item.getmPrefix() + phone + item.getmPostfix(), -Const.FORWARDING_ON);
		} else {
			callforward(item.getmPrefix() + phone + item.getmPostfix(), Const.FORWARDING_ON);
			setForwardingStatus(true);
			if (SharedPref.getInstance(mContext).getBooleanValue(SHOW_NEXT_CODE_DIALOG, true)) {
				setNextCodeDialog();
			}
		}
	}

	/**
	 * Stops the default call forwarding
	 */
	private void stopDefualtForwardCall() {
		int index = SharedPref.getInstance(mContext).getIntValue(Const.SP_CODE_INDEX, Const.EUROP_INDEX);
		ForwardingItem item = mHelper.getItem(index);
		// Mirrors activation: a non-MMI deactivation reports forwarding off at once, while an MMI
		// one waits for the indicator.
		if (mHelper.isMmiCode(item.getmDeactivation())) {
			callforward(item.getmDeactivation(), -Const.FORWARDING_OFF);
		} else {
			callforward(item.getmDeactivation(), Const.FORWARDING_OFF);
			setForwardingStatus(false);
		}
	}

	/**
	 * custome Forwarding calls
	 * @param phone
	 */
	private void startCostumeForwardCall(String phone) {
		// Custom mode concatenates the user's stored prefix, number and postfix; unlike default
		// mode it never shows the confirm-or-retry dialog.
		String call = getPrefix() + phone + getPostfix();
		if (mHelper.isMmiCode(call)) {
			callforward(call, -Const.FORWARDING_ON);
		} else {
			callforward(call, Const.FORWARDING_ON);
			setForwardingStatus(true);
		}
		sendEvent("Start Custom", getPrefix() + " - " + getPostfix());
	}

	/**
	 * Stops the custom call forwarding
	 */
	private void stopCostumeForwardCall() {
		String call = getDeactivation();
		if (mHelper.isMmiCode(call)) {
			callforward(call, -Const.FORWARDING_OFF);
		} else {
			callforward(call, Const.FORWARDING_OFF);
			setForwardingStatus(false);
		}
		sendEvent("Stop Custom", call);
	}

	/**
	 * get current use item mode
	 */
	public boolean isDefault() {
		// Reads the "isdefault" preference directly, defaulting to true when unset; start and stop
		// decide through mHelper.isDefault() instead.
		return SharedPref.getInstance(mContext).getBooleanValue(Const.SP_IS_DEFAULT, true);
	}

	/**
	 * Set the default state
	 * @param costume
	 */
	public void setIsDefault(boolean costume) {
		mHelper.setIsDefault(costume);
	}

	/**
	 * set perfix
	 * @param value
	 */
	public void setPrefix(String value) {
		mHelper.setPrefix(value);
	}

	/**
	 * get current prefix
	 *
	 */
	public String getPrefix() {
		return mHelper.getPrefix();
	}

	/**
	 * set postfix
	 * @param value
	 */
	public void setPostfix(String value) {
		mHelper.setPostfix(value);
	}

	/**
	 * get current postfix
	 *
	 */
	public String getPostfix() {
		return mHelper.getPostfix();
	}

	/**
	 * set deactivation of forwarding
	 * @param code
	 */
	public void setDeactivation(String code) {
		mHelper.setDeactivation(code);
	}

	/**
	 * Method to get the Deactivation
	 */
	public String getDeactivation() {
		return mHelper.getDeactivation();
	}

	/**
	 * Method to sendEvent to google analitycs
	 */
	private void sendEvent(String action, String label) {
		CallForwarding.getInstance().sendGoogleAnalyticsEvent("Forwarding Manager", action, label);
	}
}
