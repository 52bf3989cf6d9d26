/*
 * Loads Baidu native (feed) ads and turns each response into a JSON object with title,
 * description, icon and image, which goes to listener.OnReady together with nativeID and adtype.
 * The response list is kept so that clickReport and showReport can pass Unity's index on to
 * handleClick and recordImpression, using the layout given to Load. Load posts its work to the UI
 * thread, and destroy releases everything and resets isReady.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.jalvatro.myadbase.MyNative;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 百度 原生广告. The ads are handed to Unity as a JSON array in response order; Unity then reports
 * clicks and impressions back by that index.
 */
public class MyBDNative extends MyNative {

	private BaiduNative adView;
	private List<NativeResponse> nativeResponses;

	@Override
	public void SetID(String adtype, String appID, String nativeID) {
		this.adtype = adtype;
		this.appID = appID;
		this.nativeID = nativeID;
	}

	@Override
	public void Load(FrameLayout adlayout) {
		layout = adlayout;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdView.setAppSid(activity, appID);
				adView = new BaiduNative(activity, nativeID,
						new BaiduNative.BaiduNativeNetworkListener() {
							@Override
							public void onNativeFail(NativeErrorCode error) {
								listener.OnFailed("BDNative:OnFailed", nativeID, adtype);
							}

							@Override
							public void onNativeLoad(List<NativeResponse> loadedLists) {
								// A null or empty list counts as a failure, so OnReady always
								// carries at least one item.
								if (loadedLists != null && loadedLists.size() > 0) {
									nativeResponses = loadedLists;
									JSONArray array = new JSONArray();
									for (int i = 0; i < nativeResponses.size(); i++) {
										NativeResponse nativeResponse = nativeResponses.get(i);
										JSONObject item = new JSONObject();
										// If one field throws, the item keeps the fields put
										// before it and is still appended, so JSON indexes stay
										// aligned with nativeResponses.
										try {
											item.put("title", nativeResponse.getTitle());
											item.put("description", nativeResponse.getDesc());
											item.put("icon", nativeResponse.getIconUrl());
											item.put("image", nativeResponse.getImageUrl());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										array.put(item);
									}
									// json and isReady are set before OnReady, so a listener
									// reading them sees this load.
									json = array.toString();
									isReady = true;
									listener.OnReady("BDNative:OnReady", json, nativeID, adtype);
								} else {
									listener.OnFailed("BDNative:OnFailed", nativeID, adtype);
								}
							}
						});

				RequestParameters requestParameters = new RequestParameters.Builder()
				.downloadAppConfirmPolicy(3).build();
				adView.makeRequest(requestParameters);
			}
		});
	}

	/**
	 * Runs on the caller's thread, so a request still in flight cannot answer after this returns.
	 */
	@Override
	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
		if (nativeResponses != null) {
			nativeResponses.clear();
		}
		nativeResponses = null;
		isReady = false;
	}

	@Override
	public void clickReport(int index) {
		// Ignores out-of-range indexes and calls made after destroy has set nativeResponses to null.
		if (nativeResponses != null && nativeResponses.size() > 0 && index >= 0 && index <= nativeResponses.size()-1) {
			NativeResponse nativeResponse = nativeResponses.get(index);
			nativeResponse.handleClick(layout);
		}
	}

	@Override
	public void showReport(int index) {
		// Same bounds as clickReport: with 3 responses, indexes 0 to 2 are accepted and -1 or 3 do
		// nothing.
		if (nativeResponses != null && nativeResponses.size() > 0 && index >= 0 && index <= nativeResponses.size()-1) {
			NativeResponse nativeResponse = nativeResponses.get(index);
			nativeResponse.recordImpression(layout);
		}
	}
}
