package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Stand-in for the Baidu Mobads SDK's banner (an ad service, not rebuilt). setAppSid holds the app
 * id for every Baidu request. Once a listener is set, on the main thread, the banner fails through
 * onAdFailed when the app id or place id is null or empty; otherwise it turns into a plain blue
 * 50dp bar and reports ready, then shown. A tap reports a click; its "X" reports closed.
 */
public class AdView extends RelativeLayout {
    private static String appSid;
    private final String placeId;

    public static void setAppSid(Context context, String sid) {
        appSid = sid;
    }

    public static String getAppSid() {
        return appSid;
    }

    public AdView(Context context, String placeId) {
        super(context);
        this.placeId = placeId;
    }

    public void setListener(final AdViewListener listener) {
        final boolean noId = appSid == null || appSid.isEmpty() || placeId == null || placeId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (noId) {
                    listener.onAdFailed("no app id or place id");
                    return;
                }
                setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
                setBackgroundColor(Color.rgb(30, 80, 200));
                setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdClick(new JSONObject());
                    }
                });
                TextView close = new TextView(getContext());
                close.setText("X");
                close.setTextColor(Color.WHITE);
                close.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listener.onAdClose(new JSONObject());
                    }
                });
                LayoutParams params = new LayoutParams(-2, -2);
                params.addRule(ALIGN_PARENT_RIGHT);
                addView(close, params);
                listener.onAdReady(AdView.this);
                listener.onAdShow(new JSONObject());
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
