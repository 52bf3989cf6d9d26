/*
 * Same download as DownImage, but onPostExecute also passes the loaded count; MyBDNativeSplash1
 * uses it with a 3000 ms timeout.
 */
package com.jalvatro.baidu;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Same download as DownImage, but the callback also gets how many images loaded.
 */
public class DownImageCount extends AsyncTask<String, Void, Bitmap[]> {

	private FreedomCallback callback;
	private int timeOut = -1;
	private int count = 0;

	/**
	 * @param timeOut
	 *            connect and read timeout in ms; -1 leaves the URLConnection defaults
	 */
	public DownImageCount(int timeOut) {
		this.timeOut = timeOut;
	}

	public void FreedomLoadTask(FreedomCallback callback) {
		this.callback = callback;
	}

	public static interface FreedomCallback {
		public void imageLoaded(Bitmap[] images, String key, int count);
	}

	@Override
	protected Bitmap[] doInBackground(String... urls) {
		Bitmap[] images = new Bitmap[urls.length];
		count = DownImage.fetchImages(urls, images, timeOut);
		return images;
	}

	@Override
	protected void onPostExecute(Bitmap[] result) {
		if (callback != null) {
			// A count of 0 gives "fail" with an array of nulls as long as the URL list; for
			// example, 4 URLs with 1 loaded give "ready" and 1.
			callback.imageLoaded(result, count > 0 ? "ready" : "fail", count);
		}
	}
}
