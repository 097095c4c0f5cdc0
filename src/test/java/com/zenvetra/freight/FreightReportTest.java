/*
 * Checks starting and stopping waybill reporting through the bridge. Each call answers the page
 * with setActionResult, carrying a success flag and the fix JSON held under AMAP_CURRENT_INFO, or
 * '' when none is held.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvetra.freight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FreightReportTest {

    /**
     * Seeded into preferences before the activity starts, so the answers can echo it.
     */
    private static final String FIX = "{\"code\":\"0\",\"latitude\":\"25.1\",\"longitude\":\"119.1\"}";

    @Test
    public void waybillsStartAndStopOnTheDefaultTaxSite() {
        App.prefs().edit().putString(BuildConfig.AMAP_CURRENT_INFO, FIX).commit();
        MainActivity activity = App.start();

        answer(() -> App.bridge(activity).startInterfaceToDJ(
                "[{\"shippingNoteNumber\":\"W1\"},{\"shippingNoteNumber\":\"W2\"}]", null));
        assertEquals("javascript:setActionResult(true,'" + FIX + "')", App.lastUrl(activity));
        // A null tax site selects the default one, whose first taxarea log line names TAXFQ.
        assertTrue(ShadowLog.getLogsForTag("taxarea").get(0).msg.contains("TAXFQ"));
        // the Fuqing account is set up for Fuqing's environment
        assertEquals(BuildConfig.FREIGHT_ENVIRONMENT_FQ, RuntimeEnvironment.getApplication()
                .getSharedPreferences("hdgq_locationlib", 0).getString("environment", null));

        answer(() -> App.bridge(activity).stopInterfaceToDJ("[{\"shippingNoteNumber\":\"W1\"}]", null));
        assertEquals("javascript:setActionResult(true,'" + FIX + "')", App.lastUrl(activity));

        answer(() -> App.bridge(activity).stopInterfaceToDJ("[{\"shippingNoteNumber\":\"W1\"}]", null));
        // Stopping W1 a second time is reported as a failure.
        assertEquals("javascript:setActionResult(false,'" + FIX + "')", App.lastUrl(activity));
    }

    @Test
    public void unknownTaxSiteLeavesTheReportingUnstarted() {
        MainActivity activity = App.start();

        answer(() -> App.bridge(activity).startInterfaceToDJ("[{\"shippingNoteNumber\":\"W1\"}]", "TAXXX"));

        // Nothing is cached under AMAP_CURRENT_INFO in this test, so the fix part is empty.
        assertEquals("javascript:setActionResult(false,'')", App.lastUrl(activity));
    }

    /** The page calls the bridge from its own thread; the answers come on the main thread. */
    private static void answer(Runnable call) {
        // Runs the call on its own thread and waits for it. It then drains the main looper, so the
        // loadUrl answer posted there has run before the assertions read lastUrl.
        Thread pageThread = new Thread(call);
        pageThread.start();
        try {
            pageThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
