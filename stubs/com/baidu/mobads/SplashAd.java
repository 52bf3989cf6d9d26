package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu Mobads SDK's splash (an ad service, not rebuilt). On the main thread it
 * fails through onAdFailed when the app id (setAppSid) or place id is null or empty; otherwise it
 * adds one plain blue view to the container, reports present, and dismissed 3 seconds later
 * (Handler time). The view stays in the container: the app removes it.
 */
public class SplashAd {
    public SplashAd(final Context context, final ViewGroup container, final SplashAdListener listener,
            String placeId, boolean canClick) {
        final boolean noId = AdView.getAppSid() == null || AdView.getAppSid().isEmpty() || placeId == null || placeId.isEmpty();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (noId) {
                    listener.onAdFailed("no app id or place id");
                    return;
                }
                View ad = new View(context);
                ad.setBackgroundColor(Color.rgb(40, 100, 220));
                ad.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdClick();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
                listener.onAdPresent();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        listener.onAdDismissed();
                    }
                }, 3000);
            }
        });
    }
}
