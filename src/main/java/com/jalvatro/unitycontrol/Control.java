/*
 * Exposes Android services to Unity scripts, and each method looks up UnityPlayer.currentActivity
 * when it is called rather than keeping any state. Toasts and browser launches are posted to that
 * activity's UI thread, and the channel and version lookups read the package manager. Statistics
 * calls report events through Umeng's MobclickAgent, and the ad methods forward unchanged to the
 * ADControl singleton.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class Control {
    //弹出提示
    public void toast(final String message){
        final Activity activity = UnityPlayer.currentActivity;
        // A Toast must be shown from the UI thread, so the call is posted there; message and
        // activity are final so the Runnable can capture them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(),message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //调取浏览器打开网址
    public void openBrowser(final String url){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If no installed app handles the URL, startActivity throws
                // ActivityNotFoundException on the UI thread.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(browserIntent);
            }

        });
    }
    //友盟渠道号
    public String getUMengChannel(){
        final Activity activity = UnityPlayer.currentActivity;
        String channel = "";
        try{
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The "" default stays when the lookup fails or the manifest has no channel entry.
            if (appInfo.metaData != null) {
                channel = appInfo.metaData.getString("UMENG_CHANNEL", "");
            }
            // Logs under the "unity" tag, including when the channel is empty.
            Log.i("unity",channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }
    //获取安装包版本
    public String getAppVersion(){
        final Activity activity = UnityPlayer.currentActivity;
        // This fallback is returned only when the package lookup throws; otherwise versionName is
        // returned as read.
        String version = "1.0.0";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  version;
    }
    //统计计数
    public void Statistics(String eventID, String tag){
        final Activity activity = UnityPlayer.currentActivity;
        // Counts one occurrence of eventID with tag as its label.
        MobclickAgent.onEvent(activity, eventID, tag);
    }
    //统计时长
    public void count(String CountTag, String sceneTag, int value){
        final Activity activity = UnityPlayer.currentActivity;
        // For example, count("play", "level1", 30) sends event "play" with attribute scene=level1
        // and numeric value 30.
        Map<String, String> map_value = new HashMap<>();
        map_value.put("scene", sceneTag);
        MobclickAgent.onEventValue(activity, CountTag, map_value, value);
    }

    //初始化广告
    public void InitAD(String unityObject){
        // ADControl is a singleton, and every ad method below goes through getInstance().
        ADControl.getInstance().init(unityObject);
    }
    //加载Banner广告
    public void ShowBanner(String adID) {
        ADControl.getInstance().showBanner(adID);
    }

    public void ShowBanner(String adID, int top) {
        ADControl.getInstance().showBanner(adID, top);
    }

    /**
     * The Delegate variants behave exactly like the matching ShowBanner overloads.
     */
    public void ShowBannerDelegate(String adID) {
        ADControl.getInstance().showBanner(adID);
    }

    public void ShowBannerDelegate(String adID, int top) {
        ADControl.getInstance().showBanner(adID, top);
    }

    public void HideBanner(boolean isHide) {
        ADControl.getInstance().hideBanner(isHide);
    }

    public void DestroyBanner() {
        ADControl.getInstance().destroyBanner();
    }

    //原生广告
    public void ShowNative(String adtype) {
        ADControl.getInstance().showNative(adtype);
    }

    /**
     * Forwards adtype and index unchanged to ADControl's click report, and ShowNativeAd below does
     * the same for the show report.
     */
    public void ClickNativeAd(String adtype, int index) {
        ADControl.getInstance().clickReportNativeAd(adtype, index);
    }

    public void ShowNativeAd(String adtype, int index) {
        ADControl.getInstance().showReportNativeAd(adtype, index);
    }
}
