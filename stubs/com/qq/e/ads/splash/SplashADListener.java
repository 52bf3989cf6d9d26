package com.qq.e.ads.splash;

/** Stand-in for the GDT ad SDK (an ad service, not rebuilt): splash callbacks. */
public interface SplashADListener {
    void onNoAD(int errCode);
    void onADPresent();
    void onADDismissed();
    void onADClicked();
    void onADTick(long millisUntilFinished);
}
