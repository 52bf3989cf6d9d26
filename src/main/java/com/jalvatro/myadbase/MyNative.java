/*
 * Abstract base for native ad implementations, where only SetID is abstract and Load, destroy and
 * the click and show reports do nothing unless overridden. Callers read the protected isReady,
 * isOutdate and json fields through the getters.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class MyNative
{
    protected MyNativeListener listener;
    protected String appID;
    protected String nativeID;
    protected String adtype;

    protected FrameLayout layout = null;
    protected RelativeLayout layoutMask = null;
    protected boolean isReady = false;
    protected boolean isOutdate = false;
    /**
     * Starts as the four-letter text "null", not a null reference.
     */
    protected String json= "null";

    public void Load(FrameLayout adlayout){}
    public void SetListener(MyNativeListener l) { listener = l; }
    public abstract void SetID(String adtype, String appID, String nativeID);
    public boolean isReady(){return isReady;}
    public boolean isOutdate() {return isOutdate;}
    public String getJson() {return json;}
    public void destroy(){}
    public void clickReport(int index){}
    public void showReport(int index){}
}
