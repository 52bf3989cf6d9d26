/*
 * Callbacks for native ads; each names its nativeID and adtype, and OnReady also carries the ads
 * as JSON.
 */
package com.jalvatro.myadbase;

/**
 * Native-ad callbacks. OnReady carries the ads as JSON.
 */
public abstract class MyNativeListener
{
    public abstract void OnReady(String msg, String jsonStr, String nativeID, String adtype);
    public abstract void OnFailed(String msg, String nativeID, String adtype);
}
