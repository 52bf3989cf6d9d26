/*
 * Tests each Baidu ad type through ADControl's build methods and Control's show calls. Each build
 * call gets a channel entry with one network at weight 1, so that network is always picked. The
 * test then awaits Unity messages and inspects the activity's views, or the impressions and clicks
 * recorded in BaiduNative.answered. Set-up runs InitAD without a config file and clears its
 * messages, so each test counts only its own.
 */
package com.jalvatro.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mobad.feeds.BaiduNative;
import com.jalvatro.AdTestSupport;
import com.jalvatro.unitycontrol.ADControl;
import com.jalvatro.unitycontrol.Control;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Baidu ads, each picked through Control by its weight. */
public class BaiduTest extends AdTestSupport {
    private final Control control = new Control();
    private final ADControl ad = ADControl.getInstance();

    @Before
    public void initWithoutConfig() {
        // InitAD with no config sends a splash fail; clearing the messages keeps that fail out of
        // this test's counts.
        control.InitAD("ADManager");
        UnityPlayer.messages.clear();
    }

    /** Picks one splash network, with its ids in the channel's entry, and shows it at once. */
    private void splash(String network) {
        // For example, "baidu" gives
        // {"official":{"baidu":"1","baidu_app_id":"b1","baidu_id":"s1"}} after the quote swap.
        ad.buildForSplash(("{'official':{'" + network + "':'1','" + network + "_app_id':'b1','" + network + "_id':'s1'}}").replace('\'', '"'), "0");
    }

    private void banner(String network) {
        ad.buildForBanner(("{'official':{'" + network + "':'1','" + network + "_app_id':'b1','" + network + "_id':'s1'}}").replace('\'', '"'), "0");
    }

    /** The close button: the view showing the 64x64 iClose.png. */
    private static View closeButton(View view) {
        // Walks the view tree depth-first and returns the first ImageView whose bitmap is 64 wide;
        // it returns null when there is none, which the splash test checks with assertNotNull.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 64) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = closeButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int contentViews() {
        // The splash test uses this count to check that the closed splashes left their views
        // behind.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void bannerShowsClicksAndReloadsAfterClose() throws Exception {
        banner("baidu");
        control.ShowBanner("BOTTOM");
        // The test expects state 0 before the banner is shown and 50 once it is shown.
        assertEquals(Arrays.asList("0", "50"), await("onChangeBannerState", 2));
        // The banner sits inside an overlay, which is the first child of the content view.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bannerView = (ViewGroup) overlay.getChildAt(0);
        bannerView.performClick();
        assertEquals(Arrays.asList(""), received("onClickBanner"));

        // The banner's first child acts as its close control: clicking it sends 0 and empties the
        // overlay, and a later ShowBanner loads again, giving 0 and then 50.
        bannerView.getChildAt(0).performClick();
        assertEquals(Arrays.asList("0", "50", "0"), received("onChangeBannerState"));
        assertEquals(0, overlay.getChildCount());
        control.ShowBanner("TOP");
        assertEquals(Arrays.asList("0", "50", "0", "0", "50"), await("onChangeBannerState", 5));
    }

    @Test
    public void nativeBannerRotatesEveryTenSecondsThenRequestsAgain() throws Exception {
        // Two images are answered in turn, so the test expects the first banner to report 50 and
        // the next to report 80.
        images("/image/640x100.png", "/image/320x80.png");
        banner("baidu_native");
        control.ShowBanner("TOP");
        assertEquals(Arrays.asList("0", "50"), await("onChangeBannerState", 2));
        assertEquals(1, BaiduNative.answered.get(0).impressions);
        // After 8 s only the first image has been shown; the next height is expected around the 10
        // s mark.
        run(8000);
        assertEquals(2, received("onChangeBannerState").size());
        assertEquals(Arrays.asList("0", "50", "80"), await("onChangeBannerState", 3));
        assertEquals(1, BaiduNative.answered.get(1).impressions);
        // By the fifth state message, BaiduNative has answered four requests, so the banner has
        // asked for ads again after rotating.
        await("onChangeBannerState", 5);
        assertEquals(4, BaiduNative.answered.size());
        control.DestroyBanner();
    }

