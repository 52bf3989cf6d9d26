/*
 * Makes a blurred background from an ad image by scaling it down by SCALE and back up with
 * bilinear filtering; MyBDNativeSplash1 puts it behind the fitted image.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Blurred copies of ad images, used as splash backgrounds.
 */
public class BlurImageview {

	/**
	 * How much the image is shrunk before it is scaled back up.
	 */
	private static final int SCALE = 8;

	/**
	 * Shrinks the bitmap by SCALE and scales it back to its size with filtering, which blurs it.
	 * The bitmap passed in is not changed.
	 */
	public static Drawable BlurImages(Bitmap bitmap, Activity activity) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Math.max keeps each side at least 1 pixel: a 600x900 image becomes 75x112, while a side
		// under 8 pixels would otherwise become 0.
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / SCALE),
				Math.max(1, height / SCALE), true);
		Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
		return new BitmapDrawable(activity.getResources(), blurred);
	}
}
