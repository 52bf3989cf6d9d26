/*
 * Shows a full-screen splash image in its own FrameLayout added to the activity's content, then
 * removes it after three seconds. Load ignores the layout it is given, creates the ImageView and
 * container, and starts a DownloadImage request sized to the area above a bottom margin of top. On
 * success setViewImage places the bitmap with FIT_CENTER over a blurred copy on Android 5.0 and
 * later, reports OnShow and arms the close timer; destroy then removes the container and reports
 * OnClose. A failed download runs the same removal but reports OnFailed instead.
 */
package com.jalvatro.guohui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvatro.baidu.BlurImageview;
import com.jalvatro.myadbase.MySplash;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MyGHSplash extends MySplash {
	/**
	 * Own container created in Load, separate from the one the host passes in; set to null once it
	 * is detached from its parent.
	 */
	private FrameLayout layout;
	private ImageView adView;
	private DownloadImage  infoSet;
	private int changeCount = 3;//关闭时间 默认3秒
	private Timer changeTimer;
	
	@Override
	public void Load(FrameLayout adlayout) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adView = new ImageView(UnityPlayer.currentActivity);
				// getAdSize reads top here, so SetTop must be called before Load for the requested
				// height to match the container's bottom margin.
				infoSet = new DownloadImage(appID,splashID,getAdSize(),"http://ads.example:8001/api/v1",3000);
				infoSet.FreedomLoadTask(new DownloadImage.FreedomCallback() {
					
					@Override
					public void success() {
						MyGHSplash.this.setViewImage();
					}
					
					@Override
					public void fail(String msg) {
						activity.runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								if (adView != null) {
									 adView.setImageBitmap(null);
								}
								adView = null;
								if (layout != null) {
									layout.setBackgroundDrawable(null);
									layout.removeAllViews();
									ViewGroup vg = (ViewGroup) layout.getParent();
									vg.removeView(layout);
								}
								layout = null;
								if (infoSet != null) {
									infoSet.destroy();
								}
								infoSet = null;
								listener.OnFailed("GHSplash:OnFailed");
							}
						});	
					}
				});
				
				// The bottom margin of top leaves that many pixels of content uncovered, matching
				// the height requested in getAdSize.
				layout = new FrameLayout(activity);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.TOP);
				params.setMargins(0, 0, 0, top);
				activity.addContentView(layout, params);
				infoSet.execute();				
			}
		});	
	}
	
	private String getAdSize(){	
		DisplayMetrics metric = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
	
		int screenWidth = metric.widthPixels;
		int screenHeight = metric.heightPixels;
		// Example: a 1080x1920 screen with top = 200 requests "1080x1720".
		int adHeight = screenHeight - top;
		String size = screenWidth + "x" + adHeight;
		
		return size;
	}
	
	
	private void startTimer()
	{
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}
		// One-shot close timer; the task cancels its own Timer to end its thread, and destroy
		// posts the removal to the UI thread.
		final Timer timer = new Timer();
		changeTimer = timer;
		TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				timer.cancel();
				changeTimer = null;
				destroy();
			}
		};
		changeTimer.schedule(task, changeCount*1000);
	}


	private void setViewImage() {
		// Kept for the blurred background set below.
		Bitmap image = this.infoSet.getBitmap();
		
		MobclickAgent.onEvent(UnityPlayer.currentActivity,"API_SHOW","splash_visible");
		infoSet.onShow();
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {					
				adView.setImageBitmap(infoSet.getBitmap());
				adView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				adView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(UnityPlayer.currentActivity,"API_CLICK","splash_visible");
						infoSet.onClick();
					}
				});
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
				layout.addView(adView,params);
				// Blurred copy of the ad image as background
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					layout.setBackgroundDrawable(BlurImageview.BlurImages(image, activity));
				}
				listener.OnShow("GHSplash:OnShow");
				startTimer();
			}
		});
	}
	
	@Override
	public void SetID(String _appID, String _splashID) {
		this.appID = _appID;
		this.splashID = _splashID;
	}

	@Override
	public void SetTop(int _top) {
		this.top = _top;
	}
	
	
	/**
	 * Called only from the close timer; unlike the failure path it ends by reporting OnClose.
	 */
	private void destroy() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (adView != null) {
					 adView.setImageBitmap(null);
				}
				adView = null;
				if (layout != null) {
					layout.setBackgroundDrawable(null);
					layout.removeAllViews();
					ViewGroup vg = (ViewGroup) layout.getParent();
					vg.removeView(layout);
				}
				layout = null;
				if (infoSet != null) {
					infoSet.destroy();
				}
				infoSet = null;
				listener.OnClose("GHSplash:OnClose");
			}
		});
	}


}
