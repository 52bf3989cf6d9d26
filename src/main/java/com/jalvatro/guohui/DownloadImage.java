/*
 * Fetches one ad from a JSON server and downloads its images in the background. execute runs
 * doInBackground, which POSTs device and slot info and keeps the parsed response in getDate along
 * with a randomly chosen adListIndex. It then decodes every image of that ad into bitmaps. The
 * result goes to the FreedomCallback, which is called from the background thread. After success,
 * getBitmap, onShow and onClick all read the same chosen ad; destroy releases the bitmaps and
 * drops getDate, so none of them may be called afterwards.
 */
package com.jalvatro.guohui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * banner广告下载
 */
class DownloadImage extends AsyncTask<String, Void, String> {

	private FreedomCallback callback;
	private String netcontent;

	private RequestDate requestDate;
	private GetDate getDate;
	private ArrayList<Bitmap> bitmaps;
	/**
	 * -1 means the image connections keep their default timeouts; the JSON request always uses
	 * 3000 ms.
	 */
	private int timeOut = -1;

	/**
	 * Chosen in fetchInfo and used for the image download and for both tracking reports, so all
	 * three refer to the same ad.
	 */
	private int adListIndex = 0;

	private String appID;// 应用id
	private String slotID;// 广告位id
	private String adSize;// 广告尺寸
	private String serverUrl;// 服务器地址

	/**
	 * 初始化
	 * 
	 * @param appID
	 *            应用id
	 * @param slotID
	 *            广告位id
	 * @param adSize
	 *            广告尺寸
	 * @param serverUrl
	 *            服务器json获取地址
	 */
	public DownloadImage(String appID, String slotID, String adSize,
			String serverUrl) {
		this.appID = appID;
		this.slotID = slotID;
		this.adSize = adSize;
		this.serverUrl = serverUrl;
	}

	/**
	 * 初始化
	 * 
	 * @param appID
	 *            应用id
	 * @param slotID
	 *            广告位id
	 * @param adSize
	 *            广告尺寸
	 * @param serverUrl
	 *            服务器json获取地址
	 * @param timeOut
	 *            图片请求超时时间
	 */
	public DownloadImage(String appID, String slotID, String adSize,
			String serverUrl, int timeOut) {
		this.appID = appID;
		this.slotID = slotID;
		this.adSize = adSize;
		this.serverUrl = serverUrl;
		this.timeOut = timeOut;
	}

	/**
	 * 设置回调函数
	 * 
	 * @param callback
	 */
	public void FreedomLoadTask(FreedomCallback callback) {
		// Must be set before execute; otherwise results are dropped silently, because every call
		// checks for null.
		this.callback = callback;
	}

	/**
	 * 功能接口
	 * 
	 */
	public static interface FreedomCallback {
		public void success();

		public void fail(String tag);
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		// cancel(true) may interrupt the worker thread; a task that has finished or has not
		// started is left alone.
		if (!isCancelled() && getStatus() == Status.RUNNING) {
			cancel(true);
		}
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		callback = null;
		requestDate = null;
		getDate = null;

		if (bitmaps != null) {
			for (int i = 0; i <= bitmaps.size() - 1; i++) {
				if (bitmaps.get(i) != null) {
					// Recycling frees pixel memory, so any ImageView still showing one of these
					// bitmaps must drop it first.
					bitmaps.get(i).recycle();
				}
			}
			bitmaps.clear();

			bitmaps = null;
		}
	}

