/*
 * Shows an image banner at the bottom of the given layout, filled by a DownloadImage task, and
 * replaces it with a fresh one on a timer. Load creates the ImageView and the task. On success the
 * image is set, the height is derived from the image ratio, OnShow is reported and the timer
 * starts; after changeCount seconds, reLoad tears everything down and calls Load again. Failure,
 * SetVisible(false) and destroy run the same teardown, and destroy also cancels the timer so the
 * cycle stops. SetID must come before Load.
 */
package com.jalvatro.guohui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 国煇_banner
 */
public class MyExtraGHBanner extends MyBanner {

	private DownloadImage infoSet;
	private ImageView adView;
	private Timer changeTimer;

	/**
	 * Seconds between the banner being shown and the next reload; 30 gives a 30000 ms timer delay.
	 */
	private int changeCount = 30;// 默认30秒

	/**
	 * Read only in Load; hide changes isHide, not this field.
	 */
	private boolean isShow = true;// 默认显示

	@Override
	public void Load(final FrameLayout adlayout) {
		layout = adlayout;

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// 初始化布局
				adView = new ImageView(UnityPlayer.currentActivity);
				if (isShow) {
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.GONE);
				}

				// A new task is created on each load, because an AsyncTask instance can execute
				// only once.
				infoSet = new DownloadImage(appID, bannerID, getAdSize(),
						"http://ads.example:8001/api/v1");
				infoSet.FreedomLoadTask(new DownloadImage.FreedomCallback() {
					@Override
					public void success() {
						// Runs on the task's background thread; setViewImage posts its view work
						// to the UI thread itself.
						listener.OnReady("GHBanner:OnReady");
						setViewImage();
						SetMargins();
					}

					@Override
					public void fail(String tag) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (adView != null) {
									adView.setImageBitmap(null);
									if (layout != null) {
										layout.removeView(adView);
									}
								}
								adView = null;
								if (infoSet != null) {
									infoSet.destroy();
								}
								infoSet = null;

								listener.OnFailed("GHBanner:OnFailed");
							}
						});
					}
				});

				// 添加布局 底部显示
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM);

				// Added before the download starts, so the empty view already sits at the bottom.
				layout.addView(adView, params);
				infoSet.execute();
			}
		});

	}

	private String getAdSize() {
		DisplayMetrics dm = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Requests a strip one 6.5th of the width tall; a 1080 px wide screen sends "1080x166".
		int adItemHeight = (int) (screenWidth / 6.5f);

		return screenWidth + "x" + adItemHeight;
	}

	private void startTimer() {
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}

		final Timer timer = new Timer();
		changeTimer = timer;
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {

				// The task cancels its own one-shot timer and clears the field before reLoad, so
				// the next startTimer finds nothing to cancel.
				timer.cancel();
				changeTimer = null;
				reLoad();

			}
		};

		changeTimer.schedule(tt, changeCount * 1000);// 延时
	}

	public void SetBannerTop(int top) {

	}

	@Override
	public void SetAlign(String align, int top) {
		this.align = align;
		this.top = top;
	}

	private void reLoad() {

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					adView.setImageBitmap(null);
					if (layout != null) {
						layout.removeView(adView);
					}
				}
				adView = null;
				if (infoSet != null) {
					infoSet.destroy();
				}
				infoSet = null;
				// Reset so that SetMargins does not reuse the previous creative's height.
				bannerHeight = 0;

				// Reuses the same layout, so the new banner takes the old one's place.
				Load(layout);
			}
		});

	}

	@Override
	public void hide(boolean _isHide) {
		isHide = _isHide;
	}

	private void setViewImage() {
		Bitmap bitmap = infoSet.getBitmap();
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		// 获取屏幕
		DisplayMetrics dm = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// Scales the height to the full screen width while keeping the image ratio; a 640x100
		// image on a 1080 px screen gives 100 * 1.6875 = 168.
		this.bannerHeight = (int) (imageHeight * (((float) screenWidth) / imageWidth));

		// The impression is reported before the view is updated.
		infoSet.onShow();

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adView.setImageBitmap(infoSet.getBitmap());
				// CENTER_CROP fills the view and crops the overflow when the view's ratio differs
				// from the image's.
				adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoSet.onClick();
					}
				});

				listener.OnShow("GHBanner:OnShow", bannerHeight);
				startTimer();
			}
		});

	}

	@Override
	public void SetID(String appID, String bannerID) {
		this.appID = appID;
		this.bannerID = bannerID;
	}

	@Override
	public void SetMargins() {

		// The height comes from bannerHeight, which is 0 until setViewImage has run; align and top
		// are not used.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, bannerHeight,
				Gravity.BOTTOM);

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
	public void SetMask(boolean _isMask) {

	}

	@Override
	public void SetMargins(int left, int top, int right, int bottom) {

	}

	@Override
	public void SetVisible(boolean _isShow) {
		// 没有显示，则开始销毁
		if (!_isShow) {
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}

					// Unlike hiding, this ends the rotation: destroy cancels the timer and
					// releases the task's bitmaps.
					destroy();
				}
			});
		}
	}

	@Override
	public void destroy() {
		// Cancelled first so that a pending reload cannot rebuild the banner after teardown.
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}

		if (adView != null) {
			adView.setImageBitmap(null);
			if (layout != null) {
				layout.removeView(adView);
			}
		}
		adView = null;
		if (infoSet != null) {
			infoSet.destroy();
		}
		infoSet = null;
	}

}
