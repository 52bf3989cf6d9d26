package com.baidu.mobads;

import org.json.JSONObject;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): banner callbacks. */
public interface AdViewListener {
    void onAdReady(AdView adView);
    void onAdShow(JSONObject info);
    void onAdClick(JSONObject info);
    void onAdFailed(String reason);
    void onAdClose(JSONObject info);
}
