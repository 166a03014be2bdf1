/*
 * Shows the about screen: a background image fitted to the screen, a version line and a logo
 * button. Each visit and each logo tap is reported through the shared CallForwarding instance's
 * analytics calls. onCreate sets the layout first and then creates the ShareAndRating helper,
 * which both the version line and the logo click read, so the helper must exist before
 * setVersionView runs.
 */
package com.valsazo.callforwarding.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valsazo.callforwarding.CallForwarding;
import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.utils.ImageUtills;
import com.valsazo.callforwarding.utils.ShareAndRating;

public class AboutActivity extends Activity {
	
	/**
	 * Created in onCreate; supplies the version string and the logo's click action.
	 */
	private ShareAndRating mAppDetails;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setBackground();
		mAppDetails = new ShareAndRating(this);
		setVersionView();
		setAboutMeView();
		CallForwarding.getInstance().sendGoogleAnalyticsPageView("About Activity");
	}
	
	
	@SuppressLint("NewApi")
	private void setBackground() {
		Drawable image;
		// Scaling a large image can exhaust memory; catching OutOfMemoryError keeps the screen
		// open without the custom background instead of crashing it.
		try {
			image = getResources().getDrawable(R.drawable.about);
			Drawable newBackground = ImageUtills.fitImageToScreen(image, this);
			// setBackground only exists from API 16, so older systems use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				getWindow().getDecorView().setBackground(newBackground);
			} else {
				getWindow().getDecorView().setBackgroundDrawable(newBackground);
			}
		} catch (OutOfMemoryError e) {
			System.out.println(e.getMessage());
		}
	}
	
	
	private void setVersionView(){
		Typeface font = Typeface.createFromAsset(getAssets(),"OpenSansHebrew-Regular.ttf");
		TextView version = (TextView) findViewById(R.id.about_version);
		version.setTypeface(font);
		// The text becomes the localized version label, a colon, and the value from
		// ShareAndRating.
		version.setText(getString(R.string.version)+": "+ mAppDetails.getAppVersion());
	}
	
	private void setAboutMeView(){
		ImageButton dhc = (ImageButton) findViewById(R.id.about_logo);
		dhc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppDetails.setDeveloperPlayIntent();
				CallForwarding.getInstance().sendGoogleAnalyticsEvent("About Activity", "Open Example Studio", "Play Store");
			}
		});
	}
}
