/*
 * Runs fetchImages on the AsyncTask worker thread and hands the array to FreedomCallback on the UI
 * thread, with a tag that only says whether at least one image decoded. The callback must be
 * registered through FreedomLoadTask before execute, or the result is dropped. The static
 * fetchImages also serves DownImageCount.
 */
package com.jalvatro.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one image per URL in the background. The callback runs on the UI thread with "ready"
 * and an array in URL order (null where a download failed), or with "fail" when none loaded.
 */
public class DownImage extends AsyncTask<String, Void, Bitmap[]> {

	private FreedomCallback callback;
	private int timeOut = -1;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
	 */
	private int count = 0;

	/**
	 * @param timeOut
	 *            connect and read timeout in ms; -1 leaves the URLConnection defaults
	 */
	public DownImage(int timeOut) {
		this.timeOut = timeOut;
	}

	public void FreedomLoadTask(FreedomCallback callback) {
		this.callback = callback;
	}

	public static interface FreedomCallback {
		public void imageLoaded(Bitmap[] images, String tag);
	}

	@Override
	protected Bitmap[] doInBackground(String... urls) {
		Bitmap[] images = new Bitmap[urls.length];
		count = fetchImages(urls, images, timeOut);
		return images;
	}

	@Override
	protected void onPostExecute(Bitmap[] result) {
		if (callback != null) {
			callback.imageLoaded(result, count > 0 ? "ready" : "fail");
		}
	}

	/**
	 * Puts the image of urls[i] in images[i], leaving null where it fails, and returns how many
	 * loaded. Shared with DownImageCount.
	 */
	static int fetchImages(String[] urls, Bitmap[] images, int timeOut) {
		int loaded = 0;
		// Each URL is tried on its own, so a bad URL, a timeout or undecodable bytes leave only
		// that slot null; decodeStream returns null for data it can't decode, and that is not
		// counted. For example, with three URLs and the middle one failing, images is [bmp, null,
		// bmp] and the method returns 2.
		for (int i = 0; i <= urls.length - 1; i++) {
			try {
				URLConnection urlConnection = new URL(urls[i]).openConnection();
				if (timeOut != -1) {
					urlConnection.setReadTimeout(timeOut);
					urlConnection.setConnectTimeout(timeOut);
				}
				try (InputStream is = urlConnection.getInputStream()) {
					images[i] = BitmapFactory.decodeStream(is);
				}
				if (images[i] != null) {
					loaded++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}
}
