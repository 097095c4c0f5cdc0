/*
 * Robolectric tests of what MainActivity does at start and while its WebView runs. They cover how
 * a cached token, phone and rollback path are appended to the page URL, or dropped along with the
 * cache once the token has expired. They also cover how the WebViewClient keeps web links in the
 * page and hands other schemes to the system. The last test covers how a network error while
 * offline shows a single retry view that reloads with the stored params, until a page finishes
 * online. Each test reads its result from the last URL loaded and from the shared preferences.
 */
package com.zenvetra.freight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.zenvetra.freight.activity.MainActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * This is one day after the class loads (86,400,000 ms), so a token cached with it is still
     * valid when the activity starts.
     */
    private static final long TOMORROW = System.currentTimeMillis() + 86_400_000L;

    @Test
    public void validTokenGoesIntoThePageUrl() {
        App.cacheToken("t1", "13800000000", TOMORROW);
        // The rollback path is stored already encoded and goes into the URL unchanged.
        App.prefs().edit().putString(BuildConfig.H5_ROLLBACK_URL, "%2Forder").commit();

        MainActivity activity = App.start();

        // The params follow in a fixed order, token then phone then rollback path, so t1 gives
        // ?_token=t1&phone=…&rollBackUrl=%2Forder.
        assertEquals(BuildConfig.WEBVIEW_URL + "?_token=t1&phone=13800000000&rollBackUrl=%2Forder", App.lastUrl(activity));
    }

    @Test
    public void expiredTokenLoadsTheBarePageAndClearsTheCache() {
        // The token expired one second ago, so it counts as stale at start.
        App.cacheToken("t1", "13800000000", System.currentTimeMillis() - 1000);

        MainActivity activity = App.start();

        assertEquals(BuildConfig.WEBVIEW_URL, App.lastUrl(activity));
        // The stale token is removed from the preferences and not just skipped.
        assertFalse(App.prefs().contains(BuildConfig.H5_TOKEN));
    }

    @Test
    public void webLinksStayAndOtherSchemesGoOut() {
        MainActivity activity = App.start();
        WebViewClient client = App.shadowPage(activity).getWebViewClient();

        // Returning true means the WebView does not load the link itself, yet the last URL
        // changes, so the client loads it in the same page.
        assertTrue(client.shouldOverrideUrlLoading(App.page(activity), "https://other.example/a"));
        assertEquals("https://other.example/a", App.lastUrl(activity));

        client.shouldOverrideUrlLoading(App.page(activity), "tel:10086");
        // A tel: link goes to the system as an ACTION_VIEW intent, and the page stays where it
        // was.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tel:10086"), intent.getData());
        assertEquals("https://other.example/a", App.lastUrl(activity));

        // a scheme that no app takes is dropped, and the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(App.page(activity), "tms://waybill/1"));
        assertEquals("https://other.example/a", App.lastUrl(activity));
    }

    @Test
    public void offlineErrorShowsOneRetryViewUntilAPageFinishesOnline() {
        App.cacheToken("t1", "p1", TOMORROW);
        MainActivity activity = App.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline, and the online info is kept so it
        // can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewClient client = App.shadowPage(activity).getWebViewClient();

        client.onReceivedError(App.page(activity), request(), error());
        client.onReceivedError(App.page(activity), request(), error());
        // Two errors in a row still give one retry view, so repeated errors don't stack views.
        assertEquals(1, retryButtons(activity).size());

        // no rollback URL stored yet: the retry stores one, then loads the H5 address with the params
        retryButtons(activity).get(0).performClick();
        assertTrue(App.prefs().contains(BuildConfig.H5_ROLLBACK_URL));
        // Nothing follows rollBackUrl= here, so the value stored on retry adds nothing to the URL.
        assertEquals("https://www.freight-h5.example/h5/?_token=t1&phone=p1&rollBackUrl=", App.lastUrl(activity));
        // a stored one is kept
        App.prefs().edit().putString(BuildConfig.H5_ROLLBACK_URL, "%2Fkeep").commit();
        retryButtons(activity).get(0).performClick();
        assertEquals("https://www.freight-h5.example/h5/?_token=t1&phone=p1&rollBackUrl=%2Fkeep", App.lastUrl(activity));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once a page finishes while online, the retry view goes away and the stored rollback path
        // is removed.
        client.onPageFinished(App.page(activity), App.lastUrl(activity));
        assertEquals(0, retryButtons(activity).size());
        assertFalse(App.prefs().contains(BuildConfig.H5_ROLLBACK_URL));
    }

    /** The offline view's retry button, while it shows. */
    private static ArrayList<View> retryButtons(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its connect_reset_msg text anywhere under the window's decor
        // view, so an empty list means no retry view is showing.
        root.findViewsWithText(found, root.getContext().getString(R.string.connect_reset_msg), View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static WebResourceRequest request() {
        // The request is marked as the main frame, so the error concerns the page itself rather
        // than one of its resources.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BuildConfig.WEBVIEW_URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // This is a host lookup failure with the message WebView gives when there is no
            // connection.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
