/*
 * Hosts the web page full screen in an X5WebView and lets the page call native code through an
 * object registered as "android". At creation it loads the base URL plus a suffix held in shared
 * preferences, then starts the update check. Later it sends activity results and permission
 * answers back either to the page or to the bridge object, and it lets the bridge clean up when
 * the activity is destroyed.
 */
package com.zenvetra.freight.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.utils.AppUpdateUtil;
import com.zenvetra.freight.utils.SharedPreferencesUtil;
import com.zenvetra.freight.utils.WebAndriodUtil;
import com.zenvetra.freight.webview.X5WebChromeClient;
import com.zenvetra.freight.webview.X5WebJSInterface;
import com.zenvetra.freight.webview.X5WebView;

import update.UpdateAppUtils;

/**
 * 启动页：全屏展示H5页面
 */
public class MainActivity extends Activity {

    X5WebView webView;
    X5WebJSInterface jsInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new X5WebView(this, null);
        setContentView(webView);
        webView.setWebChromeClient(new X5WebChromeClient(this));
        jsInterface = new X5WebJSInterface(this, webView);
        webView.addJavascriptInterface(jsInterface, "android");
        // With no cached login the suffix is empty. BridgeCallsTest shows that once the page has
        // handed over a token, the next start appends ?_token=t1&phone=13800000000&rollBackUrl= to
        // the URL.
        webView.loadUrl(BuildConfig.WEBVIEW_URL + new SharedPreferencesUtil(this, BuildConfig.SHARE_DPREFERENCES_NAME).getH5Param());

        UpdateAppUtils.getInstance().init(this);
        AppUpdateUtil.getInstance().checkForUpdate(AppUpdateUtil.getInstance().getAppVersionName(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == X5WebJSInterface.REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                String text = data.getStringExtra(ScanActivity.EXTRA_RESULT);
                // JSON.toJSONString turns the text into a quoted, escaped JavaScript string
                // literal, so abc becomes scanQrCodeCallback("abc"). A cancelled scan sends
                // nothing to the page.
                webView.loadUrl("javascript:scanQrCodeCallback(" + JSON.toJSONString(text) + ")");
            }
        } else {
            // Every other request code, including the file chooser's, is handled by
            // WebAndriodUtil.
            WebAndriodUtil.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        jsInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The bridge is shut down before the activity itself. LocationBridgeTest shows this
        // removes its GPS listener.
        jsInterface.onDestroy();
        super.onDestroy();
    }
}
