package com.baidu.mobad.feeds;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): one native ad. Impressions and
 * clicks are logged and counted, so a run can see them; an impression counts only with the view
 * that shows the ad.
 */
public class NativeResponse {
    private final String title;
    private final String desc;
    private final String imageUrl;
    public int impressions;
    public int clicks;

    NativeResponse(String title, String desc, String imageUrl) {
        this.title = title;
        this.desc = desc;
        this.imageUrl = imageUrl;
    }

    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getIconUrl() { return imageUrl; }
    public String getImageUrl() { return imageUrl; }

    public void recordImpression(View view) {
        if (view == null) {
            return;
        }
        impressions++;
        Log.i("BaiduNative", "impression " + title);
    }

    /**
     * Only counts and logs; Baidu's handleClick also opens the ad's landing page or download.
     */
    public void handleClick(View view) {
        clicks++;
        Log.i("BaiduNative", "click " + title);
    }
}
