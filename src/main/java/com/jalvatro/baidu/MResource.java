/*
 * Loads a bitmap from the APK's assets by file name, returning null on an IOException or on data
 * BitmapFactory can't decode; MyBDNativeSplash1 uses it for the close icon.
 */
package com.jalvatro.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images shipped in the plug-in's assets.
 */
public class MResource {

	/**
	 * Returns the asset decoded as a bitmap, or null when it can't be read.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		try {
			InputStream is = context.getAssets().open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
