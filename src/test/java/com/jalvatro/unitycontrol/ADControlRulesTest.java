/*
 * Tests the rules ADControl uses to pick a network and report the outcome: no config, an on of 0,
 * a version entry that overrides the channel weights, zero weights, and values that are not JSON
 * or not numbers. Each test starts from InitAD without a config file, feeds JSON to the build
 * methods, and then calls Control and reads the Unity messages.
 */
package com.jalvatro.unitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvatro.AdTestSupport;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rules ADControl picks and reports ads by. */
public class ADControlRulesTest extends AdTestSupport {
    private final ADControl ad = ADControl.getInstance();
    private final Control control = new Control();

    @Before
    public void initWithoutConfig() {
        // No online-config file: nothing is cached and no params arrive.
        control.InitAD("ADManager");
    }

    @Test
    public void noConfigGivesFailZeroAndError() {
        // With no config, the splash from InitAD fails, the banner reports 0, each native slot
        // reports error, and no idle time is sent.
        control.ShowBanner("TOP");
        control.ShowNative("exit");
        control.ShowNative("pause");
        assertEquals(Arrays.asList("fail"), received("onChangeSplashState"));
        assertEquals(Arrays.asList("0"), received("onChangeBannerState"));
        assertEquals(Arrays.asList("error", "error"), received("onChangeNativeState"));
        assertEquals(Collections.emptyList(), received("onChangeIdleTime"));
    }

    @Test
    public void anOnOfZeroSwitchesANetworkOff() throws Exception {
        // buildForAD still returns true; the entries with on set to 0 make gdt and baidu
        // unavailable even though the channels give them weight.
        assertTrue(ad.buildForAD("{'gdt_banner':{'app_id':'g1','id':'gb','on':'0'},'baidu_native':{'exit':{'app_id':'b1','id':'bx','on':'0'}}}".replace('\'', '"')));
        ad.buildForBanner("{'official':{'gdt':'5'}}".replace('\'', '"'), "0");
        ad.buildForNative("{'official':{'exit':{'baidu':'1'}}}".replace('\'', '"'), "");
        control.ShowBanner("TOP");
        control.ShowNative("exit");
        assertEquals(Arrays.asList("0"), received("onChangeBannerState"));
        assertEquals(Arrays.asList("error"), received("onChangeNativeState"));
    }

    @Test
    public void aMatchingVersionEntryOverridesTheChannelWeights() throws Exception {
        ad.buildForAD("{'baidu_native':{'exit':{'app_id':'b1','id':'bx','on':'1'}}}".replace('\'', '"'));
        String channel = "{'official':{'exit':{'baidu':'0'}}}".replace('\'', '"');
        // Each version entry lists versions, separated by commas when there are several. 1.0.0
        // does not match the app's 1.2.0, so the channel weight of 0 stays and the result is
        // error. The second entry lists 1.2.0, so its weight of 1 replaces the channel's and ads
        // are sent.
        ad.buildForNative(channel, "{'official':{'exit':[{'version':'1.0.0','baidu':'0'}]}}".replace('\'', '"'));
        control.ShowNative("exit");
        ad.buildForNative(channel, "{'official':{'exit':[{'version':'1.1.0,1.2.0','baidu':'1'}]}}".replace('\'', '"'));
        control.ShowNative("exit");
        assertEquals("error", received("onChangeNativeState").get(0));
        assertTrue(await("onChangeNativeState", 2).get(1).startsWith("[{"));
    }

    @Test
    public void aWeightOfZeroIsNeverPicked() {
        for (int i = 0; i < 200; i++) {
            // With the weights (0,5,0,0), only gdt can be picked; running 200 rounds makes a
            // zero-weight pick very likely to show up, and (1,0,1,0) must give only bd or api.
            assertEquals("gdt", ad.setAdTypeBanner(0, 5, 0, 0));
            assertEquals("bdNative2", ad.setAdTypeSplash(0, 0, 0, 0, 3));
            String banner = ad.setAdTypeBanner(1, 0, 1, 0);
            assertTrue(banner, banner.equals("bd") || banner.equals("api"));
        }
        // When every weight is 0, the pick is "none".
        assertEquals("none", ad.setAdTypeBanner(0, 0, 0, 0));
        assertEquals("none", ad.setAdTypeNative(0));
    }

    @Test
    public void valuesThatAreNotJsonFailAsTheCodeDoes() {
        assertFalse(ad.buildForAD("{broken"));
        assertFalse(ad.buildForBanner("not json", ""));
        assertFalse(ad.buildForNative("not json", ""));
        assertFalse(ad.buildForGameParameter("not json"));
        // buildForSplash returns nothing to assert, so its failure is checked through the splash
        // fail messages below.
        ad.buildForSplash("not json", "");
        // A weight that is not a number fails the same way.
        assertFalse(ad.buildForBanner("{'official':{'gdt':''}}".replace('\'', '"'), ""));
        assertFalse(ad.buildForNative("{'official':{'exit':{'baidu':'one'}}}".replace('\'', '"'), ""));
        ad.buildForSplash("{'official':{'gdt':'x'}}".replace('\'', '"'), "");
        control.ShowBanner("TOP");
        // Three splash fails are expected: one from InitAD and one from each failed
        // buildForSplash. The test also expects the banner to report 0 and a single idle time of
        // 0.
        assertEquals(Arrays.asList("fail", "fail", "fail"), received("onChangeSplashState"));
        assertEquals(Arrays.asList("0"), received("onChangeBannerState"));
        assertEquals(Arrays.asList("0"), received("onChangeIdleTime"));
    }
}
