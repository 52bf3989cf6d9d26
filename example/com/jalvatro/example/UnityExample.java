/*
 * Drives the plug-in end to end the way the game's scripts would. It starts a local ad server,
 * points the online config and the native-ad image list at it through system properties, builds an
 * Activity under Robolectric as UnityPlayer.currentActivity, and then calls Control's entry points
 * in order. callAndWait and run pump the main looper while real time passes, so posted Runnables,
 * Handler delays and Timer threads all make progress. Results are printed rather than asserted, so
 * the run only stops early on an exception.
 */
package com.jalvatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.mobad.feeds.BaiduNative;
import com.jalvatro.stubs.GuohuiAdServer;
import com.jalvatro.unitycontrol.Control;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Does Unity's part, and no more: starts the stand-in ad server, creates the game's activity,
 * and calls Control as the game's scripts would. Every UnitySendMessage is printed as it arrives
 * (by the UnityPlayer stand-in). The online config comes from -Dconfig (default: the sample file).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        GuohuiAdServer server = new GuohuiAdServer().start();
        // -Dconfig is resolved against the working directory, and when it is absent the sample
        // file under example/ is used; getAbsolutePath makes the value independent of where it is
        // read later.
        System.setProperty(OnlineConfigAgent.FILE_PROPERTY,
                new File(System.getProperty("config", "example/online-config.json")).getAbsolutePath());
        // Four image URLs joined by commas in a fixed order, all served by the local server
        // started above.
        System.setProperty(BaiduNative.IMAGES_PROPERTY, server.url("/image/600x900.png") + ","
                + server.url("/image/640x100.png") + "," + server.url("/image/1200x628.png") + ","
                + server.url("/image/300x300.png"));
        // setup() takes the Activity through create, start and resume; the MyBD* classes reach the
        // UI only through this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Control control = new Control();

        System.out.println("-- first launch: InitAD, then the online params arrive");
        // Each callAndWait only counts messages that arrive after its own call, so the second
        // InitAD cannot be satisfied by a message left over from the first.
        callAndWait("onChangeIdleTime", () -> control.InitAD("ADManager"));
        System.out.println("-- relaunch: InitAD shows the cached splash");
        callAndWait("onChangeSplashState", () -> control.InitAD("ADManager"));
        // Six seconds is longer than MyBDNativeSplash1's four-second changeCount, so such a splash
        // has closed itself before the banner calls start.
        run(6000);

        System.out.println("getUMengChannel: " + control.getUMengChannel());
        System.out.println("getAppVersion: " + control.getAppVersion());

        callAndWait("onChangeBannerState", () -> control.ShowBanner("TOP"));
        control.ShowBannerDelegate("BOTTOM");
        control.ShowBanner("CUSTOM_TOP", 100);
        control.ShowBannerDelegate("CUSTOM_BOTTOM", 100);
        control.HideBanner(true);
        control.HideBanner(false);
        run(500);

        callAndWait("onChangeNativeState", () -> control.ShowNative("exit"));
        control.ShowNativeAd("exit", 0);
        control.ClickNativeAd("exit", 0);
        // Reads the counters kept on each response BaiduNative answered, so the effect of
        // ShowNativeAd and ClickNativeAd on index 0 can be seen.
        for (int i = 0; i < BaiduNative.answered.size(); i++) {
            System.out.println("native response " + BaiduNative.answered.get(i).getTitle() + ": impressions "
                    + BaiduNative.answered.get(i).impressions + ", clicks " + BaiduNative.answered.get(i).clicks);
        }

        control.DestroyBanner();
        control.Statistics("level_start", "level1");
        control.count("play", "level1", 30);
        control.toast("Hello from Unity");
        control.openBrowser("http://example.com/");
        // Running the looper for 500 ms first lets work these calls posted to the UI thread happen
        // before the toast and intent are read.
        run(500);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Robolectric records started activities instead of launching them, and this takes the
        // oldest one not yet read.
        Intent browser = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        System.out.println("openBrowser: " + browser.getAction() + " " + browser.getData());
        server.stop();
    }

    /** Runs the main looper while real time passes, so Handler delays and Timers both advance. */
    private static void run(long millis) throws InterruptedException {
        // Each round idles 50 ms of looper time and sleeps 50 ms of real time, so looper time and
        // wall time stay roughly in step; the loop ends on wall time, so run(500) is about ten
        // rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Makes the call, then runs until Unity receives the method (10 s at most). */
    private static void callAndWait(String method, Runnable call) throws InterruptedException {
        // The message count is taken before the call so that only newer messages can match;
        // element 1 of each message is the method name.
        int seen = UnityPlayer.messages.size();
        call.run();
        // Up to 200 rounds of run(50), about 10 s, and it returns at the first new message with
        // that method; on timeout it only prints a note and the run carries on.
        for (long t = 0; t < 10000; t += 50) {
            run(50);
            for (int i = seen; i < UnityPlayer.messages.size(); i++) {
                if (UnityPlayer.messages.get(i)[1].equals(method)) {
                    return;
                }
            }
        }
        System.out.println("(no " + method + " within 10 s)");
    }
}
