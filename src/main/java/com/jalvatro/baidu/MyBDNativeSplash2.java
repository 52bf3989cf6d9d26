/*
 * Shows a native-ad splash that splits the screen into two or four panels, each holding one ad
 * image with a blurred copy behind it. Load requests ads on the UI thread, and the SDK callback
 * passes the image URLs to fetchimage. When the download is ready, calcIndex picks the first two
 * or four non-null bitmaps, and setViewImage2 or setViewImage4 builds the panels, records
 * impressions and starts the auto-close timer. The close button or the timer then calls destroy,
 * which removes the panels and reports OnClose. Every failure path clears the same shared fields
 * and reports OnFailed.
 */
package com.jalvatro.baidu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class MyBDNativeSplash2 extends MySplash
{	
	/**
	 * Native ad requester created in Load. Every failure path and destroy call destroy() on it and
	 * set it to null.
	 */
	private BaiduNative adView;
	/**
	 * Responses from onNativeLoad. Position i matches urls[i] and bitmaps[i], so clickReport and
	 * showReport use the currentIndex values to find the ad behind a panel.
	 */
	private List<NativeResponse> nativeResponses;
	
	/**
	 * Pending auto-close timer. startTimer cancels any existing one first, so at most one is
	 * scheduled. It is written from the UI thread and from the timer's own thread.
	 */
	private Timer changeTimer;
	
	/**
	 * Download task for the ad images. It is dropped in its callback once a result arrives.
	 */
	private DownImageCount urlimage;
	
	/**
	 * Copy of the downloaded images, in the same order as nativeResponses. Entries can be null,
	 * and calcIndex skips those.
	 */
	private Bitmap[] bitmaps;
	
	/**
	 * Panels. setViewImage2 creates only layout1 and layout2; setViewImage4 creates all four
	 * quadrants.
	 */
	private FrameLayout layout1, layout2, layout3, layout4;//延展模式布局
	
	/**
	 * Created in Load before the ad request, then filled and attached by setViewImage2 or
	 * setViewImage4.
	 */
	private ImageView image1, image2, image3, image4;
	
	/**
	 * Panel count chosen by the ready callback: 2 or 4. It stays 0 until then. calcIndex uses it
	 * to decide how many slots it must fill.
	 */
	private int imageCount = 0;
	
	/**
	 * Width of one panel. Load sets it from the screen width and top, and setViewImage2 and
	 * setViewImage4 set it to half the screen width before laying out.
	 */
	private int layoutWidth = 0;
	
	/**
	 * Index into bitmaps and nativeResponses for each panel, where -1 means no index yet.
	 * calcIndex fills these slots in order 1 to 4.
	 */
	private int currentIndex1 = -1;
	private int currentIndex2 = -1;
	private int currentIndex3 = -1;
	private int currentIndex4 = -1;

	/**
	 * Seconds before the splash closes itself. startTimer multiplies it by 1000, so 4 gives a 4000
	 * ms delay.
	 */
	private int changeCount = 4;
	
	/**
	 * All setup runs inside runOnUiThread. The ad result comes back later through the listener, so
	 * this method returns before any ad is shown.
	 */
	public void Load(FrameLayout adlayout) 
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				//---初始化AdView
				AdView.setAppSid(activity, appID);
				//---设置主题风格，修改应用内浏览器标题栏的颜色
				AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_BLUE_THEME);
				
				// The ImageViews exist before the request is made, so the failure paths below can
				// clear them whichever callback fires first.
				image1 = new ImageView(UnityPlayer.currentActivity);
				image2 = new ImageView(UnityPlayer.currentActivity);
				image3 = new ImageView(UnityPlayer.currentActivity);
				image4 = new ImageView(UnityPlayer.currentActivity);
		
				// The listener has two outcomes. A non-empty result moves on to image download,
				// while an empty result or an error tears everything down.
				adView = new BaiduNative(activity, splashID, new BaiduNative.BaiduNativeNetworkListener() {
					
							@Override
							public void onNativeLoad(List<NativeResponse> loadedLists) {
								
								// A null or empty result counts as a failure. State is cleared,
								// OnFailed is reported, and the method returns before urls is
								// built.
								if (loadedLists == null || loadedLists.size() <= 0) {
									if (image1 != null) image1.setImageBitmap(null);
									image1 = null;
									if (image2 != null) image2.setImageBitmap(null);
									image2 = null;
									if (image3 != null) image3.setImageBitmap(null);
									image3 = null;
									if (image4 != null) image4.setImageBitmap(null);
									image4 = null;
									
									bitmaps = null;
									
									if (nativeResponses != null) nativeResponses.clear();
									nativeResponses = null;
									
									// The requester is destroyed from inside its own callback. Any
									// later reference to adView therefore finds null.
									if (adView != null) adView.destroy();
									adView = null;
									
									// The panels are only created after images download, so at
									// this stage these are normally null and the checks skip them.
									if (layout1 != null) layout1.removeAllViews();
									if (layout2 != null) layout2.removeAllViews();
									if (layout3 != null) layout3.removeAllViews();
									if (layout4 != null) layout4.removeAllViews();
									
									listener.OnFailed("BDNativeSplash2:OnFailed");
									return;
								}
								
								// One URL slot per response. The size is at least 1 here because
								// the empty case returned above.
								String[] urls = new String[loadedLists.size()];
								
								nativeResponses = loadedLists;
								
								// Fills urls[0..size-1] with the image URLs in response order, so
								// download position i lines up with nativeResponses position i.
								for (int i = 0; i < loadedLists.size(); i++) {
									urls[i] = loadedLists.get(i).getImageUrl();
								}
								
								fetchimage(urls);
							}
							
							@Override
							public void onNativeFail(NativeErrorCode error) {
								
								if (image1 != null) image1.setImageBitmap(null);
								image1 = null;
								if (image2 != null) image2.setImageBitmap(null);
								image2 = null;
								if (image3 != null) image3.setImageBitmap(null);
								image3 = null;
								if (image4 != null) image4.setImageBitmap(null);
								image4 = null;
								
								bitmaps = null;
								
								if (nativeResponses != null) nativeResponses.clear();
								nativeResponses = null;
								
								if (adView != null) adView.destroy();
								adView = null;
								
								if (layout1 != null) layout1.removeAllViews();
								if (layout2 != null) layout2.removeAllViews();
								if (layout3 != null) layout3.removeAllViews();
								if (layout4 != null) layout4.removeAllViews();
								
								listener.OnFailed("BDNativeSplash2:OnFailed");
							}
						});
				// The request is sent only after the listener is attached. The SDK answers through
				// onNativeLoad or onNativeFail.
				RequestParameters requestParameters = new RequestParameters.Builder()
						.downloadAppConfirmPolicy(3)
						.build();
				adView.makeRequest(requestParameters);
				
				DisplayMetrics metric = new DisplayMetrics();
				UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		        int screenWidth = metric.widthPixels;
				// For example, a 1920-pixel-wide screen with top = 100 gives (1920 - 100) / 2 =
				// 910.
				layoutWidth = (screenWidth - top) / 2;
				
			}
		});
	}
	
	/**
	 * Stores the ids that Load's runnable reads, so this is expected to be called before Load.
	 */
	public void SetID(String appID, String splashID) 
	{
		this.appID = appID;
		this.splashID = splashID;
	}
	
	/**
	 * top is subtracted from the screen width when Load computes layoutWidth.
	 */
	public void SetTop(int top)
	{
		this.top = top;
	}
	
	/**
	 * Walks bitmaps in order and gives each non-null bitmap the first slot still at -1. It stops
	 * as soon as imageCount slots are filled and returns false if the array runs out first. For
	 * example, with bitmaps [null, A, B, null, C] and imageCount 2, slot 1 gets 1, slot 2 gets 2,
	 * and the loop returns true at i = 2, leaving slots 3 and 4 at -1. Slots already set before
	 * the call are kept.
	 */
	private boolean calcIndex()
	{
		boolean isok = false;
		
		// bitmaps is non-null here because the only caller assigns it just before calling this
		// method.
		for (int i = 0; i <= bitmaps.length - 1; i++) {
			if (bitmaps[i] != null) {
				if (currentIndex1 == -1) {
					currentIndex1 = i;
				} else if (currentIndex2 == -1) {
					currentIndex2 = i;
				} else if (currentIndex3 == -1) {
					currentIndex3 = i;
				} else if (currentIndex4 == -1) {
					currentIndex4 = i;
				}
				
				// If imageCount is neither 2 nor 4, neither branch matches and the method returns
				// false.
				if (imageCount == 2) {
					if (currentIndex1 != -1 && currentIndex2 != -1) {
						isok = true;
						break;
					}
				} else if (imageCount == 4) {
					if (currentIndex1 != -1 && currentIndex2 != -1 && currentIndex3 != -1 && currentIndex4 != -1) {
						isok = true;
						break;
					}
				}
			}
		}
		
		return isok;
	}
	
	/**
	 * Downloads every ad image and routes the result by key: "fail" tears down, and "ready" with a
	 * usable count goes on to layout.
	 */
	private void fetchimage(String[] urls) {
		// The 3000 is passed straight to DownImageCount; its meaning lies in that class.
		urlimage = new DownImageCount(3000);
		urlimage.FreedomLoadTask(new DownImageCount.FreedomCallback() {
			
			public void imageLoaded(Bitmap[] images, String key, int count) {
				
				// Download failure. The listener is null-checked here, unlike in the ad callbacks
				// in Load.
				if (key.equals("fail")) {
					if (image1 != null) image1.setImageBitmap(null);
					image1 = null;
					if (image2 != null) image2.setImageBitmap(null);
					image2 = null;
					if (image3 != null) image3.setImageBitmap(null);
					image3 = null;
					if (image4 != null) image4.setImageBitmap(null);
					image4 = null;
					
					bitmaps = null;
					
					if (nativeResponses != null) nativeResponses.clear();
					nativeResponses = null;
					
					if (adView != null) adView.destroy();
					adView = null;
					
					if (layout1 != null) layout1.removeAllViews();
					if (layout2 != null) layout2.removeAllViews();
					if (layout3 != null) layout3.removeAllViews();
					if (layout4 != null) layout4.removeAllViews();
					
					if (listener != null) listener.OnFailed("BDNativeSplash2:OnFailed image is null");
					
				} else if (key.equals("ready")) {
					
					// Only 2 or at least 4 images are accepted. For example, count 3 fails, while
					// count 5 uses four panels and the fifth image is never placed.
					if (count == 2) {
						imageCount = 2;
					} else if (count >= 4) {
						imageCount = 4;
					} else {
						if (image1 != null) image1.setImageBitmap(null);
						image1 = null;
						if (image2 != null) image2.setImageBitmap(null);
						image2 = null;
						if (image3 != null) image3.setImageBitmap(null);
						image3 = null;
						if (image4 != null) image4.setImageBitmap(null);
						image4 = null;
						
						bitmaps = null;
						
						if (nativeResponses != null) nativeResponses.clear();
						nativeResponses = null;
						
						if (adView != null) adView.destroy();
						adView = null;
						
						if (layout1 != null) layout1.removeAllViews();
						if (layout2 != null) layout2.removeAllViews();
						if (layout3 != null) layout3.removeAllViews();
						if (layout4 != null) layout4.removeAllViews();
						
						if (listener != null) listener.OnFailed("BDNativeSplash2:OnFailed image is null");
						// Cleared here because the return skips the shared clear at the end of the
						// callback.
						urlimage = null;
						return;
					}
					
					// The array is shallow-copied, so bitmaps holds the same Bitmap objects as
					// images but is its own array.
					bitmaps = images.clone();
					// Fails when fewer non-null bitmaps are found than imageCount needs, for
					// example two null downloads out of four.
					boolean isok = calcIndex();
					
					if (isok) {
						if (imageCount == 2) {
    						setViewImage2();
    					} else if (imageCount == 4) {
    						setViewImage4();
    					}
					} else {
						// Not enough usable bitmaps, so tear down and report failure just as on a
						// failed download.
						if (image1 != null) image1.setImageBitmap(null);
						image1 = null;
						if (image2 != null) image2.setImageBitmap(null);
						image2 = null;
						if (image3 != null) image3.setImageBitmap(null);
						image3 = null;
						if (image4 != null) image4.setImageBitmap(null);
						image4 = null;
						
						bitmaps = null;
						
						if (nativeResponses != null) nativeResponses.clear();
						nativeResponses = null;
						
						if (adView != null) adView.destroy();
						adView = null;
						
						if (layout1 != null) layout1.removeAllViews();
						if (layout2 != null) layout2.removeAllViews();
						if (layout3 != null) layout3.removeAllViews();
						if (layout4 != null) layout4.removeAllViews();
						
						if (listener != null) listener.OnFailed("BDNativeSplash2:OnFailed image is null");
					}
					
				}
				// Runs for every key except the early-return path above. Any key other than "fail"
				// or "ready" does nothing else.
				urlimage = null;
			}
		});
		urlimage.execute(urls);
	}
	
	/**
	 * Impressions are recorded once the panels are built. Only img2's size drives the close
	 * button's position.
	 */
	private void setViewImage2() 
	{
		// The indices come from calcIndex, so both bitmaps are non-null. They are captured as
		// finals for the UI runnable.
		final Bitmap img1 = bitmaps[currentIndex1];
		final Bitmap img2 = bitmaps[currentIndex2];
		final int imgWidth = img2.getWidth();
		final int imgHeight = img2.getHeight();
		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
		        DisplayMetrics metric = new DisplayMetrics();
		     	UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
				
				int screenWidth = metric.widthPixels;
				// Half the screen width, so each panel covers one half.
				layoutWidth = (int) (screenWidth / 2.0f);
				int layoutHeight = metric.heightPixels;
				
				layout1 = new FrameLayout(activity);
				// The right margin confines layout1 to the left half; on a 1920-pixel screen
				// layout1 covers 0–960 and layout2 covers 960–1920.
				LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params1.setMargins(0, 0, layoutWidth, 0);
				activity.addContentView(layout1, params1);
				layout2 = new FrameLayout(activity);
				LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params2.setMargins(layoutWidth, 0, 0, 0);
				activity.addContentView(layout2, params2);
				
				image1.setImageBitmap(img1);
				image1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex1, layout1);
					}
				});
                // Added without explicit params, so the image fills layout1 and FIT_CENTER
                // letterboxes it within the half.
                layout1.addView(image1);
                // The blur background is set only on API 22 and above. On older devices the panel
                // has no background.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout1.setBackgroundDrawable(BlurImageview.BlurImages(img1, activity));
                }
                
                image2.setImageBitmap(img2);
                image2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex2, layout2);
					}
				});
                layout2.addView(image2);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout2.setBackgroundDrawable(BlurImageview.BlurImages(img2, activity));
                }
                
				// Fits img2 inside one half-panel. For example, with a 960x1080 panel and a
				// 1280x720 image, layoutS is about 0.889, below imageS of about 1.778, so the
				// width becomes 960 and the height becomes 720 * 960 / 1280 = 540.
				int layoutW = layoutWidth;
				int layoutH = layoutHeight;
				int realImageWidth = 0;
				int realImageHeight = 0;
				float layoutS = (float) layoutW / layoutH;
				float imageS = (float) imgWidth / imgHeight;
				if(layoutS >= imageS){
					//图片要缩放的比例
					realImageWidth = (int) (((float) layoutH / imgHeight) * imgWidth);
					realImageHeight = layoutH;
				} else {
					realImageWidth = layoutW;
					realImageHeight = (int) (((float) layoutW / imgWidth) * imgHeight);
					
					Log.i("unity", "layoutH " + layoutH);
					Log.i("unity", "realImageWidth " + realImageWidth);
					Log.i("unity", "realImageHeight " + realImageHeight);
				}

				// The close button triggers onButtonClose, which cancels the timer before destroy.
				ImageView closeButton = new ImageView(activity);
				
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onButtonClose();
					}
				});
				closeButton.setClickable(true);
				closeButton.bringToFront();

				closeButton.setImageBitmap(MResource.getImageFromAssetsFile(activity, "iClose.png"));

				// Scale relative to a 1920-pixel-wide screen; at 1280 pixels scale is about 0.667.
				float scale = screenWidth / 1920.0f;
				closeButton.setScaleX(scale);
				closeButton.setScaleY(scale);

				final RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The image is centred, so with the numbers above and scale = 1, rightMargin =
				// 10 + (960-720)/2 = 130 and topMargin = 10 + (1080-1080)/2 = 10.
				lpClose.rightMargin = (int) (10.0f * scale + (layoutW - realImageWidth) / 2);
				lpClose.topMargin = (int) (10.0f * scale + (layoutH - realImageHeight) / 2);

				// A full-size RelativeLayout inside layout2 hosts the close button, so
				// ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT anchor it to the right panel's corner.
				// It is added after image2, so it draws above it.
				RelativeLayout rLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams rLayoutLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rLayoutLP.setMargins(0, 0, 0, 0);
				layout2.addView(rLayout, rLayoutLP);
				rLayout.addView(closeButton, lpClose);
				
				// Each impression is recorded with the panel showing that ad. OnShow follows, and
				// only then does the close countdown begin.
				showReport(currentIndex1, layout1);
				showReport(currentIndex2, layout2);
				listener.OnShow("BDNativeSplash2:OnShow");
				
                startTimer();
			}
		});
	}
	
	private void setViewImage4() 
	{
		// The indices come from calcIndex with imageCount 4, so all four bitmaps are non-null.
		// img2's size is used only for the close-button position.
		final Bitmap img1 = bitmaps[currentIndex1];
		final Bitmap img2 = bitmaps[currentIndex2];
		final Bitmap img3 = bitmaps[currentIndex3];
		final Bitmap img4 = bitmaps[currentIndex4];
		final int imgWidth = img2.getWidth();
		final int imgHeight = img2.getHeight();
		
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
		        DisplayMetrics metric = new DisplayMetrics();
		        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
				
				
				// Each margin pair leaves one quadrant. On a 1920x1080 screen each quadrant is
				// 960x540: layout1 top-left, layout2 top-right, layout3 bottom-left, layout4
				// bottom-right.
				layoutWidth = metric.widthPixels / 2;
				int layoutHeight = metric.heightPixels / 2;

				layout1 = new FrameLayout(activity);
				LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params1.setMargins(0, 0, layoutWidth, layoutHeight);
				activity.addContentView(layout1, params1);

				layout2 = new FrameLayout(activity);
				LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params2.setMargins(layoutWidth, 0, 0, layoutHeight);
				activity.addContentView(layout2, params2);
				
				layout3 = new FrameLayout(activity);
				LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params3.setMargins(0, layoutHeight, layoutWidth, 0);
				activity.addContentView(layout3, params3);

				layout4 = new FrameLayout(activity);
				LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
				params4.setMargins(layoutWidth, layoutHeight, 0, 0);
				activity.addContentView(layout4, params4);
				
				int screenHeight = metric.heightPixels;
				int screenWidth = metric.widthPixels;
				float screenW = screenWidth / 2.0f;
				float screenH = screenHeight / 2.0f;
				float frameW = 0;
				float frameH = 0;
				int width;
				int height;
				// A quadrant has the same aspect ratio as the whole screen, so comparing against
				// screenRatio fits each image inside screenW x screenH. For example, a 1280x720
				// image on a 1920x1080 screen has equal ratios, giving frameW = 540 / 720 * 1280 =
				// 960 and frameH = 540.
				float screenRatio = (float) screenWidth / screenHeight;
				float imageRatio = (float) img1.getWidth() / img1.getHeight();
                if (screenRatio >= imageRatio) {
                    frameW = (int) ((screenH / img1.getHeight()) * img1.getWidth());
                    frameH = (int) screenH;
                } else {
                    frameH = (int) ((screenW / img1.getWidth()) * img1.getHeight());
                    frameW = (int) screenW;
                }
                width = (int) frameW;
                height = (int) frameH;
                
				image1.setImageBitmap(img1);
				image1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex1, layout1);
					}
				});
                // Bottom-right gravity in the top-left quadrant pushes image1 toward the screen
                // centre. The other quadrants mirror this, so all four images meet in the middle.
                LayoutParams params_i1 = new LayoutParams(width, height, Gravity.BOTTOM | Gravity.RIGHT);
                layout1.addView(image1, params_i1);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout1.setBackgroundDrawable(BlurImageview.BlurImages(img1, activity));
                }
                
                imageRatio = (float) img2.getWidth() / img2.getHeight();
                if (screenRatio >= imageRatio) {
                    frameW = (int) ((screenH / img2.getHeight()) * img2.getWidth());
                    frameH = (int) screenH;
                } else {
                    frameH = (int) ((screenW / img2.getWidth()) * img2.getHeight());
                    frameW = (int) screenW;
                }
                width = (int) frameW;
                height = (int) frameH;
                
                image2.setImageBitmap(img2);
                image2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex2, layout2);
					}
				});
                LayoutParams params_i2 = new LayoutParams(width, height, Gravity.BOTTOM | Gravity.LEFT);
                layout2.addView(image2, params_i2);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout2.setBackgroundDrawable(BlurImageview.BlurImages(img2, activity));
                }
                
				// Same fit as in setViewImage2, but against a quadrant, and based on img2 because
				// the close button sits on layout2.
				int layoutW = (int) screenW;
				int layoutH = (int) screenH;
				int realImageWidth = 0;
				int realImageHeight = 0;
				float layoutS = (float) layoutW / layoutH;
				float imageS = (float) imgWidth / imgHeight;
				if(layoutS >= imageS){
					//图片要缩放的比例
					realImageWidth = (int) (((float) layoutH / imgHeight) * imgWidth);
					realImageHeight = layoutH;
				} else {
					realImageWidth = layoutW;
					realImageHeight = (int) (((float) layoutW / imgWidth) * imgHeight);
				}

				ImageView closeButton = new ImageView(activity);
				
				closeButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						onButtonClose();
					}
				});
				closeButton.setClickable(true);
				closeButton.bringToFront();

				closeButton.setImageBitmap(MResource.getImageFromAssetsFile(activity, "iClose.png"));

				float scale = screenWidth / 1920.0f;
				closeButton.setScaleX(scale);
				closeButton.setScaleY(scale);

				final RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// image2 sits at the bottom-left of layout2, so all unused width is on the right
				// and all unused height is on the top. These margins put the close button near the
				// image's top-right corner, inset by 10*scale.
				lpClose.rightMargin = (int) (10.0f * scale + (screenW - realImageWidth));
				lpClose.topMargin = (int) (10.0f * scale + (screenH - realImageHeight));

				RelativeLayout rLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams rLayoutLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rLayoutLP.setMargins(0, 0, 0, 0);
				// The close button goes in layout2, the top-right quadrant, over its image's
				// corner.
				layout2.addView(rLayout, rLayoutLP);
				rLayout.addView(closeButton, lpClose);
				
				// img3 is fitted the same way and anchored top-right in the bottom-left quadrant,
				// toward the centre.
				imageRatio = (float) img3.getWidth() / img3.getHeight();
                if (screenRatio >= imageRatio) {
                    frameW = (int) ((screenH / img3.getHeight()) * img3.getWidth());
                    frameH = (int) screenH;
                } else {
                    frameH = (int) ((screenW / img3.getWidth()) * img3.getHeight());
                    frameW = (int) screenW;
                }
                width = (int) frameW;
                height = (int) frameH;
                
                image3.setImageBitmap(img3);
                image3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex3, layout3);
					}
				});
                LayoutParams params_i3 = new LayoutParams(width, height, Gravity.TOP | Gravity.RIGHT);
                layout3.addView(image3, params_i3);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout3.setBackgroundDrawable(BlurImageview.BlurImages(img3, activity));
                }
                
                // img4 is fitted the same way and anchored top-left in the bottom-right quadrant,
                // toward the centre.
                imageRatio = (float) img4.getWidth() / img4.getHeight();
                if (screenRatio >= imageRatio) {
                    frameW = (int) ((screenH / img4.getHeight()) * img4.getWidth());
                    frameH = (int) screenH;
                } else {
                    frameH = (int) ((screenW / img4.getWidth()) * img4.getHeight());
                    frameW = (int) screenW;
                }
                width = (int) frameW;
                height = (int) frameH;
                
                image4.setImageBitmap(img4);
                // Unlike the other three images, this one stretches to its view bounds. Those
                // bounds already follow the image's ratio, apart from integer truncation.
                image4.setScaleType(ImageView.ScaleType.FIT_XY);
                image4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickReport(currentIndex4, layout4);
					}
				});
                LayoutParams params_i4 = new LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
                layout4.addView(image4, params_i4);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                {
                	layout4.setBackgroundDrawable(BlurImageview.BlurImages(img4, activity));
                }
				
				// One impression per quadrant, each reported against its own panel, before OnShow
				// and the timer.
				showReport(currentIndex1, layout1);
				showReport(currentIndex2, layout2);
				showReport(currentIndex3, layout3);
				showReport(currentIndex4, layout4);
				listener.OnShow("BDNativeSplash2:OnShow");
				
				startTimer();
			}
		});
	}
	
	/**
	 * Cancels the pending timer first, so the timer task cannot start a second destroy after the
	 * close button's.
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
	
	/**
	 * The task captures its own Timer in a local, so it cancels the Timer that scheduled it even
	 * if changeTimer has been reassigned. The task runs on the Timer's thread, and destroy moves
	 * the teardown onto the UI thread.
	 */
	private void startTimer()
	{
		if(changeTimer != null)
		{
			changeTimer.cancel();
			changeTimer = null;
		}
		
		final Timer timer = new Timer();
		changeTimer = timer;
		TimerTask tt = new TimerTask()
		{
			public void run()
			{
				timer.cancel();
				changeTimer = null;
				destroy();
			}
		};
		// With changeCount 4, the splash closes 4000 ms after startTimer.
		changeTimer.schedule(tt, changeCount * 1000);
	}
	
	/**
	 * View teardown must happen on the UI thread, and this method may be called from the timer
	 * thread, so the work is posted with runOnUiThread.
	 */
	private void destroy()
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (image1 != null) image1.setImageBitmap(null);
				image1 = null;
				if (image2 != null) image2.setImageBitmap(null);
				image2 = null;
				if (image3 != null) image3.setImageBitmap(null);
				image3 = null;
				if (image4 != null) image4.setImageBitmap(null);
				image4 = null;
				
				bitmaps = null;
				
				if (nativeResponses != null) nativeResponses.clear();
				nativeResponses = null;

				if (adView != null) adView.destroy();
				adView = null;
				
				// Each panel is detached from the parent that addContentView gave it. In two-panel
				// mode, layout3 and layout4 were never created, so their checks skip them.
				if (layout1 != null) {
					// Dropping the background releases the blurred drawable along with the child
					// views.
					layout1.setBackgroundDrawable(null);
					layout1.removeAllViews();
					ViewGroup vg = (ViewGroup) layout1.getParent();
			    	vg.removeView(layout1);
				}
				layout1 = null;
				
				if (layout2 != null) {
					layout2.setBackgroundDrawable(null);
					layout2.removeAllViews();
					ViewGroup vg = (ViewGroup) layout2.getParent();
					vg.removeView(layout2);
				}
				layout2 = null;
				
				if (layout3 != null) {
					layout3.setBackgroundDrawable(null);
					layout3.removeAllViews();
					ViewGroup vg = (ViewGroup) layout3.getParent();
					vg.removeView(layout3);
				}
				layout3 = null;
				
				if (layout4 != null) {
					layout4.setBackgroundDrawable(null);
					layout4.removeAllViews();
					ViewGroup vg = (ViewGroup) layout4.getParent();
					vg.removeView(layout4);
				}
				layout4 = null;
				
				// Unlike the failure paths, this one reports OnClose, whether the close came from
				// the button or the timer.
				if(listener != null)
				{
					listener.OnClose("BDNativeSplash2:OnClose");
				}
			}
		});
	}
	
	/**
	 * Forwards a tap on a panel to the matching ad response. After teardown nativeResponses is
	 * null, and an index of -1 is out of range, so both cases are ignored.
	 */
	private void clickReport(int clickIndex, FrameLayout flayout)
	{
		if (nativeResponses == null || nativeResponses.size() <= 0) {
			return;
		}
		
		if (clickIndex < 0 || clickIndex > nativeResponses.size() - 1) {
			return;
		}
		
		nativeResponses.get(clickIndex).handleClick(flayout);
	}
	
	/**
	 * Records an impression for one panel's ad, with the same guards as clickReport: no responses
	 * or an out-of-range index does nothing.
	 */
	private void showReport(int showIndex, FrameLayout flayout)
	{
		if (nativeResponses == null || nativeResponses.size() <= 0) {
			return;
		}
		
		if (showIndex < 0 || showIndex > nativeResponses.size() - 1) {
			return;
		}
		
		nativeResponses.get(showIndex).recordImpression(flayout);
	}
}
