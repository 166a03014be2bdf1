/*
 * Lets the user choose between the built-in forwarding codes from Const and custom prefix, postfix
 * and deactivation codes, and stores the choice through CallForwardingManager. Two radio buttons
 * switch the three fields between read-only default text and editable stored custom text, and
 * mIsDefault tracks the current selection. Save checks custom input before storing it. Cancel
 * either closes at once or asks in a dialog whether to leave. An intent extra can force custom
 * mode on open, and a banner ad is set up in onCreate and destroyed in onDestroy.
 */
package com.valsazo.callforwarding.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valsazo.callforwarding.CallForwarding;
import com.valsazo.callforwarding.CallForwardingManager;
import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.ads.Admob;
import com.valsazo.callforwarding.utils.Const;

public class SettingsActivity extends Activity {
	/**
	 * Intent extra key; when it is true, onCreate opens in custom mode whatever mode is stored.
	 */
	public static final String IS_FROM_DIALOG = "isfromdialog";
	
	private Admob mAds;
	
	private CallForwardingManager mCallForwardingManager;
	private RadioButton mDefaultButton;
	private RadioButton mCostumeButton;
	private EditText mPrefix;
	private EditText mPostfix;
	private EditText mDeactivation;
	/**
	 * True only when the stored mode was default and the screen was not opened from the dialog.
	 * The radio clicks never change it, so onClickCancel uses it to tell whether the screen began
	 * in default mode.
	 */
	private boolean mChangeMade;
	/**
	 * The current radio selection; it decides which branch onClickSave takes.
	 */
	private boolean mIsDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Keeps the keyboard closed when the screen opens, even if a field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mAds = new Admob(this);
		mAds.setSettingsBannerAd();
		mAds.setBannerView((LinearLayout)findViewById(R.id.ads));
		mCallForwardingManager = new CallForwardingManager(this);
		setRadioButtonView();
		setEditTextView();
		boolean isFromDialog = getIntent().getBooleanExtra(IS_FROM_DIALOG, false);
		// Overrides the state that setRadioButtonView and setEditTextView chose from the stored
		// mode. With both flags false, Cancel will ask before leaving.
		if(isFromDialog){
			setEditTextsEnabled(true);
			setCustomText();
			mCostumeButton.setChecked(true);
			mDefaultButton.setChecked(false);
			mIsDefault = false;
			mChangeMade = false;
			sendEvent("onCreate", "from dialog");
		}
		CallForwarding.getInstance().sendGoogleAnalyticsPageView("Settings Activity");
	}
	
	
	private void setRadioButtonView() {
		mDefaultButton = (RadioButton)findViewById(R.id.radio_btn_default);
		mCostumeButton = (RadioButton)findViewById(R.id.radio_btn_custom);
		mDefaultButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditTextsEnabled(false);
				setDefaultText();
				mIsDefault = true;
			}
		});
		mCostumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditTextsEnabled(true);
				setCustomText();
				mIsDefault = false;
			}
		});
		// The starting state mirrors the stored mode, and mChangeMade copies mIsDefault here for
		// the later comparison in onClickCancel.
		if(mCallForwardingManager.isDefault()){
			mDefaultButton.setChecked(true);
			mCostumeButton.setChecked(false);
			mIsDefault = true;
			mChangeMade = true;
		}else{
			mCostumeButton.setChecked(true);
			mDefaultButton.setChecked(false);
			mIsDefault = false;
			mChangeMade = false;
		}
	}

	private void setEditTextView(){
		mPrefix = (EditText) findViewById(R.id.custom_prefix_et);
		mPostfix = (EditText) findViewById(R.id.custom_postfix_et);
		mDeactivation = (EditText) findViewById(R.id.custom_deactivation_et);
		// In default mode the fields show the Const codes disabled, so they can be seen but not
		// edited.
		if(mCallForwardingManager.isDefault()){
			setEditTextsEnabled(false);
			setDefaultText();
		}else{
			setEditTextsEnabled(true);
			setCustomText();
		}
	}
	
	private void setEditTextsEnabled(boolean isEnabled){
		mPrefix.setEnabled(isEnabled);
		mPostfix.setEnabled(isEnabled);
		mDeactivation.setEnabled(isEnabled);
	}
	
	private void setDefaultText(){
		mPrefix.setText(Const.PREFIX);
		mPostfix.setText(Const.POSTFIX);
		mDeactivation.setText(Const.DEACTIVATION);
	}
	private void setCustomText(){
		mPrefix.setText(mCallForwardingManager.getPrefix());
		mPostfix.setText(mCallForwardingManager.getPostfix());
		mDeactivation.setText(mCallForwardingManager.getDeactivation());
		// Offers the keyboard for the prefix field each time custom mode is shown.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mPrefix,InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void onClickCancel(View v){
		// Closes without asking only when default is selected now and the screen began in default
		// mode. Example: opened in custom mode, then switched to default gives mIsDefault true and
		// mChangeMade false, so the dialog appears. Any custom selection also shows the dialog.
		if(mIsDefault && mChangeMade == mIsDefault)
			finish();
		else
			setChangesDidntSavedDialog();
	}
	
	public void onClickSave(View v){
		// Default mode stores only the flag, so the saved custom codes are not overwritten and
		// appear again when custom is chosen later.
		if(mIsDefault){
			mCallForwardingManager.setIsDefault(mIsDefault);
			setToastMsg(getString(R.string.saved),Toast.LENGTH_SHORT);
			sendEvent("Save Button", "Set to default");
			finish();
		}else{
			String prefix = mPrefix.getText().toString();
			String postfix = mPostfix.getText().toString();
			String deactivation = mDeactivation.getText().toString();
			// Prefix and deactivation must be non-empty, but postfix may be empty. The first empty
			// field gets focus and a long toast, and the screen stays open with nothing stored.
			if(prefix.isEmpty()){
				setToastMsg(getString(R.string.prefix_empty), Toast.LENGTH_LONG);
				mPrefix.requestFocus();
			}else if(deactivation.isEmpty()){
				setToastMsg(getString(R.string.deactivation_empty), Toast.LENGTH_LONG);
				mDeactivation.requestFocus();
			}else{
				// The flag and all three codes are stored together, only after both checks pass.
				mCallForwardingManager.setIsDefault(mIsDefault);
				mCallForwardingManager.setPrefix(prefix);
				mCallForwardingManager.setPostfix(postfix);
				mCallForwardingManager.setDeactivation(deactivation);
				setToastMsg(getString(R.string.saved),Toast.LENGTH_SHORT);
				sendEvent("Save Button", "Set to costume");
				finish();
			}
		}
	}
	
	private void setChangesDidntSavedDialog(){
		Typeface font = Typeface.createFromAsset(getAssets(),"OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(this);
		// The dialog is not cancelable, so back or an outside tap cannot dismiss it; the user must
		// pick stay or exit.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the dialog_question layout draw its own shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_question);
		
		TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
		msg.setTypeface(font);
		// The string resource is parsed as HTML so it can carry markup.
		msg.setText(Html.fromHtml(getString(R.string.changes_didnt_saved)));
		
		Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
		cancle.setTypeface(font);
		cancle.setText(getString(R.string.stay));
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setTypeface(font);
		ok.setText(getString(R.string.exit));
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit closes the screen without storing any change.
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	private void sendEvent(String eventAction,String eventLable){
		// Events from this screen are logged under the "Settings Activity" category.
		CallForwarding.getInstance().sendGoogleAnalyticsEvent("Settings Activity", eventAction, eventLable);
	}

	private void setToastMsg(String msg, int duration){
		Toast.makeText(this, msg, duration).show();
	}
	

	@Override
	protected void onDestroy() {
		// Releases the banner created in onCreate before the activity goes away.
		mAds.destroyAd();
		super.onDestroy();
	}
}
