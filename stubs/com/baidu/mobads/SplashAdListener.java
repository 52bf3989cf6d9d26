package com.baidu.mobads;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): splash callbacks. */
public interface SplashAdListener {
    void onAdPresent();
    void onAdDismissed();
    void onAdFailed(String reason);
    void onAdClick();
}
