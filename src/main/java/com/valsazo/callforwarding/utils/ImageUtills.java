/*
 * Rasterizes a drawable into a new bitmap the size of the screen and wraps it as a BitmapDrawable.
 */
package com.valsazo.callforwarding.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ImageUtills {

	/**
	 * @return the image drawn at the size of the screen
	 */
	public static Drawable fitImageToScreen(Drawable image, Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// ARGB_8888 takes 4 bytes per pixel: 1080 × 1920 comes to about 8 MB per call.
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		// The drawable is stretched to the full screen whatever its own aspect ratio.
		image.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
		image.draw(new Canvas(bitmap));
		return new BitmapDrawable(activity.getResources(), bitmap);
	}
}
