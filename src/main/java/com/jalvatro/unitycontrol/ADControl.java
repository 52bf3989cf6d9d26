/*
 * ADControl is a single shared object that connects the Unity game to several ad wrappers. It
 * reads Umeng online-config parameters that hold JSON, takes ad IDs and per-channel provider
 * weights from them, and uses a weighted random draw to pick one provider for the banner, splash
 * and exit-native slots. The result of each draw is kept as an int type code. The show methods
 * later build the matching wrapper, load it into a full-screen overlay and report each state back
 * to a Unity object through UnitySendMessage. init must run first: it sets the receiver name, the
 * overlay, the channel and the version, and only then are the configs built. buildForAD runs
 * before the other builders so their "_on" checks can see its switches, and buildForSplash shows
 * the splash as soon as it has picked one.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvatro.baidu.MyBDBanner;
import com.jalvatro.baidu.MyBDNative;
import com.jalvatro.baidu.MyBDNativeBanner;
import com.jalvatro.baidu.MyBDNativeSplash1;
import com.jalvatro.baidu.MyBDNativeSplash2;
import com.jalvatro.baidu.MyBDSplash;
import com.jalvatro.gdt.MyGDTBanner;
import com.jalvatro.gdt.MyGDTSplash;
import com.jalvatro.guohui.MyGHBanner;
import com.jalvatro.guohui.MyGHSplash;
import com.jalvatro.myadbase.MyBanner;
import com.jalvatro.myadbase.MyBannerListener;
import com.jalvatro.myadbase.MyNative;
import com.jalvatro.myadbase.MyNativeListener;
import com.jalvatro.myadbase.MySplash;
import com.jalvatro.myadbase.MySplashListener;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADControl {
	/**
	 * The instance is created eagerly when the class loads, and the constructor is private, so
	 * getInstance is the only way to reach it.
	 */
	private final static ADControl single = new ADControl();
	
	public static ADControl getInstance()
    {
        return single;
    }
	
	/**
	 * Holds the pending online-config fetch between getData and its callback, which destroys it
	 * and clears it.
	 */
	private MyUMOnline umonline;
	
	/**
	 * The overlay that every Load call receives. It stays null until the UI runnable in init has
	 * run, so a show call made before then passes null to the wrapper.
	 */
	private FrameLayout layout = null;
	
	/**
	 * The key that picks the per-channel object or array in every config value. This default is
	 * kept when the manifest has no UMENG_CHANNEL meta-data or the package lookup fails.
	 */
	private String UMChannel  = "johong";
	/**
	 * Replaced by the package versionName in init. It is matched by substring against the
	 * "version" field of each override entry.
	 */
	private String AppVersion = "1.0.0";
	/**
	 * Flat map of ad settings keyed "<slot>_app_id", "<slot>_id" and "<slot>_on". buildForAD fills
	 * it first, the per-channel banner, splash and native configs then overwrite the IDs, and the
	 * show methods read from it.
	 */
	private HashMap<String, String> myIDs = new HashMap<String, String>();
	public ADSTATE bannerState = ADSTATE.NONE;
	private MyBanner currentBanner;
	private MySplash currentSplash;
	private MyNative myNativeExit;
	/**
	 * Type codes: banner 0 none, 1 gdt, 2 bd, 3 api, 4 bdNative; splash uses 0 to 5 in the same
	 * way, adding bdNative1 and bdNative2; exit native is 0 or 2.
	 */
	private int bannerType = 0;
	private int splashType = 0;
	private int nativeExitType = 0;
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage callback. It is null until
	 * init stores it.
	 */
	private String unityADobject;

    private ADControl() {
    }
    
    /**
     * Stores the receiver name, then does the rest on the UI thread: the overlay, the channel and
     * version lookup, and finally getUMOnlineData. Because the fetch runs last, every
     * channel-keyed lookup sees the real channel and version.
     */
    public void init(String obj) {
    	unityADobject = obj;
    	final Activity activity = UnityPlayer.currentActivity;
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				// The overlay is added only once, so ads load into a layer covering the whole
				// activity.
				if (layout == null) {
			    	layout = new FrameLayout(activity);
			    	// addContentView adds the frame on top of the activity's existing content
			    	// instead of replacing it.
			    	activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			    	layout.setFocusable(true);
			    	layout.setFocusableInTouchMode(true);
				}
				
				try {
				    // GET_META_DATA is required for appInfo.metaData to be filled; without it the
				    // channel lookup would find nothing.
				    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				    //获取渠道标签号
				    if (appInfo.metaData != null) {
				    	// The default argument keeps the current channel when the manifest has no
				    	// such key.
				    	UMChannel = appInfo.metaData.getString("UMENG_CHANNEL", UMChannel);
				    }
				    PackageManager pm = activity.getPackageManager();
				    PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
				    //获取版本号
				    AppVersion = pi.versionName;
				    
				    Log.i("unity", UMChannel);
				    Log.i("unity", AppVersion);
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();
				}
				
				getUMOnlineData();
			}
		});
    }
    
    /**
     * Builds every slot twice if needed: first from whatever getConfigParams returns at call time,
     * then again inside the fetch callback for each slot whose first build returned false. Splash
     * is built only in this first pass and has no retry, so it is shown or reported as failed
     * right away. The banner, native and idle-time builds wait for the callback only if they
     * failed here.
     */
    public void getUMOnlineData() {
    	final Activity activity = UnityPlayer.currentActivity;
    	
    	String valueAD = OnlineConfigAgent.getInstance().getConfigParams(activity, "ad");
    	// Runs first so the "<slot>_on" switches are already in myIDs when the banner, native and
    	// splash weights are filtered.
    	final boolean isSetAD = buildForAD(valueAD);
    	
    	String valueBanner = OnlineConfigAgent.getInstance().getConfigParams(activity, "banner_channel");
    	String valueBannerExtra = OnlineConfigAgent.getInstance().getConfigParams(activity, "banner_extra");
    	final boolean isSetBanner = buildForBanner(valueBanner, valueBannerExtra);
    	
    	String valueNative = OnlineConfigAgent.getInstance().getConfigParams(activity, "native_channel");
    	String valueNativeExtra = OnlineConfigAgent.getInstance().getConfigParams(activity, "native_extra");
    	final boolean isSetNative = buildForNative(valueNative, valueNativeExtra);
    	
    	String valueIdleTime = OnlineConfigAgent.getInstance().getConfigParams(activity, "game_parameter");
    	final boolean isSetIdleTime = buildForGameParameter(valueIdleTime);
    	
    	String valueSplash = OnlineConfigAgent.getInstance().getConfigParams(activity, "splash_channel");
    	String valueSplashExtra = OnlineConfigAgent.getInstance().getConfigParams(activity, "splash_extra");
    	buildForSplash(valueSplash, valueSplashExtra);
    	//umonline that request no waiting, make sure true value is set when ad request
    	
    	//umonline request waiting, then call native and banner
    	umonline = new MyUMOnline();
    	// The captured isSet flags make the callback repeat only the builds that failed the first
    	// time. Builds that succeeded keep their first result.
    	umonline.getData(activity, new UmengOnlineConfigureListener() {
            @Override
            public void onDataReceived(JSONObject data) {
            	if (!isSetAD) {
                	String valueAD = OnlineConfigAgent.getInstance().getConfigParams(activity, "ad");
                	buildForAD(valueAD);
            	}
            	
        		if (!isSetBanner) {
                	String valueBanner = OnlineConfigAgent.getInstance().getConfigParams(activity, "banner_channel");
                	String valueBannerExtra = OnlineConfigAgent.getInstance().getConfigParams(activity, "banner_extra");
                	buildForBanner(valueBanner, valueBannerExtra);
        		}

        		//native exit
        		if (!isSetNative) {
                	String valueNative = OnlineConfigAgent.getInstance().getConfigParams(activity, "native_channel");
                	String valueNativeExtra = OnlineConfigAgent.getInstance().getConfigParams(activity, "native_extra");
                	buildForNative(valueNative, valueNativeExtra);
        		}
    	    	
        		if (!isSetIdleTime) {
                	String valueIdleTime = OnlineConfigAgent.getInstance().getConfigParams(activity, "game_parameter");
                	buildForGameParameter(valueIdleTime);
        		}

        		// Clearing the field releases the fetch helper once the rebuild is done.
        		umonline.destroy();
        		umonline = null;
        	}
    	});		
    }
    
    /**
     * Parses the "ad" value as a JSON object of per-slot settings and copies them into myIDs. It
     * returns true only when the value is non-null, is not "0" or empty, and parses. A slot key
     * that is absent is skipped. For example, {"gdt_banner":{"app_id":"A","id":"B","on":"1"}}
     * stores gdt_banner_app_id=A, gdt_banner_id=B and gdt_banner_on=1.
     */
    public boolean buildForAD(String valueAD) {
		boolean isSetAD = false;
		if (valueAD != null && !valueAD.equals("0") && !valueAD.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(valueAD);
				String cursor = "baidu_banner";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "baidu_native_banner";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "baidu_splash";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "baidu_native1_splash";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "baidu_native2_splash";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "gdt_banner";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "gdt_splash";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "api_banner";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		cursor = "api_splash";
	    		if (jsonObject.has(cursor)) {
	    			putIDs(cursor, jsonObject);
	    		}
	    		// The native slot is nested one level deeper under "exit" and yields keys such as
	    		// baidu_native_exit_app_id, which buildForNative and showNative read.
	    		cursor = "baidu_native";
	    		if (jsonObject.has(cursor)) {
	    			JSONObject jsonObjectInner = jsonObject.getJSONObject(cursor);
	    			if (jsonObjectInner.has("exit")) {
	    				JSONObject jsonObjectExit = jsonObjectInner.getJSONObject("exit");
	    				myIDs.put(cursor+"_exit"+"_app_id", jsonObjectExit.getString("app_id"));
	    				myIDs.put(cursor+"_exit"+"_id", jsonObjectExit.getString("id"));
	    				myIDs.put(cursor+"_exit"+"_on", jsonObjectExit.getString("on"));
	    			}
	    		}
	    		// Reached only if no JSONException escaped. An error inside putIDs is caught there
	    		// and does not stop this from being set, but an error in the nested "exit" block
	    		// returns false and keeps the entries already stored.
	    		isSetAD = true;
			} catch (JSONException e) {
			}        			
		}
		return isSetAD;
    }
    
    /**
     * Copies app_id, id and on for one slot. Exceptions are caught here, so one bad slot does not
     * stop the slots after it. A missing field stops at that field and keeps the keys already put
     * for this slot.
     */
    public void putIDs(String cursor, JSONObject jsonObject) {
		try {
			JSONObject jsonObjectInner = jsonObject.getJSONObject(cursor);
			myIDs.put(cursor+"_app_id", jsonObjectInner.getString("app_id"));
			myIDs.put(cursor+"_id", jsonObjectInner.getString("id"));
			myIDs.put(cursor+"_on", jsonObjectInner.getString("on"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Picks the banner provider. The weights come from the first override entry for this channel
     * and version, if there is one, or otherwise from the channel object in the banner config.
     * Weights whose "_on" switch is "0" are then zeroed, and the draw is mapped to bannerType.
     * When both inputs are null, "0" or empty, every weight stays 0, so the type becomes 0 and the
     * method still returns true. A parse error returns false, so the callback retries.
     */
    public boolean buildForBanner(String valueBanner, String valueBannerExtra) {
    	boolean isSetBanner = false;
		if (valueBanner=="" && valueBannerExtra=="") {
			setBannerWeight("none");
		} else {
			try {
				int gdtBanner = 0;
				int baiduBanner = 0;
				int apiBanner = 0;
				int baiduNativeBanner = 0;
				boolean isExtraBanner = false;
				// A null, "0" or empty extra value means no version override.
				if (valueBannerExtra==null || valueBannerExtra.equals("0") || valueBannerExtra.equals("")) {
				} else {
					JSONObject jsonObjectExtra = new JSONObject(valueBannerExtra);
					if (jsonObjectExtra.has(UMChannel)) {
						JSONArray extraArray = jsonObjectExtra.getJSONArray(UMChannel);
						// The expected shape is {channel:[{"version":"...","gdt":"3",...}]}. The
						// first entry whose version string contains AppVersion wins; for example,
						// "1.0.0|1.1.0" matches version 1.0.0.
						for (int i=0; i<extraArray.length(); i++) {
		        			String version = extraArray.getJSONObject(i).getString("version");
		        			if (version.contains(AppVersion)) {
		        				if (extraArray.getJSONObject(i).has("gdt")) {
		        					// Weights are stored as strings and parsed. A non-numeric
		        					// value throws NumberFormatException, which ends in the catch
		        					// below.
		        					gdtBanner = Integer.parseInt(extraArray.getJSONObject(i).getString("gdt"));
		        				}
		        				if (extraArray.getJSONObject(i).has("baidu")) {
		        					baiduBanner = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu"));
		        				}
		        				if (extraArray.getJSONObject(i).has("api")) {
		        					apiBanner = Integer.parseInt(extraArray.getJSONObject(i).getString("api"));
		        				}
		        				if (extraArray.getJSONObject(i).has("baidu_native")) {
		        					baiduNativeBanner = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu_native"));
		        				}
		        				isExtraBanner = true;
		        				break;
		        			}
		        		}
					}
				}
				if (valueBanner==null || valueBanner.equals("0") || valueBanner.equals("")) {
					//nothing
				} else {
	        		JSONObject jsonObject = new JSONObject(valueBanner);
	        		if (jsonObject.has(UMChannel)) {
	    				JSONObject jsonObjectInside = jsonObject.getJSONObject(UMChannel);
	    				// IDs in the channel config replace those from buildForAD, but only when
	    				// both the app ID and the slot ID are present.
	    				if (jsonObjectInside.has("baidu_app_id") && jsonObjectInside.has("baidu_id")) {
	    					if (myIDs.containsKey("baidu_banner_app_id")) {
	    						myIDs.remove("baidu_banner_app_id");
	    					}
	    					myIDs.put("baidu_banner_app_id", jsonObjectInside.getString("baidu_app_id"));
	    					if (myIDs.containsKey("baidu_banner_id")) {
	    						myIDs.remove("baidu_banner_id");
	    					}
	    					myIDs.put("baidu_banner_id", jsonObjectInside.getString("baidu_id"));
	    				}
	    				if (jsonObjectInside.has("gdt_app_id") && jsonObjectInside.has("gdt_id")) {
	    					if (myIDs.containsKey("gdt_banner_app_id")) {
	    						myIDs.remove("gdt_banner_app_id");
	    					}
	    					myIDs.put("gdt_banner_app_id", jsonObjectInside.getString("gdt_app_id"));
	    					if (myIDs.containsKey("gdt_banner_id")) {
	    						myIDs.remove("gdt_banner_id");
	    					}
	    					myIDs.put("gdt_banner_id", jsonObjectInside.getString("gdt_id"));
	    				}
	    				if (jsonObjectInside.has("baidu_native_app_id") && jsonObjectInside.has("baidu_native_id")) {
	    					if (myIDs.containsKey("baidu_native_banner_app_id")) {
	    						myIDs.remove("baidu_native_banner_app_id");
	    					}
	    					myIDs.put("baidu_native_banner_app_id", jsonObjectInside.getString("baidu_native_app_id"));
	    					if (myIDs.containsKey("baidu_native_banner_id")) {
	    						myIDs.remove("baidu_native_banner_id");
	    					}
	    					myIDs.put("baidu_native_banner_id", jsonObjectInside.getString("baidu_native_id"));
	    				}
	    				if (jsonObjectInside.has("api_app_id") && jsonObjectInside.has("api_id")) {
	    					if (myIDs.containsKey("api_banner_app_id")) {
	    						myIDs.remove("api_banner_app_id");
	    					}
	    					myIDs.put("api_banner_app_id", jsonObjectInside.getString("api_app_id"));
	    					if (myIDs.containsKey("api_banner_id")) {
	    						myIDs.remove("api_banner_id");
	    					}
	    					myIDs.put("api_banner_id", jsonObjectInside.getString("api_id"));
	    				}
	    				// The channel's own weights are used only when no override matched. The
	    				// reset to 0 makes any missing weight key count as weight 0.
	    				if (!isExtraBanner) {
		    				gdtBanner = 0;
		    				baiduBanner = 0;
		    				apiBanner = 0;
		    				baiduNativeBanner = 0;
		    				if (jsonObjectInside.has("gdt")) {
		    					gdtBanner = Integer.parseInt(jsonObjectInside.getString("gdt"));
		    				}
		    				if (jsonObjectInside.has("baidu")) {
		    					baiduBanner = Integer.parseInt(jsonObjectInside.getString("baidu"));
		    				}
		    				if (jsonObjectInside.has("api")) {
		    					apiBanner = Integer.parseInt(jsonObjectInside.getString("api"));
		    				}
		    				if (jsonObjectInside.has("baidu_native")) {
		    					baiduNativeBanner = Integer.parseInt(jsonObjectInside.getString("baidu_native"));
		    				}
	    				}
	        		}
				}
				
				// A provider switched off with "_on" = "0" by buildForAD loses its weight. When
				// the switch key is absent, the weight is kept.
				if (gdtBanner>0 && myIDs.containsKey("gdt_banner_on") && myIDs.get("gdt_banner_on").equals("0")) {
					gdtBanner = 0;
				}
				if (baiduBanner>0 && myIDs.containsKey("baidu_banner_on") && myIDs.get("baidu_banner_on").equals("0")) {
					baiduBanner = 0;
				}
				if (baiduNativeBanner>0 && myIDs.containsKey("baidu_native_banner_on") && myIDs.get("baidu_native_banner_on").equals("0")) {
					baiduNativeBanner = 0;
				}
				if (apiBanner>0 && myIDs.containsKey("api_banner_on") && myIDs.get("api_banner_on").equals("0")) {
					apiBanner = 0;
				}
				String adtBanner = setAdTypeBanner(baiduBanner, gdtBanner, apiBanner, baiduNativeBanner);
	    		setBannerWeight(adtBanner);
	    		isSetBanner = true;
			} catch (JSONException | NumberFormatException e) {
				setBannerWeight("none");
				e.printStackTrace();
			}        			
		}
		return isSetBanner;
    }
	
    /**
     * Same flow as buildForBanner, with five splash providers and bdNative1 and bdNative2 in place
     * of bdNative. It returns nothing and always ends by calling showSplash. On a parse error the
     * type is first set to 0, so Unity then receives "fail".
     */
    public void buildForSplash(String valueSplash, String valueSplashExtra) {
		try {
			int gdtSplash = 0;
			int baiduSplash = 0;
			int apiSplash = 0;
			int baiduNative1Splash = 0;
			int baiduNative2Splash = 0;
			boolean isExtraSplash = false;
			if (valueSplashExtra==null || valueSplashExtra.equals("0") || valueSplashExtra.equals("")) {
			} else {
				JSONObject jsonObjectExtra = new JSONObject(valueSplashExtra);
				if (jsonObjectExtra.has(UMChannel)) {
					JSONArray extraArray = jsonObjectExtra.getJSONArray(UMChannel);
					for (int i=0; i<extraArray.length(); i++) {
	        			String version = extraArray.getJSONObject(i).getString("version");
	        			if (version.contains(AppVersion)) {
	        				if (extraArray.getJSONObject(i).has("gdt")) {
	        					gdtSplash = Integer.parseInt(extraArray.getJSONObject(i).getString("gdt"));
	        				}
	        				if (extraArray.getJSONObject(i).has("baidu")) {
	        					baiduSplash = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu"));
	        				}
	        				if (extraArray.getJSONObject(i).has("api")) {
	        					apiSplash = Integer.parseInt(extraArray.getJSONObject(i).getString("api"));
	        				}
	        				if (extraArray.getJSONObject(i).has("baidu_native1")) {
	        					baiduNative1Splash = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu_native1"));
	        				}
	        				if (extraArray.getJSONObject(i).has("baidu_native2")) {
	        					baiduNative2Splash = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu_native2"));
	        				}
	        				isExtraSplash = true;
	        				break;
	        			}
	        		}
				}
			}
			// The shape is {channel:{"gdt":"n",...,"baidu_native1_app_id":...}}. The ID pairs and
			// the fallback weights share one object.
			if (valueSplash==null || valueSplash.equals("0") || valueSplash.equals("")) {
				//nothing
			}else {
	    		JSONObject jsonObject = new JSONObject(valueSplash);
	    		if (jsonObject.has(UMChannel)) {
    				JSONObject jsonObjectInside = jsonObject.getJSONObject(UMChannel);
    				if (jsonObjectInside.has("baidu_app_id") && jsonObjectInside.has("baidu_id")) {
    					if (myIDs.containsKey("baidu_splash_app_id")) {
    						myIDs.remove("baidu_splash_app_id");
    					}
    					myIDs.put("baidu_splash_app_id", jsonObjectInside.getString("baidu_app_id"));
    					if (myIDs.containsKey("baidu_splash_id")) {
    						myIDs.remove("baidu_splash_id");
    					}
    					myIDs.put("baidu_splash_id", jsonObjectInside.getString("baidu_id"));
    				}
    				if (jsonObjectInside.has("gdt_app_id") && jsonObjectInside.has("gdt_id")) {
    					if (myIDs.containsKey("gdt_splash_app_id")) {
    						myIDs.remove("gdt_splash_app_id");
    					}
    					myIDs.put("gdt_splash_app_id", jsonObjectInside.getString("gdt_app_id"));
    					if (myIDs.containsKey("gdt_splash_id")) {
    						myIDs.remove("gdt_splash_id");
    					}
    					myIDs.put("gdt_splash_id", jsonObjectInside.getString("gdt_id"));
    				}
    				if (jsonObjectInside.has("baidu_native1_app_id") && jsonObjectInside.has("baidu_native1_id")) {
    					if (myIDs.containsKey("baidu_native1_splash_app_id")) {
    						myIDs.remove("baidu_native1_splash_app_id");
    					}
    					myIDs.put("baidu_native1_splash_app_id", jsonObjectInside.getString("baidu_native1_app_id"));
    					if (myIDs.containsKey("baidu_native1_splash_id")) {
    						myIDs.remove("baidu_native1_splash_id");
    					}
    					myIDs.put("baidu_native1_splash_id", jsonObjectInside.getString("baidu_native1_id"));
    				}
    				if (jsonObjectInside.has("baidu_native2_app_id") && jsonObjectInside.has("baidu_native2_id")) {
    					if (myIDs.containsKey("baidu_native2_splash_app_id")) {
    						myIDs.remove("baidu_native2_splash_app_id");
    					}
    					myIDs.put("baidu_native2_splash_app_id", jsonObjectInside.getString("baidu_native2_app_id"));
    					if (myIDs.containsKey("baidu_native2_splash_id")) {
    						myIDs.remove("baidu_native2_splash_id");
    					}
    					myIDs.put("baidu_native2_splash_id", jsonObjectInside.getString("baidu_native2_id"));
    				}
    				if (jsonObjectInside.has("api_app_id") && jsonObjectInside.has("api_id")) {
    					if (myIDs.containsKey("api_splash_app_id")) {
    						myIDs.remove("api_splash_app_id");
    					}
    					myIDs.put("api_splash_app_id", jsonObjectInside.getString("api_app_id"));
    					if (myIDs.containsKey("api_splash_id")) {
    						myIDs.remove("api_splash_id");
    					}
    					myIDs.put("api_splash_id", jsonObjectInside.getString("api_id"));
    				}
    				// The channel weights apply only when no version override matched.
    				if (!isExtraSplash) {
	    				gdtSplash = 0;
	    				baiduSplash = 0;
	    				apiSplash = 0;
	    				baiduNative1Splash = 0;
	    				baiduNative2Splash = 0;
	    				if (jsonObjectInside.has("gdt")) {
	    					gdtSplash = Integer.parseInt(jsonObjectInside.getString("gdt"));
	    				}
	    				if (jsonObjectInside.has("baidu")) {
	    					baiduSplash = Integer.parseInt(jsonObjectInside.getString("baidu"));
	    				}
	    				if (jsonObjectInside.has("api")) {
	    					apiSplash = Integer.parseInt(jsonObjectInside.getString("api"));
	    				}
	    				if (jsonObjectInside.has("baidu_native1")) {
	    					baiduNative1Splash = Integer.parseInt(jsonObjectInside.getString("baidu_native1"));
	    				}
	    				if (jsonObjectInside.has("baidu_native2")) {
	    					baiduNative2Splash = Integer.parseInt(jsonObjectInside.getString("baidu_native2"));
	    				}
    				}
	    		}
			}
			
			if (gdtSplash>0 && myIDs.containsKey("gdt_splash_on") && myIDs.get("gdt_splash_on").equals("0")) {
				gdtSplash = 0;
			}
			if (baiduSplash>0 && myIDs.containsKey("baidu_splash_on") && myIDs.get("baidu_splash_on").equals("0")) {
				baiduSplash = 0;
			}
			if (baiduNative1Splash>0 && myIDs.containsKey("baidu_native1_splash_on") && myIDs.get("baidu_native1_splash_on").equals("0")) {
				baiduNative1Splash = 0;
			}
			if (baiduNative2Splash>0 && myIDs.containsKey("baidu_native2_splash_on") && myIDs.get("baidu_native2_splash_on").equals("0")) {
				baiduNative2Splash = 0;
			}
			if (apiSplash>0 && myIDs.containsKey("api_splash_on") && myIDs.get("api_splash_on").equals("0")) {
				apiSplash = 0;
			}
			String adtSplash = setAdTypeSplash(baiduSplash, gdtSplash, apiSplash, baiduNative1Splash, baiduNative2Splash);
    		setSplashWeight(adtSplash);
    		
    		showSplash();
		} catch (JSONException | NumberFormatException e) {
			setSplashWeight("none");
			showSplash();
			e.printStackTrace();
		}        			
    }
    
    /**
     * Handles only the "exit" native slot. Both configs nest one level deeper under "exit":
     * {channel:{"exit":{...}}} for IDs and weight, and {channel:{"exit":[...]}} for version
     * overrides. Only a "baidu" weight is read. Like the banner builder, it returns false only on
     * a parse error.
     */
    public boolean buildForNative(String valueNative, String valueNativeExtra) {
    	String adType = "exit";
    	boolean isSetNative = false;
		if (valueNative=="" && valueNativeExtra=="") {
			setNativeWeight("none", adType);
		} else {
			try {
				int baiduNative = 0;
				boolean isExtraNative = false;
				if (valueNativeExtra==null || valueNativeExtra.equals("0") || valueNativeExtra.equals("")) {
				}else {
	        		JSONObject jsonObjectExtra = new JSONObject(valueNativeExtra);
	        		if (jsonObjectExtra.has(UMChannel)) {
	    				JSONObject jsonObjectInside = jsonObjectExtra.getJSONObject(UMChannel);
	    				if (jsonObjectInside.has(adType)) {
	    					JSONArray extraArray = jsonObjectInside.getJSONArray(adType);
	    					for (int i=0; i<extraArray.length(); i++) {
			        			String version = extraArray.getJSONObject(i).getString("version");
			        			if (version.contains(AppVersion)) {
			        				if (extraArray.getJSONObject(i).has("baidu")) {
			        					baiduNative = Integer.parseInt(extraArray.getJSONObject(i).getString("baidu"));
			        				}
			        				isExtraNative = true;
			        				break;
			        			}
			        		}
	    				}
	        		}
				}
				if (valueNative==null || valueNative.equals("0") || valueNative.equals("")) {
					//nothing
				}else {
	        		JSONObject jsonObject = new JSONObject(valueNative);
	        		if (jsonObject.has(UMChannel)) {
	    				JSONObject jsonObjectInside1 = jsonObject.getJSONObject(UMChannel);
	    				if (jsonObjectInside1.has(adType)) {
	    					JSONObject jsonObjectInside = jsonObjectInside1.getJSONObject(adType);
	    					if (jsonObjectInside.has("baidu_app_id") && jsonObjectInside.has("baidu_id")) {
	        					if (myIDs.containsKey("baidu_native_"+adType+"_app_id")) {
	        						myIDs.remove("baidu_native_"+adType+"_app_id");
	        					}
	        					myIDs.put("baidu_native_"+adType+"_app_id", jsonObjectInside.getString("baidu_app_id"));
	        					if (myIDs.containsKey("baidu_native_"+adType+"_id")) {
	        						myIDs.remove("baidu_native_"+adType+"_id");
	        					}
	        					myIDs.put("baidu_native_"+adType+"_id", jsonObjectInside.getString("baidu_id"));
	        				}
	        				// Without a version override, the weight comes from the channel's exit
	        				// object; a missing key counts as 0.
	        				if (!isExtraNative) {
	            				baiduNative = 0;
	            				if (jsonObjectInside.has("baidu")) {
	            					baiduNative = Integer.parseInt(jsonObjectInside.getString("baidu"));
	            				}
	        				}
	    				}
	        		}
				}

				// Reads the switch that buildForAD stored from the nested "exit" object.
				if (baiduNative>0 && myIDs.containsKey("baidu_native_exit_on") && myIDs.get("baidu_native_exit_on").equals("0")) {
					baiduNative = 0;
				}
				// Any non-zero weight gives "bd", because there is just one provider.
				String adtNative = setAdTypeNative(baiduNative);
	    		setNativeWeight(adtNative, adType);
	    		isSetNative = true;
			} catch (JSONException | NumberFormatException e) {
				// "none" leaves nativeExitType unchanged, since setNativeWeight only reacts to
				// "bd".
				setNativeWeight("none", adType);
				e.printStackTrace();
			}
		}
		return isSetNative;
    }

    /**
     * Reads {"rest_idletime":{channel:value}} and sends the value string to Unity through
     * onChangeIdleTime. "0" is sent when the key or the channel is missing, or when the input is
     * null or "0". On a JSON error it still sends "0", because idletime is assigned only at the
     * last step, but it returns false so the callback retries.
     */
    public boolean buildForGameParameter(String valueGameParameter) {
    	boolean isSetGameParameter = false;
    	String idletime = "0";
    	if (valueGameParameter=="") {
    		setNativeWeight("none", idletime);
		} else {
			try {
				if (valueGameParameter==null || valueGameParameter.equals("0") || valueGameParameter.equals("")) {
					//nothing
				} else {
	        		JSONObject jsonObject = new JSONObject(valueGameParameter);
	        		if (jsonObject.has("rest_idletime")) {
	    				JSONObject jsonObjectInside1 = jsonObject.getJSONObject("rest_idletime");
	    				if (jsonObjectInside1.has(UMChannel)) {
	    					idletime = jsonObjectInside1.getString(UMChannel);
	    				}
					}
				}
				
				setGameParameter("rest_idletime", idletime);
				isSetGameParameter = true;
			}catch (JSONException e) {
				setGameParameter("rest_idletime", idletime);
				e.printStackTrace();
			}
		}
		return isSetGameParameter;
    }
    
    /**
     * Weighted random draw. random is uniform in 1..max, because Math.random() is in [0,1). It is
     * compared against cumulative ranges in the order bd, gdt, api, bdNative1, bdNative2. For
     * example, with baidu=2, gdt=3, api=0, native1=0 and native2=5, max is 10: 1-2 gives bd, 3-5
     * gives gdt, and 6-10 gives bdNative2. Zero weights get empty ranges.
     */
    public String setAdTypeSplash(int baidu, int gdt, int api, int baidunative1, int baidunative2) {
		String adType = "none";
		if (gdt+baidu+api+baidunative1+baidunative2==0) {
			adType = "none";
		}else{
			int max = gdt+baidu+api+baidunative1+baidunative2;
			int random = (int)(Math.random()*max) + 1;
			if (random<=baidu) {
				adType = "bd";
			}else if (random>baidu && random<=baidu+gdt) {
				adType = "gdt";
			}else if (random>baidu+gdt && random<=baidu+gdt+api) {
				adType = "api";
			}else if (random>baidu+gdt+api && random<=baidu+gdt+api+baidunative1) {
				adType = "bdNative1";
			}else if (random>baidu+gdt+api+baidunative1 && random<=baidu+gdt+api+baidunative1+baidunative2) {
				adType = "bdNative2";
			}
		}
		return adType;
	}
	
    /**
     * Same draw with four providers. For example, baidu=1, gdt=1, api=0 and baidunative=2 make max
     * 4: 1 gives bd, 2 gives gdt, and 3-4 give bdNative.
     */
    public String setAdTypeBanner(int baidu, int gdt, int api, int baidunative) {
		String adType = "none";
		if (gdt+baidu+api+baidunative==0) {
			adType = "none";
		}else{
			int max = gdt+baidu+api+baidunative;
			int random = (int)(Math.random()*max) + 1;
			if (random<=baidu) {
				adType = "bd";
			}else if (random>baidu && random<=baidu+gdt) {
				adType = "gdt";
			}else if (random>baidu+gdt && random<=baidu+gdt+api) {
				adType = "api";
			}else if (random>baidu+gdt+api && random<=baidu+gdt+api+baidunative) {
				adType = "bdNative";
			}
		}
		return adType;
	}
	
    public String setAdTypeNative(int baidu) {
		String adType = "none";
		if (baidu==0) {
			adType = "none";
		}else{
			adType = "bd";
		}
		return adType;
	}
	
    /**
     * Maps the name from setAdTypeSplash to splashType. Any other name, "none" included, gives 0,
     * which showSplash reports as "fail".
     */
    public void setSplashWeight(String splashName) {
		if (splashName.equals("gdt")) {
			splashType = 1;
		}else if (splashName.equals("bd")) {
			splashType = 2;
		}else if (splashName.equals("api")) {
			splashType = 3;
		}else if (splashName.equals("bdNative1")) {
			splashType = 4;
		}else if (splashName.equals("bdNative2")) {
			splashType = 5;
		}else {
			splashType = 0;
		}
	}
	
    /**
     * Maps names to the banner codes that showBanner switches on. Unknown names give 0.
     */
    public void setBannerWeight(String bannerName) {
		if (bannerName.equals("gdt")) {
			bannerType = 1;
		}else if (bannerName.equals("bd")) {
			bannerType = 2;
		}else if (bannerName.equals("api")) {
			bannerType = 3;
		}else if (bannerName.equals("bdNative")) {
			bannerType = 4;
		}else {
			bannerType = 0;
		}
	}
	
    /**
     * Only "bd" for "exit" changes anything, setting type 2. No call resets nativeExitType to 0,
     * so once set it stays 2 for the life of the object.
     */
    public void setNativeWeight(String nativeName, String adtype) {
    	if (adtype.equals("exit")){
    		if (nativeName.equals("bd")) {
    			nativeExitType = 2;
    		}
    	}
	}
    
    /**
     * Only "rest_idletime" is forwarded; other types are ignored.
     */
    public void setGameParameter(String type, String parameter) {
    	if (type.equals("rest_idletime")) {
			UnityPlayer.UnitySendMessage(unityADobject, "onChangeIdleTime", parameter);
    	}
    }
    
    /**
     * Places the banner with a top offset of 0.
     */
    public void showBanner(String align) {
    	showBanner(align, 0);
    }
    
    /**
     * With type 0 it reports a failure (height 0) at once. Otherwise it loads a new banner only
     * from NONE. In any other state it just realigns the current banner. FAIL, close and
     * destroyBanner put the state back to NONE, so the next call loads again.
     */
    public void showBanner(String align, int top) {
    	Log.i("unity", "showBanner "+bannerType);
    	if (bannerType==0) {
			setBannerState(ADSTATE.FAIL, 0);
		} else {
			Activity activity = UnityPlayer.currentActivity;
		    // A new banner is created only from NONE. While one is loading, ready or shown, a call
		    // just realigns it. FAIL, close and destroyBanner return the state to NONE, so the next
		    // call loads again.
		    if (bannerState == ADSTATE.NONE) {
		    	this.bannerState = ADSTATE.LOADING;
		    	if (bannerType==1) {
		    		this.currentBanner  = new MyGDTBanner();
		    		this.currentBanner.SetID(myIDs.get("gdt_banner_app_id"), myIDs.get("gdt_banner_id"));
		    	} else if (bannerType==2) {
		    		this.currentBanner  = new MyBDBanner();
		    		this.currentBanner.SetID(myIDs.get("baidu_banner_app_id"), myIDs.get("baidu_banner_id"));
		    	} else if (bannerType==3) {
		    		this.currentBanner  = new MyGHBanner();
		    		this.currentBanner.SetID(myIDs.get("api_banner_app_id"), myIDs.get("api_banner_id"));
		    	} else if (bannerType==4) {
		    		this.currentBanner  = new MyBDNativeBanner();
		    		this.currentBanner.SetID(myIDs.get("baidu_native_banner_app_id"), myIDs.get("baidu_native_banner_id"));
		    	}
		        // Guards against a type with no matching wrapper: it clears the type so later
		        // calls fail fast, then reports the failure.
		        if (this.currentBanner==null) {
		        	bannerState = ADSTATE.NONE;
			    	bannerType = 0;
		    		setBannerState(ADSTATE.FAIL, 0);
		    	} else {
			    	// Alignment and the listener are set before Load, so events raised while
			    	// loading reach this object.
			    	this.currentBanner.SetAlign(align, top);
			        this.currentBanner.SetListener(new MyBannerListener() {
						@Override
						public void OnShow(String msg, int height) {
							Log.i("unity", msg+height);
							setBannerState(ADSTATE.SHOW, height);
						}

						@Override
						public void OnReady(String msg) {
							Log.i("unity", msg);
							setBannerState(ADSTATE.READY, 0);
						}
						
						@Override
						public void OnFailed(String msg) {
							Log.i("unity", msg);
							setBannerState(ADSTATE.FAIL, 0);
						}
						
						@Override
						public void OnClose(String msg) {
							Log.i("unity", msg);
							// A close is handled like a failure: the state goes back to NONE, the
							// reference is dropped and Unity receives height 0.
							setBannerState(ADSTATE.FAIL, 0);
						}

						@Override
						public void OnClick(String msg) {
							Log.i("unity", msg);
							UnityPlayer.UnitySendMessage(unityADobject, "onClickBanner", "");
						}
			    	});
		        	// The wrapper loads into the shared overlay created in init.
		        	currentBanner.Load(layout);
		    	}
		    } else {
		    	if (currentBanner != null) {
		        	currentBanner.SetAlign(align, top);
		    	}
		    }
		}
	}
    
    /**
     * Passes the flag to the current banner. It does nothing when no banner exists or the state is
     * NONE.
     */
    public void hideBanner(boolean flag) {
    	if (bannerState != ADSTATE.NONE && currentBanner != null) {
    		currentBanner.hide(flag);
    	}
    }
    
    /**
     * Frees the banner and returns to NONE, so the next showBanner creates and loads a new one.
     */
    public void destroyBanner() {
    	if (bannerState != ADSTATE.NONE && currentBanner != null) {
    		currentBanner.destroy();
    		currentBanner = null;
    		bannerState = ADSTATE.NONE;
    	}
    }
    
    /**
     * Builds a new splash wrapper of the type picked by buildForSplash, sets its IDs and a top
     * offset of 0, and loads it into the overlay. With type 0 it only sends "fail" to Unity.
     */
    public void showSplash() {
    	Log.i("unity", "showSplash "+splashType);
    	if (splashType==0) {
    		setSplashState(ADSTATE.FAIL);
    	} else {
	    	if (splashType==1) {
	    		this.currentSplash = new MyGDTSplash();
	    		this.currentSplash.SetID(myIDs.get("gdt_splash_app_id"), myIDs.get("gdt_splash_id"));
	    		this.currentSplash.SetTop(0);
	    	} else if (splashType==2) {
	    		this.currentSplash = new MyBDSplash();
	    		this.currentSplash.SetID(myIDs.get("baidu_splash_app_id"), myIDs.get("baidu_splash_id"));
	    		this.currentSplash.SetTop(0);
	    	} else if (splashType==3) {
	    		this.currentSplash = new MyGHSplash();
	    		this.currentSplash.SetID(myIDs.get("api_splash_app_id"), myIDs.get("api_splash_id"));
	    		this.currentSplash.SetTop(0);
	    	} else if (splashType==4) {
	    		this.currentSplash = new MyBDNativeSplash1();
	    		this.currentSplash.SetID(myIDs.get("baidu_native1_splash_app_id"), myIDs.get("baidu_native1_splash_id"));
	    		this.currentSplash.SetTop(0);
	    	} else if (splashType==5) {
	    		this.currentSplash = new MyBDNativeSplash2();
	    		this.currentSplash.SetID(myIDs.get("baidu_native2_splash_app_id"), myIDs.get("baidu_native2_splash_id"));
	    		this.currentSplash.SetTop(0);
	    	}
	        // Guards against a type with no matching wrapper by reporting "fail" and clearing the
	        // type.
	        if (this.currentSplash==null) {
	        	setSplashState(ADSTATE.FAIL);
		    	splashType = 0;
	    	} else {
				currentSplash.SetListener(new MySplashListener() {
					@Override
					public void OnShow(String msg) {
						Log.i("unity", msg);
						setSplashState(ADSTATE.SHOW);
					}

					@Override
					public void OnClose(String msg) {
						Log.i("unity", msg);
						// A close is reported as state NONE, which setSplashState sends to Unity
						// as "close".
						setSplashState(ADSTATE.NONE);
					}
					
					@Override
					public void OnFailed(String msg) {
						Log.i("unity", msg);
						setSplashState(ADSTATE.FAIL);
					}
		    	});
				currentSplash.Load(layout);
	    	}
		}
    }
    
    /**
     * Only "exit" with nativeExitType 2 creates an ad. Any earlier exit ad is destroyed first, so
     * at most one is held. Every other case sends "error" to Unity.
     */
    public void showNative(String adType){
    	MyNative nativead = null;
    	String appID = "";
		String slotID = "";
		if (adType.equals("exit")) {
			if (nativeExitType==2) {
				appID = myIDs.get("baidu_native_exit_app_id");
				slotID = myIDs.get("baidu_native_exit_id");
				if (this.myNativeExit!=null) {
					this.myNativeExit.destroy();
					this.myNativeExit = null;
				}
				this.myNativeExit = new MyBDNative();
				this.myNativeExit.SetID(adType, appID, slotID);
				nativead = this.myNativeExit;
			}
		}
		if (nativead == null){
			setNativeState(ADSTATE.FAIL, "null", adType);
		}else {
			nativead.SetListener(new MyNativeListener() {
				@Override
				public void OnReady(String msg, String jsonStr, String nativeID, String adtype) {
					setNativeState(ADSTATE.READY, jsonStr, adtype);
				}

				@Override
				public void OnFailed(String msg, String nativeID, String adtype) {
					// Dropping the failed exit ad makes later click and show reports do nothing
					// until a new one is loaded.
					if (adtype.equals("exit")) {
						if (myNativeExit != null) {
							myNativeExit.destroy();
							myNativeExit = null;
						}
					}
					setNativeState(ADSTATE.FAIL, "null", adtype);
				}
			});
			// The listener is attached before Load, so the ready or failed result reaches
			// setNativeState.
			nativead.Load(layout);
		}
    }
    
    /**
     * FAIL is turned into NONE and the banner reference is dropped, which is what lets showBanner
     * load again. Every state except NONE sends the height to Unity as text. For example, OnShow
     * with height 150 sends "150", while fail and ready send "0".
     */
    public void setBannerState(ADSTATE state, int height) {
    	this.bannerState = state;
    	if (this.bannerState == ADSTATE.FAIL) {
    		this.bannerState = ADSTATE.NONE;
    		this.currentBanner = null;
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeBannerState", ""+height);
    	} else if (this.bannerState == ADSTATE.READY) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeBannerState", ""+height);
    	} else if (this.bannerState == ADSTATE.SHOW) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeBannerState", ""+height);
    	} else if (this.bannerState == ADSTATE.LOADING) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeBannerState", ""+height);
    	}
    }
    
    /**
     * Sends "show", "fail" or "close" to Unity. Fail and close also drop the splash reference;
     * other states send nothing.
     */
    public void setSplashState(ADSTATE state) {
    	if (state == ADSTATE.SHOW) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeSplashState", "show");
    	} else if (state == ADSTATE.FAIL) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeSplashState", "fail");
    		this.currentSplash = null;
    	} else if (state == ADSTATE.NONE) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeSplashState", "close");
    		this.currentSplash = null;
    	}
    }
    
    /**
     * Forwards the click with its item index, only for "exit" and only while an exit ad is held.
     */
    public void clickReportNativeAd(String adtype, int index) {
   	 	if (adtype.equals("exit")) {
   	 		if (this.myNativeExit != null) {
   	 			this.myNativeExit.clickReport(index);
   	 		}
        }
    }
    
    /**
     * Same rule as clickReportNativeAd, but forwards an impression report.
     */
    public void showReportNativeAd(String adtype, int index) {
    	if (adtype.equals("exit")) {
    		if (this.myNativeExit != null) {
    			this.myNativeExit.showReport(index);
	 		}
    	}
    }
    
    /**
     * READY passes the ad's JSON string to Unity unchanged. FAIL sends the fixed text "error",
     * whatever jsonStr holds. LOADING sends nothing.
     */
    public void setNativeState(ADSTATE state, String jsonStr, String adtype) {
    	if (state == ADSTATE.FAIL) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeNativeState", "error");
    	} else if (state == ADSTATE.READY) {
    		UnityPlayer.UnitySendMessage(unityADobject, "onChangeNativeState", jsonStr);
    	} else if (state == ADSTATE.LOADING) {
    		
    	}
    }
    
    /**
     * Lifecycle states. The banner code stores them in bannerState, while splash and native use
     * them only as event codes for their Unity messages.
     */
    public enum ADSTATE
    {
    	NONE, LOADING, READY, SHOW, FAIL
    }
}