    @Test
    public void nativeBannerStaysHiddenAndStopsOnceDestroyed() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected instead of ending the test, and the
        // finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            images("/image/640x100.png", "/image/320x80.png");
            List<String> calls = new CopyOnWriteArrayList<>();
            FrameLayout layout = new FrameLayout(activity);
            // Destroyed while its images download: nothing more is shown or reported.
            MyBDNativeBanner early = new MyBDNativeBanner();
            early.SetID("b1", "nb");
            early.SetListener(new Recorder(calls));
            early.Load(layout);
            // The main looper runs one task at a time, stopping at the first native answer, so
            // destroy is called while the images are still loading.
            while (BaiduNative.answered.isEmpty()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            early.destroy();
            run(1000);
            assertEquals(Collections.emptyList(), calls);

            MyBDNativeBanner banner = new MyBDNativeBanner();
            banner.SetID("b1", "nb");
            banner.SetListener(new Recorder(calls));
            // Hidden before Load: the test still expects OnReady and OnShow to be reported, but
            // the image to stay GONE.
            banner.SetVisible(false);
            banner.Load(layout);
            awaitCalls(calls, 2);
            ImageView image = (ImageView) layout.getChildAt(0);
            run(100);
            assertEquals(View.GONE, image.getVisibility());

            // The game destroys it from its own thread while the next image waits for the UI thread.
            Thread.sleep(10500);
            Thread game = new Thread(banner::destroy);
            game.start();
            game.join();
            run(11000);
            assertEquals(Arrays.asList("BDNativeBanner:OnReady", "BDNativeBanner:OnShow 50", "BDNativeBanner:OnShow 80"), calls);
            assertEquals(View.GONE, image.getVisibility());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void splashesShowAndCloseByTimerOrButton() throws Exception {
        // A plain "baidu" splash closes on its own, with show then close.
        splash("baidu");
        assertEquals(Arrays.asList("show", "close"), await("onChangeSplashState", 2));

        splash("baidu_native1");
        assertEquals("show", await("onChangeSplashState", 3).get(2));
        // Impressions are counted on the entry in BaiduNative.answered that each splash used.
        assertEquals(1, BaiduNative.answered.get(0).impressions);
        // The native1 splash closes only when its 64-wide close button is clicked.
        closeButton(activity.getWindow().getDecorView()).performClick();
        assertEquals("close", await("onChangeSplashState", 4).get(3));

        splash("baidu_native2");
        assertEquals("show", await("onChangeSplashState", 5).get(4));
        assertEquals(1, BaiduNative.answered.get(3).impressions);
        // The native2 splash with the default two images closes without a click.
        assertEquals("close", await("onChangeSplashState", 6).get(5));

        // With four images, the native2 splash shows a close button, which the test then clicks.
        images("/image/600x900.png", "/image/640x100.png", "/image/300x300.png", "/image/1200x628.png");
        splash("baidu_native2");
        assertEquals("show", await("onChangeSplashState", 7).get(6));
        assertNotNull(closeButton(activity.getWindow().getDecorView()));
        closeButton(activity.getWindow().getDecorView()).performClick();
        assertEquals(Arrays.asList("show", "close", "show", "close", "show", "close", "show", "close"),
                await("onChangeSplashState", 8));
        run(200);
        // After all four splashes close, one child is expected to remain under the content view.
        assertEquals(1, contentViews());
    }

    @Test
    public void splashesFailOnceWithoutAdOrImage() throws Exception {
        // Four fails are expected, one for each load: baidu without app or place ids, native1 with
        // no images, native2 with three images, and native2 with missing images. Each load reports
        // fail only once.
        ad.buildForSplash("{'official':{'baidu':'1'}}".replace('\'', '"'), "0");
        images();
        splash("baidu_native1");
        images("/image/600x900.png", "/image/640x100.png", "/image/300x300.png");
        splash("baidu_native2");
        images("/missing.png", "/missing.png");
        splash("baidu_native2");
        run(2000);
        assertEquals(Arrays.asList("fail", "fail", "fail", "fail"), received("onChangeSplashState"));
    }

    @Test
    public void exitAdFailsWithoutAdAndIgnoresReportsOutOfRange() throws Exception {
        // The first ShowNative loads the exit ads. A click at index 2 and a show at index -1 are
        // out of range, so neither is recorded on any answer.
        ad.buildForAD("{'baidu_native':{'exit':{'app_id':'b1','id':'bx','on':'1'}}}".replace('\'', '"'));
        ad.buildForNative("{'official':{'exit':{'baidu':'1'}}}".replace('\'', '"'), "0");
        control.ShowNative("exit");
        await("onChangeNativeState", 1);
        control.ClickNativeAd("exit", 2);
        control.ShowNativeAd("exit", -1);
        assertEquals(0, BaiduNative.answered.get(0).clicks + BaiduNative.answered.get(1).impressions);
        // With no images, the second ShowNative sends error, and a click at index 0 still records
        // nothing.
        images();
        control.ShowNative("exit");
        assertEquals("error", await("onChangeNativeState", 2).get(1));
        control.ClickNativeAd("exit", 0);
        assertEquals(0, BaiduNative.answered.get(0).clicks);
        assertTrue(received("onChangeNativeState").get(0).startsWith("[{"));
    }
}
