/*
 * Places a Baidu AdView banner in the layout that Load receives and keeps its position and
 * visibility in step with the align, top and isHide fields inherited from MyBanner. Load, destroy,
 * hide and both SetMargins variants post their view work to UnityPlayer.currentActivity's UI
 * thread. Baidu's callbacks report to listener with "BDBanner:" messages. On failure or close the
 * view is removed, destroyed and adView set to null, so later calls that check adView do nothing.
 * appID and bannerID are read when Load's Runnable runs, so SetID has to come first.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 百度 banner 广告
 */
public class MyBDBanner extends MyBanner {

	private AdView adView;
	private int bannerWidth = 0;

	@Override
	public void Load(final FrameLayout adlayout) {
		// Kept so that the callbacks and destroy can later remove adView from the same container.
		layout = adlayout;

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AdView.setAppSid(activity, appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);

				// 获取屏幕
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				// Width is the shorter screen side, so the banner has the same width in either
				// orientation.
				if (dm.heightPixels < dm.widthPixels) {
					bannerWidth = dm.heightPixels;
				} else {
					bannerWidth = dm.widthPixels;
				}

				// 获取高度 50dp
				int densityDpi = dm.densityDpi;
				float bd_dp = 50;
				// Converts 50 dp to pixels with DENSITY_DEFAULT, which is 160: at 480 dpi that is
				// 480*50/160 = 150 px, with any fraction cut off by the cast; OnShow reports this
				// height.
				bannerHeight = (int) (densityDpi * bd_dp / DisplayMetrics.DENSITY_DEFAULT);

				// 初始化布局
				adView = new AdView(activity, bannerID);
				adView.setListener(new AdViewListener() {
					@Override
					public void onAdReady(AdView view) {
						listener.OnReady("BDBanner:OnReady");
					}

					@Override
					public void onAdShow(JSONObject info) {
						listener.OnShow("BDBanner:OnShow", bannerHeight);
						// Reapplied on show so that the current align, top and isHide take effect
						// once the ad is on screen.
						SetMargins();
					}

					@Override
					public void onAdFailed(String reason) {
						// The view is taken out of the layout before it is destroyed; setting
						// adView to null turns hide, SetMargins and destroy into no-ops afterward.
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnFailed("BDBanner:OnFailed " + reason);
					}

					@Override
					public void onAdClose(JSONObject info) {
						layout.removeView(adView);
						adView.destroy();
						adView = null;
						listener.OnClose("BDBanner:OnClose");
					}

					@Override
					public void onAdClick(JSONObject info) {
						listener.OnClick("BDBanner:OnClick");
					}
				});

				// 添加布局
				layout.addView(adView);
				// A newly loaded banner always starts visible, whatever an earlier hide set.
				isHide = false;
				SetMargins();
			}
		});

	}

	@Override
	public void destroy() {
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
		// Choosing an alignment also unhides the banner; top is only used as a margin in pixels by
		// the CUSTOM_ modes.
		isHide = false;
		this.align = align;
		this.top = top;

		SetMargins();
	}

	@Override
	public void hide(boolean _isHide) {
		// isHide is stored even when no view exists yet, and SetMargins reads it later; Load
		// resets it to false.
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

			// Width is bannerWidth in every case, and only gravity and margin change:
			// CUSTOM_BOTTOM with top 100 sits 100 px above the bottom edge, and an unknown align
			// is centred at the top like TOP.
			if (align.equals("TOP")) {
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			} else if (align.equals("BOTTOM")) {
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.BOTTOM);
			} else if (align.equals("CUSTOM_TOP")) {
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.TOP);
				params.setMargins(0, top, 0, 0);
			} else if (align.equals("CUSTOM_BOTTOM")) {
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
								| Gravity.BOTTOM);
				params.setMargins(0, 0, 0, top);
			} else {
				params = new FrameLayout.LayoutParams(bannerWidth,
						LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			}

			final FrameLayout.LayoutParams layoutParams = params;

			// The params are built on the caller's thread but applied on the UI thread, and
			// visibility follows isHide as it stands when the Runnable runs.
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
		// Unlike SetMargins(), this fills the parent with gravity BOTTOM and only the given
		// margins; it ignores align and bannerWidth and leaves visibility unchanged.
		Log.i("unity", "" + left + " " + top + " " + right + " " + bottom);

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.BOTTOM);

		params.setMargins(left, top, right, bottom);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					// 设置布局参数
					adView.setLayoutParams(params);
					// getHeight reports the size from the last layout pass, not one reflecting the
					// params just set.
					Log.i("unity", "" + adView.getHeight());
				}
			}
		});

	}

	@Override
	public void SetVisible(boolean _isShow) {
		// Only the view's visibility changes and isHide stays as it was, so the next SetMargins()
		// goes back to isHide.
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
		// Alpha 200 of 255 darkens the mask and alpha 0 makes it transparent; the colour is set
		// first so that getBackground has a drawable to adjust.
		isMask = _isMask;

		if (layoutMask != null) {
			final boolean isMask = _isMask;

			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isMask) {
						layoutMask.setBackgroundColor(Color.rgb(0, 0, 0));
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
