/*
 * Calls the page bridge directly and checks the device-info JSON, the login token cached for the
 * next start, the version string and toasts.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.zenvetra.freight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {

    @Test
    public void deviceInfoDescribesTheAppAndThePhone() {
        JSONObject info = JSONObject.parseObject(App.bridge(App.start()).getDeviceInfo());

        assertEquals("Zenvetra货运", info.getString("appName"));
        assertEquals("1.0.8", info.getString("versionName"));
        // 1.0.8 pairs with version code 108 in this build.
        assertEquals(108, info.getIntValue("versionCode"));
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertEquals(Build.BRAND, info.getString("systemDevice"));
        assertEquals(Build.MODEL, info.getString("systemModel"));
        // The leading | allows an empty match, because the MAC and IP lookups return an empty
        // string when no interface has an address.
        assertTrue(info.getString("macAddress").matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertTrue(info.getString("ip").matches("|\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void pageTokenIsUsedByTheNextStartUntilRemoved() {
        App.bridge(App.start()).receiveH5Token("{\"token\":\"t1\",\"phone\":\"13800000000\"}");

        MainActivity second = App.start();
        // The token stored through the first activity shapes the URL loaded by a second one
        // started afterwards.
        assertEquals(BuildConfig.WEBVIEW_URL + "?_token=t1&phone=13800000000&rollBackUrl=", App.lastUrl(second));

        App.bridge(second).removeH5Cache();
        // After removeH5Cache the next start loads the bare URL with no suffix.
        assertEquals(BuildConfig.WEBVIEW_URL, App.lastUrl(App.start()));
    }

    @Test
    public void versionAndToast() {
        MainActivity activity = App.start();

        assertEquals("1.0.8", App.bridge(activity).getVersion());
        App.bridge(activity).toast("已上报");
        assertEquals("已上报", ShadowToast.getTextOfLatestToast());
    }
}
