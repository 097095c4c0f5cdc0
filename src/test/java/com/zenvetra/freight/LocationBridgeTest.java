/*
 * Drives the bridge's location calls against Robolectric's shadow LocationManager and Geocoder.
 * checkNativeGpsStatus answers synchronously. It gives a prompt when GPS is off, "false" while
 * permission is missing and the no-fix text until a fix arrives. After that it gives the address
 * with coordinates and caches it. getAMapLocation answers later through a javascript: callback, so
 * the tests poll the last loaded URL while feeding fixes and advancing the main looper.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.zenvetra.freight.activity.MainActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationBridgeTest {

    /**
     * The text the bridge returns while GPS is on and permitted but no fix has arrived.
     */
    private static final String NO_FIX = "所传上传图片根据监管要求需要有位置信息，当前无法获取位置信息，请确认定位开启和当前位置有定位信号";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Each test starts with location and the GPS provider on. The first test turns GPS off to
        // see the prompt.
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void gpsStatusAsksForGpsThenPermissionThenAFix() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("请打开位置定位", App.bridge(activity).checkNativeGpsStatus());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("false", App.bridge(activity).checkNativeGpsStatus());
        // Missing permission also triggers a runtime permission request with request code 103.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantLocation();
        assertEquals(NO_FIX, App.bridge(activity).checkNativeGpsStatus());

        // one GPS listener however often the page asks, and none once the screen is gone
        App.bridge(activity).checkNativeGpsStatus();
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Destroying the activity runs MainActivity.onDestroy, whose bridge cleanup removes the
        // listener.
        controller.pause().stop().destroy();
        assertEquals(0, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    @Config(shadows = MatchingGeocoder.class)
    public void gpsFixWithAnAddressIsAnsweredAndKeptForTheWatermark() {
        grantLocation();
        feedFix();

        String answer = App.bridge(activity).checkNativeGpsStatus();

        // The address parts are joined in the order country, admin area, locality, sub-locality,
        // thoroughfare and feature name, followed by a line break. 119.123456789 is shown rounded
        // to eight places as 119.12345679.
        assertEquals("中国福建省福州市福清市融侨路1号\r\n；经度：119.12345679；纬度：25.12345679", answer);
        // The same text is kept under AMAP_CURRENT_ADDRESS, the key PhotoUploadTest seeds before a
        // watermarked pick.
        assertEquals(answer, App.prefs().getString(BuildConfig.AMAP_CURRENT_ADDRESS, ""));
    }

    @Test
    public void gpsFixWithoutAnAddressGivesTheCoordinates() {
        grantLocation();
        feedFix();

        // Without MatchingGeocoder the lookup yields no address, so only the coordinates follow
        // the failure text.
        assertEquals("手机定位经纬度解析地址失败，无位置信息；经度：119.12345679；纬度：25.12345679",
                App.bridge(activity).checkNativeGpsStatus());
    }

    @Test
    public void amapFixReachesThePageAndIsKeptForTheReport() throws Exception {
        grantLocation();
        App.bridge(activity).getAMapLocation();

        JSONObject result = amapAnswer(true);

        assertEquals("0", result.getString("code"));
        // Checked to within 0.01 of the fed 25.123456789 and 119.123456789 rather than exactly.
        assertEquals(25.12, result.getDoubleValue("latitude"), 0.01);
        assertEquals(119.12, result.getDoubleValue("longitude"), 0.01);
        // The answer is also stored as JSON under AMAP_CURRENT_INFO, the value FreightReportTest
        // seeds for its setActionResult answers.
        assertEquals(result, JSONObject.parseObject(App.prefs().getString(BuildConfig.AMAP_CURRENT_INFO, "")));
    }

    @Test
    public void amapWithoutPermissionSendsZerosAndTheErrorCode() throws Exception {
        App.bridge(activity).getAMapLocation();

        JSONObject result = amapAnswer(false);

        assertEquals("0", result.getString("latitude"));
        assertEquals("0", result.getString("longitude"));
        // Without permission the callback still arrives, with string zeros for both coordinates
        // and code "12".
        assertEquals("12", result.getString("code"));
    }

    private JSONObject amapAnswer(boolean feed) throws InterruptedException {
        String prefix = "javascript:getAMapLocationCallback(";
        // Polls up to 200 times. Each round sleeps 50 ms of real time, optionally feeds a fresh
        // fix and advances the main looper by 100 ms. That is about 10 s of waiting at most before
        // the assertion below fails.
        for (int i = 0; i < 200 && !App.lastUrl(activity).startsWith(prefix); i++) {
            Thread.sleep(50);
            if (feed) {
                feedFix();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String url = App.lastUrl(activity);
        assertTrue(url, url.startsWith(prefix));
        // Drops the callback prefix and the closing parenthesis, so getAMapLocationCallback({...})
        // leaves {...}.
        return JSONObject.parseObject(url.substring(prefix.length(), url.length() - 1));
    }

    private void feedFix() {
        // Fills in the provider, accuracy, wall-clock time and elapsed-realtime time, so the
        // simulated fix is complete and dated now.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.123456789);
        location.setLongitude(119.123456789);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
    }

    private static void grantLocation() {
        // Grants both fine and coarse location on the application, which covers the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A geocoder that knows the fed position (the host's part). */
    @Implements(Geocoder.class)
    public static class MatchingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setCountryName("中国");
            address.setAdminArea("福建省");
            address.setLocality("福州市");
            address.setSubLocality("福清市");
            address.setThoroughfare("融侨路");
            address.setFeatureName("1号");
            return Collections.singletonList(address);
        }
    }
}
