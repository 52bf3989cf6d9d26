/*
 * Registers a listener on the OnlineConfigAgent singleton and only then starts an update, so the
 * listener is in place before any params can arrive; destroy removes the listener from the same
 * singleton.
 */
package com.jalvatro.unitycontrol;

import android.app.Activity;

import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;

/**
 * Asks Umeng online config for fresh params; the listener runs when they arrive.
 */
public class MyUMOnline {
    public void getData(Activity activity, UmengOnlineConfigureListener listener) {
        OnlineConfigAgent.getInstance().setOnlineConfigListener(listener);
        OnlineConfigAgent.getInstance().updateOnlineConfig(activity);
    }

    public void destroy() {
        OnlineConfigAgent.getInstance().removeOnlineConfigListener();
    }
}
