/*
 * Routes each file-picker request from the web page, whether it comes through either
 * openFileChooser overload or through onShowFileChooser, to the shared WebAndriodUtil singleton.
 * Each handler first stores the page's callback on that singleton and then asks it to open the
 * chooser for the held activity. The single-Uri callback goes into mUploadMessage and the array
 * callback into mUploadCallbackAboveL, so the singleton delivers the picked file through whichever
 * one was set.
 */
package com.zenvetra.freight.webview;

import android.app.Activity;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.zenvetra.freight.utils.WebAndriodUtil;

public class X5WebChromeClient extends WebChromeClient {

    Activity activity;

    public X5WebChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType) {
        WebAndriodUtil.getInstance().mUploadMessage = uploadMsg;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        WebAndriodUtil.getInstance().mUploadMessage = uploadMsg;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        WebAndriodUtil.getInstance().mUploadCallbackAboveL = filePathCallback;
        WebAndriodUtil.getInstance().openFileChooseProcess(activity);
        // Returning true tells the WebView that the chooser is being handled, so it waits for
        // filePathCallback to be invoked.
        return true;
    }


}
