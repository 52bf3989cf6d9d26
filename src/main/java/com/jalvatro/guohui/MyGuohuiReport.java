/*
 * Requests the impression or click tracking URLs from Track one after another on a single
 * background thread, so the caller never waits; only the status code is read and logged, and a
 * null array does nothing.
 */
package com.jalvatro.guohui;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 展示和点击报道, requested off the UI thread
 */
public class MyGuohuiReport {

	public static void date_report(final String[] urls) {
		if (urls == null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i <= urls.length - 1; i++) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(
								urls[i]).openConnection();
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						// getResponseCode is what sends the request; each URL gets 3 s to connect
						// and 3 s to read, and a failure is only printed before the loop moves to
						// the next URL.
						Log.i("unity", "report " + conn.getResponseCode() + " " + urls[i]);
						conn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
