/*
 * Test helpers that build MainActivity through create, start and resume. They then reach from its
 * window down to the X5WebView, the platform WebView it wraps, that view's Robolectric shadow, the
 * bridge object and the last loaded URL.
 */
package com.zenvetra.freight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvetra.freight.activity.MainActivity;
import com.zenvetra.freight.webview.X5WebJSInterface;
import com.zenvetra.freight.webview.X5WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and reaches its page, as the tests need. */
final class App {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static X5WebView view(Activity activity) {
        // MainActivity passes the X5WebView to setContentView, so it is the first child of the
        // content frame.
        return (X5WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView page(Activity activity) {
        return (WebView) view(activity).getView();
    }

    static ShadowWebView shadowPage(Activity activity) {
        return shadowOf(page(activity));
    }

    static X5WebJSInterface bridge(Activity activity) {
        return (X5WebJSInterface) shadowPage(activity).getJavascriptInterface("android");
    }

    static String lastUrl(Activity activity) {
        // javascript: calls count as loads too, which is how tests read the callbacks the app
        // sends to the page.
        return shadowPage(activity).getLastLoadedUrl();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.SHARE_DPREFERENCES_NAME, 0);
    }

    static void cacheToken(String token, String phone, long validUntil) {
        // commit writes synchronously, so a following App.start already sees the values.
        prefs().edit().putString(BuildConfig.H5_TOKEN, token).putString(BuildConfig.H5_TOKEN_PHONE, phone)
                .putLong(BuildConfig.H5_TOKEN_VALIDTIME, validUntil).commit();
    }
}
