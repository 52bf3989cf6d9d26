/*
 * Tests the "api" banner, splash and extra banner against the GuohuiAdServer started in set-up,
 * counting its requests by path: /api/v1 for ads, /track/imp and /track/clk for reports. The
 * banner and splash tests cache a config and go through Control. The rest drive MyGHBanner and
 * MyExtraGHBanner directly with a Recorder, including the failures from empty ids, a body that is
 * not JSON, and a server that is no longer running.
 */
package com.jalvatro.guohui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvatro.AdTestSupport;
import com.jalvatro.unitycontrol.Control;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;

/** The "api" ads through the stand-in ad server. */
public class GuohuiTest extends AdTestSupport {
    /**
     * The "ad" entry holds the api_banner ids and an on of 1, and banner_channel gives "api"
     * weight 1, so it is always picked.
     */
    static final String BANNER = "{'ad':{'api_banner':{'app_id':'gh1','id':'ghb','on':'1'}},'banner_channel':{'official':{'api':'1'}}}";
    private final Control control = new Control();

    @Test
    public void bannerShowsScaledReportsClicksAndReloads() throws Exception {
        launchWithCachedConfig(BANNER);
        control.ShowBanner("BOTTOM");
        // Robolectric's screen is 320x470: the ad asked for is 320x49 and shown 320 wide.
        assertEquals(Arrays.asList("0", "49"), await("onChangeBannerState", 2));
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView banner = (ImageView) overlay.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(320, params.width);
        // The gravity follows the BOTTOM position passed to ShowBanner.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // The impression is reported over the network, so the test waits before it counts
        // /track/imp.
        run(300);
        assertEquals(1, server.count("/track/imp"));

        banner.performClick();
        run(300);
        assertEquals(1, server.count("/track/clk"));
        assertEquals(Arrays.asList(""), received("onClickBanner"));
        // The click starts an activity that views the ad's /click url on the server.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url("/click"), intent.getDataString());

        // After 26 s the server has seen two ad requests: the first load and one reload.
        run(26000);
        assertEquals(2, server.count("/api/v1"));
        control.DestroyBanner();
    }

    @Test
    public void splashShowsAndClosesAfterThreeSeconds() throws Exception {
        launchWithCachedConfig("{'ad':{'api_splash':{'app_id':'gh1','id':'ghs','on':'1'}},'splash_channel':{'official':{'api':'1'}}}");
        assertEquals(Arrays.asList("show"), await("onChangeSplashState", 1));
        // At 2 s the splash is still showing; it is expected to close near the 3 s mark.
        run(2000);
        assertEquals(1, received("onChangeSplashState").size());
        assertEquals(Arrays.asList("show", "close"), await("onChangeSplashState", 2));
    }

    @Test
    public void extraBannerLoadsAtTheBottomAndReloads() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<>();
        FrameLayout layout = new FrameLayout(activity);
        // The layout becomes the content view, so the extra banner's child gets FrameLayout
        // params, which the test checks for BOTTOM gravity.
        activity.setContentView(layout);
        MyExtraGHBanner banner = new MyExtraGHBanner();
        banner.SetID("gh1", "ghx");
        banner.SetListener(new Recorder(calls));
        banner.Load(layout);
        for (int t = 0; t < 10000 && calls.size() < 2; t += 50) {
            run(50);
        }
        assertEquals(Arrays.asList("GHBanner:OnReady", "GHBanner:OnShow 49"), calls);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // After another 31 s the extra banner has made its second ad request.
        run(31000);
        assertEquals(2, server.count("/api/v1"));
        banner.destroy();
    }

    @Test
    public void noAdBadBodyAndNoServerEachFail() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);

        // Each of the four banners below must report exactly one OnFailed, and the final check
        // expects the GuohuiAdServer to have seen only one ad request across all of them.
        MyGHBanner noIds = new MyGHBanner();
        noIds.SetID("", "");
        noIds.SetListener(new Recorder(calls));
        noIds.Load(layout);
        awaitCalls(calls, 1);

        // This server, on a free port, answers every path with status 200 and an HTML body, so the
        // reply cannot be read as JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        System.setProperty("http.proxyPort", "" + bad.getAddress().getPort());
        MyGHBanner badBody = new MyGHBanner();
        badBody.SetID("gh1", "ghb");
        badBody.SetListener(new Recorder(calls));
        badBody.Load(layout);
        awaitCalls(calls, 2);

        // Once this server is stopped, the next banner finds no server to answer it.
        bad.stop(0);
        MyGHBanner noServer = new MyGHBanner();
        noServer.SetID("gh1", "ghb");
        noServer.SetListener(new Recorder(calls));
        noServer.Load(layout);
        awaitCalls(calls, 3);

        MyExtraGHBanner extra = new MyExtraGHBanner();
        extra.SetID("gh1", "ghx");
        extra.SetListener(new Recorder(calls));
        extra.Load(layout);
        awaitCalls(calls, 4);
        // Hiding the extra banner after its failure must add no callback and must not throw.
        extra.SetVisible(false);
        run(100);
        assertEquals(Arrays.asList("GHBanner:OnFailed", "GHBanner:OnFailed", "GHBanner:OnFailed", "GHBanner:OnFailed"), calls);
        assertEquals(1, server.count("/api/v1"));
    }

    @Test
    public void bannerHiddenBeforeItLoadsStaysHidden() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        FrameLayout layout = new FrameLayout(activity);
        MyGHBanner banner = new MyGHBanner();
        banner.SetID("gh1", "ghb");
        banner.SetListener(new Recorder(calls));
        // Hidden before Load: the callbacks still arrive with height 49, but the view added to the
        // layout stays GONE.
        banner.SetVisible(false);
        banner.Load(layout);
        awaitCalls(calls, 2);
        run(100);
        assertEquals(Arrays.asList("GHBanner:OnReady", "GHBanner:OnShow 49"), calls);
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
        banner.destroy();
    }
}
