package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the GDT ad SDK's splash (an ad service, not rebuilt). It fails through onNoAD when
 * the app id or position id is null or empty; otherwise, on the main thread, it adds one plain
 * green view to the container, reports present, and dismissed 3 seconds later (Handler time). The
 * view stays in the container: the app removes it.
 */
public class SplashAD {
    public SplashAD(final Activity activity, final ViewGroup container, String appId, String posId,
            final SplashADListener listener) {
        final boolean noId = appId == null || appId.isEmpty() || posId == null || posId.isEmpty();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (noId) {
                    listener.onNoAD(4001);
                    return;
                }
                View ad = new View(activity);
                ad.setBackgroundColor(Color.rgb(0, 160, 80));
                ad.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
                listener.onADPresent();
                // Dismisses after a fixed 3 s and never calls onADTick, whereas GDT's splash
                // reports its countdown through onADTick.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        listener.onADDismissed();
                    }
                }, 3000);
            }
        });
    }
}
