/*
 * Receives success and failure callbacks from the location library. When built with a web view, it
 * reports the outcome to the page by calling the page's setActionResult script function with a
 * true or false flag and the cached current-location text read from shared preferences. The
 * no-argument form holds no web view, so both of its callbacks do nothing.
 */
package com.zenvetra.freight.listeners;

import com.hdgq.locationlib.listener.OnResultListener;
import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.utils.SharedPreferencesUtil;
import com.zenvetra.freight.webview.X5WebView;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @class describe 用于官方回调函数
 */
public class ActionListener implements OnResultListener {

    private boolean notifySuccess;
    X5WebView x5WebView;

    public ActionListener(boolean notifySuccess, X5WebView x5WebView) {
        this.notifySuccess = notifySuccess;
        this.x5WebView = x5WebView;
    }

    public ActionListener() {
        this.notifySuccess = false;
    }

    @Override
    public void onSuccess() {

        // Success reaches the page only when notifySuccess was set, while failure below is
        // reported whenever a web view is present.
        if (this.notifySuccess && ObjectUtils.isNotEmpty(x5WebView)) {
            SharedPreferencesUtil sharedPreferences = new SharedPreferencesUtil(x5WebView.getContext(), BuildConfig.SHARE_DPREFERENCES_NAME);
            String address = sharedPreferences.getString(BuildConfig.AMAP_CURRENT_INFO, "");
            x5WebView.loadUrl("javascript:setActionResult(true,'"+escapeJs(address)+"')");
        }
    }


    @Override
    public void onFailure(String errorCode, String errorMessage) {
        if (ObjectUtils.isNotEmpty(x5WebView)) {
            SharedPreferencesUtil sharedPreferences = new SharedPreferencesUtil(x5WebView.getContext(), BuildConfig.SHARE_DPREFERENCES_NAME);
            String address = sharedPreferences.getString(BuildConfig.AMAP_CURRENT_INFO, "");
            x5WebView.loadUrl("javascript:setActionResult(false,'"+escapeJs(address)+"')");
        }
    }

    // 转义后放入单引号的JS字符串中
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes, single quotes and line breaks are escaped, so a value such as it's becomes
        // it\'s and cannot end the single-quoted script argument early.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
