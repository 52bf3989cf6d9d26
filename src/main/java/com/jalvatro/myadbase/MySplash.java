/*
 * Holds the listener, app id, splash id and top offset that splash subclasses read; top stays 0
 * unless a subclass sets it, and listener stays null until SetListener is called.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;

/**
 * Base for splash ads. Only SetListener is implemented here; every other operation is left to
 * subclasses.
 */
public abstract class MySplash
{
    protected MySplashListener listener;
    protected String appID;
    protected String splashID;
    protected int top = 0;

    public abstract void Load(FrameLayout adlayout);
    public void SetListener(MySplashListener l) { listener = l; }
    public abstract void SetID(String appID, String splashID);
    public abstract void SetTop(int top);
}
