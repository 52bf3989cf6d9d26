package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mobads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu Mobads SDK's native ads (an ad service, not rebuilt). On the main thread
 * a request fails through onNativeFail when the app id (AdView.setAppSid) or place id is null or
 * empty; otherwise it answers a mutable list with one NativeResponse per image URL listed,
 * comma-separated, in the system property "baidu.native.images" (an empty list when none are).
 */
public class BaiduNative {
    public static final String IMAGES_PROPERTY = "baidu.native.images";
    /** Every response answered so far, so a run can read their counts. */
    public static final List<NativeResponse> answered = new ArrayList<>();

    private final String placeId;
    private BaiduNativeNetworkListener listener;

    public interface BaiduNativeNetworkListener {
        void onNativeLoad(List<NativeResponse> responses);
        void onNativeFail(NativeErrorCode error);
    }

    public BaiduNative(Context context, String placeId, BaiduNativeNetworkListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    public void makeRequest(RequestParameters parameters) {
        final boolean noId = AdView.getAppSid() == null || AdView.getAppSid().isEmpty()
                || placeId == null || placeId.isEmpty();
        // Ads come from a system property rather than Baidu's servers, and the RequestParameters
        // are not consulted.
        final String[] urls = System.getProperty(IMAGES_PROPERTY, "").split(",");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (noId) {
                    listener.onNativeFail(NativeErrorCode.CONFIG_ERROR);
                    return;
                }
                List<NativeResponse> responses = new ArrayList<>();
                for (String url : urls) {
                    if (!url.trim().isEmpty()) {
                        int index = responses.size();
                        responses.add(new NativeResponse(placeId + " title " + index,
                                placeId + " description " + index, url.trim()));
                    }
                }
                answered.addAll(responses);
                listener.onNativeLoad(responses);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
