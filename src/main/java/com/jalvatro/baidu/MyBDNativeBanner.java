/*
 * Shows Baidu native feed ads as a single rotating image banner inside a Unity-hosted FrameLayout.
 * Load requests ads through BaiduNative and collects each response's image URL. DownImage then
 * downloads the bitmaps, and setViewImage displays the first usable one, records its impression
 * and starts a timer. Each timer tick moves to the next downloaded bitmap; once the list is used
 * up, everything is torn down and Load runs again. The ImageView, bitmaps, responses and index are
 * shared by the UI thread, the download callback and the timer thread, with view changes posted
 * through runOnUiThread.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AppActivity;
import com.jalvatro.myadbase.MyBanner;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyBDNativeBanner extends MyBanner {
	
	/**
	 * Downloaded ad images. Index i matches nativeResponses index i because the URL array is
	 * filled in response order, and calcIndex skips null entries.
	 */
	private Bitmap []bitmaps;
	private Timer changeTimer;
	private ImageView image = null;
	private int bannerWidth = 0;
	private DownImage urlimage;
	/**
	 * Position of the ad being shown. It selects the bitmap, the impression report and the click
	 * report alike.
	 */
	private int currentIndex = 0;
	private List<NativeResponse> nativeResponses;
	/**
	 * Visibility requested before the ImageView exists; Load applies it to each newly created
	 * image.
	 */
	private boolean isShow = true;
	private BaiduNative adView;
	/**
	 * Seconds each image stays on screen before startTimer rotates to the next one.
	 */
	private int changeCount = 10;
	
	/**
	 * Each call builds a fresh ImageView and BaiduNative on the UI thread and sends the request;
	 * results arrive in the listener below. This is why reLoad clears the old ones before calling
	 * it.
	 */
	public void Load(FrameLayout adlayout){
		layout = adlayout;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdView.setAppSid(activity, appID);
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				image = new ImageView(UnityPlayer.currentActivity);
				if(isShow){
					image.setVisibility(View.VISIBLE);
				}else{
					image.setVisibility(View.GONE);
				}
				adView = new BaiduNative(activity, bannerID,
						new BaiduNative.BaiduNativeNetworkListener() {
							@Override
							public void onNativeFail(NativeErrorCode error) {
								// Runs the same teardown as destroy before reporting failure, so a
								// later Load starts from empty state.
								if(image!=null){
									image.setImageBitmap(null);
								}
								image = null;
								bitmaps=null;
								if(nativeResponses!=null){
									nativeResponses.clear();
								}
								nativeResponses=null;
								if(adView!=null){
									adView.destroy();
								}
								adView = null;
								if(layout != null){
									layout.removeAllViews();
								}
								bannerHeight=0;
								currentIndex=0;
								listener.OnFailed("BDNativeBanner:OnFailed");
							}

							@Override
							public void onNativeLoad(List<NativeResponse> loadedLists) {
								// A null or empty list is treated as a failure, with the same
								// teardown as onNativeFail.
								if (loadedLists != null && loadedLists.size()>0) {
									String[]urls = new String[loadedLists.size()];
									nativeResponses = loadedLists;
									// URLs keep the order of the responses so bitmaps[i] later
									// pairs with nativeResponses.get(i).
									for (int i = 0; i < nativeResponses.size(); i++){
										NativeResponse nativeResponse = nativeResponses.get(i);
										urls[i] = nativeResponse.getImageUrl();
									}
									fetchimage(urls);
								} else {
									if(image!=null){
										image.setImageBitmap(null);
									}
									image = null;
									bitmaps=null;
									if(nativeResponses!=null){
										nativeResponses.clear();
									}
									nativeResponses=null;
									if(adView!=null){
										adView.destroy();
									}
									adView = null;
									if(layout != null){
										layout.removeAllViews();
									}
									bannerHeight=0;
									currentIndex=0;
									listener.OnFailed("BDNativeBanner:OnFailed");
								}
							}
						});

				RequestParameters requestParameters = new RequestParameters.Builder()
				.downloadAppConfirmPolicy(3).build();
				adView.makeRequest(requestParameters);
				// The image is added before any bitmap arrives. bannerHeight is 0 here on the
				// first load and after any teardown, so the image takes no height until
				// setViewImage sizes it.
				layout.addView(image);
				SetMargins();
			}
		});
		
	}
	
	public void SetID(String appid,String bannerid) {
		appID = appid;
		bannerID = bannerid;
	}
	
	/**
	 * The timer and a running download are cancelled on the caller's thread so no rotation starts
	 * while the views are cleared on the UI thread. The timer is cancelled there again, in case an
	 * image posted before this call has started a new one.
	 */
	public void destroy(){
    	if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}
    	if (urlimage != null) {
			urlimage.cancel(true);
			urlimage = null;
		}
    	final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (changeTimer != null) {
					changeTimer.cancel();
					changeTimer = null;
				}
				if(image!=null){
					image.setImageBitmap(null);
				}
				image = null;
				bitmaps=null;
				if(nativeResponses!=null){
					nativeResponses.clear();
				}
				nativeResponses=null;
				if(adView!=null){
					adView.destroy();
				}
				adView = null;
				if(layout != null){
					layout.removeAllViews();
				}
				bannerHeight=0;
				currentIndex=0;
			}
		});
		
    }
	
	public void SetBannerTop(int t){
		top = t;
	}
	
	public void SetAlign(String str , int t){
		// Choosing an alignment also clears isHide, so SetMargins makes the image visible again.
		isHide = false;
		align = str;
		top = t;
		SetMargins();
	}
	
	public void hide(final boolean ishide){
		// isShow is updated even when no image exists yet, so the next Load creates the image
		// already hidden or shown.
		isShow = !ishide;
		this.isHide = ishide;
		if(image != null){
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(ishide){
						image.setVisibility(View.GONE);
					}else{
						image.setVisibility(View.VISIBLE);
					}
				}
			});
		}		
	}
	
	public void SetMargins(int left, final int top, int right, int bottom){
	}
	
	/**
	 * Layout params are built on the caller's thread and applied only on the UI thread. TOP and
	 * any unrecognised align give the same centered params. The CUSTOM_ values use top as a pixel
	 * margin from the top or bottom edge: CUSTOM_BOTTOM with top 50 leaves 50 px under the banner.
	 */
	public void SetMargins(){
		if(image != null){
			FrameLayout.LayoutParams layoutParams = null;
			if(align.equals("TOP")){
				layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight,
						Gravity.CENTER_HORIZONTAL);
			}else if(align.equals("BOTTOM")){
				layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight,
						Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			}else if(align.equals("CUSTOM_TOP")){
				layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight,
		                Gravity.CENTER_HORIZONTAL | Gravity.TOP); //设置广告条的悬浮位置
				layoutParams.setMargins(0, top, 0, 0);
			}else if(align.equals("CUSTOM_BOTTOM")){
				layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight,
		                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); //设置广告条的悬浮位置
				layoutParams.setMargins(0, 0, 0, top);
			}else{
				layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight,
						Gravity.CENTER_HORIZONTAL);
			}
			final FrameLayout.LayoutParams params = layoutParams;
			Activity mActivity = UnityPlayer.currentActivity;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					image.setLayoutParams(params);
					if(!isHide){
						image.setVisibility(View.VISIBLE);
					}else{
						image.setVisibility(View.GONE);
					}
				}
			});
		}	
	}
	
	public void SetVisible(final boolean show){
		// Keeps isShow and isHide opposite so both Load and SetMargins honor the new state.
		isShow = show;
		isHide = !show;
	    Activity activity = UnityPlayer.currentActivity;
	    activity.runOnUiThread(new Runnable() {
	      public void run() {
	    	  if(show){
	    		  if(image != null){
	    			  image.setVisibility(View.VISIBLE);
	    		  }
	    	  }else{
	    		  if(image != null){
					   image.setVisibility(View.GONE);
	    		  }
				}
	      }
	    });
   }
	
	public void SetMask(final boolean ismask){
		this.isMask = ismask;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Multiplying by #666666 darkens every pixel; multiplying by white leaves colors
				// unchanged, which removes the mask.
				if(ismask){
					if(image != null){
						image.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.MULTIPLY);
					}
				}else{
					if(image != null){
						image.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					}
				}
			}
		});
	}
	  
	/**
	 * Schedules a one-shot rotation that fires changeCount seconds later on the timer's own
	 * thread. Any timer held in changeTimer is cancelled first, so that field never has two
	 * rotations pending.
	 */
	private void startTimer(){
		if(changeTimer != null){
			changeTimer.cancel();
			changeTimer = null;
		}
    	final Timer timer = new Timer();
    	changeTimer = timer;
    	TimerTask timertask = new TimerTask() {
			@Override
			public void run() {
				// The timer is cancelled from inside its own task to end its thread; setViewImage
				// starts a new one.
				timer.cancel();
				changeTimer = null;
				currentIndex++;
				// Trace with 3 responses: index 1 advances to 2, and 2+1>3 is false, so image 2
				// shows. The next tick makes it 3, 4>3 holds, and the ads are requested again.
				if(currentIndex+1 > nativeResponses.size()){
					currentIndex = 0;
					reLoad();
				}else{	
					// Skips ahead to the next non-null bitmap; if none remain, a fresh request is
					// made instead.
					boolean isHaveImage = calcIndex();
			    	if(isHaveImage){
			    		setViewImage();
			    		SetMargins();
			    	}else{
			    		currentIndex = 0;
			    		reLoad();
			    	}
				}
			}
		};
		changeTimer.schedule(timertask, changeCount*1000);
    }
    
	/**
	 * Teardown and the new Load run in one UI-thread task, so the old ImageView is removed before
	 * the new one is added.
	 */
	private void reLoad(){
    	final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(image!=null){
					image.setImageBitmap(null);
				}
				image = null;
				bitmaps=null;
				if(nativeResponses!=null){
					nativeResponses.clear();
				}
				nativeResponses=null;
				if(adView!=null){
					adView.destroy();
				}
				adView = null;
				if(layout != null){
					layout.removeAllViews();
				}
				bannerHeight=0;
				currentIndex=0;
				Load(layout);
			}
		});
	}
	
    /**
     * Scans from currentIndex onward and moves currentIndex to the first non-null bitmap; for
     * example, [null, b1, b2] with index 0 becomes 1. Returns false and leaves the index unchanged
     * when no non-null entry remains.
     */
    private boolean calcIndex(){
    	boolean isHaveImage = false;
    	for(int i = currentIndex; i <= bitmaps.length-1; i++){
    		if(bitmaps[i] != null){
    			currentIndex = i;
    			isHaveImage = true;
    			break;
    		}
    	}    	
    	return isHaveImage;	
    }
    
    /**
     * Records the impression, then sizes the banner to fill the shorter screen side while keeping
     * the bitmap's aspect ratio. A 640x100 bitmap on a 1080x1920 screen gives width 1080 and
     * height (int)(100*1080/640)=168. The size math runs on the caller's thread, the view work on
     * the UI thread.
     */
    private void setViewImage(){
    	showReport(currentIndex);
		final Bitmap bitmap = bitmaps[currentIndex];
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager()
				.getDefaultDisplay().getMetrics(dm);

			int screenHeight = dm.heightPixels;
			int screenWidth = dm.widthPixels;

			// In landscape the height is the shorter side, so it becomes the banner width.
			if (screenHeight < screenWidth) {

				bannerHeight = (int) (height * ((float) screenHeight / width));
				bannerWidth = screenHeight;
			} else {
				bannerHeight = (int) (height * ((float) screenWidth / width));
				bannerWidth = screenWidth;
			}
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				image.setImageBitmap(null);
				image.setImageBitmap(bitmap);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				//图片的点击事件
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.OnClick("BDNativeBanner:OnClick");
						clickReport(currentIndex);
					}

				});
				// OnShow reports the newly computed height, and the rotation timer starts only
				// after the bitmap is on screen.
				listener.OnShow("BDNativeBanner:OnShow", bannerHeight);
				startTimer();
			}
		});
    }
    
    /**
     * Downloads all URLs in one task and branches on the returned tag. On "fail" it tears down and
     * reports failure. On "ready" it copies the array and shows the first usable image, or tears
     * down if every bitmap is null.
     */
    private void fetchimage(String []urls){
    	urlimage = new DownImage(-1);
    	urlimage.FreedomLoadTask(new DownImage.FreedomCallback() {
			@Override
			public void imageLoaded(Bitmap []images,String tag) {
				if(tag.equals("fail")){
					if(image!=null){
						image.setImageBitmap(null);
					}
					image = null;
					bitmaps=null;
					if(nativeResponses!=null){
						nativeResponses.clear();
					}
					nativeResponses=null;
					if(adView!=null){
						adView.destroy();
					}
					adView = null;
					if(layout != null){
						layout.removeAllViews();
					}
					bannerHeight=0;
					currentIndex=0;
					if(listener != null){
						listener.OnFailed("BDNativeBanner:OnFailed image is null");
					}
				}else if(tag.equals("ready")){
					currentIndex = 0;
					bitmaps = images.clone();
					boolean isHaveImage = calcIndex();
			    	if(isHaveImage){
			    		if(listener != null){
			    			listener.OnReady("BDNativeBanner:OnReady");
			    		}		
			    		setViewImage();
			    		SetMargins();
			    	}else{
			    		if(image!=null){
							image.setImageBitmap(null);
						}
						image = null;
						bitmaps=null;
						if(nativeResponses!=null){
							nativeResponses.clear();
						}
						nativeResponses=null;
						if(adView!=null){
							adView.destroy();
						}
						adView = null;
						if(layout != null){
							layout.removeAllViews();
						}
						bannerHeight=0;
						currentIndex=0;
						if(listener != null){
							listener.OnFailed("BDNativeBanner:OnFailed image is null");
						}
			    	}
				}
				// Cleared once the task has reported, so destroy only cancels a download that is
				// still running.
				urlimage = null;
			}
		});
		urlimage.execute(urls);
    }

	/**
	 * The index is bounds-checked, so a click after the responses were cleared, or replaced by a
	 * shorter list, does nothing.
	 */
	private void clickReport(int index) {
		if (nativeResponses != null && nativeResponses.size() > 0 && index >= 0 && index <= nativeResponses.size()-1) {
			NativeResponse nativeResponse = nativeResponses.get(index);
			nativeResponse.handleClick(layout);
		}
	}

	/**
	 * Uses the same guard as clickReport and records the impression for the response paired with
	 * the shown bitmap.
	 */
	private void showReport(int index) {
		if (nativeResponses != null && nativeResponses.size() > 0 && index >= 0 && index <= nativeResponses.size()-1) {
			NativeResponse nativeResponse = nativeResponses.get(index);
			nativeResponse.recordImpression(layout);
		}
	}
	
}
