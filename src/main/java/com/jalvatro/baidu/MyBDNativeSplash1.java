/*
 * Load posts to the UI thread, sets the app SID and requests native ads. onNativeLoad passes each
 * response's image URL to fetchimage, whose DownImageCount callback shows the first image that
 * loaded through setViewImage; setViewImage builds the layout, records an impression and starts
 * the close timer. The close button and the timer both end in destroy, which posts clear and then
 * OnClose to the UI thread, and every failure path calls clear before OnFailed. adView,
 * nativeResponses, layout and image are the state that clear releases.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MySplash;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Native splash that requests Baidu native ads and shows the first image that downloads full
 * screen over a blurred copy of itself. It closes on the close button or after changeCount
 * seconds, and reports OnShow, OnFailed and OnClose to the listener.
 */
public class MyBDNativeSplash1 extends MySplash
{
	private BaiduNative adView;
	private List<NativeResponse> nativeResponses;
	
	/**
	 * Holds the pending close Timer so that the close button or a new startTimer can cancel it;
	 * null when none is pending.
	 */
	private Timer changeTimer;
	
	private DownImageCount urlimage;
	
	private FrameLayout layout;
	
	private ImageView image;

	/**
	 * Seconds before the splash closes itself.
	 */
	private int changeCount = 4;
	