	/**
	 * 获取实体广告，如果有多个广告则随机取出一个
	 * 
	 * @return
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;

		if (bitmaps != null && bitmaps.size() > 0) {
			Random random = new Random();
			// Each call draws again, so two calls can return different bitmaps when several were
			// decoded; returns null when none are loaded.
			bitmap = bitmaps.get(random.nextInt(bitmaps.size()));
		}

		return bitmap;
	}

	/**
	 * 点击事件,对选中的广告进行报道和打开
	 */
	public void onClick() {
		// Uses the ad picked in fetchInfo; getDate must be non-null, which holds only after
		// success and before destroy.
		MyGuohuiReport.date_report(getDate.getAd_list().get(adListIndex)
				.getTrack().getClk());

		// 点击了，就进行打开
		String click_url = getDate.getAd_list().get(adListIndex)
				.getClick_url();
		// Opens the click URL in whatever app handles ACTION_VIEW.
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(click_url));
		UnityPlayer.currentActivity.startActivity(in);
	}

	/**
	 * 展示数据事件
	 */
	public void onShow() {
		MyGuohuiReport.date_report(getDate.getAd_list().get(adListIndex)
				.getTrack().getImp());
	}

	/*
	 * 后台进行数据获取
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... params) {
		// params are ignored; all inputs come from the constructor.
		if (!isCancelled()) {

			try {
				netcontent = fetchInfo(serverUrl);
			} catch (IOException e) {
				netcontent = null;
				e.printStackTrace();
			}

			if (netcontent == null) {
				if (callback != null) {
					callback.fail("download json fail");
				}
			} else {
				// getDate stays null when the response was valid but ad_list was empty, and that
				// case is reported as a json failure.
				if (getDate != null) {

					if (getDate.getAd_list().size() != 0) {
						String[] url_image = getDate.getAd_list()
								.get(adListIndex).getImage_src();
						if (url_image == null) {
							if (callback != null) {
								callback.fail("download json fail");
							}
						} else {
							try {
								// Only the images of the chosen ad are fetched; a null result
								// means none could be decoded.
								bitmaps = fetchImages(url_image);

								if (bitmaps == null) {
									if (callback != null) {
										callback.fail("download images fail");
									}
								} else {
									if (callback != null) {
										callback.success();
									}
								}

							} catch (IOException e) {
								if (callback != null) {
									callback.fail("download images fail");
								}
							}
						}

					} else {
						if (callback != null) {
							callback.fail("download json fail");
						}
					}
				} else {
					if (callback != null) {
						callback.fail("download json fail");
					}
				}
			}

			// The raw JSON is returned even after a failure callback, so the return value does not
			// signal success.
			return netcontent;
		}

		return null;
	}

	/**
	 * 通过url，获取json数据
	 * 
	 * @param urlString
	 * @return
	 * @throws IOException
	 */
	private String fetchInfo(String urlString) throws IOException {

		String content = null;

		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);// 允许输出
		conn.setDoInput(true);
		conn.setRequestMethod("POST"); // Post方式
		conn.setUseCaches(false);// 不允许使用缓存
		conn.setInstanceFollowRedirects(true);// 自动执行HTTP重定向
		conn.setRequestProperty("Content-Type",
				"application/json; charset=UTF-8");

		// Connect and read each wait at most 3000 ms, so a slow server ends in an IOException and
		// a json failure.
		conn.setConnectTimeout(3000);// 超时断开
		conn.setReadTimeout(3000);

		// 连接（请求资源）
		conn.connect();

		// 发送请求参数
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());

		// 获取默认信息并发送
		requestDate = GuohuiTools.getAppInfo(UnityPlayer.currentActivity,
				appID, slotID, adSize);
		String requestJson = GsonUtils.GsonString(requestDate);
		// The request body is built here, after connect, from the activity and the ids passed to
		// the constructor.
		out.write(requestJson.getBytes("UTF-8"));

		out.flush();
		out.close();

		// Any status other than 200 leaves content null.
		if (conn.getResponseCode() == 200) {
			InputStream is = conn.getInputStream();
			content = GuohuiTools.read(is);

			try {
				JSONObject js = new JSONObject(content);
				// A missing ret or msg throws JSONException, which is caught below and sets
				// content to null.
				int ret = js.getInt("ret");
				String msg = js.getString("msg");

				// 参数错误
				if (ret == 10001) {
					content = null;
				} else if (ret == 10002) {// 此ip请求过多
					content = null;
				} else if (ret == 10003) {// 没有广告
					content = null;
				} else if (ret == 10004) {// 偏振广告
					content = null;
				} else if (ret == 10005) {// 此时段广告控制
					content = null;
				} else if (ret == 10006) {// 匹配数量不足
					content = null;
				} else if (ret == 10007) {// 请升级sdk版本
					content = null;
				} else if (ret == 500) {// none（网络错误）
					content = null;
				} else if (ret == 0 && msg.equals("ok")) {
					// none （返回正常数据）

					JSONArray ad_list = js.getJSONArray("ad_list");
					if (ad_list != null && ad_list.length() != 0) {

						Random random = new Random();
						// For an ad_list of length 3 the index is 0, 1 or 2; the whole response is
						// then parsed into getDate.
						adListIndex = random.nextInt(ad_list.length());

						getDate = GsonUtils.GsonToBean(content,
								GetDate.class);
					}
				} else {
					content = null;
				}

			} catch (JSONException e) {
				content = null;
				e.printStackTrace();
			}
		}

		return content;
	}

	/**
	 * 下载图片
	 * 
	 * @param urls
	 * @return
	 * @throws IOException
	 */
	private ArrayList<Bitmap> fetchImages(String[] urls) throws IOException {

		ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

		try {
			for (int i = 0; i <= urls.length - 1; i++) {
				URL url = new URL(urls[i]);

				URLConnection urlConnection = url.openConnection();

				if (timeOut != -1) {
					urlConnection.setReadTimeout(timeOut);
					urlConnection.setConnectTimeout(timeOut);
				}

				try (InputStream is = urlConnection.getInputStream()) {
					byte[] bytes = toByteArray(is);

					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);

					// Images that fail to decode are skipped; only an empty list counts as a
					// failure.
					if (bitmap != null) {
						bitmapList.add(bitmap);
					}
				}
			}

			if (bitmapList.size() > 0) {
				return bitmapList;
			} else {
				bitmapList.clear();
				return null;
			}

		} catch (Exception e) {
			// An exception on any URL discards the bitmaps already decoded and returns null.
			e.printStackTrace();
		}

		return null;
	}

	private byte[] toByteArray(InputStream input)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			// Reads 4096-byte chunks until read returns -1 at the end of the stream.
			int count = input.read(buffer);
			if (-1 == count)
				break;
			output.write(buffer, 0, count);
		}
		return output.toByteArray();
	}

}
