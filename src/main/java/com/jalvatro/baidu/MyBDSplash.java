/*
 * Shows a Baidu SplashAd inside a FrameLayout it adds over the activity's content, leaving top
 * pixels free at the bottom. appID, splashID and top are read when the posted Runnable runs, so
 * SetID and SetTop must be called before that. The SDK's listener forwards present, dismiss and
 * failure to listener with "BDSplash:" messages, and on dismiss or failure it also detaches the
 * layout.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.jalvatro.myadbase.MySplash;
import com.unity3d.player.UnityPlayer;

/**
 * 百度 开屏广告
 */
public class MyBDSplash extends MySplash {

	private SplashAd adView;

	@Override
	public void Load(final FrameLayout adlayout) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// 启动页，必须要全屏显示
				final FrameLayout layout = new FrameLayout(activity);
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						Gravity.TOP);
				// The bottom margin works as in MyBDNativeSplash1: top 150 leaves a 150 px strip
				// free at the bottom.
				params.setMargins(0, 0, 0, top);
				activity.addContentView(layout, params);

				AdView.setAppSid(activity, appID);

				SplashAdListener listenersp = new SplashAdListener() {
					@Override
					public void onAdPresent() {
						listener.OnShow("BDSplash:OnShow");
					}

					@Override
					public void onAdDismissed() {
						// The listener is told first and the container is detached afterward, so
						// any view work it does happens while the splash is still attached.
						listener.OnClose("BDSplash:OnClose");
						((ViewGroup) layout.getParent()).removeView(layout);
					}

					@Override
					public void onAdFailed(String reason) {
						listener.OnFailed("BDSplash:OnFailed :" + reason);
						((ViewGroup) layout.getParent()).removeView(layout);
					}

					@Override
					public void onAdClick() {
					}
				};

				// 创建广告对象
				adView = new SplashAd(activity, layout, listenersp, splashID, true);

			}
		});

	}

	@Override
	public void SetID(String appID, String splashID) {
		this.appID = appID;
		this.splashID = splashID;
	}

	@Override
	public void SetTop(int top) {
		this.top = top;
	}
}
