/*
 * Abstract base for banner ad implementations: subclasses supply loading into a FrameLayout,
 * margins, alignment, masking, visibility, id setup, hiding and teardown, all working on the
 * shared protected fields. SetListener is the only concrete method, and it just stores the
 * listener for subclasses to notify.
 */
package com.jalvatro.myadbase;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class MyBanner
{
    protected MyBannerListener listener;
    protected String appID;
    protected String bannerID;

    /**
     * Layout references start null, and the defaults are height 0, top offset 0, align "TOP", no
     * mask and not hidden.
     */
    protected FrameLayout layout = null;
    protected RelativeLayout layoutMask = null;
    protected int bannerHeight = 0;
    protected int top = 0;
    protected String align = "TOP";
    protected boolean isMask = false;
    protected boolean isHide = false;

    public abstract void Load(FrameLayout adlayout);
    public abstract void SetMargins();
    public abstract void SetMargins(int left, int top, int right, int bottom);
    public abstract void SetAlign(String align, int top);
    public abstract void SetMask(boolean isShow);
    public abstract void SetVisible(boolean isShow);
    public void SetListener(MyBannerListener l) { listener = l; }
    public abstract void SetID(String appID, String bannerID);
    public abstract void destroy();
    public abstract void hide(boolean value);
}
