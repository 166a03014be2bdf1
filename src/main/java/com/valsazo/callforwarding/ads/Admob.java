/*
 * Holds one banner and one interstitial for an activity. One of the set…BannerAd calls picks the
 * banner's ad unit, and setBannerView then places and loads it. setFullScreenAd must run before
 * displayInterstitial can show anything. isTimeForInterstitial decides when to show, using a call
 * count and the remote counter. removeAds detaches the banner and drops both ads, while destroyAd
 * only destroys the banner.
 */
package com.valsazo.callforwarding.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.utils.Settings;

/**
 * The banner of a screen and the full-screen ad of the main screen.
 */
public class Admob {

	private final Activity mActivity;
	private AdView mBanner;
	private InterstitialAd mInterstitial;
	/**
	 * Counts calls to isTimeForInterstitial over this object's life and is never reset.
	 */
	private int mInterstitialCalls;

	public Admob(Activity activity) {
		mActivity = activity;
	}

	public void setTopBannerAd() {
		mBanner = createBanner(R.string.ad_unit_top_banner);
	}

	public void setSettingsBannerAd() {
		mBanner = createBanner(R.string.ad_unit_settings_banner);
	}

	private AdView createBanner(int adUnitId) {
		AdView banner = new AdView(mActivity);
		banner.setAdSize(AdSize.BANNER);
		banner.setAdUnitId(mActivity.getString(adUnitId));
		return banner;
	}

	/**
	 * Puts the banner into the layout and loads it, while the remote settings allow ads.
	 */
	public void setBannerView(LinearLayout layout) {
		// Returns before removeAllViews, so the layout keeps whatever it held when there is no
		// banner or ads are switched off.
		if (mBanner == null || layout == null || !Settings.isAdMobAds())
			return;
		// Clears any earlier banner, so at most one banner sits in the layout.
		layout.removeAllViews();
		layout.addView(mBanner);
		mBanner.loadAd(new AdRequest.Builder().build());
	}

	public void setFullScreenAd() {
		mInterstitial = new InterstitialAd(mActivity);
		mInterstitial.setAdUnitId(mActivity.getString(R.string.ad_unit_interstitial));
		mInterstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Counts its calls: true on every Settings.getAdsCounter()-th one.
	 */
	public boolean isTimeForInterstitial() {
		int counter = Settings.getAdsCounter();
		// With a counter of 3, calls 1 and 2 return false and calls 3 and 6 return true. With 0 or
		// less the result is always false, and because of short-circuiting the call is not even
		// counted.
		return counter > 0 && ++mInterstitialCalls % counter == 0;
	}

	public void displayInterstitial() {
		if (mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
			// Loading again right after showing gets the next interstitial ready for the next
			// turn.
			mInterstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	public void removeAds() {
		if (mBanner != null) {
			if (mBanner.getParent() != null)
				((ViewGroup) mBanner.getParent()).removeView(mBanner);
			mBanner.destroy();
			mBanner = null;
		}
		// With the interstitial null, displayInterstitial does nothing from now on.
		mInterstitial = null;
	}

	public void destroyAd() {
		if (mBanner != null)
			mBanner.destroy();
	}
}
