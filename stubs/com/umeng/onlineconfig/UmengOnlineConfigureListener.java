package com.umeng.onlineconfig;

import org.json.JSONObject;

/**
 * Part of the Umeng online config replacement (see OnlineConfigAgent): told when fresh params
 * have arrived.
 */
public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
