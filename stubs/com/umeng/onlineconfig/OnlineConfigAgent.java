package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Small working replacement of Umeng online config, which no registry serves. The params, a JSON
 * object of string values as set in the service's console, are read from the file named by the
 * system property "umeng.onlineconfig.file". They are cached in the app's SharedPreferences, so
 * the next getConfigParams and the next launch see them.
 */
public class OnlineConfigAgent {
    public static final String FILE_PROPERTY = "umeng.onlineconfig.file";
    private static final String PREFS = "umeng_onlineconfig";
    private static final OnlineConfigAgent single = new OnlineConfigAgent();

    private UmengOnlineConfigureListener listener;

    public static OnlineConfigAgent getInstance() {
        return single;
    }

    /** The cached value, or "" when there is none. */
    public String getConfigParams(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener l) {
        listener = l;
    }

    public void removeOnlineConfigListener() {
        listener = null;
    }

    /**
     * Reads the params off the main thread, then caches them and calls the listener on the main
     * thread. No file, or an unreadable one: the cache stays and no callback comes.
     */
    public void updateOnlineConfig(final Context context) {
        // Unlike Umeng's agent, which fetches the params from Umeng's servers over the network,
        // this reads a local file.
        final String path = System.getProperty(FILE_PROPERTY);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject data;
                try {
                    data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        SharedPreferences.Editor editor = prefs(context).edit();
                        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            editor.putString(key, data.optString(key));
                        }
                        editor.commit();
                        if (listener != null) {
                            listener.onDataReceived(data);
                        }
                    }
                });
            }
        }).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
