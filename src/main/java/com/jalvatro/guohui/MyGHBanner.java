/*
 * Shows a single image banner inside a host FrameLayout for a Unity activity, fetched through
 * DownloadImage and replaced with a fresh one on a timer. Load builds the ImageView and starts the
 * request; on success setViewImage scales the bitmap to the shorter screen side, reports OnShow
 * and arms a 25-second timer whose reLoad tears everything down and calls Load again. View work is
 * posted to the UI thread through UnityPlayer.currentActivity, while visibility flags, align, top
 * and banner sizes stay in fields so each reload and SetMargins call reapplies them. Failure and
 * destroy run the same teardown, with failure also reporting OnFailed.
 */
package com.jalvatro.guohui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvatro.myadbase.MyBanner;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MyGHBanner extends MyBanner {
	/**
	 * Recreated on every Load and set to null on teardown, so most UI blocks check it for null
	 * before use.
	 */
	private ImageView adView;
	private DownloadImage  infoSet;
	private int bannerWidth = 0;
	
	private Timer changeTimer;
	private int changeCount = 25;//切换时间 默认25秒
	/**
	 * Sets the starting visibility of each view built in Load, so a hide or SetVisible(false)
	 * still holds after periodic reloads.
	 */
	private boolean isShow = true;
	
	@Override
	public void Load(FrameLayout adlayout) {
		this.layout = adlayout;
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Any previous view was already removed by reLoad's teardown before Load runs
				// again.
				adView = new ImageView(UnityPlayer.currentActivity);
				if (isShow) {
					adView.setVisibility(View.VISIBLE);
				}else {
					adView.setVisibility(View.GONE);
				}
				infoSet = new DownloadImage(appID,bannerID,getAdSize(),"http://ads.example:8001/api/v1");
				infoSet.FreedomLoadTask(new DownloadImage.FreedomCallback() {
					
					@Override
					public void success() {
						// OnReady fires before the image is placed; OnShow follows later from
						// setViewImage with the computed height.
						listener.OnReady("GHBanner:OnReady");
						MyGHBanner.this.setViewImage();
						MyGHBanner.this.SetMargins();
						
					}
					
					@Override
					public void fail(String msg) {
						// Runs the same teardown as destroy on the UI thread, then reports
						// OnFailed to the listener.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (adView != null) {
									 adView.setImageBitmap(null);
								}
								adView = null;
								if (MyGHBanner.this.layout != null) {
									MyGHBanner.this.layout.removeAllViews();
								}
								if (infoSet != null) {
									infoSet.destroy();
								}
								infoSet = null;
								listener.OnFailed("GHBanner:OnFailed");
							}
						});
					}
				});
				// The view joins the layout before the request starts, so the success path only
				// has to set the bitmap and layout params on a view that is already attached.
				layout.addView(adView);
				infoSet.execute();
				// Applies the current align at once; until an image arrives the width is the
				// previous banner's and the height is zero after reLoad, and both are zero before
				// the first banner.
				MyGHBanner.this.SetMargins();
			}
		});	       
	}

	// Requested ad size: the shorter screen side by that side / 6.5
	private String getAdSize(){	
		DisplayMetrics metric = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int screenHeight = metric.heightPixels; 
		int screenWidth = metric.widthPixels;
		String size = "";
		// Example: a 1080x1920 portrait screen gives 1080 / 6.5 = 166.15, truncated to 166, so the
		// request asks for "1080x166".
		if (screenHeight < screenWidth) {
			int adHeight = (int) (screenHeight/6.5f);
			size = screenHeight + "x" + adHeight;
		}else {
			int adHeight = (int) (screenWidth/6.5f);
			size = screenWidth + "x" + adHeight;
		}
		return size;
	}
	

	@Override
	public void SetAlign(String align, int top) {
		// Choosing an alignment also clears isHide, so SetMargins then shows the banner even after
		// hide(true); isShow is left as it is.
		this.isHide = false;
		this.align = align;
		this.top = top;
		SetMargins();
	}

	@Override
	public void hide(final boolean isHide) {
		// Both flags are kept: isShow for views built by later reloads, isHide for SetMargins.
		isShow = !isHide;
		this.isHide = isHide;
		if (adView != null) {
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (isHide) {
						adView.setVisibility(View.GONE);
					}else {
						adView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	
	@Override
	public void destroy() {
		// The timer is cancelled first, on the calling thread, so a reload that has not fired yet
		// cannot rebuild the banner after teardown.
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (adView != null) {
					 adView.setImageBitmap(null);
				}
				adView = null;
				if (MyGHBanner.this.layout != null) {
					MyGHBanner.this.layout.removeAllViews();
				}
				if (infoSet != null) {
					infoSet.destroy();
				}
				infoSet = null;
			}
		});
	}
	
	/**
	 * Arms a one-shot reload after changeCount seconds (25 000 ms by default), cancelling any
	 * timer already pending.
	 */
	private void startTimer()
	{
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}
		final Timer timer = new Timer();
		changeTimer = timer;
		TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				// Cancelling its own Timer ends that timer's background thread; the reload work
				// itself is then posted to the UI thread.
				timer.cancel();
				changeTimer = null;
				reLoad();
			}
		};
		changeTimer.schedule(task, changeCount*1000);
	}
	
	/**
	 * Clears the old bitmap, views and download on the UI thread, resets bannerHeight and calls
	 * Load on the same layout, which builds a new view and request.
	 */
	private void reLoad()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if (adView != null) {
					 adView.setImageBitmap(null);
				}
				adView = null;
				if (MyGHBanner.this.layout != null) {
					MyGHBanner.this.layout.removeAllViews();
				}
				if (infoSet != null) {
					infoSet.destroy();
				}
				infoSet = null;
				bannerHeight = 0;
				Load(MyGHBanner.this.layout);
			}
		});	
	}

	
	private void setViewImage() {
		Bitmap image = this.infoSet.getBitmap();
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		DisplayMetrics metric = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int screenHeight = metric.heightPixels;
		int screenWidth = metric.widthPixels;
		// Example: a 640x100 image on a 1080-wide portrait screen gives 100 * (1080 / 640) =
		// 168.75, so bannerHeight is 168 and bannerWidth 1080, keeping the image's aspect ratio.
		if (screenHeight < screenWidth) {
			this.bannerHeight = (int) (imageHeight * ((float) (screenHeight) / imageWidth));
			this.bannerWidth = screenHeight;
		} else {
			this.bannerHeight = (int) (imageHeight * ((float) (screenWidth) / imageWidth));
			this.bannerWidth = screenWidth;
		}
		// The show is recorded in analytics and through infoSet before the bitmap is set on the UI
		// thread.
		MobclickAgent.onEvent(UnityPlayer.currentActivity,"API_SHOW","banner_visible");
		infoSet.onShow();
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {					
				adView.setImageBitmap(infoSet.getBitmap());
				adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				adView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(UnityPlayer.currentActivity,"API_CLICK","banner_visible");
						infoSet.onClick();
						listener.OnClick("GHBanner:OnClick");
					}
				});
				
				listener.OnShow("GHBanner:OnShow",bannerHeight);
				// Each successful show arms the next reload, so the banner keeps rotating until
				// destroy cancels the timer.
				MyGHBanner.this.startTimer();
			}
		});
	}
	
	@Override
	public void SetID(String _appID,String _bannerID) {
		this.appID = _appID;
		this.bannerID = _bannerID;
	}
	
	public void SetBannerTop(int _top) {
		this.top = _top;
	}
	
	@Override
	public void SetMargins() {
		if (adView != null) {
			
			final FrameLayout.LayoutParams params;
			// Every branch centres horizontally at the computed size; CUSTOM_TOP and CUSTOM_BOTTOM
			// add top as a margin from the top or bottom edge, and an unknown align gets the same
			// params as TOP.
			if (align.equals("TOP")) {
				params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.CENTER_HORIZONTAL);
			}else if (align.equals("BOTTOM")) {
				params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			}else if (align.equals("CUSTOM_TOP")) {
				params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				params.setMargins(0, top, 0, 0);
			}else if (align.equals("CUSTOM_BOTTOM")) {
				params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				params.setMargins(0, 0, 0, top);
			}else {
				params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.CENTER_HORIZONTAL);
			}
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					adView.setLayoutParams(params);
					// Visibility is reapplied from isHide because this runs after SetAlign, which
					// clears it, and after each load.
					if (!MyGHBanner.this.isHide) {
						adView.setVisibility(View.VISIBLE);
					}else {
						adView.setVisibility(View.GONE);
					}
				}
			});
			
		}
	}

	@Override
	public void SetMask(final boolean isMask) {
		this.isMask = isMask;
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Multiplying by gray darkens the image as a mask; multiplying by white leaves the
				// colours unchanged, which lifts the mask.
				if (isMask) {				
					if (adView != null) {
						adView.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.MULTIPLY);
					}
				}else {
					if (adView != null) {
						adView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					}
				}
			}
		});
	}

	@Override
	public void SetVisible(final boolean isShow) {
		this.isShow = isShow;
		this.isHide = !isShow;
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if (isShow) {		
					if (adView != null) {
						 adView.setVisibility(View.VISIBLE);
					}
				}else {
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}
				}		
			}
		});
	}
	
	@Override
	public void SetMargins(int left, int top, int right,
			int bottom) {
		
	}
	
	
}