	public void Load(FrameLayout adlayout) 
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				AdView.setAppSid(activity, appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				
				adView = new BaiduNative(activity, splashID, new BaiduNative.BaiduNativeNetworkListener() {
					
							@Override
							public void onNativeLoad(List<NativeResponse> loadedLists) {
								// With no responses there is nothing to download, so the splash
								// clears and fails at once.
								if (loadedLists == null || loadedLists.size() <= 0) {
									clear();
									listener.OnFailed("BDNativeSplash1:OnFailed");
									return;
								}
								
								nativeResponses = loadedLists;
								
								// urls[i] comes from nativeResponses[i], so the index of a
								// downloaded image is also the index of its response.
								String[] urls = new String[loadedLists.size()];
								for (int i = 0; i <= loadedLists.size() - 1; i++) {
									urls[i] = loadedLists.get(i).getImageUrl();
								}
								
								fetchimage(urls);
							}
							
							@Override
							public void onNativeFail(NativeErrorCode error) {
								clear();
								listener.OnFailed("BDNativeSplash1:OnFailed");
							}
						});
				RequestParameters requestParameters = new RequestParameters.Builder()
						.downloadAppConfirmPolicy(3)
						.build();
				adView.makeRequest(requestParameters);
			}
		});
	}
	
	public void SetID(String appID, String splashID) 
	{
		this.appID = appID;
		this.splashID = splashID;
	}
	
	public void SetTop(int top)
	{
		this.top = top;
	}
	
	private void fetchimage(String[] urls) {
		// Each URL gets 3000 ms to connect and 3000 ms per read, and the URLs are fetched one
		// after another.
		urlimage = new DownImageCount(3000);
		urlimage.FreedomLoadTask(new DownImageCount.FreedomCallback() {
			
			public void imageLoaded(Bitmap[] images, String key, int count) {
				// "ready" means at least one image loaded; the first one is shown.
				if (key.equals("ready")) {
					// For example, images [null, bmp, bmp] shows index 1, and that same index
					// picks nativeResponses[1] for clicks and the impression.
					for (int i = 0; i <= images.length - 1; i++) {
						if (images[i] != null) {
							setViewImage(images[i], i);
							break;
						}
					}
				} else {
					clear();
					if (listener != null) listener.OnFailed("BDNativeSplash1:OnFailed image is null");
				}
				urlimage = null;
			}
		});
		urlimage.execute(urls);
	}
	
	/**
	 * Runs on the UI thread, from the download callback. The layout covers the screen less top at
	 * the bottom; the image is fitted inside it over its blurred copy.
	 */
	private void setViewImage(Bitmap img, int index)
	{
		final NativeResponse nativeResponse = nativeResponses.get(index);
		final Activity activity = UnityPlayer.currentActivity;
		
		layout = new FrameLayout(activity);
		// top is used as a bottom margin: with top 200 on a 1920-px-high screen, the layout covers
		// the upper 1720 px.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
		params.setMargins(0, 0, 0, top);
		activity.addContentView(layout, params);
		
		image = new ImageView(activity);
		image.setImageBitmap(img);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nativeResponse.handleClick(layout);
			}
		});
		layout.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setBackgroundDrawable(BlurImageview.BlurImages(img, activity));
		// The impression is recorded once, when the view is built, not each time it is drawn.
		nativeResponse.recordImpression(layout);
		
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Scale relative to a 1920-pixel-wide screen, as in MyBDNativeSplash2.
		float scale = metric.widthPixels / 1920.0f;
		
		ImageView closeButton = new ImageView(activity);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onButtonClose();
			}
		});
		closeButton.setImageBitmap(MResource.getImageFromAssetsFile(activity, "iClose.png"));
		closeButton.setScaleX(scale);
		closeButton.setScaleY(scale);
		LayoutParams lpClose = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// On a 1080-px-wide screen scale is 0.5625, so the icon is drawn at about 56% and both
		// margins are (int)(10*0.5625) = 5 px.
		lpClose.setMargins(0, (int) (10.0f * scale), (int) (10.0f * scale), 0);
		layout.addView(closeButton, lpClose);
		
		// OnShow comes before startTimer, so the splash stays up for changeCount seconds from this
		// point.
		listener.OnShow("BDNativeSplash1:OnShow");
		
		startTimer();
	}
	
	/**
	 * The timer is cancelled first so it cannot run destroy a second time.
	 */
	private void onButtonClose()
	{
		if(changeTimer != null)
		{
			changeTimer.cancel();
			changeTimer = null;
		}
		
		destroy();
	}
	
	private void startTimer()
	{
		// Cancelling any earlier timer keeps at most one close pending.
		if(changeTimer != null)
		{
			changeTimer.cancel();
			changeTimer = null;
		}
		
		// The Timer is captured as a final local so the task cancels its own Timer even if
		// changeTimer has been replaced; with changeCount 4 the delay is 4000 ms.
		final Timer timer = new Timer();
		changeTimer = timer;
		TimerTask tt = new TimerTask()
		{
			public void run()
			{
				// Runs on the Timer's own thread. destroy moves the view work onto the UI thread.
				timer.cancel();
				changeTimer = null;
				destroy();
			}
		};
		changeTimer.schedule(tt, changeCount * 1000);
	}
	
	private void destroy()
	{
		final Activity activity = UnityPlayer.currentActivity;
		// Posting keeps clear, which touches views, on the UI thread whether destroy came from the
		// timer thread or a click; OnClose comes after clear, so the listener sees a splash that
		// is already gone.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				clear();
				
				if(listener != null)
				{
					listener.OnClose("BDNativeSplash1:OnClose");
				}
			}
		});
	}
	
	/**
	 * Frees the image, responses and the BaiduNative instance, and detaches the layout from the
	 * parent it was added to. Must run on the UI thread.
	 */
	private void clear()
	{
		// Drops the ImageView's reference to the bitmap before the view is discarded.
		if (image != null) image.setImageBitmap(null);
		image = null;
		
		if (nativeResponses != null) nativeResponses.clear();
		nativeResponses = null;
		
		if (adView != null) adView.destroy();
		adView = null;
		
		if (layout != null) {
			layout.setBackgroundDrawable(null);
			layout.removeAllViews();
			// The parent is the container addContentView attached the layout to, and removing it
			// takes the splash off screen.
			ViewGroup vg = (ViewGroup) layout.getParent();
			vg.removeView(layout);
		}
		layout = null;
	}
}
