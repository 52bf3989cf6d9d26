/*
 * Callbacks the banner classes call with messages such as "BDBanner:OnReady"; OnShow also carries
 * the banner height in pixels, which MyBDBanner computes from 50 dp.
 */
package com.jalvatro.myadbase;

/**
 * Banner-ad callbacks. Implementers must handle show, ready, failure, close and click.
 */
public abstract class MyBannerListener
{
    public abstract void OnShow(String msg, int height);
    public abstract void OnReady(String msg);
    public abstract void OnFailed(String msg);
    public abstract void OnClose(String msg);
    public abstract void OnClick(String msg);
}
