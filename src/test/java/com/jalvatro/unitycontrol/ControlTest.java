/*
 * Tests Control's calls as the game makes them: manifest channel and version, toast, browser,
 * Umeng statistics, and the InitAD, banner and native-exit flows driven by CONFIG.
 * ShadowMobclickAgent replaces MobclickAgent's event methods, so each statistics call is kept in a
 * static list and can be compared. Most tests first cache CONFIG through launchWithCachedConfig,
 * then call Control and await the Unity messages.
 */
package com.jalvatro.unitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.jalvatro.AdTestSupport;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Each job through Control, as the game calls it. */
@Config(shadows = ControlTest.ShadowMobclickAgent.class)
public class ControlTest extends AdTestSupport {
    /**
     * One JSON holds all the params: ids with their on switches under "ad", the official channel's
     * weights for banner, native exit and splash, the extra flags at 0, and a rest_idletime of 120
     * that reaches Unity as onChangeIdleTime.
     */
    static final String CONFIG = "{'ad':{'gdt_banner':{'app_id':'g1','id':'gb','on':'1'},"
            + "'gdt_splash':{'app_id':'g1','id':'gs','on':'1'},'baidu_native':{'exit':{'app_id':'b1','id':'bx','on':'1'}}},"
            + "'banner_channel':{'official':{'gdt':'1'}},'banner_extra':'0',"
            + "'native_channel':{'official':{'exit':{'baidu':'1'}}},'native_extra':'0',"
            + "'splash_channel':{'official':{'gdt':'1'}},'splash_extra':'0',"
            + "'game_parameter':{'rest_idletime':{'official':'120'}}}";

    private final Control control = new Control();

    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        /**
         * The list is static, so it spans tests; the statistics test clears it before making its
         * calls.
         */
        static final List<Object> calls = new ArrayList<>();

        @Implementation
        protected static void onEvent(android.content.Context context, String id, String label) {
            calls.add(Arrays.asList(id, label));
        }

        @Implementation
        protected static void onEventValue(android.content.Context context, String id, Map<String, String> map, int value) {
            // Recorded as id, map and value; for example, count("play", "level2", 30) is expected
            // as [play, {scene=level2}, 30].
            calls.add(Arrays.asList(id, map, value));
        }
    }

    @Test
    public void manifestValuesToastBrowserAndStatistics() throws Exception {
        // "official" comes from the test manifest's meta-data; the test below clears that
        // meta-data to check the empty case.
        assertEquals("official", control.getUMengChannel());
        assertEquals("1.2.0", control.getAppVersion());

        control.toast("hello");
        control.openBrowser("http://example.com/page");
        // The toast and the started activity are checked only after the looper has run.
        run(100);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/page", intent.getDataString());

        ShadowMobclickAgent.calls.clear();
        control.Statistics("level_start", "level1");
        control.count("play", "level2", 30);
        assertEquals(Arrays.asList(Arrays.asList("level_start", "level1"),
                Arrays.asList("play", java.util.Collections.singletonMap("scene", "level2"), 30)), ShadowMobclickAgent.calls);

        // A manifest without meta-data: no channel, and InitAD still runs.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", control.getUMengChannel());
        control.InitAD("ADManager");
        assertEquals(Arrays.asList("fail"), received("onChangeSplashState"));
    }

    @Test
    public void initADFailsFirstThenRebuildsAndShowsTheCachedSplashOnRelaunch() throws Exception {
        config(CONFIG);
        // The first InitAD finds nothing cached, so the splash fails, while the params fetched in
        // the meantime deliver the idle time of 120.
        control.InitAD("ADManager");
        assertEquals(Arrays.asList("fail"), received("onChangeSplashState"));
        assertEquals(Arrays.asList("120"), await("onChangeIdleTime", 1));

        // A second InitAD finds the cached params and shows the gdt splash, which then closes.
        control.InitAD("ADManager");
        assertEquals(Arrays.asList("fail", "show", "close"), await("onChangeSplashState", 3));
    }

    @Test
    public void bannerShowsRealignsHidesClicksAndIsDestroyed() throws Exception {
        launchWithCachedConfig(CONFIG);
        control.ShowBanner("TOP");
        assertEquals(Arrays.asList("0", "50"), await("onChangeBannerState", 2));
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View banner = overlay.getChildAt(0);

        // CUSTOM_BOTTOM with 40 moves the banner to the bottom centre with a bottom margin of 40.
        control.ShowBannerDelegate("CUSTOM_BOTTOM", 40);
        run(100);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
        assertEquals(40, params.bottomMargin);

        // HideBanner(true) sets the same view to GONE, and HideBanner(false) sets it back to
        // VISIBLE.
        control.HideBanner(true);
        run(100);
        assertEquals(View.GONE, banner.getVisibility());
        control.HideBanner(false);
        run(100);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        assertEquals(Arrays.asList(""), received("onClickBanner"));

        // DestroyBanner removes the view; the next ShowBanner loads again, sending 0 then 50 and
        // leaving one child in the overlay.
        control.DestroyBanner();
        run(100);
        assertEquals(0, overlay.getChildCount());
        control.ShowBanner("TOP");
        assertEquals(Arrays.asList("0", "50", "0", "50"), await("onChangeBannerState", 4));
        assertEquals(1, overlay.getChildCount());
    }

    @Test
    public void nativeExitAdSendsItsJsonAndReports() throws Exception {
        launchWithCachedConfig(CONFIG);
        control.ShowNative("exit");
        // The native state message is a JSON array of the ads; two are expected, and the second
        // holds the title "bx title 1".
        JSONArray ads = new JSONArray(await("onChangeNativeState", 1).get(0));
        assertEquals(2, ads.length());
        assertTrue(ads.getJSONObject(1).toString().contains("bx title 1"));

        // The test expects the index to select the answer: a show at index 1 counts an impression
        // on answer 1, and a click at index 0 counts a click on answer 0.
        control.ShowNativeAd("exit", 1);
        control.ClickNativeAd("exit", 0);
        assertEquals(1, BaiduNative.answered.get(1).impressions);
        assertEquals(1, BaiduNative.answered.get(0).clicks);
    }
}
