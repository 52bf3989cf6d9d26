/*
 * Base class for the Robolectric tests: before each test it resets the ADControl singleton, clears
 * the recorded Unity messages and Baidu answers, starts a GuohuiAdServer and builds a new
 * Activity, and after each test it stops the server. The helpers drive the main looper while real
 * time passes and read UnityPlayer.messages. A test therefore calls an ad method, awaits a count
 * of messages or callbacks, and then asserts on them.
 */
package com.jalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.baidu.mobad.feeds.BaiduNative;
import com.jalvatro.myadbase.MyBannerListener;
import com.jalvatro.stubs.GuohuiAdServer;
import com.jalvatro.unitycontrol.ADControl;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up: a fresh game activity and ADControl, the stand-in ad server, an online-config file,
 * and a main looper that runs while real time passes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
    protected GuohuiAdServer server;
    protected Activity activity;

    @Before
    public void setUpHost() throws Exception {
        // The singleton is kept rather than replaced: a new instance is built through the
        // no-argument constructor made accessible, and each of its instance fields is copied onto
        // the singleton, while static fields are left alone.
        Constructor<ADControl> constructor = ADControl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ADControl fresh = constructor.newInstance();
        for (Field field : ADControl.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ADControl.getInstance(), field.get(fresh));
            }
        }
        // Both lists are static, so without clearing, one test's messages and answers would be
        // counted in the next test.
        UnityPlayer.messages.clear();
        BaiduNative.answered.clear();
        server = new GuohuiAdServer().start();
        // These are the default images for the Baidu native answers; tests that need other images
        // call images again after set-up.
        images("/image/600x900.png", "/image/640x100.png");
        // Each test starts with no config file, so no params arrive until the test calls config.
        System.clearProperty(OnlineConfigAgent.FILE_PROPERTY);
        OnlineConfigAgent.getInstance().removeOnlineConfigListener();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set after the activity is built, so code that reads UnityPlayer.currentActivity sees
        // this test's activity.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the online-config service at a file holding this JSON. */
    protected void config(String json) throws Exception {
        File file = File.createTempFile("online-config", ".json");
        file.deleteOnExit();
        // Single quotes become double quotes, so tests can write JSON in Java strings without
        // escapes; for example {'a':'1'} is written as {"a":"1"}.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty(OnlineConfigAgent.FILE_PROPERTY, file.getAbsolutePath());
    }

    /** The image paths on the ad server that the Baidu native stand-in answers. */
    protected void images(String... paths) {
        List<String> urls = new ArrayList<>();
        for (String path : paths) {
            urls.add(server.url(path));
        }
        // The urls are joined with commas, so two paths give two urls; calling images() with no
        // paths sets an empty property, which BaiduTest uses when it expects failures.
        System.setProperty(BaiduNative.IMAGES_PROPERTY, String.join(",", urls));
    }

    /** Runs the main looper while real time passes, so Handler delays and Timers both advance. */
    protected static void run(long millis) throws InterruptedException {
        // Each 50 ms step idles the shadow looper for 50 ms of its clock and then sleeps 50 ms of
        // real time, so both Handler delays and background threads or Timers progress; the loop
        // ends on the real clock, so run(8000) lasts about 8 s.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The messages Unity received for a method, in order. */
    protected static List<String> received(String method) {
        List<String> list = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // In each message, element 1 is the method name and element 2 its argument.
            if (message[1].equals(method)) {
                list.add(message[2]);
            }
        }
        return list;
    }

    /** Runs until Unity has received the method n times, 15 s at most; returns its messages. */
    protected static List<String> await(String method, int n) throws InterruptedException {
        // The count is checked before each step, so an already reached count returns at once;
        // after 15 s the method returns whatever has arrived, and the caller's assertion reports
        // any shortfall.
        for (int t = 0; t < 15000 && received(method).size() < n; t += 50) {
            run(50);
        }
        return received(method);
    }

    /** Runs until the list holds n calls, 10 s at most. */
    protected static void awaitCalls(List<String> calls, int n) throws InterruptedException {
        // Same polling as await, but on a Recorder's list and with a 10 s limit.
        for (int t = 0; t < 10000 && calls.size() < n; t += 50) {
            run(50);
        }
    }

    /** Keeps a banner's callbacks as text, OnShow with its height. */
    protected static class Recorder extends MyBannerListener {
        private final List<String> calls;

        public Recorder(List<String> calls) {
            this.calls = calls;
        }

        /**
         * OnShow appends the height after a space, for example a msg of "BDNativeBanner:OnShow"
         * and a height of 50 are recorded as "BDNativeBanner:OnShow 50".
         */
        public void OnShow(String msg, int height) { calls.add(msg + " " + height); }
        public void OnReady(String msg) { calls.add(msg); }
        public void OnFailed(String msg) { calls.add(msg); }
        public void OnClose(String msg) { calls.add(msg); }
        public void OnClick(String msg) { calls.add(msg); }
    }

    /** Initialises as a relaunch does: the params cached first, then InitAD. */
    protected void launchWithCachedConfig(String json) throws Exception {
        config(json);
        // The update starts, then the loop waits up to 5 s for the "ad" param to be cached, so
        // init reads the params as a relaunch would find them.
        OnlineConfigAgent.getInstance().updateOnlineConfig(activity);
        for (int t = 0; t < 5000 && OnlineConfigAgent.getInstance().getConfigParams(activity, "ad") == ""; t += 50) {
            run(50);
        }
        ADControl.getInstance().init("ADManager");
    }
}
