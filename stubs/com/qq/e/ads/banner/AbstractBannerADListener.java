package com.qq.e.ads.banner;

/** Stand-in for the GDT ad SDK (an ad service, not rebuilt): banner callbacks. */
public abstract class AbstractBannerADListener {
    public abstract void onNoAD(int errCode);
    public abstract void onADReceiv();
    public void onADExposure() {}
    public void onADClosed() {}
    public void onADClicked() {}
}
