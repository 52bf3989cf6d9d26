package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the GDT ad SDK's banner (an ad service, not rebuilt). loadAD fails through onNoAD
 * when the app id or position id is null or empty; otherwise, on the main thread, the view turns
 * into a plain green 50dp bar and reports received, then exposure. A tap reports a click, and the
 * close control that setShowClose(true) adds reports closed.
 */
public class BannerView extends FrameLayout {
    private final String appId;
    private final String posId;
    private AbstractBannerADListener listener;
    private boolean showClose;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    /**
     * Ignores the interval and never refreshes; GDT's banner reloads its ad on that period.
     */
    public void setRefresh(int seconds) {}

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (appId == null || appId.isEmpty() || posId == null || posId.isEmpty()) {
                    listener.onNoAD(4001);
                    return;
                }
                setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
                setBackgroundColor(Color.rgb(0, 128, 0));
                setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                if (showClose) {
                    TextView close = new TextView(getContext());
                    close.setText("X");
                    close.setTextColor(Color.WHITE);
                    close.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onADClosed();
                        }
                    });
                    addView(close, new LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP));
                }
                listener.onADReceiv();
                listener.onADExposure();
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
