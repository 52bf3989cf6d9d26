/*
 * Loads a GDT banner and then a Baidu banner with empty ids into one layout. It checks that each
 * fails once with its own message, and that calling SetVisible and SetMargins after the failure
 * adds no view and no callback.
 */
package com.jalvatro.gdt;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.jalvatro.AdTestSupport;
import com.jalvatro.baidu.MyBDBanner;
import com.jalvatro.myadbase.MyBanner;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The GDT banner, and the Baidu banner laid out the same way. */
public class GdtTest extends AdTestSupport {
    @Test
    public void layoutCallsAfterAFailedLoadDoNothing() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        FrameLayout layout = new FrameLayout(activity);
        for (MyBanner banner : new MyBanner[] {new MyGDTBanner(), new MyBDBanner()}) {
            banner.SetID("", "");
            banner.SetListener(new Recorder(calls));
            banner.Load(layout);
            // Waits for exactly one more callback, so each banner's failure is recorded before the
            // next banner loads.
            awaitCalls(calls, calls.size() + 1);
            banner.SetVisible(false);
            banner.SetMargins(0, 0, 0, 0);
            run(100);
        }
        assertEquals(Arrays.asList("GDTBanner:OnFailed", "BDBanner:OnFailed no app id or place id"), calls);
        assertEquals(0, layout.getChildCount());
    }
}
