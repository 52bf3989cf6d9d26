/*
 * Shows a GDT banner inside a Unity-provided FrameLayout and reports its lifecycle to the shared
 * listener with tagged strings. Load must follow SetID, because it reads appID and bannerID to
 * build the BannerView. Load then sizes the banner, wires the ad listener, starts loading and adds
 * the view to layout. adView, isHide, align and top are shared by the positioning methods, which
 * build FrameLayout parameters and post them to the UI thread. When no ad arrives or the user
 * closes it, the view is removed, destroyed and set to null, so every later call checks adView
 * first.
 */
package com.jalvatro.gdt;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.jalvatro.myadbase.MyBanner;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.unity3d.player.UnityPlayer;

public class MyGDTBanner extends MyBanner {

	/**
	 * Null until Load runs on the UI thread, and null again after a no-ad, close or destroy
	 * teardown.
	 */
	private BannerView adView;
	/**
	 * The shorter screen side in pixels, so the banner fits across the screen in either
	 * orientation; for a 1920x1080 display it is 1080.
	 */
	private int bannerWidth = 0;

	@Override
	public void Load(final FrameLayout adlayout) {
		// Stored before posting so that the listener callbacks and SetMargins reach the same
		// container.
		layout = adlayout;

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// 获取屏幕
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				bannerWidth = Math.min(dm.widthPixels, dm.heightPixels);

				// 获取高度GDT 50dp
				int densityDpi = dm.densityDpi;
				float gdt_dp = 50;
				// Converts 50 dp to pixels against the 160 dpi baseline; at 480 dpi this gives 480
				// * 50 / 160 = 150.
				bannerHeight = (int) (densityDpi * gdt_dp / DisplayMetrics.DENSITY_DEFAULT);

				// 初始化布局
				adView = new BannerView(activity, ADSize.BANNER, appID,
						bannerID);
				adView.setRefresh(30);
				adView.setShowClose(true);
				adView.setADListener(new AbstractBannerADListener() {
					@Override
					public void onADReceiv() {
						listener.OnReady("GDTBanner:OnReady");
					}

					@Override
					public void onADExposure() {
						// The height is reported on exposure rather than on receipt, and margins
						// are then reapplied in case align or top changed while the ad was
						// loading.
						listener.OnShow("GDTBanner:OnShow", bannerHeight);
						SetMargins();
					}

					@Override
					public void onNoAD(int errCode) {
						// After this teardown adView is null, so destroy, hide and SetMargins do
						// nothing until the next Load.
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnFailed("GDTBanner:OnFailed");
					}

					@Override
					public void onADClosed() {
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnClose("GDTBanner:OnClose");
					}

					@Override
					public void onADClicked() {
						listener.OnClick("GDTBanner:OnClick");
					}
				});
				// Loading starts before the view is attached; ready or failure arrive later
				// through the listener set above.
				adView.loadAD();

				// 添加布局
				layout.addView(adView);
				// A new load always starts visible and overrides any earlier hide call.
				isHide = false;
				// This already runs on the UI thread, so the runOnUiThread inside SetMargins runs
				// its body at once.
				SetMargins();
			}
		});

	}

	@Override
	public void destroy() {
		// The null check runs on the calling thread, while the removal itself is posted to the UI
		// thread.
		if (adView != null) {
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					layout.removeView(adView);
					adView.destroy();
					adView = null;
				}
			});
		}
	}

	@Override
	public void SetID(String appID, String bannerID) {
		this.appID = appID;
		this.bannerID = bannerID;
	}

	@Override
	public void SetAlign(String align, int top) {
		// Realigning also unhides the banner, because SetMargins applies isHide.
		isHide = false;
		this.align = align;
		this.top = top;

		SetMargins();
	}

	@Override
	public void hide(boolean _isHide) {
		// Recorded even when there is no view yet, so the next SetMargins respects it; Load resets
		// it to false.
		isHide = _isHide;

		if (adView != null) {
			final boolean isHide = _isHide;

			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isHide) {
						adView.setVisibility(View.GONE);
					} else {
						adView.setVisibility(View.VISIBLE);
					}

				}
			});
		}

	}

	@Override
	public void SetMargins() {
		if (adView != null) {

			// 创建FrameLayout布局参数
			FrameLayout.LayoutParams params;

			// align must be set before this runs with a view, since equals is called on it;
			// unknown values fall back to top-centred, like "TOP".
			if (align.equals("TOP")) {
				// 设置FrameLayout居中
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			} else if (align.equals("BOTTOM")) {
				// 设置FrameLayout居中
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.BOTTOM);
			} else if (align.equals("CUSTOM_TOP")) {
				// 设置FrameLayout居中
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.TOP);
				// In CUSTOM_TOP, top is the distance from the top edge; in CUSTOM_BOTTOM the same
				// value is used as the distance from the bottom edge.
				params.setMargins(0, top, 0, 0);
			} else if (align.equals("CUSTOM_BOTTOM")) {
				// 设置FrameLayout居中
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.BOTTOM);
				params.setMargins(0, 0, 0, top);
			} else {
				// 设置FrameLayout居中
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			}
			
			
			// params is assigned in each branch, so a final copy is needed for the anonymous
			// Runnable.
			final FrameLayout.LayoutParams layoutParams = params;
			
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// 设置布局参数
					adView.setLayoutParams(layoutParams);

					if (!isHide) {
						adView.setVisibility(View.VISIBLE);
					} else {
						adView.setVisibility(View.GONE);
					}
				}
			});
		}

	}

	// 设置布局的时候，必须要设置上left top right bottom
	@Override
	public void SetMargins(int left, int top, int right, int bottom) {
		Log.i("unity", "" + left + " " + top + " " + right + " " + bottom);

		// 设置FrameLayout底部
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.BOTTOM);

		// Unlike SetMargins(), this fills the parent on both axes and ignores align, isHide and
		// bannerWidth; only the four margins place the banner.
		params.setMargins(left, top, right, bottom);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					// 设置布局参数
					adView.setLayoutParams(params);
					Log.i("unity", "" + adView.getHeight());
				}
			}
		});

	}

	@Override
	public void SetVisible(boolean _isShow) {
		// Changes visibility without touching isHide, so a later SetMargins or SetAlign call
		// restores the isHide state.
		final boolean isShow = _isShow;

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					if (isShow) {
						adView.setVisibility(View.VISIBLE);
					} else {
						adView.setVisibility(View.GONE);
					}
				}

			}
		});
	}

	@Override
	public void SetMask(boolean _isMask) {
		// Stored even when layoutMask is null.
		isMask = _isMask;

		if (layoutMask != null) {
			final boolean isMask = _isMask;

			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isMask) {
						layoutMask.setBackgroundColor(Color.rgb(0, 0, 0));
						// Alpha 200 of 255 darkens the area behind the banner; the else branch
						// keeps black but sets alpha 0, so the mask becomes fully transparent.
						layoutMask.getBackground().setAlpha(200);
					} else {
						layoutMask.setBackgroundColor(Color.rgb(0, 0, 0));
						layoutMask.getBackground().setAlpha(0);
					}

				}
			});
		}
	}
}
