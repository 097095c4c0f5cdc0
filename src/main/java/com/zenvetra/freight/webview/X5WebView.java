/*
 * Hosts the app's H5 pages in the SDK web view. It shows a full-size splash image and a 6-pixel
 * progress bar until a page finishes loading. When a load fails while offline, it builds an
 * offline panel with a retry button. The next page that finishes while online hides that panel.
 * The linearLayout field is the state shared by the two client callbacks: null means no panel is
 * active. Both constructors must run initUI and initWebViewSettings before any page event, because
 * the callbacks read progressBar and imageView.
 */
package com.zenvetra.freight.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.zenvetra.freight.R;
import com.zenvetra.freight.utils.SharedPreferencesUtil;

import java.net.URLEncoder;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 打开 H5的 web封装页 主页面
 */
public class X5WebView extends WebView {
    /**
     * Created in initUI, and read by both clients on every progress and page-finished event.
     */
    ProgressBar progressBar;
    /**
     * The offline panel. Only initConnectErrorView sets it, and onPageFinished resets it to null.
     */
    LinearLayout linearLayout;
    /**
     * Splash overlay. It stays visible until progress reaches 100 or a page finishes, and is never
     * shown again after that.
     */
    private ImageView imageView;
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);

            // Example: progress 40 keeps the bar visible, and progress 100 hides both the bar and
            // the splash.
            if (ObjectUtils.isNotEmpty(progressBar) && newProgress != 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (ObjectUtils.isNotEmpty(progressBar)) {
                progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        }
    };

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels that load instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            //有断网页面且当前已联网时 移除断网页面
            if (ObjectUtils.isNotEmpty(linearLayout) && isNetworkConnected(getContext())) {
                // The panel is hidden but stays attached as a child. Nulling the field lets a
                // later offline error build a new panel.
                linearLayout.setVisibility(GONE);
                linearLayout = null;
                SharedPreferencesUtil spUtil = new SharedPreferencesUtil(getContext(), "SP_TOKEN");

                // 清除H5缓存
                spUtil.removeH5Cache(false);
            }

            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error) {
            Log.e("app", error.getDescription().toString() + " error_code:" + error.getErrorCode());
            // One failed page can report several errors. The emptiness check keeps panels from
            // stacking, and the network check shows the panel only when the device is offline.
            if (!isNetworkConnected(getContext()) && ObjectUtils.isEmpty(linearLayout)) {
                initConnectErrorView(webView);
            }
            super.onReceivedError(webView, webResourceRequest, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links stay in this view. Any other scheme is handed to an outside app
            // as a browsable VIEW intent, and dropped when no app takes it.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Returning true below means the SDK does not load the URL itself, so http and
                // https pages are loaded here explicitly.
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Clearing the component makes the system resolve the intent through intent
                // filters. The BROWSABLE category then limits it to activities that accept links.
                intent.setComponent(null);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }


        // Builds a vertical white panel from an image, a message and a retry button, then lays it
        // over the page inside this view. All margins are raw pixels.
        public void initConnectErrorView(WebView webView) {
            Context context = getContext();
            linearLayout = new LinearLayout(context);
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setFitsSystemWindows(true);
            linearLayout.setOrientation(LinearLayout.VERTICAL);


            // This local variable shadows the splash field, so the splash overlay is not affected
            // here.
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.net_error);

            FrameLayout.LayoutParams imageLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            //设置图片的间隔
            imageLayoutParams.setMargins(300, 250, 0, 0);
            linearLayout.addView(imageView, imageLayoutParams);


            TextView textView = new TextView(context);

            textView.setText(R.string.connect_error_msg);
            textView.setTextColor(Color.GRAY);
            textView.setTextSize(19);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            FrameLayout.LayoutParams textLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            textLayoutParams.topMargin = 150;
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(textView, textLayoutParams);


            //添加按钮
            Button button = new Button(context);
            button.setText(R.string.connect_reset_msg);
            button.setTextSize(20);
            button.setTextColor(Color.DKGRAY);
            button.setTypeface(Typeface.DEFAULT);
            button.setStateListAnimator(null);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    //记录回退 url 后重新打开 H5 页面
                    String originUrl = webView.getOriginalUrl();
                    String currentUrl = webView.getUrl();

                    String rollBackUrl = StringUtils.difference(originUrl, currentUrl);
                    String unicodeUrl = URLEncoder.encode(rollBackUrl);

                    SharedPreferencesUtil spUtil = new SharedPreferencesUtil(getContext(), "SP_TOKEN");
                    Log.i("app", "断网处理回调URL unicode:" + unicodeUrl);
                    // The key is only written when it is empty, so repeated taps keep the first
                    // recorded tail.
                    if (StringUtils.isEmpty(spUtil.getString("ROLLBACK_URL", ""))) {
                        spUtil.saveString("ROLLBACK_URL", unicodeUrl);
                    }
                    // Retry always reloads the fixed H5 entry address plus the getH5Param string,
                    // not the failed URL.
                    String rollbackDefaultUrl = "https://www.freight-h5.example/h5/" + spUtil.getH5Param();
                    Log.i("app", "断网处理 重新访问 url:" + rollbackDefaultUrl);
                    webView.loadUrl(rollbackDefaultUrl);
                }
            });

            //按钮居中对齐
            FrameLayout.LayoutParams buttonLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            //设置按钮距离
            buttonLayoutParams.setMargins(150, 80, 150, 0);
            linearLayout.addView(button, buttonLayoutParams);

            // The panel is added as a child of this web view and fills it, covering the page
            // content.
            X5WebView.this.addView(linearLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    };

    /**
     * The inflated constructor runs initUI before the settings and also marks the inner view
     * clickable. The code-only constructor does neither in that order.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initUI();
        this.initWebViewSettings();
        this.getView().setClickable(true);
    }

    public X5WebView(Context context) {
        super(context);
        this.initWebViewSettings();
        this.initUI();
    }

    /**
     * 初始化 UI 设置
     *
     */
    private void initUI() {
        // The horizontal style gives a thin bar, and the 0 to 100 range matches the progress
        // values from onProgressChanged.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);

        addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));

        this.imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.mipmap.splash);
        imageView.setVisibility(View.VISIBLE);
        // Added after the bar, so the full-size splash draws above it.
        addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 初始化WebView默认设置
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void initWebViewSettings() {
        // The clients are attached here. Both constructors call initUI as well, so the fields the
        // clients use are set before a page loads.
        this.setWebViewClient(client);
        this.setWebChromeClient(chromeClient);


        WebSettings webSetting = this.getSettings();

        //设置支持js
        webSetting.setJavaScriptEnabled(true);
        //设置内置变焦控制
        webSetting.setBuiltInZoomControls(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true);

        // Narrow-column layout together with the wide viewport and zoom settings below controls
        // how H5 pages fit the screen.
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        //允许页面支持缓存功能
        webSetting.setAppCacheEnabled(true);
        //不支持地理位置
        webSetting.setGeolocationEnabled(false);
        //缓存最大限度
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        //不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Remote debugging of page content is turned on only when the app's debuggable flag is
        // set.
        WebView.setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 隐藏h5重复的右边滑动条
        IX5WebViewExtension x5WebViewExtension = this.getX5WebViewExtension();
        // The extension objects can be missing. These checks let the rest of the setup go ahead
        // without them.
        if (ObjectUtils.isNotEmpty(x5WebViewExtension)) {
            x5WebViewExtension.setVerticalTrackDrawable(null);
            x5WebViewExtension.setVerticalScrollBarEnabled(false);
        }

        // 刘海屏适配
        IX5WebSettingsExtension settingsExtension = this.getSettingsExtension();
        if (ObjectUtils.isNotEmpty(settingsExtension)) {
            settingsExtension.setDisplayCutoutEnable(true);
        }
    }


    /**
     * Reports true whenever the system has any active network, without checking that it can reach
     * the internet. A null context gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network mNetwork = mConnectivityManager.getActiveNetwork();
            return mNetwork != null;
        }
        return false;
    }


}
