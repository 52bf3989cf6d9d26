/*
 * Shows a GDT splash ad in a full-screen container added over the current activity. Load builds
 * the container on the UI thread and creates the SplashAD with appID and splashID. The listener
 * removes the container when no ad arrives or when the ad is dismissed. SetID and SetTop must be
 * called before Load, because both values are read there.
 */
package com.jalvatro.gdt;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.jalvatro.myadbase.MySplash;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.unity3d.player.UnityPlayer;

/**
 * gdt 开屏广告
 */
public class MyGDTSplash extends MySplash {

	private SplashAD adView;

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
				// top is a bottom margin, so that many pixels at the bottom of the screen stay
				// uncovered by the splash.
				params.setMargins(0, 0, 0, top);
				activity.addContentView(layout, params);

				// 导量监听
				SplashADListener listenersp = new SplashADListener() {
					@Override
					public void onNoAD(int errCode) {
						((ViewGroup) layout.getParent()).removeView(layout);
						listener.OnFailed("GDTSplash:OnFailed :" + errCode);
					}

					@Override
					public void onADPresent() {
						listener.OnShow("GDTSplash:OnShow");
					}

					@Override
					public void onADDismissed() {
						listener.OnClose("GDTSplash:OnClose");
						// The ad view at index 0 is removed before the container is detached from
						// its parent.
						layout.removeViewAt(0);
						((ViewGroup) layout.getParent()).removeView(layout);
					}

					@Override
					public void onADClicked() {
					}

					@Override
					public void onADTick(long millisUntilFinished) {
					}
				};

				// 创建广告对象
				adView = new SplashAD(activity, layout,appID, splashID, listenersp);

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
